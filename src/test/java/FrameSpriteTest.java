/*
 * Tests FrameSprite on a sheet drawn at run time. Frames are numbered left to right, then row by
 * row. The anchor offsets the drawn position, and an id past the last frame leaves the current
 * frame unchanged. On a one-pixel grid, frame 140 lies in column 0 of row 7.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameSpriteTest {

    @BeforeClass
    public static void boot() {
        Phone.boot();
    }

    /**
     * Reads a single pixel and masks off the alpha byte.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void framesRunLeftToRightThenDownAndIdsPastCapacityAreIgnored() {
        // four 10x10 frames: red, green / blue, white
        Image sheet = Image.createImage(20, 20);
        Graphics s = sheet.getGraphics();
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
        for (int i = 0; i < 4; i++) {
            s.setColor(colours[i]);
            s.fillRect(i % 2 * 10, i / 2 * 10, 10, 10);
        }
        FrameSprite sprite = new FrameSprite(sheet, 10, 10);
        Image screen = Image.createImage(30, 30);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 30, 30);
        sprite.setAnchor(5, 5);
        // Anchor (5,5) at position (15,15) puts the 10x10 frame's top-left at (10,10). So (10,10)
        // and (19,19) are inside it, and (20,20) stays black.
        sprite.setPosition(15, 15);
        for (int i = 0; i < 4; i++) {
            sprite.setFrame(i);
            sprite.draw(g);
            assertEquals(colours[i], pixel(screen, 10, 10));
            assertEquals(colours[i], pixel(screen, 19, 19));
            assertEquals(0, pixel(screen, 20, 20));
        }
        sprite.setFrame(4);
        // `setFrame(4)` follows `setFrame(3)`, so an asserted 3 shows the out-of-range id changed
        // nothing.
        assertEquals(3, sprite.currentFrame);

        // 400 one-pixel frames, the 141st of them white
        s.setColor(0);
        s.fillRect(0, 0, 20, 20);
        s.setColor(0xffffff);
        // On a 20-pixel-wide sheet, frame 140 sits at column 140 % 20 = 0 and row 140 / 20 = 7.
        s.fillRect(140 % 20, 140 / 20, 1, 1);
        sprite = new FrameSprite(sheet, 1, 1);
        sprite.setFrame(140);
        sprite.draw(g);
        assertEquals(0xffffff, pixel(screen, 0, 0));
    }
}
