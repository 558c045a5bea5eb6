/*
 * An AWT label whose reported height is cut by a fixed amount and whose preferred width fits its
 * current text, optionally widening itself when the text changes.
 */
package com.dalsavia.vtj;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;

public class ThinLabel extends Label {
   /**
    * trueHeight holds the first nonzero height seen by either size query and is not changed
    * afterward, so the reduction is measured from that height rather than compounded.
    */
   int delta;    // delta height of modified label
   int trueHeight=0;
   final static int kMarginWidth = 2;
   boolean autoResize=false;
   
   public ThinLabel(int reduce, String def) {
      super(def);
      delta = reduce;
   }

   public ThinLabel(int reduce, String def, int just) {
      super(def, just);
      delta = reduce;
   }

   public Dimension preferredSize()	{
      Dimension d = super.preferredSize();
      if (d.height != 0)
      {
         if (trueHeight == 0)
            trueHeight = d.height;
         if (d.height > trueHeight - delta)
            d.height = trueHeight - delta;
      }
      if (d.width != 0) {  // adjust for needed length
         FontMetrics fMetrics = getFontMetrics(getFont());
         String text = getText();
         if (   fMetrics != null && fMetrics.getHeight() != 0
             && text != null)
             d.width = fMetrics.stringWidth(text) + kMarginWidth * 2;
      }
      return d;
   }

   public Dimension minimumSize()	{
      Dimension d = super.minimumSize();
      if (d.height != 0)   {
         if (trueHeight == 0)
            trueHeight = d.height;
         if (d.height > trueHeight - delta)
            d.height = trueHeight - delta;
      }
      return d;
   }

   public void AutoResize() {
      autoResize = true;
   }

   public void setText(String value) {
      super.setText(value);
      // Only a showing, auto-resizing label with non-empty text is adjusted.
      if (!autoResize || !isShowing() || value.length() == 0)
         return;
      Font f = getFont();
      if (f == null)
         return;
      FontMetrics fMetrics = getFontMetrics(getFont());
      if (fMetrics != null && fMetrics.getHeight() != 0) {
         int preferredWidth = fMetrics.stringWidth(value) + kMarginWidth * 2;
         Rectangle b = bounds();
         // Bounds only grow here; a shorter text keeps the wider bounds.
         if (preferredWidth > b.width)
         {
            // need to set or move our bounds
            reshape(b.x, b.y, preferredWidth, b.height);
         }
         Graphics g = getGraphics();
         // Repaints immediately rather than waiting for the next paint cycle.
         paint(g);
         g.dispose();
      }
   }

}
