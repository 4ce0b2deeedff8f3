/*
 * Cuts an image into a grid of equal frames and draws one of them at its position minus the
 * anchor. initFrames stores each frame's top-left corner in xs and ys in row-major order, with an
 * identity order in frameIds. draw maps currentFrame through frameOrder to one of those corners.
 * With the no-argument constructor image stays null, so draw returns at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite
{
 public Image image;
 private short[] frameOrder;
 private short frameCount;
 public short currentFrame;
 private short[] xs;
 private short[] ys;
 public short frameWidth;
 public short frameHeight;
 public short x;
 public short y;
 public short anchorX;
 public short anchorY;

 private short capacity;

 private short[] frameIds;

 /**
  * Returns the number of frames placed, or -1 on a bad argument; a frmCount of 0 means as many as
  * fit. The first row starts at xFrm0 and later rows at 0: a 64x32 image with 16x16 frames and
  * xFrm0 32 gives 2 frames, then 4, so 6.
  */
 private int initFrames(Image img, int xFrm0, int yFrm0, int frmWidth, int frmHeight, int frmCount)
 {
  int rowTail;
  int rowY;
  int rowX;
  int fCount;

  if ((xFrm0 < 0) || (yFrm0 < 0) || (frmCount < 0)
   || (frmWidth <= 0) || (frmHeight <= 0) || (img == null)
      )
      return -1;

  reset();

  image = img;
  frameWidth = (short) frmWidth;
  frameHeight = (short) frmHeight;

  if (frmCount == 0)
  {
   // precalculate nr of frames
   rowY = yFrm0;
   while (rowY + frmHeight <= img.getHeight())
   {
    rowX = (rowY != yFrm0 ? 0 : xFrm0);
    while (rowX + frmWidth <= img.getWidth())
    {
     frmCount ++;
     rowX += frmWidth;
    }
    rowY += frmHeight;
   }
  }
  frameCount = (short) frmCount;

  // The arrays are only replaced when too short, so longer ones from an earlier call are reused.
  if ((xs == null) || (xs.length < frameCount))
  {
   xs = new short[frameCount];
   ys = new short[frameCount];
   frameIds = new short[frameCount];
  }
  // always reset to the default order
  frameOrder = frameIds;

  capacity = frameCount;

  rowY = yFrm0;
  fCount = 0;

  while (rowY + frmHeight <= img.getHeight() && fCount < frmCount)
  {
   rowX = (rowY != yFrm0 ? 0 : xFrm0);
   rowTail = rowX + frmWidth;
   while (rowTail <= img.getWidth() && fCount < frmCount)
   {
    xs[fCount] = (short) rowX;
    ys[fCount] = (short) rowY;
    frameIds[fCount] = (short) fCount;

    fCount ++;
    rowX += frmWidth;
    rowTail += frmWidth;
   }

   rowY += frmHeight;
  }
  return fCount;
 }

 public FrameSprite(Image image1, int frmWidth, int frmHeight)
 {
  initFrames(image1, 0, 0, frmWidth, frmHeight, 0);
 }

 private void reset()
 {
  image = null;
  frameOrder = null;
  frameCount = 0;

  currentFrame = 0;
  capacity = 0;

  anchorX = 0;
  anchorY = 0;

  x = 0;
  y = 0;
 }

 public FrameSprite()
 {
  reset();
 }

 public final void setFrame(int fId)
 {
  // Ids at or above the frame count are ignored and the current frame is kept.
  if (fId >= capacity)
      return;

  currentFrame = (short)fId;
 }

 public final void setPosition(int x1, int y1) {
  x = (short)x1;
  y = (short)y1;
 }

 public final void setAnchor(int anchorx, int anchory) {
  anchorX = (short)anchorx;
  anchorY = (short)anchory;
 }

 public final void draw(Graphics g)
 {
  if (image == null)
      return;

  int clip_x;
  int clip_y;
  int clip_w;
  int clip_h;

  clip_x = g.getClipX();
  clip_y = g.getClipY();
  clip_w = g.getClipWidth();
  clip_h = g.getClipHeight();

  short frm = frameOrder[currentFrame];
  if (frm >= frameCount)
      return;

  int dx = x - anchorX;
  int dy = y - anchorY;

  // Anchor 0 places the frame's top-left corner at dx,dy; the clip saved above is put back
  // afterwards.
  g.drawRegion(image, xs[frm], ys[frm], frameWidth, frameHeight, 0, dx, dy, 0);

  g.setClip(clip_x, clip_y, clip_w, clip_h);
 }
}
