package lt.solderel.android.akropolis.view;

import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A clickable part of a TextView's text that calls a plain listener.
 */
public class ClickSpan extends ClickableSpan {

    public interface OnClickListener {
        void onClick();
    }

    private final OnClickListener listener;

    public ClickSpan(OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick();
    }

    /**
     * Makes the first occurrence of clickableText in the view's text call listener. The view
     * needs a LinkMovementMethod for the span to get touches.
     */
    public static void clickify(TextView view, String clickableText, OnClickListener listener) {
        CharSequence text = view.getText();
        int start = text.toString().indexOf(clickableText);
        Spannable s = Spannable.Factory.getInstance().newSpannable(text);
        s.setSpan(new ClickSpan(listener), start, start + clickableText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(s);
    }
}
