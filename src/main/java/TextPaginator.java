/*
 * Turns text with %-codes into word-wrapped, styled lines and draws a scrollable window of them.
 * appendText splits its input into segments at style changes and line breaks. layout measures them
 * with the font its flags select and cuts them into pieces, each tagged with a line index, in
 * lines. The scroll methods keep scrollOffset within lineCount and visibleLines. paint draws the
 * pieces from scrollOffset onward, with an optional scroll bar, inside the bounds layout stored,
 * so layout must run before paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPaginator
{
 /**
  * One styled run of text; after layout each piece also carries its pixel width and line index.
  */
 private static final class Segment
 {
  public String text;
  public int flags;
  public int width;
  public int line;
 }

 private Vector segments = new Vector(5, 3);
 public Vector lines = new Vector(5, 3);

 private int fontSize;
 private int fontFace;
 public int lineHeight;
 public int scrollOffset;
 public int lineCount;

 public int visibleLines;
 private int left;
 private int top;
 private int right;
 private int bottom;

 private boolean bold;
 public int offsetX;
 public int offsetY;

 private void addSegment(String text, int style)
 {
  if (text == null)
      return;

  Segment o = new Segment();

  o.text = text;
  // Keeps the three font style bits and the 0x1000 mark that tells layout this run continues the
  // previous line.
  o.flags = style & 0x1007;
  o.width = 0;
  o.line = 0;

  segments.addElement(o);
 }

 /**
  * Each call starts a new line, since its first segment never carries 0x1000. For example "ab%bcd"
  * gives plain "ab", then bold "cd" with 0x1000, both on one line.
  */
 public final void appendText(String s)
 {
  int style = Font.STYLE_PLAIN;
  int lastStyle = 0;
  boolean lineBreak = false;
  StringBuffer sb = new StringBuffer();

  if (s == null)
      return;

  for (int i = 0; i < s.length(); i ++)
  {
   char c;

   c = s.charAt(i);
   // a line-break triggers a new segment
     if (c == '\n')
         lineBreak = true;
     // %b, %i and %u toggle bold, italic and underline; %% is a literal percent sign
     else if (c == '%')
     {
    // A '%' that is the last character is kept as it is.
    c = (i + 1 < s.length()) ? s.charAt(++ i) : '%';

      switch (c)
      {
      case 'b':
       // Skipped while bold is set by the last layout, which already makes every piece bold.
       if (bold == true)
           break;
       style ^= Font.STYLE_BOLD;
       break;
      case 'i':
       style ^= Font.STYLE_ITALIC;
       break;
      case 'u':
       style ^= Font.STYLE_UNDERLINED;
       break;
      case '%':
       sb.append('%');
       break;
      default:
       sb.append('%');
       sb.append(c);
      }
     }
     else
      sb.append(c);

     // another style triggers a new segment; 0x1000 marks the following ones as continuing the line
     if (style != lastStyle || lineBreak == true)
     {
      // A style change with nothing buffered only updates lastStyle, so a leading %b makes the
      // first segment bold without the continuation mark.
      if (sb.length() > 0)
  {
    addSegment(sb.toString(), lastStyle);
        sb.setLength(0);
        style |= 0x1000;
  }
      lastStyle = style;
     }

     if (lineBreak == true)
     {
      addSegment("\n", 0);
      lineBreak = false;
     }
  }

  if(sb.length() > 0)
   addSegment(sb.toString(), style);
 }

 public final void clear()
 {
  bold = false;

  offsetX = 0;
  offsetY = 0;

  segments.removeAllElements();
  lines.removeAllElements();
 }

 /**
  * In flags, bit 1 forces bold, 0x60 picks the face and 0x18 the size (invalid values fall back to
  * system and medium), and 0x2000 turns off breaking at spaces.
  */
 public final void layout(int left, int top, int right, int bottom, int flags)
 {
  Segment o;
  String text;
  int style;
  int lineIdx;
  int x;
  int i, last, lastx, start;
  int pieceWidth;
  int width;
  boolean wrap;
  Font font;
  int height;
  int lastStyle = 0;

  width = right - left;
  height = bottom - top;
  wrap = true;

  font = null;
  if ((flags & 0x2000) != 0)
      wrap = false;

  o = null;

  this.left = left;
  this.top = top;
  this.right = right;
  this.bottom = bottom;

  scrollOffset = 0;

  if (!Gfx.isBitmapMode())
  {
   fontFace = flags & 0x60;

   if ((fontFace != Font.FACE_MONOSPACE) && (fontFace != Font.FACE_PROPORTIONAL) && (fontFace != Font.FACE_SYSTEM))
    fontFace = Font.FACE_SYSTEM;

   fontSize = flags & 0x18;

   if ((fontSize != Font.SIZE_SMALL) && (fontSize != Font.SIZE_LARGE) && (fontSize != Font.SIZE_MEDIUM))
    fontSize = Font.SIZE_MEDIUM;

   if ((flags & Font.STYLE_BOLD) == Font.STYLE_BOLD)
   {
    bold = true;
    font = Gfx.createFont(fontFace, Font.STYLE_BOLD, fontSize);
   }
   else
   {
    bold = false;
    font = Gfx.createFont(fontFace, Font.STYLE_PLAIN, fontSize);
   }
  }

  lineHeight = Gfx.getFontHeight(font);

  // For example, a 100-pixel-high area with 14-pixel lines shows 7 full lines.
  visibleLines = height / lineHeight;

  lines.removeAllElements();

  lineIdx = -1;
  x = 0;

  for(i = 0; i < segments.size(); i ++)
  {
   text = ((Segment)segments.elementAt(i)).text;
   style = ((Segment)segments.elementAt(i)).flags;

   if (text.compareTo("\n") == 0)
   {
    x = 0;
    lineIdx ++;
    continue;
   }

    // segments not marked as continuation start a new line
    if ((style & 0x1000) == 0)
    {
     x = 0;
     lineIdx ++;
    }
    else
       style &= ~0x1000;

    start = last = lastx = 0;
    pieceWidth = 0;

    if (lastStyle != style && !Gfx.isBitmapMode())
    {
     // set correct style
     font = Gfx.createFont(fontFace, bold ? style | Font.STYLE_BOLD : style, fontSize);
     lastStyle = style;
    }

    // x is the position on the whole line and carries over between continuing segments, while
    // pieceWidth measures only this piece; last and lastx hold the latest space and the width
    // before it.
    for(int c = 0; c < text.length(); c ++)
    {
     if (wrap == true && text.charAt(c) == ' ')
     {
      last = c;
      lastx = pieceWidth;
     }

     int n = (text.charAt(c) == '\n' ? 0 : Gfx.charWidth(font, text.charAt(c)));
     // With width 50 and 10-pixel characters, in "abc def" the 'e' would reach 60, so "abc" (width
     // 30) is cut at the space, the space is skipped, and "def" starts the next line.
     if (x + n > width)
     {
      // break at the last space of this piece if there is one
      if (wrap == true && last > start)
      {
       c = last;
       pieceWidth = lastx;
      }

      o = new Segment();

       o.text = text.substring(start, c);

      o.flags = style;
      o.width = pieceWidth;
      o.line = lineIdx ++;
      lines.addElement(o);

      pieceWidth = 0;
      start = c;
      x = 0;

      if (text.charAt(c) == ' ')
      {
       start ++;
       continue;
      }
     }

     x += n;
     pieceWidth += n;
    }
    // The remainder stays on lineIdx without advancing it, so a following continuation segment is
    // drawn on the same line.
    if (start < text.length())
    {
     o = new Segment();
      o.text = text.substring(start, text.length());
     o.flags = style;
     o.width = pieceWidth;
     o.line = lineIdx;
     lines.addElement(o);
    }
  }

  lineCount = lineIdx + 1;

  // trim a trailing space before and a leading space after each line change
  lineIdx = 0;
  for(i = 0; i < lines.size(); i++)
  {
   if (((Segment)lines.elementAt(i)).line != lineIdx)
   {
    Segment piece;

    // Only pieces longer than one character are trimmed, so a piece that is just a space is kept.
    if (i > 0 && (piece = (Segment)lines.elementAt(i - 1)).text.length() > 1)
    {
     if (piece.text.charAt(piece.text.length() - 1) == ' ')
     {
      piece.text = piece.text.substring(0, piece.text.length() - 1);
      lines.setElementAt(piece, i - 1);
     }
    }

    lineIdx = ((Segment)lines.elementAt(i)).line;

    piece = (Segment)lines.elementAt(i);
    if (piece.text.length() > 1)
    {
     if (piece.text.charAt(0) == ' ')
     {
      piece.text = piece.text.substring(1,  piece.text.length());
      lines.setElementAt(piece, i);
     }
    }
   }
  }
 }

 /**
  * Zero jumps back to the top; other values move the offset, which is then clamped upper bound
  * first. With 10 lines and 7 visible it stays in 0..3, and with fewer lines than fit it is 0.
  */
 public final void scrollBy(int value)
 {
  if (value == 0)
      scrollOffset = 0;
  else
   scrollOffset  += value;

  if (scrollOffset > lineCount - visibleLines)
      scrollOffset = lineCount - visibleLines;

  if (scrollOffset < 0)
      scrollOffset = 0;
 }

 public final void scrollToTop()
 {
  scrollOffset = 0;
 }

 public final boolean isAtBottom()
 {
  if (scrollOffset + visibleLines >= lineCount)
      return true;

  return false;
 }

 public final void paint(Graphics g, boolean center, boolean scroll)
 {
  // Always paints in locked mode, which spreads the lines evenly over the area.
  paintLines(g, (center ? Graphics.HCENTER : 0), true, scroll);
 }

 /* draws the laid-out lines; locked spreads the lines evenly over the text area */
 private void paintLines(Graphics g, int align, boolean locked, boolean scroll)
 {
  int x = 0;
  int i;
  Font font;
  int lastStyle = -1;
  int baseY = 0;
  Segment subtext;
  int spaceY = 0;
  int lh = lineHeight;
  int lastLine = -1;

  font = Gfx.getFont(g);

  // If no piece lies on or after the scrolled-to line, nothing is drawn, not even the scroll bar.
  for(i = 0; i < lines.size(); i ++)
  {
   if (((Segment)lines.elementAt(i)).line >= scrollOffset)
       break;
  }
  if (i == lines.size())
      return;

  int clip_x;
  int clip_y;
  int clip_w;
  int clip_h;

  clip_x = g.getClipX();
  clip_y = g.getClipY();
  clip_w = g.getClipWidth();
  clip_h = g.getClipHeight();
  // Limits drawing to the text area's rows while keeping the caller's horizontal clip.
  g.setClip(clip_x, top, clip_w, bottom - top);

  if (lineCount < visibleLines)
  {
   if (locked == false)
   {
    if ((align & 4) > 0)
        baseY = (bottom - top - lineCount * lh) / 2;
    else if ((align & 8) > 0)
        baseY = (bottom - lineCount * lh);
   }
   else
   {
    align = Graphics.HCENTER;

    // Splits the free height into lineCount + 1 gaps and centres the remainder: 3 lines of 20 in
    // 100 pixels get gaps of 10, with lines at 10, 40 and 70.
    spaceY = (bottom - top - lineCount * lh) / (lineCount + 1);
    baseY += spaceY + ((bottom - top - lineCount * lh) - spaceY * (lineCount + 1)) / 2;
   }
  }
  else if (locked == true)
  {
   spaceY = (bottom - top - visibleLines * lh) / (visibleLines + 1);
   baseY += spaceY + ((bottom - top - visibleLines * lh) - spaceY * (visibleLines + 1)) / 2;
  }

  for(; i < lines.size(); i ++)
  {
   subtext = (Segment)lines.elementAt(i);

   if (lastLine != subtext.line)
   {
    // One line beyond the visible count is still drawn and left to the clip.
    if (subtext.line - scrollOffset > visibleLines)
        break;

    lastLine = subtext.line;

    if ((align & 3) > 0)
    {
     int width = subtext.width;
     // A line's pieces are stored next to each other, so summing the later ones gives its full
     // width.
     for (int k = i + 1; k < lines.size(); k ++)
     {
      if (((Segment)lines.elementAt(k)).line == lastLine)
          width += ((Segment)lines.elementAt(k)).width;
     }

     if ((align & Graphics.HCENTER) > 0)
         x = (right - left - width) / 2;
     else
         x = (right - width);
    }
    else
     x = 0;
   }

   if (subtext.flags != lastStyle && !Gfx.isBitmapMode())
   {
    lastStyle = subtext.flags;
    if (bold == true)
        lastStyle |= Font.STYLE_BOLD;

    Gfx.setFont(g, Gfx.createFont(fontFace, lastStyle, fontSize));
   }

   String string = subtext.text;
   if ((string.length() == 1) && string.charAt(0) == '\n')
    continue;

   Gfx.drawText(g, string, offsetX + left + x, offsetY + baseY + top + (subtext.line - scrollOffset) * (lh + spaceY), 0);
   x += subtext.width;
  }

  Gfx.setFont(g, font);
  // paint scroll bar
  if (scroll && visibleLines < lineCount)
  {
   Gfx.drawRect(g, right + 1, top, 6, bottom - top);

   // The thumb is the visible share of the track, rounded up: a 104-pixel area with 7 of 10 lines
   // visible gives 70 pixels, and offset 3 places it 30 pixels down.
   int sz = ((bottom - top - 4) * visibleLines + lineCount - 1) / lineCount;
   int off = (bottom - top - 4) * scrollOffset / lineCount;
   Gfx.fillRect(g, right + 3, top + 2 + off, 2, sz);
  }

  g.setClip(clip_x, clip_y, clip_w, clip_h);
 }
}
