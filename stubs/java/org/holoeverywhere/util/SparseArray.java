// Stands in for HoloEverywhere's SparseArray, because the real library can't run under Robolectric.
package org.holoeverywhere.util;

public class SparseArray<E> extends android.util.SparseArray<E> {
}
