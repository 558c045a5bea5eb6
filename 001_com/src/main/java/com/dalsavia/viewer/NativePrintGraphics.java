/*
 * Implements AWT Graphics for printing by turning each drawing call into a static Java_PrintPeer
 * call, with coordinates shifted by the origin that translate accumulates. setColor pushes the
 * current colour to the peer only when it changes, while fillRect and clearRect pass their colour
 * with each call. Arcs, ovals and rounded rectangles are drawn only when NativePrint.printVersion
 * is at least 110, except fillOval. Clip and XOR mode are only recorded on the instance and never
 * sent to the peer; polygons, copyArea and five of the six drawImage overloads draw nothing.
 */
package com.dalsavia.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.ImageObserver;
import java.text.AttributedCharacterIterator;

import unnamed.Java_PrintPeer;

public class NativePrintGraphics extends Graphics
   {
   /**
    * Used only by clearRect, which passes its RGB to the peer; nothing in this class changes it.
    */
   Color backgroundColor = Color.white;
   /**
    * Mirrors the colour last sent to the peer through setColor, so repeated setColor calls with an
    * equal colour cost no peer call.
    */
   Color foregroundColor = Color.black;
   Font font = null;
   Color xorColor = Color.black;
   boolean paintMode = true;
   /**
    * Null means no clip; clipRect narrows it and setClip replaces it, in untranslated coordinates,
    * and no drawing call consults it.
    */
   Rectangle clipRect = null;
   NativePrint printer;
   /**
    * Offset added to every coordinate handed to the peer; translate adds to it, so successive
    * calls accumulate.
    */
   int originX = 0;
   int originY = 0;
   public NativePrintGraphics()
      {
      }
   public NativePrintGraphics(NativePrint printer)
      {
      this.printer = printer;
      }
   public void clearRect(int x,int y,int width,int height)
      {Java_PrintPeer.fillRect(x+originX,y+originY,width,height,backgroundColor.getRGB());}
   /**
    * Intersects with any existing clip: (0,0,100,100) then (50,50,100,100) leaves (50,50,50,50),
    * and disjoint rectangles yield an empty intersection.
    */
   public void clipRect(int x,int y,int width,int height)
      {clipRect = clipRect == null ? new Rectangle(x,y,width,height) : clipRect.intersection(new Rectangle(x,y,width,height));}
   public void copyArea(int x, int y, int width, int height, int dx, int dy)
      {}
   /**
    * The copy shares the printer and starts at this origin, but its colour, font and clip start
    * from the field defaults, not from this instance.
    */
   public Graphics create()
      {
      Graphics g = new NativePrintGraphics(printer);
      g.translate(originX,originY);
      return g;
      }
   public Graphics create(int x, int y, int width, int height) 
      {
      // The clip is given in the child's local coordinates, after the translate.
      Graphics g = create();
      g.translate(x,y);
      g.clipRect(0,0,width,height);
      return g;
      }
   public void dispose()
      {
      }
   /**
    * Left and top edges take the brighter colour when raised and the darker when sunk, and the
    * other two edges take the opposite; the caller's colour is restored at the end, and setColor
    * re-sends it when it differs.
    */
   public void draw3DRect(int x, int y, int width, int height,
                          boolean raised)
      {
      Color color = getColor();
      Color brighter = color.brighter();
      Color darker = color.darker();
      setColor(raised ? brighter : darker);
      drawLine(x, y, x, y + height);
      drawLine(x + 1, y, x + width - 1, y);
      setColor(raised ? darker : brighter);
      drawLine(x + 1, y + height, x + width, y + height);
      drawLine(x + width, y, x + width, y + height - 1);
      setColor(color);      
      }
   public void drawArc(int x, int y, int width, int height,
                       int startAngle, int arcAngle)
      {
      // Below print version 110 the call silently draws nothing; the same gate guards drawOval,
      // fillArc and both rounded-rectangle methods.
      if (NativePrint.printVersion < 110)
         return;
      // The last argument selects an outline (false) or a filled shape (true), as fillArc shows.
      Java_PrintPeer.drawArc(x+originX,y+originY,width,height,startAngle,arcAngle,false);
      }
   public void drawBytes(byte[] data, int offset, int length,
                         int x, int y)
      {
      // All text goes through this byte path: drawChars calls drawString, which ends here.
      Java_PrintPeer.drawBytes(data,offset,length,x+originX,y+originY);
      }
   public void drawChars(char data[], int offset, int length, int x, int y)
      {drawString(new String(data,offset,length),x,y);}
   public boolean drawImage(Image img, int x, int y, ImageObserver observer)
      {return false;}
   public boolean drawImage(Image img, int x, int y,
                            int width, int height,
                            ImageObserver observer)
      {
      // The only drawImage overload that prints; it reports true whatever printImage did, and the
      // other five return false having drawn nothing.
      printer.printImage(img,x+originX,y+originY,width,height,width,height,observer);
      return true;
      }
   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                         int sx1, int sy1, int sx2, int sy2,
                         ImageObserver observer)
      {return false;}
   public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
                            int sx1, int sy1, int sx2, int sy2,
                            Color bgcolor,
                            ImageObserver observer) 
      {return false;}
   public boolean drawImage(Image img, int x, int y, Color bgcolor,
                            ImageObserver observer)
      {return false;}
   public boolean drawImage(Image img, int x, int y,
                            int width, int height,
                            Color bgcolor,
                            ImageObserver observer)
      {return false;}
   public void drawLine(int x1, int y1, int x2, int y2)
      {Java_PrintPeer.drawLine(x1+originX,y1+originY,x2+originX,y2+originY);}
   public void drawOval(int x, int y, int width, int height)
      {
      if (NativePrint.printVersion < 110)
         return;
      // A full oval is an arc from 0 through 360 degrees.
      Java_PrintPeer.drawArc(x+originX,y+originY,width,height,0,360,false);
      }
   public void drawPolygon(Polygon p)
      {drawPolygon(p.xpoints, p.ypoints, p.npoints);}
   public void drawPolygon(int xPoints[], int yPoints[], int nPoints)
      {}
   public void drawPolyline(int xPoints[], int yPoints[], int nPoints)
      {}
   public void drawRect(int x, int y, int width, int height)
      {
      // Negative sizes draw nothing and a zero width or height collapses to one line; otherwise
      // each edge stops one pixel short of the next corner so no corner is drawn twice, e.g.
      // (0,0,10,5) draws x 0..9 at y 0, y 0..4 at x 10, x 10..1 at y 5 and y 5..1 at x 0.
      if (width < 0 || height < 0)
         return;
      if (height == 0 || width == 0)
         drawLine(x,y, x + width, y + height);
      else
         {
         // Coordinates stay untranslated here because drawLine adds the origin.
         drawLine(x, y, x + width - 1, y);
         drawLine(x + width, y, x + width, y + height - 1);
         drawLine(x + width, y + height, x + 1, y + height);
         drawLine(x, y + height, x, y + 1);
         }
      }
   public void drawRoundRect(int x,int y,int w,int h,int arcWidth,int arcHeight)
      {
      if (NativePrint.printVersion < 110)
         return;
      Java_PrintPeer.roundRect(x+originX,y+originY,w,h,arcWidth,arcHeight,false);
      }
   public void drawString(String str, int x, int y)
      {
      // Each char keeps only its low eight bits through the deprecated String.getBytes, so
      // characters above 255 print as other bytes; an empty string sends nothing.
      int len = str.length();
      if (len == 0)
         return;
      byte[] b = new byte[len];
      str.getBytes(0,len,b,0);
      drawBytes(b,0,len,x,y);
      }
   public void drawString(AttributedCharacterIterator iterator, int x, int y)
      {}
   public void fill3DRect(int x, int y,
                          int width, int height,
                          boolean raised)
      {
      Color color = getColor();
      Color brighter = color.brighter();
      Color darker = color.darker();
      // The interior, inset one pixel on each side, is filled in the current colour when raised
      // and the darker one when sunk; the edges then sit one pixel inside the outline that
      // draw3DRect would draw.
      if ( ! raised)
         {
         setColor(darker);
         }
      fillRect(x + 1, y + 1, width - 2, height - 2);
      setColor(raised ? brighter : darker);
      drawLine(x, y, x, y + height - 1);
      drawLine(x + 1, y, x + width - 2, y);
      setColor(raised ? darker : brighter);
      drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
      drawLine(x + width - 1, y, x + width - 1, y + height - 2);
      setColor(color); 
      }
   public void fillArc(int x,int y,int w,int h, int startAngle, int arcAngle)
      {
      if (NativePrint.printVersion < 110)
         return;
      Java_PrintPeer.drawArc(x+originX,y+originY,w,h,startAngle,arcAngle,true);
      }
   /**
    * Not gated on printVersion, unlike drawOval, and drawn by its own peer call rather than as a
    * filled arc.
    */
   public void fillOval(int x, int y,int width,int height)
      {Java_PrintPeer.fillOval(x+originX,y+originY,width,height);}
   public void fillPolygon(Polygon p)
      {fillPolygon(p.xpoints, p.ypoints, p.npoints);}
   public void fillPolygon(int xPoints[], int yPoints[],int nPoints)
      {}
   /**
    * Passes the foreground RGB with each call rather than relying on the colour already set
    * through setColor.
    */
   public void fillRect(int x, int y, int width, int height)
      {Java_PrintPeer.fillRect(x+originX,y+originY,width,height,foregroundColor.getRGB());}
   public void fillRoundRect(int x, int y,int width,int height,int arcWidth,int arcHeight)
      {
      if (NativePrint.printVersion < 110)
         return;
      Java_PrintPeer.roundRect(x+originX,y+originY,width,height,arcWidth,arcHeight,true);
      }
   public void finalize()
      {
      dispose();
      }
   /**
    * Returns null even when a clip is stored; getClipBounds returns the stored rectangle itself,
    * so changing that rectangle changes this object's clip.
    */
   public Shape getClip()
      {
      return null;
      }
   public Rectangle getClipBounds()
      {
      return clipRect;
      }
   public Rectangle getClipRect()
      {
      return getClipBounds();
      }
   public Color getColor()
      {
      return foregroundColor;
      }
   public Font getFont()
      {return font;}
   public FontMetrics getFontMetrics()
      {return getFontMetrics(getFont());}
   /**
    * Builds a new metrics object on each call; its widths come from the toolkit's metrics for the
    * same font.
    */
   public FontMetrics getFontMetrics(Font f)
      {return new PrintFontMetrics(f);}
   public void setClip(int x, int y, int width, int height)
      {clipRect = new Rectangle(x,y,width,height);}
   public void setClip(Shape clip)
      {}
   public void setColor(Color c)
      {
      // Skipping equal colours keeps the peer's colour and foregroundColor in step while saving
      // peer calls; a null colour throws NullPointerException at getRGB.
      if (foregroundColor.equals(c))
         return;
      foregroundColor = c;
      Java_PrintPeer.setColor(c.getRGB());
      }
   public void setFont(Font theFont)
      {
      // The name goes to the peer as a zero-terminated byte array, so "Serif" becomes six bytes
      // with the last one 0; each char keeps only its low eight bits, and a null font throws
      // NullPointerException.
      font = theFont;
      String name = font.getName();
      byte font_name[] = new byte[1 + name.length()];
      name.getBytes(0,name.length(),font_name,0);
      font_name[name.length()] = 0;
      Java_PrintPeer.setFont(font_name,font.getStyle(),font.getSize());
      }
   public void setPaintMode()
      {paintMode = true;}
   /**
    * Not part of Graphics; callers must hold this class to set the peer's pen width.
    */
   public void setPenWidth(int width)
      {Java_PrintPeer.setPenWidth(width);}
   public void setXORMode(Color c1)
      {
      // XOR mode is only recorded; no drawing call reads paintMode or xorColor.
      paintMode = false;
      xorColor = c1;
      }
   public String toString()
      {
      return "";
      }
   public void translate(int x,int y)
      {
      // Offsets accumulate: translate(10,5) then translate(3,3) gives origin (13,8), and every
      // later coordinate gains that amount.
      originX += x;
      originY += y;
      }
   }
