/*
 * An AWT label whose reported height is capped at its first measured height minus a reduction, and
 * whose preferred width is the text width plus padding. With AutoResize on, setText also widens a
 * showing label to fit its new text and repaints it at once.
 */
package com.dalsavia.viewer;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;

public class ThinLabel extends Label
   {
   /**
    * Used in place of a negative sizeAdj by the two-argument constructor; the three-argument
    * constructor stores sizeAdj as given.
    */
   static int defaultReduction = 0;
   int heightReduction;
   /**
    * Latched from the first non-zero height the superclass reports; every later cap is measured
    * from it.
    */
   int baseHeight = 0;
   static final int textPadding = 2;
   boolean autoResize = false;
   public ThinLabel(int sizeAdj,String text)
      {
      super(text);
      if (sizeAdj < 0)
         heightReduction = defaultReduction;
      else
         heightReduction = sizeAdj;
      }
   public ThinLabel(int sizeAdj,String text,int align)
      {
      super(text,align);
      heightReduction = sizeAdj;
      }
   public void AutoResize()
      {autoResize = true;}
   public Dimension minimumSize()
      {
      Dimension size = super.minimumSize();
      if (size.height == 0)
         return size;
      if (baseHeight == 0)
         baseHeight = size.height;
      // With baseHeight 20 and heightReduction 4, heights above 16 become 16.
      if (size.height > baseHeight - heightReduction)
            size.height = baseHeight - heightReduction;
      return size;
      }
   public Dimension preferredSize()
      {
      Dimension size = super.preferredSize();
      if (size.height != 0)
         {
         if (baseHeight == 0)
            baseHeight = size.height;
         if (size.height > baseHeight - heightReduction)
            size.height = baseHeight - heightReduction;
         }
      if (size.width != 0)
         {
         FontMetrics fm = getFontMetrics(getFont());
         String s = getText();
         if (fm != null && fm.getHeight() != 0 && s != null)
            size.width = fm.stringWidth(s)+textPadding*2;
         }
      return size;
      }
   public void setText(String s)
      {
      super.setText(s);
      if (autoResize && isShowing() && s.length() != 0)
         {
         if (getFont() == null)
            return;
         FontMetrics fm = getFontMetrics(getFont());
         if (fm == null || fm.getHeight() == 0)
            return;
         int newSize = fm.stringWidth(s)+textPadding*2;
         Rectangle bounds = bounds();
         // The label only grows; a shorter text keeps the current width.
         if (newSize > bounds.width)
            reshape(bounds.x,bounds.y,newSize,bounds.height);
         // Painting now shows the new text without waiting for a repaint.
         Graphics g = getGraphics();
         paint(g);
         g.dispose();
         }
      }
   }
