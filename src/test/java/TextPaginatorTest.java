/*
 * Checks TextPaginator's parsing, line breaking and scrolling, measured with the emulator's medium
 * system font. %b, %i and %u toggle bold, italic and underline and split the text into pieces, %%
 * gives one percent sign, and other % sequences stay as text. layout breaks lines at spaces within
 * the width unless flag 0x2000 lets it cut inside a word, and scrollBy keeps scrollOffset between
 * 0 and lineCount minus visibleLines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPaginatorTest {

    /**
     * Expected widths and heights are computed with this font, so the breaks below hold only while
     * layout measures with the same one.
     */
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    @BeforeClass
    public static void boot() {
        // Fonts need only the emulator booted; no MIDlet is started.
        Phone.boot();
    }

    /**
     * Reads one field of the i-th piece in lines by reflection, since the tests reach the piece
     * class only through its instances.
     */
    private static Object piece(TextPaginator panel, int i, String field) throws Exception {
        Object segment = panel.lines.elementAt(i);
        Field f = segment.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(segment);
    }

    /**
     * The height is lines times the font height, so the panel shows exactly that many lines.
     */
    private static TextPaginator laidOut(String text, int width, int lines, int flags) {
        TextPaginator panel = new TextPaginator();
        panel.appendText(text);
        panel.layout(0, 0, width, lines * FONT.getHeight(), flags);
        return panel;
    }

    @Test
    public void markersToggleStylesAndDoublePercentIsLiteral() throws Exception {
        TextPaginator panel = laidOut("%bbold%b plain %iit%i %uun%u 100%% %x 5%", 1000, 3, 0);
        // The last piece stays whole: %% became a single %, and both %x and the final lone % are
        // kept as typed.
        String[] texts = {"bold", " plain ", "it", " ", "un", " 100% %x 5%"};
        int[] styles = {Font.STYLE_BOLD, 0, Font.STYLE_ITALIC, 0, Font.STYLE_UNDERLINED, 0};
        assertEquals(texts.length, panel.lines.size());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], piece(panel, i, "text"));
            assertEquals(styles[i], piece(panel, i, "flags"));
            assertEquals(0, piece(panel, i, "line"));
        }

        // with the bold flag every piece is measured as it is painted, in bold
        panel = laidOut("%iwide italic words%i plain words", 1000, 3, Font.STYLE_BOLD);
        Font boldItalic = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        assertEquals(boldItalic.stringWidth("wide italic words"), piece(panel, 0, "width"));
        assertEquals(bold.stringWidth(" plain words"), piece(panel, 1, "width"));
    }

    @Test
    public void linesBreakAtSpacesUnlessFlag2000CutsAnywhere() throws Exception {
        // One pixel wider than two words, so the four words fit two to a line, giving two lines.
        int width = FONT.stringWidth("ab ab") + 1;
        TextPaginator panel = laidOut("ab ab ab ab", width, 3, 0);
        assertEquals(2, panel.lineCount);
        assertEquals("ab ab", piece(panel, 0, "text"));
        assertEquals("ab ab", piece(panel, 1, "text"));

        // This width holds "ab a" but not "ab ab": breaking at spaces keeps only "ab" on the first
        // line, while 0x2000 cuts the second word after its first letter.
        width = FONT.stringWidth("ab a") + 1;
        assertEquals("ab", piece(laidOut("ab ab ab ab", width, 3, 0), 0, "text"));
        assertEquals("ab a", piece(laidOut("ab ab ab ab", width, 3, 0x2000), 0, "text"));
    }

    @Test
    public void scrollingStaysWithinTheTextAndZeroReturnsToTheTop() {
        // Ten one-digit lines in a three-line view give a largest offset of 10 - 3 = 7.
        TextPaginator panel = laidOut("1\n2\n3\n4\n5\n6\n7\n8\n9\n10", 100, 3, 0);
        assertEquals(10, panel.lineCount);
        assertEquals(3, panel.visibleLines);
        assertFalse(panel.isAtBottom());
        // 100 is clamped to 7, the last full page.
        panel.scrollBy(100);
        assertEquals(7, panel.scrollOffset);
        assertTrue(panel.isAtBottom());
        panel.scrollBy(-2);
        assertEquals(5, panel.scrollOffset);
        assertFalse(panel.isAtBottom());
        // A step of 0 is not a no-op: it moves the offset from 5 back to the top.
        panel.scrollBy(0);
        assertEquals(0, panel.scrollOffset);
        // Scrolling above the top clamps to 0.
        panel.scrollBy(-1);
        assertEquals(0, panel.scrollOffset);

        // Two lines fit in a three-line view, so the offset cannot move and the text is already at
        // its bottom.
        TextPaginator shortText = laidOut("1\n2", 100, 3, 0);
        shortText.scrollBy(1);
        assertEquals(0, shortText.scrollOffset);
        assertTrue(shortText.isAtBottom());
    }
}
