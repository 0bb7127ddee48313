// Stands in for HoloEverywhere's ArrayAdapter, because the real library can't run under Robolectric.
package org.holoeverywhere;

import android.content.Context;

import java.util.List;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

    public ArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public ArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }
}
