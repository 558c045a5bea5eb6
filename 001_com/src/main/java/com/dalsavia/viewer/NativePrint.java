/*
 * Prints through the native Java_PrintPeer. GetPrintJob gets the static printVersion, optionally
 * sends a control call with the resolution, opens the job and returns an instance marked as
 * opened. printImage registers the instance as an ImageConsumer and waits. Meanwhile
 * setDimensions, setColorModel and setPixels pass size, palette and pixels to the peer, and
 * imageComplete ends the wait. printVersion also gates other features: below 106 getGraphics
 * returns null, and cancel and the page-range calls return false below 107 and 110.
 */
package com.dalsavia.viewer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

import unnamed.Java_PrintPeer;

public class NativePrint implements ImageConsumer, LocalPrintJob, Runnable {


    /**
     * Fields written by printImage and read by the ImageConsumer callbacks; width -1 means no
     * dimensions have arrived yet.
     */
    ColorModel colorModel = null;
    ImageObserver observer;
    Image image;
    boolean producing = false;
    boolean opened = false;
    ImageProducer producer;
    int width;
    int height;
    int targetWidth;
    int targetHeight;
    /**
     * Holds the first state imageComplete reports; printImage resets it to 0 for each image.
     */
    int completionStatus;



    public boolean cancel () {
	if (printVersion < 107)
	    return false;
	// A nonzero result from printCtrl counts as failure.
	if (Java_PrintPeer.printCtrl(1) != 0)
	    return false;
	return true;
    }

    public void end () {
	// The opened flag lets end close the peer only once, even when finalize calls it again.
	if (!opened)
	    return;
	opened = false;
	Java_PrintPeer.ClosePrint();
    }

    public boolean endPage () {
	return Java_PrintPeer.ClosePage();
    }

    public void finalize () {
	end ();
    }

    
    public int getFirstPage () {
	return Java_PrintPeer.getFirstPage();
    }
    
    public Graphics getGraphics () {
	Java_PrintPeer.OpenPage();
	if (printVersion >= 106)
	    return new NativePrintGraphics(this);
	return null;
    }
    
    public int getLastPage() {
	return Java_PrintPeer.getLastPage();
    }
    
    public Dimension getPageDimension() {
	Dimension d = new Dimension();
	d.width = Java_PrintPeer.getPrintWidth();
	d.height = Java_PrintPeer.getPrintHeight();
	return d;
    }
    
    public int getPageResolution() {
	return Java_PrintPeer.getPrintResolution();
    }
    
    public static LocalPrintJob GetPrintJob (boolean prompt,
					  int resolution, boolean monochrome) {
	GetVersion ();
	if (prompt) {
		Java_PrintPeer.printCtrl(0x50000|resolution);
	}
	if (Java_PrintPeer.OpenPrint(!monochrome) == 0)
	    return null;
	NativePrint n = new NativePrint();
	n.opened = true;
	return n;
    }

    static int printVersion = 0;

    static final boolean DEBUG = false;

    public static int GetVersion () {
	// Runs run on a separate thread, which sets printVersion, and joins it again until it has
	// ended. Any exception leaves the version at 0.
	printVersion = 0;
	try {
	    Thread t = new Thread(new NativePrint());
	    t.start();
	    do {
		try {
		    t.join();
		} catch (Exception e) {}
	    } while (t.isAlive());
	    // Under a Microsoft VM the version is read directly from the peer when the thread returned
	    // 0.
	    if (printVersion == 0) {
		// see if it is MSIE
		try {	    
		    if (System.getProperty("java.vendor").regionMatches (true, 0,
                						 "Microsoft", 0, 9))
			printVersion = Java_PrintPeer.Version();
		} catch (Exception e1) {}
	    }
	} catch (Exception e) {}
	return printVersion;
    }
    
    public synchronized void imageComplete(int state) {
	// Later calls cannot replace the first recorded state.
	if (completionStatus == 0)
	    completionStatus = state;
	if (observer != null) {
	    // Sends the observer a final ALLBITS, adding ERROR or ABORT as needed, then drops it so no
	    // further updates go out.
	    int f = ImageObserver.ALLBITS;
	    if (state == ImageConsumer.IMAGEERROR)
		f |= ImageObserver.ERROR;
	    if (state == ImageConsumer.IMAGEABORTED)
		f |= ImageObserver.ABORT;
	    observer.imageUpdate(image, f, 0, 0, width, height);
	    observer = null;
	}
	// Clearing producing and calling notifyAll end the wait loop in printImage.
	producing = false;
	producer.removeConsumer(this);
	notifyAll();
    }

    public boolean lastPageFirst() {
	return false;
    }

    boolean open () {
	try {
	    if (Java_PrintPeer.OpenPrint(true) == 0)
		return false;
	} catch (Exception e) {
	    return false;
	}
	opened = true;
	return true;
    }
    
