// Stands in for HoloEverywhere's AlertDialog, because the real library can't run under Robolectric.
package org.holoeverywhere.app;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Remembers each setting and applies it, in order, to the dialog that create() makes.
     */
    public static class Builder {
        private final Context context;
        private final int theme;
        private final List<Consumer<AlertDialog>> steps = new ArrayList<Consumer<AlertDialog>>();

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        public Builder setTitle(CharSequence title) {
            steps.add(d -> d.setTitle(title));
            return this;
        }

        public Builder setView(View view) {
            steps.add(d -> d.setView(view));
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            return setButton(BUTTON_NEGATIVE, textId, listener);
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            return setButton(BUTTON_NEUTRAL, textId, listener);
        }

        private Builder setButton(int which, int textId, OnClickListener listener) {
            steps.add(d -> d.setButton(which, context.getText(textId), listener));
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context, theme);
            for (Consumer<AlertDialog> step : steps) {
                step.accept(dialog);
            }
            return dialog;
        }
    }
}
