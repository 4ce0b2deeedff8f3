/*
 * Tests the Gfx helpers after `Phone.start`: a record being overwritten, UTF-8 decoding of a
 * record that starts with a byte-order mark, and bitmap font metrics. It also checks PNG palette
 * recolouring with a recomputed CRC, and the anchor bits taken by `drawImage`, `drawText` and
 * `drawSubstring`.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GfxTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void aSavedRecordReplacesTheStoredOne() {
        Gfx.saveRecord("test", new byte[]{1});
        Gfx.saveRecord("test", new byte[]{2, 3});
        // The second save replaces the first, and a name never saved loads as null.
        assertArrayEquals(new byte[]{2, 3}, Gfx.loadRecord("test"));
        assertNull(Gfx.loadRecord("none"));
    }

    @Test
    public void aUtfRecordLosesItsByteOrderMark() throws Exception {
        // ISO-8859-1 maps each of these characters to one byte, giving raw bytes; the byte of the
        // last character is then overwritten.
        byte[] text = "\u00ef\u00bb\u00bfk=v\u00e9".getBytes("ISO-8859-1");
        byte[] record = new byte[text.length + 1];
        // Copies all but the last byte, so the two UTF-8 bytes below make the record one byte
        // longer than `text`.
        System.arraycopy(text, 0, record, 0, text.length - 1);
        // the e with acute accent in UTF-8
        record[text.length - 1] = (byte) 0xc3;
        record[text.length] = (byte) 0xa9;
        assertEquals(" k=v\u00e9", Gfx.readUtfRecord(record));
        // A null record decodes to null.
        assertNull(Gfx.readUtfRecord(null));
    }

    @Test
    public void aBitmapFontMeasuresWithItsMetrics() {
        // the game's font is in the first slot: a second that fails to load leaves it in use
        Gfx.setBitmapMode(true);
        assertEquals(-1, Gfx.loadFont("/teleport.png"));
        assertEquals(7, Gfx.charWidth(null, 'A'));
        // a path without an extension, as loadImage takes it
        Gfx.setFontIndex(Gfx.loadFont("/font2"));
        try {
            // glyph height 10 with no padding above or below; glyphs 6 wide plus 1 right padding
            assertEquals(10, Gfx.getFontHeight(null));
            assertEquals(7, Gfx.charWidth(null, 'A'));
            assertEquals(7, Gfx.charWidth(null, 'a'));
            assertEquals(4, Gfx.charWidth(null, '~'));
            // 7 for 'A', 7 for '1' and 4 for '~' give 18.
            assertEquals(18, Gfx.stringWidth(null, "A1~"));
        } finally {
            // Bitmap mode is switched back off even if an assertion fails, so other tests measure
            // with the normal font.
            Gfx.setBitmapMode(false);
        }
    }

    @Test
    public void recolouringSwapsPaletteEntriesAndWritesAValidCrc() throws Exception {
        Image image = Gfx.loadPalettedImage("/particles.png", new short[]{255, 96, 0, 1, 2, 3});
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The test expects the top-left pixel to take the replacement colour 0x010203.
        assertEquals(0x010203, pixel[0] & 0xffffff);

        byte[] data = Gfx.loadBytes("/blocks.png");
        Method recolor = Gfx.class.getDeclaredMethod("recolorImage", byte[].class, short[].class);
        recolor.setAccessible(true);
        recolor.invoke(null, data, Game.LEVEL_PALETTE_1);
        // Finds the PLTE chunk type; the chunk length sits in the four big-endian bytes before it,
        // and the test reads the low two.
        int plte = new String(data, "ISO-8859-1").indexOf("PLTE");
        int length = (data[plte - 2] & 255) * 256 + (data[plte - 1] & 255);
        // Palette data starts at `plte + 4`, so offsets 3 and 4 are the red and green of the
        // second palette entry.
        assertEquals(64, data[plte + 4 + 3] & 255);
        assertEquals(160, data[plte + 4 + 4] & 255);
        CRC32 crc = new CRC32();
        // A PNG chunk's CRC covers its type and data, hence `length + 4` bytes starting at the
        // type.
        crc.update(data, plte, length + 4);
        long stored = 0;
        // The stored CRC follows the data, most significant byte first.
        for (int i = 0; i < 4; i++) {
            stored = stored << 8 | data[plte + 4 + length + i] & 255;
        }
        assertEquals(crc.getValue(), stored);

        // a truecolour PNG has no palette: it is taken as it is
        BufferedImage truecolour = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        truecolour.setRGB(0, 0, 0x123456);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(truecolour, "png", png);
        image = (Image) recolor.invoke(null, png.toByteArray(), Game.LEVEL_PALETTE_1);
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x123456, pixel[0] & 0xffffff);
    }

    /**
     * Returns the first column in the row that is not black, or -1 if the whole row is black.
     */
    private static int leftmost(Image screen, int row) {
        int[] line = new int[screen.getWidth()];
        screen.getRGB(line, 0, line.length, 0, row, line.length, 1);
        for (int x = 0; x < line.length; x++) {
            if ((line[x] & 0xffffff) != 0) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void anchorsCentreOnTheCanvasOrOnTheGivenPoint() {
        int width = Phone.canvas.getWidth();
        int height = Phone.canvas.getHeight();
        Image block = Gfx.loadImage("/teleport");
        Image screen = Image.createImage(width, height);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        Gfx.drawImage(g, block, 3, 0, 0);
        // Anchor 0 draws at x itself, and the image's first lit column is 13 pixels in.
        assertEquals(3 + 13, leftmost(screen, 0));

        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // bit 1 alone centres on the canvas, whatever x is given
        Gfx.drawImage(g, block, 3, 0, 1);
        assertEquals(width / 2 - 39 / 2 + 13, leftmost(screen, 0));

        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // with bit 4, x itself is the centre
        Gfx.drawImage(g, block, 40, 0, 1 | 4);
        assertEquals(40 - 39 / 2 + 13, leftmost(screen, 0));

        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // bit 2 alone centres vertically on the canvas
        Gfx.drawImage(g, block, 0, 5, 2);
        assertEquals(13, leftmost(screen, height / 2 - 23 / 2));
        // The row above the expected top edge stays black, which pins the vertical position
        // exactly.
        assertEquals(-1, leftmost(screen, height / 2 - 23 / 2 - 1));

        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        String text = "IIII";
        Gfx.drawText(g, text, 0, 0, 1);
        int textLeft = width;
        int textRow = 0;
        // Scans the font's rows for the leftmost lit pixel and remembers its row, so the substring
        // draw below can be compared on the same row.
        for (int row = 0; row < Gfx.getFontHeight(g.getFont()); row++) {
            int x = leftmost(screen, row);
            if (x >= 0 && x < textLeft) {
                textLeft = x;
                textRow = row;
            }
        }
        int expected = width / 2 - g.getFont().stringWidth(text) / 2;
        // The 2-pixel tolerance allows for the glyph's side bearing.
        assertEquals(expected, textLeft, 2);

        // a substring takes the same anchors
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        // Offset 2 and length 4 select "IIII", so the same row should start at the same column.
        Gfx.drawSubstring(g, "..IIII..", 2, 4, 0, 0, 1);
        assertEquals(textLeft, leftmost(screen, textRow));
    }
}