    /**
     * Feeds the image to the native print peer and waits until it has
     * been produced.
     */
    public synchronized void printImage(Image imageIn, int x, int y, int w, int h, int wScale, int hScale, ImageObserver observer) {
	this.observer = observer;
	targetWidth = wScale;
	targetHeight = hScale;
	image = imageIn;
	try {
	    // Below version 106 the size is sent before production and the position is forced to 0,0.
	    // From 106 on, width -1 waits for setDimensions to send the size.
	    if (printVersion < 106) {
		Java_PrintPeer.SetGraphicSize (w, h, wScale, hScale);
		x = y = 0;
	    } else {
		width = -1;
	    }
	    producing = true;
	    completionStatus = 0;
	    producer = imageIn.getSource();
	    producer.startProduction(this);
	    while (producing) {
		// wait releases the monitor, so the synchronized imageComplete can run; the 50 ms timeout
		// rechecks the flag anyway.
		try { wait (50); } catch (Exception ee) {}
	    }
	    if (completionStatus != IMAGEERROR && completionStatus != IMAGEABORTED) {
		// Draws only at version 106 or above, only when dimensions arrived, and only if production
		// did not fail or abort.
		if (printVersion >= 106 && width != -1)
		    Java_PrintPeer.drawImage(x, y);
	    }
	} finally {
	    image = null;
	}
    }

    public void run ()
	{
	try {
	    try {
		String bv = System.getProperty("java.vendor");
		// Unless the vendor starts with "Netscape", the native library must load, or printVersion
		// stays 0.
		if ((bv == null || !bv.regionMatches (true, 0, "Netscape", 0, 8))
		    && !Java_PrintPeer.Load())
		    return;
	    }
	    catch (NoSuchMethodError e) {} 
	    catch (UnsatisfiedLinkError e) {} // this will be thrown if the library underlying 
									//Java_PrintPeer failed to load properly
	    catch (Exception e) {}
            // Reached even after the link errors above, so a missing native method then ends in
            // the outer catch with the version still 0.
            printVersion = Java_PrintPeer.Version();
	}
	catch (Exception e) {}
	}
    
    
    public void setColorModel (ColorModel model) {
	// Repeating the current model, or passing null, changes nothing.
	if (model == colorModel)
	    return;
	if (model == null) {
		System.out.println("Null color model ?");
	    return;
	}
	colorModel = model;
	if (model instanceof IndexColorModel) {
	    IndexColorModel cm = (IndexColorModel)model;
	    int size = cm.getMapSize();
	    byte bytes[] = new byte [256];
	    // Reds, then greens, then blues go into consecutive blocks of size bytes: a 16-entry map
	    // fills 0..47 and sets byte 48 to 0.
	    byte combinedColor[] = new byte [size * 3 + 2];
	    cm.getReds(bytes);
	    System.arraycopy (bytes, 0, combinedColor, 0, size);
	    cm.getGreens(bytes);
	    System.arraycopy (bytes, 0, combinedColor, size, size);
	    cm.getBlues(bytes);
	    System.arraycopy (bytes, 0, combinedColor, size * 2, size);
	    cm.getAlphas(bytes);
	    combinedColor[size * 3] = 0;
	    Java_PrintPeer.SetColorTable(size, combinedColor);
	} else {
	    // A model that is not indexed sends a fixed count with a four-byte array.
	    Java_PrintPeer.SetColorTable(1000, new byte[4]);
	}
    }
    
    public void setDimensions (int w, int h) {
	width = w;
	height = h;
	// From version 106 on the peer gets the source and target sizes here, once the producer knows
	// them.
	if (printVersion >= 106)
	    Java_PrintPeer.SetGraphicSize (w, h, targetWidth, targetHeight);
	if (observer != null) {
	    int f = ImageObserver.WIDTH | ImageObserver.HEIGHT;
	    // An observer that returns false gets no further updates.
	    if (!observer.imageUpdate(image, f, 0, 0, w, h))
		observer = null;
	}
    }
    
    public void setHints (int flags) {
    }
    
    public boolean setPageRange (int min, int max) {
	if (printVersion < 110)
	    return false;
	// The minimum and maximum are sent in turn; the first failure returns false.
	if (Java_PrintPeer.printCtrl(0xa0000|min) != 0)
	    return false;
	if (Java_PrintPeer.printCtrl(0xb0000|max) != 0)
	    return false;
	return true;
    }
    public boolean setPageRangeOn () {
	if (printVersion < 110)
	    return false;
	if (Java_PrintPeer.printCtrl(0xc0003) != 0)
	    return false;
	return true;
    }
    
    public void setPixels(int x, int y, int w, int h, ColorModel model, int pixels[], int offset, int scansize) {
	// Pixels go to the peer as they arrive, and the observer gets SOMEBITS for the same region.
	Java_PrintPeer.setIntPixels(x, y, w, h, pixels, offset, scansize);
	if (observer != null) {
	    int f = ImageObserver.SOMEBITS;
	    if (!observer.imageUpdate(image, f, x, y, w, h))
		observer = null;
	}
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte pixels[], int offset, int scansize) {
	Java_PrintPeer.setBytePixels(x, y, w, h, pixels, offset, scansize);
	if (observer != null) {
	    int f = ImageObserver.SOMEBITS;
	    if (!observer.imageUpdate(image, f, x, y, w, h))
		observer = null;
	}
    }
    
    
    public void setProperties (Hashtable hash) {
	return;
    }
    
    }
