package lt.solderel.android.akropolis.util;

import java.text.Normalizer;

public class TextHelper {

    /**
     * Drops accents, so a search for "siauliu" matches "Šiaulių": the text is decomposed and its
     * combining marks (ogonek, caron, dot above, macron...) removed.
     */
    public static String deAccent(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
