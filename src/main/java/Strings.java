/*
 * Loads the texts of one language at a time and keeps them until Game.language changes. get
 * compares the cached language with Game.language and reloads on a mismatch, so callers only need
 * to set the language field.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The game's texts in Game.language, read from one UTF-8 resource per language: a line per
 * string, its id, a tab and the text.
 */
public class Strings {
    private static String[] texts;
    /**
     * Starts at -1, which matches no language, so the first get always loads.
     */
    private static int textsLanguage = -1;

    public static String get(int id) {
        if (textsLanguage != Game.language) {
            load(Game.language);
        }
        return texts[id];
    }

    private static void load(int language) {
        texts = new String[256];
        // The language is recorded before the read, so if the read throws, later gets keep the
        // partly filled table until the language changes.
        textsLanguage = language;
        try {
            InputStream in = Strings.class.getResourceAsStream("/Strings" + language + ".txt");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The whole resource is buffered before decoding so that multi-byte UTF-8 characters
            // are never split.
            for (int b = in.read(); b != -1; b = in.read()) {
                data.write(b);
            }
            in.close();

            String all = new String(data.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }

                int tab = all.indexOf('\t', start);
                // The tab must come before the line's end, so lines without one, such as blank
                // lines, are skipped. For example, "7\tAB" sets texts[7] to "AB".
                if (tab != -1 && tab < end) {
                    texts[Integer.parseInt(all.substring(start, tab))] = all.substring(tab + 1, end);
                }
                // On a last line with no newline, end is the length, so start passes it and the
                // loop stops.
                start = end + 1;
            }
        } catch (Exception e) {
            ;
        }
    }
}
