package com.dalsavia.viewer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.InputStream;
import java.net.URL;

/**
 * The viewer component: one TiffDecoder (document) decodes the page at the zoom, rotation and
 * gray scale that setSizes puts in effect, in a thread of its own, and paint shows the result. The
 * viewer's own events go to the listener's action method as Events aimed at the listener.
 */
public
class ImageViewer extends Panel
{
// zoom code in effect: high byte the mode (ImageBean's k...Zoom), low 24 bits the value
int zoomCode = 100;
int rotationCode;
boolean grayFlag;
Image image;
TiffDecoder document = new TiffDecoder();
int scrollX, scrollY;
Rectangle viewRect = new Rectangle();
boolean tiledMode;
int magWidth = 160, magHeight = 80;
String magTitle;
boolean magInWindow;
MagnifierFrame magFrame;
int memoryLimit = TiffDecoder.memoryLimit;
boolean repaintOnLoad, useObserver;
int currentPage;
boolean landscape, defaultTransparent;
int printResolution;

Component listener;
Thread renderThread;
int progress;
int cursorMode;
int magFactor = 2, magType = -1, magCorners, magX, magY;
int downX, downY;
Rectangle dragRect, zoomRect;

public ImageViewer()
	{
	document.SetToolkit(getToolkit());
	document.setImageObserver(this);
	}

void PostEvent(int id, int x, Object arg)
	{
	if (listener == null)
		return;
	Event evt = new Event(listener, id, arg);
	evt.x = x;
	listener.action(evt, arg);
	}

// The decoder calls this with no image after each output row and once at the end.
public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
	{
	if (img != null)
		return super.imageUpdate(img, flags, x, y, w, h);
	if (flags == 0 && document.rowsToDecode > 0)
		{
		int percent = document.rowsOutput * 100 / document.rowsToDecode;
		if (percent >= progress + 10)
			{
			progress = percent;
			PostEvent(ImageBean.kProgressEvent, percent, null);
			}
		}
	return true;
	}

void Loaded()
	{
	image = null;
	scrollX = scrollY = 0;
	currentPage = 1;
	if (getError() != null)
		PostEvent(ImageBean.kMsgEvent, 0, getError());
	if (repaintOnLoad)
		repaint();
	}

public void setInputBuffer(byte buf[], int len)
	{
	Stop(5000);
	TiffDecoder.memoryLimit = memoryLimit;
	document.setMemInput(buf, len);
	Loaded();
	}

public void setInputStream(URLCache pStream)
	{
	Stop(5000);
	TiffDecoder.memoryLimit = memoryLimit;
	document.setInput(pStream);
	Loaded();
	}

public void setInputStream(URL url, InputStream pStream, int length)
	{
	Stop(5000);
	TiffDecoder.memoryLimit = memoryLimit;
	document.setInput(url, pStream, length);
	Loaded();
	}

public void setPage(int npage)
	{
	Stop(5000);
	document.setPage(npage);
	if (getError() != null)
		{
		PostEvent(ImageBean.kMsgEvent, 0, getError());
		image = null;
		repaint();
		return;
		}
	currentPage = npage;
	scrollX = scrollY = 0;
	if (image != null)
		setSizes(zoomCode, grayFlag, rotationCode);
	}

public int numPages()
	{ return document.pageIndex; }

public String getError()
	{ return document.errorMessage; }

public int setMagFactor(int factor)
	{
	if (factor > 0)
		magFactor = factor;
	return magFactor;
	}

public void setListener(Component l)
	{ listener = l; }

/**
 * Asks the decoding thread to stop and waits up to msecs for it; true when no decoding runs.
 */
public boolean Stop(int msecs)
	{
	Thread t = renderThread;
	if (t == null || !t.isAlive())
		return true;
	document.Stop();
	try
		{
		t.join(msecs);
		}
	catch (InterruptedException e)
		{}
	return !t.isAlive();
	}

// scale (16.16) that fits the whole page in the view
int FitScale()
	{
	boolean odd = ((document.orientation + rotationCode) & 1) != 0;
	int w = odd ? document.imageHeight : document.imageWidth;
	int h = odd ? document.imageWidth : document.imageHeight;
	if (w <= 0 || h <= 0)
		return 65536;
	int byWidth = (viewRect.width << 16) / w;
	int byHeight = (viewRect.height << 16) / h;
	return byWidth < byHeight ? byWidth : byHeight;
	}

public boolean canZoomFurther(boolean in)
	{
	int scale = document.getZoom16Bit();
	return in ? scale < 0x20000 : scale > FitScale();
	}

public int getZoomPercent()
	{ return document.getZoomPercent(); }

public int getZoomPercentLimit(boolean upwards)
	{
	int scale = upwards ? 0x20000 : FitScale();
	return (int) (((long) scale * document.resolutionDpi * 100 / 72 + 32768) >> 16);
	}

/**
 * Puts the zoom code, gray scale flag and rotation in effect and decodes the page anew. A
 * rectangle zoom becomes the 16.16 scale that fits the rectangle last dragged in zoom mode into
 * the view.
 */
public void setSizes(int code, boolean gray, int rotation)
	{
	Stop(5000);
	int oldScale = document.zoomScale;
	viewRect = new Rectangle(0, 0, size().width, size().height);
	if ((code >> 24) == 5)
		{
		if (zoomRect == null || zoomRect.width <= 0 || zoomRect.height <= 0)
			code = zoomCode;
		else
			{
			long scaleX = (long) oldScale * viewRect.width / zoomRect.width;
			long scaleY = (long) oldScale * viewRect.height / zoomRect.height;
			int scale = (int) (scaleX < scaleY ? scaleX : scaleY);
			if (scale > 0x20000) scale = 0x20000;
			if (scale < 1) scale = 1;
			scrollX = (int) ((long) (scrollX + zoomRect.x) * scale / oldScale);
			scrollY = (int) ((long) (scrollY + zoomRect.y) * scale / oldScale);
			code = ImageBean.k16bitZoom | scale;
			}
		zoomRect = null;
		}
	zoomCode = code;
	grayFlag = gray;
	rotationCode = rotation & 3;
	document.transparencyEnabled = defaultTransparent;
	if (!document.setSizes(code, gray, rotationCode, null, viewRect.width, viewRect.height))
		{
		image = null;
		repaint();
		return;
		}
	if (document.zoomScale != oldScale)
		PostEvent(ImageBean.kScaleChangeEvent, 0, null);
	tiledMode = (long) document.destWidth * document.destHeight > 4L * memoryLimit;
	Render();
	}

void ClampScroll()
	{
	if (scrollX > document.destWidth - viewRect.width) scrollX = document.destWidth - viewRect.width;
	if (scrollY > document.destHeight - viewRect.height) scrollY = document.destHeight - viewRect.height;
	if (scrollX < 0) scrollX = 0;
	if (scrollY < 0) scrollY = 0;
	}

// Decodes the page, or in tiled mode the part in view, in a thread of its own.
void Render()
	{
	ClampScroll();
	final Rectangle area = tiledMode
		? new Rectangle(scrollX, scrollY, viewRect.width, viewRect.height)
		: new Rectangle(0, 0, document.destWidth, document.destHeight);
	renderThread = new Thread()
		{
		public void run()
			{
			PostEvent(ImageBean.kBusyEvent, 0, null);
			progress = 0;
			document.startDraw(area);
			PixelGrabber grabber = new PixelGrabber(getToolkit().createImage(document), 0, 0, -1, -1, true);
			try
				{
				grabber.grabPixels();
				}
			catch (InterruptedException e)
				{}
			int w = grabber.getWidth(), h = grabber.getHeight();
			int pixels[] = (int[]) grabber.getPixels();
			if (pixels == null && w > 0 && h > 0)
				pixels = new int[w * h];
			if (pixels != null)
				image = createImage(new MemoryImageSource(w, h, pixels, 0, w));
			if (getError() != null)
				PostEvent(ImageBean.kMsgEvent, 0, getError());
			PostEvent(ImageBean.kCompletedEvent, 0, null);
			repaint();
			}
		};
	renderThread.start();
	}

/**
 * Shows the magnifier around x1, y1 of the view (type -1 hides it); corners rounds the inline
 * magnifier's corners.
 */
public void SetMagRect(int type, int corners, int x1, int y1, int flags)
	{
	magType = type;
	magCorners = corners;
	magX = x1;
	magY = y1;
	if (type < 0)
		{
		if (magFrame != null && !MagnifierFrame.defaultSticky)
			{
			magFrame.CloseFrame();
			magFrame = null;
			}
		}
	else if (magInWindow)
		{
		if (magFrame == null || !magFrame.open)
			magFrame = new MagnifierFrame(this, magTitle, magWidth, magHeight);
		magFrame.repaint();
		}
	repaint();
	}

// Draws the magnified part of the page around the magnifier's point at left, top.
void DrawMagnifier(Graphics g, int left, int top)
	{
	if (image == null || magType < 0)
		return;
	int w = magWidth / magFactor;
	int h = magHeight / magFactor;
	int sx = magX - w / 2 + (tiledMode ? 0 : scrollX);
	int sy = magY - h / 2 + (tiledMode ? 0 : scrollY);
	g.drawImage(image, left, top, left + magWidth, top + magHeight, sx, sy, sx + w, sy + h, null);
	}

public void SetCursorMode(int mode)
	{
	cursorMode = mode;
	int cursors[] = { Cursor.CROSSHAIR_CURSOR, Cursor.DEFAULT_CURSOR, Cursor.HAND_CURSOR, Cursor.CROSSHAIR_CURSOR };
	setCursor(Cursor.getPredefinedCursor(cursors[mode & 3]));
	}

public boolean mouseDown(Event evt, int x, int y)
	{
	downX = x;
	downY = y;
	if (cursorMode == ImageBean.kClickCursor)
		PostEvent(ImageBean.kClickEvent, x, new Rectangle(x, y, 0, 0));
	else if (cursorMode == ImageBean.kMagnifyCursor)
		SetMagRect(0, 0, x, y, 0);
	return true;
	}

public boolean mouseDrag(Event evt, int x, int y)
	{
	if (cursorMode == ImageBean.kZoomCursor)
		{
		dragRect = new Rectangle(Math.min(x, downX), Math.min(y, downY), Math.abs(x - downX), Math.abs(y - downY));
		repaint();
		}
	else if (cursorMode == ImageBean.kHandCursor && image != null)
		{
		scrollX -= x - downX;
		scrollY -= y - downY;
		downX = x;
		downY = y;
		if (tiledMode)
			{
			if (Stop(5000))
				Render();
			}
		else
			{
			ClampScroll();
			repaint();
			}
		}
	else if (cursorMode == ImageBean.kMagnifyCursor)
		SetMagRect(magType, magCorners, x, y, 0);
	return true;
	}

public boolean mouseUp(Event evt, int x, int y)
	{
	if (cursorMode == ImageBean.kZoomCursor && image != null)
		{
		if (dragRect != null && dragRect.width > 4 && dragRect.height > 4)
			zoomRect = dragRect;
		else
			{
			// a click zooms in twice, keeping the clicked point in place
			int scale = document.zoomScale * 2;
			if (scale > 0x20000) scale = 0x20000;
			zoomRect = new Rectangle(x - (int) ((long) x * document.zoomScale / scale), y - (int) ((long) y * document.zoomScale / scale),
				(int) ((long) viewRect.width * document.zoomScale / scale), (int) ((long) viewRect.height * document.zoomScale / scale));
			}
		dragRect = null;
		setSizes(ImageBean.kRectZoom, grayFlag, rotationCode);
		}
	else if (cursorMode == ImageBean.kMagnifyCursor)
		SetMagRect(-1, 0, x, y, 0);
	return true;
	}

public void paint(Graphics g)
	{
	if (image != null)
		g.drawImage(image, tiledMode ? 0 : -scrollX, tiledMode ? 0 : -scrollY, useObserver ? this : null);
	if (getError() != null)
		g.drawString(getError(), 10, 20);
	if (dragRect != null)
		g.drawRect(dragRect.x, dragRect.y, dragRect.width, dragRect.height);
	if (magType >= 0 && !magInWindow)
		{
		int left = magX - magWidth / 2, top = magY - magHeight / 2;
		DrawMagnifier(g, left, top);
		g.drawRoundRect(left, top, magWidth, magHeight, magCorners, magCorners);
		}
	}

/**
 * Prints the page on the job, at scalePage percent of its size or, with 0, fitted inside the
 * sheet margins. xdpi, when not 0, stands for the job's resolution. With useResolution the page
 * is decoded at printResolution dpi and the job scales it up. Without a licence the decoder's
 * error comes back through getError and the answer is false.
 */
public boolean Print(LocalPrintJob job, ImageObserver observer, Dimension sheetMargin, boolean useResolution, boolean gray, int scalePage, int xdpi)
	{
	if (job == null || !Stop(5000) || document.imageWidth <= 0)
		return false;
	Graphics g = job.getGraphics();
	Dimension page = job.getPageDimension();
	int dpi = xdpi != 0 ? xdpi : job.getPageResolution();
	int rotation = landscape && document.imageWidth > document.imageHeight ? 1 : 0;
	int mode = ImageBean.kFitWindow;
	if (scalePage != 0)
		mode = ImageBean.k16bitZoom | (int) ((((long) scalePage << 16) * dpi) / (100L * document.resolutionDpi));
	boolean ok = document.setSizes(mode, gray, rotation, null, page.width - 2 * sheetMargin.width, page.height - 2 * sheetMargin.height);
	if (ok)
		{
		int targetWidth = document.destWidth, targetHeight = document.destHeight;
		if (useResolution && printResolution > 0 && printResolution < dpi)
			document.setSizes(ImageBean.k16bitZoom | (int) ((long) document.zoomScale * printResolution / dpi), gray, rotation, null, 0, 0);
		document.startDraw(new Rectangle(0, 0, document.destWidth, document.destHeight));
		job.printImage(getToolkit().createImage(document), sheetMargin.width, sheetMargin.height,
			document.destWidth, document.destHeight, targetWidth, targetHeight, observer);
		ok = getError() == null;
		}
	if (g != null)
		g.dispose();
	if (job instanceof NativePrint)
		((NativePrint) job).endPage();
	job.end();
	// the screen's sizes again, for later scrolling
	document.setSizes(zoomCode, grayFlag, rotationCode, null, viewRect.width, viewRect.height);
	return ok;
	}
}
