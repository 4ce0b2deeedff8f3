/*
 * Static helpers for a MIDP canvas that draw text, images and rectangles, save and load record
 * stores, and load resources. Text goes either through the platform Font or, when bitmapMode is
 * on, through one of two bitmap font slots whose glyphs drawGlyph cuts from an image. Measuring
 * reuses the same glyph code with a null Graphics. Text and images share custom anchor bits for
 * centring on a point or on the canvas, so setCanvas must be called before centring or loading
 * resources. Resources come from the JAR directly or from a packed archive through openResource,
 * which passes the entry length to loadBytes in shared static state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Gfx {
  private static Canvas canvas = null;
  /**
   * Selects which of the two font slots the bitmap calls use; every per-slot array below is
   * indexed by it.
   */
  private static byte fontIndex;
  private static Image[] fontImages = new Image[2];
  /**
   * Per slot, maps each Character to an Integer packing glyph width, source x and source y; a
   * non-null entry marks the slot as taken.
   */
  private static Hashtable[] glyphMaps = new Hashtable[2];
  private static byte[] glyphHeight = new byte[2];
  private static byte[] leftPad = new byte[2];
  private static byte[] rightPad = new byte[2];
  private static byte[] topPad = new byte[2];
  private static byte[] bottomPad = new byte[2];
  /**
   * Advance returned for characters absent from the slot's glyph map; nothing is drawn for them.
   */
  private static byte[] missingWidth = new byte[2];
  /**
   * When set for a slot, drawGlyph fills the glyph box in the current colour before drawing the
   * glyph.
   */
  private static boolean[] shadows = new boolean[2];
  private static boolean bitmapMode;
  /**
   * Colour of the one-pixel up-left shadow drawn under platform-font text when anchor bit 128 is
   * set.
   */
  private static int shadowColor = 0x606060;
  /**
   * Resource name of the packed archive that openResource falls back to; while it is null there is
   * no fallback.
   */
  private static String fallbackPath;
  /**
   * Maps a slash-prefixed resource path to its "offset,length" entry in the archive.
   */
  private static Hashtable offsetTable;
  /**
   * Set by openResource: -1 for a plain resource, or the entry length for an archive entry.
   */
  private static int streamLength;

  public static void setCanvas(Canvas newCanvas) {
    canvas = newCanvas;
  }

  public static void setColor(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.getColor();
  }

  public static void setRgbColor(Graphics graphics, int r, int g, int b) {
    graphics.setColor(r & 255, g & 255, b & 255);
    graphics.getColor();
  }

  public static Font createFont(int face, int style, int size) {
    return Font.getFont(face, style, size);
  }

  public static void setFont(Graphics graphics, Font font) {
    graphics.setFont(font);
  }

  public static Font getFont(Graphics graphics) {
    return graphics.getFont();
  }

  public static int getFontHeight(Font font) {
    // The bitmap height includes the slot's top and bottom padding, matching the box that drawText
    // centres on.
    return bitmapMode ? glyphHeight[fontIndex] + topPad[fontIndex] + bottomPad[fontIndex] : font.getHeight();
  }

  public static void drawText(Graphics graphics, String s, int x, int y, int anchor) {
    // Bit 1 centres horizontally and bit 2 vertically; with bit 4 clear the centre is the canvas
    // midpoint, with bit 4 set it is the given x or y. For example, anchor 1 on a 240-wide canvas
    // with text 50 wide gives x = 120 - 25 = 95, while anchor 5 with x 40 gives 15. Values 0 and
    // 128 keep x and y as the top-left corner.
    if (anchor != 0 && anchor != 128) {
      if ((anchor & 1) != 0) {
        if ((anchor & 5) == 1) {
          x = canvas.getWidth() / 2;
        }

        // With bitmap fonts the width comes from a drawing pass with a null Graphics, which only
        // measures.
        int textWidth = bitmapMode ? drawGlyphs(null, s, 0, 0) : graphics.getFont().stringWidth(s);
        x -= textWidth / 2;
      }

      if ((anchor & 2) != 0) {
        if ((anchor & 6) == 2) {
          y = canvas.getHeight() / 2;
        }

        int textHeight = bitmapMode ? glyphHeight[fontIndex] + topPad[fontIndex] + bottomPad[fontIndex] : graphics.getFont().getHeight();
        y -= textHeight / 2;
      }
    }

    // The shadow is drawn first so the text covers it, and the previous colour is restored for the
    // main pass.
    if (!bitmapMode && (anchor & 128) != 0) {
      int prevColor = graphics.getColor();
      graphics.setColor(shadowColor);
      graphics.drawString(s, x - 1, y - 1, 0);
      graphics.setColor(prevColor);
    }

    if (bitmapMode) {
      drawGlyphs(graphics, s, x, y);
    } else {
      // Platform anchor 0 is treated as top-left, which the coordinates computed above assume.
      graphics.drawString(s, x, y, 0);
    }

  }

  public static void drawSubstring(Graphics graphics, String s, int offset, int len, int x, int y, int anchor) {
    // Bitmap fonts cannot draw substrings directly, and the platform call rejects the custom
    // anchors, so the slice goes through drawText and its anchor rules for either font.
    drawText(graphics, s.substring(offset, offset + len), x, y, anchor);

  }

  public static void drawChar(Graphics graphics, char ch, int x, int y, int anchor) {
    // Unlike drawText, no centring is applied here: x and y are always the top-left corner.
    if (!bitmapMode && (anchor & 128) != 0) {
      int prevColor = graphics.getColor();
      graphics.setColor(shadowColor);
      graphics.drawChar(ch, x - 1, y - 1, 0);
      graphics.setColor(prevColor);
    }

    if (bitmapMode && graphics != null) {
      drawGlyph(graphics, ch, x, y);
    } else {
      graphics.drawChar(ch, x, y, 0);
    }

  }

  public static int charWidth(Font font, char ch) {
    return bitmapMode ? drawGlyph(null, ch, 0, 0) : font.charWidth(ch);
  }

  public static int stringWidth(Font font, String s) {
    return bitmapMode ? drawGlyphs(null, s, 0, 0) : font.stringWidth(s);
  }

  /**
   * Returns false without drawing when either the image or the Graphics is null; the anchor rules
   * match drawText, using the image size.
   */
  public static boolean drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
    if (image != null && graphics != null) {
      if (anchor != 0 && anchor != 128) {
        if ((anchor & 1) != 0) {
          if ((anchor & 5) == 1) {
            x = canvas.getWidth() / 2;
          }

          x -= image.getWidth() / 2;
        }

        if ((anchor & 2) != 0) {
          if ((anchor & 6) == 2) {
            y = canvas.getHeight() / 2;
          }

          y -= image.getHeight() / 2;
        }
      }

      graphics.drawImage(image, x, y, 0);
      return true;
    } else {
      return false;
    }
  }

  public static void drawRect(Graphics graphics, int x, int y, int w, int h) {
    // Graphics.drawRect outlines width+1 by height+1 pixels, so passing w-1 and h-1 makes the
    // outline exactly w by h.
    graphics.drawRect(x, y, w - 1, h - 1);
  }

  public static void fillRect(Graphics graphics, int x, int y, int w, int h) {
    graphics.fillRect(x, y, w, h);
  }

  public static void fillRoundRect(Graphics graphics, int x, int y, int w, int h, int arcW, int arcH) {
    graphics.fillRoundRect(x, y, w, h, arcW, arcH);
  }

  /**
   * Stores data as the only record of the named store; a null name or null data does nothing, and
   * every failure is swallowed.
   */
  public static void saveRecord(String name, byte[] data) {
    if (name != null && data != null) {
      RecordStore store = null;

      try {
        // Deleting first leaves a fresh store, so the new record gets id 1, which loadRecord
        // reads; the delete fails harmlessly when no store exists yet.
        RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }

      try {
        store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
      } catch (Exception e) {
      }

      // Closed in its own step so the store is released even when addRecord fails.
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e) {
      }

    }
  }

  public static byte[] loadRecord(String name) {
    byte[] data = null;
    RecordStore store = null;

    try {
      // Opening with create true means a missing store is created empty and the method returns
      // null rather than failing.
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() != 0) {
        data = store.getRecord(1);
      }
    } catch (Exception e) {
    }

    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }

    return data;
  }

  /**
   * Returns the resource bytes, or null when the resource cannot be opened; read errors are
   * swallowed.
   */
  public static byte[] loadBytes(String path) {
    InputStream in = null;
    byte[] data = null;
    if ((in = openResource(path)) == null) {
      return null;
    } else {
      try {
        // An archive entry has a known length and must stop there, since the stream runs on into
        // the following entries; plain resources are read to end of stream.
        if (streamLength > 0) {
          data = new byte[streamLength];

          for(int i = 0; i < streamLength; ++i) {
            data[i] = toByte(in.read());
          }
        } else {
          ByteArrayOutputStream bos = null;

          try {
            bos = new ByteArrayOutputStream();

            int bt;
            while((bt = in.read()) >= 0) {
              bos.write(bt);
            }

            data = bos.toByteArray();
          } catch (Exception e) {
          }

          try {
            if (bos != null) {
              bos.close();
            }
          } catch (Exception e) {
          }
        }
      } catch (Exception e) {
      }

      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception e) {
      }

      System.gc();
      return data;
    }
  }

  /**
   * Also true for paths that exist only in the packed archive, since the check goes through
   * openResource.
   */
  public static boolean resourceExists(String path) {
    InputStream in;
    if ((in = openResource(path)) != null) {
      try {
        in.close();
      } catch (Exception e) {
      }

      return true;
    }

    return false;
  }

  /**
   * Opens a plain resource first. If that fails, it looks the path up in the packed archive table.
   * This overwrites streamLength, which loadBytes reads next.
   */
  public static InputStream openResource(String path) {
    InputStream in = null;
    // A leading slash makes getResourceAsStream resolve the name from the JAR root instead of
    // relative to the class's package.
    if (path.length() > 0 && path.charAt(0) != '/') {
      path = "/" + path;
    }

    try {
      in = canvas.getClass().getResourceAsStream(path);
      if (in != null) {
        streamLength = -1;
        return in;
      }
    } catch (Exception e) {
    }

    // Otherwise look the path up in the packed archive as "offset,length".
    if (fallbackPath == null) {
      return null;
    } else {
      String entry;
      if ((entry = (String)offsetTable.get(path)) == null) {
        return null;
      } else {
        int comma;
        // An archive entry has the form "offset,length".
        if ((comma = entry.indexOf(',')) < 0) {
          return null;
        } else {
          // For the entry "1024,300" the archive stream is skipped 1024 bytes and streamLength
          // becomes 300.
          int offset = Integer.parseInt(entry.substring(0, comma));
          streamLength = Integer.parseInt(entry.substring(comma + 1));

          try {
            in = canvas.getClass().getResourceAsStream(fallbackPath);
            if (in != null) {
              in.skip(offset);
            }
          } catch (Exception e) {
          }

          return in;
        }
      }
    }
  }

  /**
   * Tries the name as given, then with .png and then .jpg appended, as platform image resources;
   * only after those fail are raw bytes loaded, which also reaches archive entries. Returns null
   * when every attempt fails.
   */
  public static Image loadImage(String path) {
    Image img = null;

    try {
      img = Image.createImage(path);
    } catch (Exception e) {
    }

    try {
      if (img == null) {
        img = Image.createImage(path + ".png");
      }
    } catch (Exception e) {
    }

    try {
      if (img == null) {
        img = Image.createImage(path + ".jpg");
      }
    } catch (Exception e) {
    }

    try {
      if (img == null) {
        byte[] data = null;
        // A name already ending in .png or .jpg is loaded as is first; if that fails, or for other
        // names, .png and then .jpg are appended.
        if ((path.endsWith(".png") || path.endsWith(".jpg")) && (data = loadBytes(path)) != null || (data = loadBytes(path + ".png")) != null || (data = loadBytes(path + ".jpg")) != null) {
          img = Image.createImage(data, 0, data.length);
          System.gc();
        }
      }
    } catch (Exception e) {
    }

    return img;
  }

  private static byte toByte(int b) {
    // Maps 0..255 to the same bit pattern as a signed byte, for example 200 becomes -56, so
    // palette values compare directly with PNG bytes.
    return b < 128 ? (byte)b : (byte)(-(256 - b));
  }

  private static byte toByteFromLong(long b) {
    return b < 128L ? (byte)((int)b) : (byte)((int)(-(256L - b)));
  }

  /**
   * A null palette means no recolouring; otherwise the raw PNG bytes are loaded so the palette
   * chunk can be edited before decoding.
   */
  public static Image loadPalettedImage(String path, short[] palette) {
    if (palette == null) {
      return loadImage(path);
    } else {
      byte[] data;
      if ((data = loadBytes(path)) == null) {
        return null;
      } else {
        return recolorImage(data, palette);
      }
    }
  }

  // Replaces colours in the PNG "PLTE" chunk (palette holds groups of
  // from-r, from-g, from-b, to-r, to-g, to-b) and rewrites the chunk CRC.
  private static Image recolorImage(byte[] data, short[] palette) {
    int pos;

    // Scans for the four ASCII bytes of the chunk type; when none match, pos ends at data.length -
    // 4.
    for(pos = 0; pos < data.length - 4 && (data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69); ++pos) {
    }

    // the low two bytes of the chunk length precede the chunk type
    pos -= 2;
    // Reads the two length bytes big-endian and leaves pos on the chunk type.
    int plteLen = (data[pos++] & 255) * 256 + (data[pos++] & 255);
    // Where no "PLTE" was found the scan stopped at data.length - 4, and pos is back there.
    if (pos != data.length - 4) {
      // Start of the chunk type, since the PNG CRC covers the type and the data but not the
      // length.
      int chunkStart = pos;
      pos += 4;
      int start;
      for(start = pos; start < pos + plteLen && start < data.length - 3; start += 3) {
        // Only complete groups of six are used, so a palette of 13 values gives two groups. Every
        // group is checked in order against each colour, so with A to B followed by B to C a
        // colour A ends as C.
        for(int end = 0; end / 6 < palette.length / 6; end += 6) {
          if (data[start] == toByte(palette[end]) && data[start + 1] == toByte(palette[end + 1]) && data[start + 2] == toByte(palette[end + 2])) {
            data[start] = toByte(palette[end + 3]);
            data[start + 1] = toByte(palette[end + 4]);
            data[start + 2] = toByte(palette[end + 5]);
          }
        }
      }

      // After the loop start sits just past the colour data, which for a length that is a multiple
      // of three is where the chunk's four-byte CRC is stored, high byte first.
      long crc = crc32(data, chunkStart, plteLen + 4);
      data[start] = toByteFromLong(crc >> 24 & 255L);
      data[start + 1] = toByteFromLong(crc >> 16 & 255L);
      data[start + 2] = toByteFromLong(crc >> 8 & 255L);
      data[start + 3] = toByteFromLong(crc & 255L);
    }

    return Image.createImage(data, 0, data.length);
  }

  /**
   * Reflected CRC-32 with polynomial 0xEDB88320 and an initial value and final XOR of all ones, as
   * PNG chunks use; a long keeps the 32-bit value unsigned.
   */
  private static long crc32(byte[] data, int off, int len) {
    long crc = 0xFFFFFFFFL;

    for(int i = 0; i < len; ++i) {
      crc ^= (long)(data[i + off] & 255);

      for(int j = 0; j < 8; ++j) {
        crc = (crc & 1L) != 0L ? 0xedb88320L ^ crc >> 1 : crc >> 1;
      }
    }

    return crc ^ 0xFFFFFFFFL;
  }

  private static void sleepAfterGc() {
    System.gc();

    try {
      Thread.sleep(50L);
    } catch (Exception e) {
    }

  }

  // Reads the next non-empty line into sb and returns the position after it.
  private static int readLine(StringBuffer sb, String text, int pos) {
    sb.setLength(0);
    while (true) {
      // Carriage returns are dropped, so CRLF and LF text give the same lines.
      if (pos < text.length() && text.charAt(pos) != '\n') {
        if (text.charAt(pos) != '\r') {
          sb.append(text.charAt(pos));
        }

        ++pos;
        continue;
      }

      // Blank lines are skipped because a newline with nothing collected lets the loop go on. For
      // "\n12\r\n" read from 0, sb holds 12 and the result is 5.
      if (sb.length() != 0) {
        return pos + 1;
      }

      // At the end of the text with nothing collected, pos is returned unchanged and sb stays
      // empty.
      if (pos >= text.length()) {
        return pos;
      }

      ++pos;
    }
  }

  /**
   * Decodes modified UTF-8 by rewriting the array's first three bytes in place. The first two
   * become the 16-bit length prefix rec.length - 2 that DataInputStream.readUTF expects, and the
   * third becomes a space, so the decoded text starts with a space and the caller's array is
   * changed. Returns null on null input or a decoding failure.
   */
  public static String readUtfRecord(byte[] rec) {
    if (rec == null) {
      return null;
    } else {
      rec[0] = (byte)(rec.length - 2 >> 8 & 255);
      rec[1] = (byte)(rec.length - 2 & 255);
      rec[2] = 32;
      ByteArrayInputStream bs = new ByteArrayInputStream(rec);
      DataInputStream ds = new DataInputStream(bs);
      String s = null;

      try {
        s = ds.readUTF();
        ds.close();
        bs.close();
      } catch (Exception e) {
      }

      return s;
    }
  }

  public static void setFontIndex(int index) {
    // Out-of-range values are ignored and the current slot stays selected.
    if (index >= 0 && index < 2) {
      fontIndex = (byte)index;
    }

  }

  public static boolean isBitmapMode() {
    return bitmapMode;
  }

  public static void setBitmapMode(boolean enabled) {
    // Bitmap mode is refused for a slot without a loaded image and glyph map; the check uses the
    // slot selected at this call, so select the slot with setFontIndex first.
    if (fontImages[fontIndex] == null || glyphMaps[fontIndex] == null) {
      enabled = false;
    }

    bitmapMode = enabled;
  }

  /**
   * Draws one glyph at x, y plus the slot's padding, or only measures when g is null, and returns
   * the advance: glyph width plus left and right padding.
   */
  private static int drawGlyph(Graphics g, char c, int x, int y) {
    Integer idx;
    if ((idx = (Integer)glyphMaps[fontIndex].get(new Character(c))) != null) {
      int val = idx;
      // Unpacks the value built in loadFontData; for example 0x0700E014 gives width 7, source x 14
      // and source y 20.
      int width = val >> 24 & 255;
      int sx = val >> 12 & 4095;
      int sy = val & 4095;
      if (g != null) {
        if (shadows[fontIndex]) {
          fillRect(g, x + leftPad[fontIndex], y + topPad[fontIndex], width, glyphHeight[fontIndex]);
        }

        // Transform 0 and anchor 0 copy the region unrotated with its top-left at the padded
        // position.
        g.drawRegion(fontImages[fontIndex], sx, sy, width, glyphHeight[fontIndex], 0, x + leftPad[fontIndex], y + topPad[fontIndex], 0);
      }

      return width + leftPad[fontIndex] + rightPad[fontIndex];
    } else {
      return missingWidth[fontIndex];
    }
  }

  /**
   * Returns the sum of the advances, so drawText and stringWidth call it with a null Graphics to
   * measure.
   */
  private static int drawGlyphs(Graphics g, String text, int x, int y) {
    int startX = x;

    for(int i = 0; i < text.length(); ++i) {
      x += drawGlyph(g, text.charAt(i), x, y);
    }

    return x - startX;
  }

  public static int loadFont(String bitmapPath) {
    return loadFontData(bitmapPath, null);
  }

  /**
   * Fills a free slot from an image, given or loaded from bitmapPath when null, and a metrics
   * file, and returns the slot index with that slot left selected.
   */
  private static int loadFontData(String bitmapPath, Image bitmap) {
    int i;
    // Takes the first free slot of the two. Returns -1 when both are taken, and also when the
    // image or the metrics fail to load, and then the font in use stays as it was.
    for(i = 0; i < 2 && glyphMaps[i] != null; ++i) {
    }

    if (i == 2) {
      return -1;
    } else {
      byte previous = fontIndex;
      fontIndex = (byte)i;
      fontImages[fontIndex] = bitmap;
      // On each failure below the image is dropped and the earlier slot reselected; glyphMaps
      // stays null, so the slot remains free.
      if (bitmap == null && (fontImages[fontIndex] = loadImage(bitmapPath)) == null) {
        fontIndex = previous;
        return -1;
      } else {
        // The metrics are read from the same path with a .dat extension, for example font.png
        // gives font.dat and font gives font.dat.
        int dot = bitmapPath.lastIndexOf('.');
        String metricsPath = (dot < 0 ? bitmapPath : bitmapPath.substring(0, dot)) + ".dat";
        byte[] metricsRec;
        if ((metricsRec = loadBytes(metricsPath)) == null) {
          fontImages[fontIndex] = null;
          fontIndex = previous;
          return -1;
        } else {
          String metrics;
          if ((metrics = readUtfRecord(metricsRec)) == null) {
            fontImages[fontIndex] = null;
            fontIndex = previous;
            return -1;
          } else {
            if (glyphMaps[fontIndex] == null) {
              glyphMaps[fontIndex] = new Hashtable();
            } else {
              glyphMaps[fontIndex].clear();
            }

            StringBuffer sb = new StringBuffer();
            int pos = 0;
            pos = readLine(sb, metrics, pos);
            // The header is six lines parsed as bytes, each in -128..127: glyph height, left,
            // right, top and bottom padding, and the advance for missing characters. trim removes
            // the space that readUtfRecord puts at the start.
            glyphHeight[fontIndex] = Byte.parseByte(sb.toString().trim());
            pos = readLine(sb, metrics, pos);
            leftPad[fontIndex] = Byte.parseByte(sb.toString().trim());
            pos = readLine(sb, metrics, pos);
            rightPad[fontIndex] = Byte.parseByte(sb.toString().trim());
            pos = readLine(sb, metrics, pos);
            topPad[fontIndex] = Byte.parseByte(sb.toString().trim());
            pos = readLine(sb, metrics, pos);
            bottomPad[fontIndex] = Byte.parseByte(sb.toString().trim());
            pos = readLine(sb, metrics, pos);
            missingWidth[fontIndex] = Byte.parseByte(sb.toString().trim());
            int x = 0;
            int y = 0;

            // Each line is "width:chars"; glyphs are laid out left to right, wrapping rows.
            while (pos < metrics.length()) {
              pos = readLine(sb, metrics, pos);
              String line;
              int colon;
              // Lines without a colon are ignored; every character after the colon shares the same
              // glyph cell.
              if ((colon = (line = sb.toString().trim()).indexOf(':')) >= 0) {
                int width = Integer.parseInt(line.substring(0, colon));
                // Wraps to the next row before placing a glyph that would cross the image's right
                // edge. With an image 64 wide and glyphs 10 wide the cells start at x 0, 10 ...
                // 50, and the next goes to x 0 one glyph height lower.
                if (x + width > fontImages[fontIndex].getWidth()) {
                  x = 0;
                  y += glyphHeight[fontIndex];
                }

                // packed as width (8 bits), x (12 bits), y (12 bits)
                int val = (width & 255) << 24 | (x & 4095) << 12 | y & 4095;

                for(int j = colon + 1; j < line.length(); ++j) {
                  glyphMaps[fontIndex].put(new Character(line.charAt(j)), new Integer(val));
                }

                if ((x += width) > fontImages[fontIndex].getWidth()) {
                  x = 0;
                  y += glyphHeight[fontIndex];
                }
              }
            }

            sb.setLength(0);
            sleepAfterGc();
            return fontIndex;
          }
        }
      }
    }
  }
}
