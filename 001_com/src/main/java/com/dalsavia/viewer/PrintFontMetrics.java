/*
 * Supplies font metrics for printer graphics by forwarding width, ascent, descent and leading
 * queries to the default toolkit's metrics for the same font.
 */
package com.dalsavia.viewer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

class PrintFontMetrics extends FontMetrics
   {
   // the toolkit's metrics of the same font give the character widths
   FontMetrics fontMetrics;
   /**
    * Queries not overridden fall back to FontMetrics, whose getHeight sums the forwarded ascent,
    * descent and leading.
    */
   PrintFontMetrics(Font f)
      {
      super(f);
      fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
      }
   public int charWidth(char c)
      {return fontMetrics.charWidth(c);}
   public int stringWidth(String s)
      {return fontMetrics.stringWidth(s);}
   public int getAscent()
      {return fontMetrics.getAscent();}
   public int getDescent()
      {return fontMetrics.getDescent();}
   public int getLeading()
      {return fontMetrics.getLeading();}
   }
