// Stands in for HoloEverywhere's LayoutInflater, because the real library can't run under Robolectric.
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A copy of the context's own inflater (with its factories), so it inflates layouts the same way.
 */
public class LayoutInflater extends android.view.LayoutInflater {
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    protected LayoutInflater(android.view.LayoutInflater original, Context context) {
        super(original, context);
    }

    public static LayoutInflater from(Context context) {
        return new LayoutInflater(android.view.LayoutInflater.from(context), context);
    }

    public View inflate(int resource) {
        return inflate(resource, null);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new LayoutInflater(this, newContext);
    }

    /**
     * Plain tags are looked up in the same packages as the platform's phone inflater does.
     */
    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                return createView(name, prefix, attrs);
            } catch (ClassNotFoundException e) {
            }
        }
        return super.onCreateView(name, attrs);
    }
}
