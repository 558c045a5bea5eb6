package com.dalsavia.viewer;

import java.awt.Font;
import java.awt.FontMetrics;

class PrintFontMetrics extends FontMetrics
   {
   PrintFontMetrics(Font f)
      {
      super(f);
      }
   }
