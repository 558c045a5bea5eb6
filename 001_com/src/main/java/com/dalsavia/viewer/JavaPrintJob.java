package com.dalsavia.viewer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * LocalPrintJob over an AWT PrintJob. The job is static, so every instance uses the one from the
 * latest GetPrintJob call.
 */
public class JavaPrintJob implements LocalPrintJob
{
static PrintJob printJob = null;
// the page that getGraphics began, for printImage
Graphics page;

public boolean cancel()
	{ return false; }    /* not supported */

public void end()
	{ 
	printJob.end();
	}

public Graphics getGraphics()
	{ return page = printJob.getGraphics(); }

public Dimension getPageDimension()
	{ return printJob.getPageDimension(); }

public int getPageResolution()
	{ return printJob.getPageResolution(); }

public static LocalPrintJob GetPrintJob(Frame frame, String text)
	{
	printJob = Toolkit.getDefaultToolkit().getPrintJob(frame, text, null);
	// AWT returns null when the user cancels the print dialog.
	if (printJob == null) return null;
	return new JavaPrintJob();
	}

public void printImage(Image img, int x, int y, int w, int h, int iw, int ih, ImageObserver observer)
	{
	// w x h is the image's own size, iw x ih its size on the page
	page.drawImage(img, x, y, iw, ih, observer);
	}
}
