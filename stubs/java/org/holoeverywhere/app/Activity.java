// Stands in for HoloEverywhere's Activity, because the real library can't run under Robolectric.
package org.holoeverywhere.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class Activity extends FragmentActivity {

    /**
     * As the activity's inflaters' factory, turns plain widget tags into the holo widgets, so
     * layouts inflated from this activity can be cast to them.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        switch (name) {
            case "Button": return new Button(context, attrs);
            case "EditText": return new EditText(context, attrs);
            case "LinearLayout": return new LinearLayout(context, attrs);
            case "ListView": return new ListView(context, attrs);
            case "TextView": return new TextView(context, attrs);
            default: return super.onCreateView(name, context, attrs);
        }
    }
}
