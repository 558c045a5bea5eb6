package com.dalsavia.viewer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Printing operations shared by the AWT-based JavaPrintJob and the native NativePrint.
 */
public interface
LocalPrintJob
	{
    /**
     * Cancels printing.
     * @return       true if printing was cancelled.
     **/
    public abstract boolean
	cancel (); 

    /**
     * Ends printing.
     **/
    public abstract void
	end ();

    /**
     * Returns a Graphics object which can be used to print
     * the current page.
     **/
    public abstract Graphics
	getGraphics ();

    public abstract Dimension
	getPageDimension();
    
    public abstract int
	getPageResolution();

    /**
     * Prints the image.
     **/
    public abstract void
	printImage(Image image, int x, int y, int w, int h, int wScale, int hScale, ImageObserver observer);
	}
