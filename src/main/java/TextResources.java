import java.util.Hashtable;

/**
 * The game's texts: a UTF-8 resource with a byte-order mark, one key=value a line; "\n" in a
 * value stands for a line break.
 */
public final class TextResources {

    private static final String PATH = "/texts.txt";

    /**
     * The table is static: each construction adds its keys to the same table and overwrites equal
     * ones.
     */
    private static Hashtable texts = new Hashtable();
    // pages of texts loaded: the file holds one
    private static int pageCount;

    public TextResources() {
        // The byte-order mark comes back as a space at the start, and the trim of the first key
        // removes it.
        String data = Gfx.readUtfRecord(Gfx.loadBytes(PATH));
        if (data == null) {
            return;
        }
        // Stays 0 when the resource cannot be read.
        pageCount = 1;
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(start, end);
            int eq = line.indexOf('=');
            // Lines without '=' or with nothing before it are skipped, and so are blank lines.
            if (eq > 0) {
                // Only the key is trimmed. Spaces, or a '\r' before the line break, stay in the
                // value.
                texts.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1)));
            }
            start = end + 1;
        }
    }

    private static String unescape(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only a backslash followed by 'n' is replaced. Other backslashes, including a final
            // one, are kept.
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                c = '\n';
                i++;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns the text for the key, or the key itself when there is none.
     */
    public static String getText(String key) {
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }

    public static int getPageCount() {
        return pageCount;
    }
}
