// Stands in for HoloEverywhere's AutoCompleteTextView, because the real library can't run under Robolectric.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
