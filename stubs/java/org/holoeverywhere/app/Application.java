// Stands in for HoloEverywhere's Application, because the real library can't run under Robolectric.
package org.holoeverywhere.app;

public class Application extends android.app.Application {
}
