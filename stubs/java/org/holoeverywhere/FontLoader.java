// Stands in for HoloEverywhere's FontLoader, because the real library can't run under Robolectric.
package org.holoeverywhere;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Sets a font on a TextView, or on every TextView inside a ViewGroup.
 */
public final class FontLoader {

    /** The built-in Roboto faces, which are the platform's default ones. */
    public enum HoloFont {
        ROBOTO_REGULAR(Typeface.NORMAL), ROBOTO_BOLD(Typeface.BOLD);

        private final int style;

        HoloFont(int style) {
            this.style = style;
        }
    }

    /** Typefaces loaded from raw resources, by resource id. */
    private static final Map<Integer, Typeface> FONTS = new HashMap<Integer, Typeface>();

    private FontLoader() {
    }

    public static void apply(View view, HoloFont font) {
        apply(view, Typeface.defaultFromStyle(font.style));
    }

    /**
     * Loads the font file in raw resource rawFont once (through a copy in the cache dir) and
     * applies it.
     */
    public static void apply(View view, int rawFont) {
        Typeface typeface = FONTS.get(rawFont);
        if (typeface == null) {
            Context context = view.getContext();
            File file = new File(context.getCacheDir(), "font_" + rawFont + ".ttf");
            try (InputStream in = context.getResources().openRawResource(rawFont);
                 OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            typeface = Typeface.createFromFile(file);
            FONTS.put(rawFont, typeface);
        }
        apply(view, typeface);
    }

    private static void apply(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i), typeface);
            }
        }
    }
}
