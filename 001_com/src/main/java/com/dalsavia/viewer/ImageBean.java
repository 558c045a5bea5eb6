/*
 * Exposes an ImageViewer as a bean with a property-change listener. Getters and setters mostly
 * read or write state inherited from the viewer. Events whose target is this component come into
 * action, which turns them into PropertyChangeEvents. Zoom, rotation and grayscale requests wait
 * in fields until drawImage passes them to setSizes, after which the fields take back the values
 * the viewer ended with. A license from setLicense is held until the next setInput call gives the
 * document its input, then applied once.
 */
package com.dalsavia.viewer;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public
class ImageBean extends ImageViewer
{
/*
Things ImageBean have that ImageViewer does not:
A listener for property changes
*/
   
// zoom modes
static public final int
kPercentZoom                 = 0x00000000;
static public final int
k16bitZoom                   = 0x04000000;
static public final int
kFitWidth                    = 0x01000000;
static public final int
kFitHeight                   = 0x02000000;
static public final int                                                         
kFitWindow                   = 0x03000000;
static public final int
kRectZoom                    = 0x05000000;

/**
 * Event ids that action translates; for kProgressEvent the event's x field carries the progress
 * value.
 */
static public final int
kProgressEvent               = 2003;

static public final int
kBusyEvent                   = 2001;
                                          
static public final int
kCompletedEvent              = 2002;
                                          
static public final int
kScaleChangeEvent            = 2004;
                                          
static public final int
kClickEvent                  = 2005;
                                          
static public final int
kMsgEvent                    = 2006;       // value is a Message string
   
static public final int
kZoomCursor                   = 0,         
kClickCursor                  = 1,         
kHandCursor                   = 2,         
kMagnifyCursor                = 3;         

/**
 * Old and new values for the "busy" property: busyFlag is true, and the constructor sets idleFlag
 * to false.
 */
Boolean
busyFlag = new Boolean(true),
   idleFlag;

/**
 * Only one listener is held here: adding another replaces it, and removing any listener clears it.
 */
PropertyChangeListener
changeListener;

/**
 * Requested zoom and rotation, read only by drawImage; they are overwritten with zoomCode and
 * rotationCode after each draw.
 */
int
zoomFactor,
   rotation;
boolean grayScale;
/**
 * A non-null licenseName marks a license waiting for the next input to be set.
 */
String licenseName,
licenseKey;
   

// Override action method from Component
public boolean action(Event evt, Object arg)
	{
	// Events aimed elsewhere go to the superclass; translated ones always report handled by
	// returning true.
	if (evt.target == this)
		{
		PropertyChangeEvent e = null;
	
		// kClickEvent has no case, so it fires nothing.
		switch (evt.id)
			{
			case kBusyEvent:   
			e = new PropertyChangeEvent(this,"busy", idleFlag, busyFlag);
			break;
	
			case kCompletedEvent:   
			e = new PropertyChangeEvent(this, "busy", busyFlag, idleFlag);
			break;
					   
			case kProgressEvent:   
			e = new PropertyChangeEvent(this, "progress", null, new Integer(evt.x));
			break;

			case kScaleChangeEvent:   
			// Keeps the requested zoom equal to the viewer's zoomCode, so the next drawImage
			// passes the current zoom to setSizes.
			zoomFactor = zoomCode;
			e = new PropertyChangeEvent(this, "zoom", null, new Integer(zoomCode));
			break;

			case kMsgEvent:   
			e = new PropertyChangeEvent(this, "msg", null, arg);
			break;
			}
	   
		// Unknown ids leave e null, and with no listener nothing is sent.
		if (e != null && changeListener != null)
			changeListener.propertyChange(e);
		
		return true;
		}
	else
		return super.action(evt, arg);
	}
	
public void addPropertyChangeListener(PropertyChangeListener l)
	{
	changeListener = l;
	// The listener is also registered with the superclass, so both hold it.
	super.addPropertyChangeListener(l);
	}

// the mode that setCursorMode put in effect
public int
getCursorMode(int id)
	{ return cursorMode; }
    	 
/**
 * This returns the viewer's grayFlag, not the grayScale field. drawImage copies grayFlag into
 * grayScale.
 */
public boolean
getGrayScale()
	{ return grayFlag; }
	 
public String
getLastError()
	{ return super.getError(); }
	 
public int
getMagFactor()
	{ return super.setMagFactor(0); }   
	 
public Dimension
getMagSize()
	{ return new Dimension(magWidth, magHeight); }

public String
getMagWinTitle()
	{ return super.magTitle; }

public int
getMaxMemory()
	{ return memoryLimit; }
    	 
public boolean
getNeedRepaint()
	{ return repaintOnLoad; }

public boolean
getNeedsDirectObserver()
	{ return useObserver; }
	 
public int
getNumberOfPages()
	{ return super.numPages(); }

public int
getPage(int dummy)
	{ return super.currentPage; }
	
public int
getRotation()
	{ return rotationCode; }

public Rectangle
getViewRectangle()
	{
	// With no image loaded the view is an empty rectangle at the origin.
	if (image == null)
		return new Rectangle(0, 0, 0, 0);
	
	int scale = document.zoomScale;
	int topx = scrollX;
	int topy = scrollY;
	int viewWidth = viewRect.width;
	int viewHeight = viewRect.height;
	
	int dx = 0;
	int dy = 0;
	
	// In tiled mode dx and dy stay 0, so the clipping below measures from the origin rather than
	// from the scroll offsets.
	if (!tiledMode)
		{
		dx = topx;
		dy = topy;
		}

	int w = viewWidth;
	// Clips to the visible area: visibleWidth 500, dx 450 and viewWidth 100 give w = 50.
	if (dx + w > document.visibleWidth) w = document.visibleWidth - dx;

	int h = viewHeight;
	if (dy + h > document.visibleHeight) h = document.visibleHeight - dy;

		
	// Maps the top-left corner back through the rotation. In case 2 both axes are mirrored:
	// destWidth 800, topx 100 and w 200 give topx = 500.
	switch(rotationCode)
		{
		case 1:
		topx = document.destHeight - (topy + h);
		topy = scrollX;
		break;
			   
		case 2:
		topx = document.destWidth - (topx + w);
		topy = document.destHeight - (topy + h);
		break;
			   
		case 3:
		topy = document.destWidth - (topx + w);
		topx = scrollY;
		break;
		}

	// Odd rotation codes exchange width and height; dx is no longer needed and serves as the swap
	// temporary.
	if ((rotationCode & 1) != 0)
		{
		dx = w;
		w = h;
		h = dx;
		}

	// convert to image coordinates (scale is 16.16 fixed point)
	topx = (topx << 16) / scale;
	// Positions round down: at scale 0x8000 (0.5), topy 75 becomes 150.
	topy = (topy << 16) / scale;
	// Adding scale - 1 before dividing counts a partly covered image pixel. For example, at scale
	// 0x20000 (2.0), w = 101 gives 51. Sizes must stay below 32768, or the shift overflows int.
	w    = ((w << 16) + scale - 1) / scale;
	h    = ((h << 16) + scale - 1) / scale;

	// An odd document.orientation exchanges the limits, so w is held to imageHeight and h to
	// imageWidth.
	if ((document.orientation & 1) == 0)
		{
		if (w > document.imageWidth) w = document.imageWidth;
		if (h > document.imageHeight) h = document.imageHeight;          
		}
	else
		{
		if (w > document.imageHeight)       w = document.imageHeight;
		if (h > document.imageWidth)      h = document.imageWidth;        
		}

	return new Rectangle(topx, topy, w, h);
	}
   
public int
getZoomFactor()
	{ return zoomCode; }
    
public int
getZoomPercent()
	{ return super.getZoomPercent(); }

public int
getZoomPercentLimit(boolean upwards)
	{ return super.getZoomPercentLimit(upwards); }

public void
hideMagRect()
	{ super.SetMagRect(-1, 0, 0, 0, 0); }

 
public ImageBean()
	{
	// grayScale starts true, and zoomFactor 100 is what the first drawImage passes unless
	// setZoomFactor changes it.
	idleFlag = new Boolean(false);
	zoomFactor = 100;
	rotation = 0;
	grayScale = true;

	boolean java12 = true;
	boolean netscape = false;
	boolean macOS = false;

// determine if this is a Netscape or a Mac

	try
		{
		// Matches a vendor string that starts with "Netscape", ignoring case.
		netscape = System.getProperty("java.vendor").regionMatches(true, 0, "Netscape", 0, 8); 	
		String str = System.getProperty("java.version");
		if (str.compareTo("1.1") >= 0) java12 = true;
		// Compares version strings as text: "1.1.4" sorts below "1.1.5", so it sets landscape.
		if (str.compareTo("1.1.5") < 0) landscape = true;
		macOS = System.getProperty("os.name").regionMatches(true, 0, "Mac", 0, 2);
		}
	catch (Exception e)
		{}

	if (java12 && netscape && macOS)
		defaultTransparent = true;
		
	setListener(this);
	}
	
public boolean
print(LocalPrintJob pPrintJob, Dimension sheetMargin, int options, int scalePage, int xdpi)
	{
	printResolution = options;
  	return super.Print(pPrintJob, null, sheetMargin, options != 0, false, scalePage, xdpi);
	}

public void
removePropertyChangeListener(PropertyChangeListener pListen)
	{
	changeListener = null;
	super.removePropertyChangeListener(pListen);
	}

public void
	setCursorMode(int cursor)
		{ super.SetCursorMode(cursor); }

public void
	setDefaultMagWindowPos(Point pos, boolean sticky)
		{
		// These are static fields, so the position and sticky setting are shared by every
		// ImageBean.
		MagnifierFrame.defaultX = pos.x;
		MagnifierFrame.defaultY = pos.y;
		MagnifierFrame.defaultSticky = sticky;
		}

public void
	setGrayScale(boolean grayScale)
		{ this.grayScale = grayScale; }

public void
	setInputBuffer(byte buf[], int len)
		{ 
		super.setInputBuffer(buf, len);
		// Runs after the superclass has set the input, because it needs the document; clearing
		// both fields means a license is applied to one input only.
		if (licenseName != null)
			{ document.SetLicense(licenseKey, licenseName); licenseName = licenseKey = null; }
		}

public void
	setInputStream(URLCache pStream)
		{ 
		super.setInputStream(pStream);
		if (licenseName != null)
			{ document.SetLicense(licenseKey, licenseName); licenseName = licenseKey = null; }
		}
	
public void
	setInputStream(URL url, InputStream pStream, int length)
		{ 
		super.setInputStream(url, pStream, length);
		if (licenseName != null)
			{ document.SetLicense(licenseKey, licenseName); licenseName = licenseKey = null; }
		}

public void
	setInputURL(URL url) throws Exception
		{
		InputStream stream = null;
		int length;
		try
			{
			URLConnection urlc = null;
			urlc = url.openConnection();
			urlc.setAllowUserInteraction(true);
			urlc.connect();
				
			// URLConnection reports -1 when the length is unknown.
			length = urlc.getContentLength();

			// test for HTTP error
			String errorHeader = "";
			int errorCode = 200;
			try
				{
				// Header 0 is the HTTP status line, for example "HTTP/1.1 404 Not Found":
				// substring(9) begins at "404", and substring(13) gives "Not Found". A null line
				// or a parse failure leaves the code at 200.
				String statusLine = urlc.getHeaderField(0);
				if (statusLine != null)
					{
					errorCode = Integer.parseInt(statusLine.substring(9).substring(0, 3));
					errorHeader = statusLine.substring(13);
					}
				}
			catch (Exception e)
				{
				}
			// A 401 with a content length of at least 512 is not an error and is read like a
			// normal response.
			if (errorCode >= 400 &&  
					!(errorCode == 401 && length >= 512))   
				{
				// A 404 throws with no message, and the catch below turns that into "Document not
				// found".
				if (errorCode == 404)
					throw new Exception();
				else
					throw new Exception(MessageStrings.XLM(52, "HTTP Error") + " (" + errorCode + ") " + errorHeader);
				}
			// read only after the status check: HTTP connections throw on an error status here
			stream = urlc.getInputStream();
			}
		catch (Exception e)
			{
			String s = e.getMessage();
			// Null, empty or "null"-containing messages become "Document not found" before the
			// exception is rethrown.
			if (s == null || s.indexOf("null") != -1 || s.length() == 0)
				e = new Exception("Document not found");
			if (stream != null) 
				{
				try 
					{
					stream.close(); 
					} 
				catch (Exception e2)
					{
					}
				stream = null;
				}
			throw e;
			}
		setInputStream(url, stream, length);
		}
	
public void
	setLicense(String appName, String key)
		{ 
		licenseName = appName; licenseKey = key;
		}

public int
	setMagFactor (int factor)
		{ return super.setMagFactor(factor); }

public void
	setMagSize(Dimension size)
		{ 
		magWidth = size.width;
		magHeight = size.height;
		// A zero or negative width or height resets both to 160 x 80.
		if (magWidth <= 0 || magHeight <= 0)
			{
			magWidth = 160; magHeight = 80;
			}
		}
	
public void
	setMagWinTitle(String str)
		{ 
		super.magTitle = str;
		// A non-null title puts the magnifier in its own window; null switches that off and closes
		// any open frame.
		if (str != null)	
			magInWindow = true;
		else
			{
			magInWindow = false;
			if (magFrame != null) magFrame.CloseFrame();
			}
		}

public void
setMaxMemory(int limit)
	{ memoryLimit = limit; }

public void
setNeedRepaint(boolean val)
	{ 
	repaintOnLoad = val; 
	// Turning this on also sets defaultTransparent; turning it off leaves that flag as it was.
	if (repaintOnLoad)
		defaultTransparent = true;
	}

public void
	setNeedsDirectObserver(boolean val)
		{ useObserver = val; }
	

public void
	setPage(int npage)
		{ super.setPage(npage); }
	
public void
	setRotation(int rotation)
		{ 
		// Masked into 0..3: 5 becomes 1 and -1 becomes 3.
		this.rotation = rotation & 3;
		}
	
public void
	setZoomFactor(int factor)
		{ this.zoomFactor = factor; }
    
public void
	showMagRect (int type, int corners, int x1 , int y1, int flags)
		{
		super.SetMagRect(type, corners, x1, y1, flags);
		}

public boolean
Stop(int msecs)
	{ return super.Stop(msecs); }

public boolean
canZoomFurther(boolean zoomin)
	{ return super.canZoomFurther(zoomin); }
	
public void
changeRotation(int rotation)
	{ 
	// Adds relative to the stored rotation and wraps: 3 plus 2 gives 1.
	this.rotation += rotation;
	this.rotation &= 3;
	}

public void
	drawImage()
		{
		// Applies the requested values, then reads back whatever setSizes left in zoomCode,
		// rotationCode and grayFlag, so later getters and draws use those values.
		super.setSizes(zoomFactor, grayScale, rotation);
		zoomFactor = zoomCode;
		rotation = rotationCode;
		grayScale = grayFlag;
		}
}
