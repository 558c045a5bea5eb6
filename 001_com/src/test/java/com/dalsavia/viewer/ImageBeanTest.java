/*
 * Drives ImageBean the way an embedding program would: loading from a buffer, stream, file URL and
 * cache, then paging, zoom modes, rotation, scrolling, tiled decoding, events, licence refusal and
 * the magnifier. Each test gets a new bean sized 200 x 150 whose listener appends every property
 * change to events. Await runs an action, then waits on that list until one more busy-false event
 * arrives, so tests call Draw or Await before checking decoded sizes. Tests that lower the memory
 * limit set the shared TiffDecoder.memoryLimit back themselves.
 */
package com.dalsavia.viewer;

import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The viewer's jobs through ImageBean, as a program that embeds the bean uses it. */
public class ImageBeanTest
{
ImageBean bean;
/**
 * Locked on itself because Await waits on the list while the listener adds to it and notifies.
 */
List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
// a 2-page G4 file: 400 x 300 pixels at 200 dpi, a black box at (100, 60) 80 x 40
static byte doc[];

@Before
public void setUp() throws Exception
	{
	// Built once and kept in the static field, so every test reads the same bytes.
	if (doc == null)
		doc = TestTiffs.Tiff("CCITT T.6", 200, TestTiffs.Box(400, 300, 100, 60, 80, 40), TestTiffs.Box(400, 300, 0, 0, 10, 10));
	bean = new ImageBean();
	bean.addPropertyChangeListener(e -> { synchronized (events) { events.add(e); events.notifyAll(); } });
	// The 200 x 150 size is the view that the fit, scroll and zoom expectations below are worked
	// from.
	bean.resize(200, 150);
	}

void Draw() throws Exception
	{
	Await(() -> bean.drawImage());
	}

// runs the action, then waits until the bean reports that it is no longer busy
void Await(Runnable action) throws Exception
	{
	// Counting first means a completion left over from an earlier draw is not taken for this
	// action's.
	int before = Count("busy", Boolean.FALSE);
	action.run();
	// wait(100) wakes every 100 ms even without a notify, so the 10 second deadline is checked.
	long end = System.currentTimeMillis() + 10000;
	synchronized (events)
		{
		while (Count("busy", Boolean.FALSE) == before && System.currentTimeMillis() < end)
			events.wait(100);
		}
	// Exactly one more: fails both on a timeout and on two completions.
	assertEquals("render completed", before + 1, Count("busy", Boolean.FALSE));
	}

/**
 * A null newValue matches events of that name whatever their value.
 */
int Count(String name, Object newValue)
	{
	int n = 0;
	synchronized (events)
		{
		for (PropertyChangeEvent e : events)
			if (e.getPropertyName().equals(name) && (newValue == null || newValue.equals(e.getNewValue())))
				n++;
		}
	return n;
	}

void Load()
	{
	bean.setInputBuffer(doc, doc.length);
	assertNull(bean.getLastError());
	}

@Test
public void loadsFromBufferStreamFileUrlAndCache() throws Exception
	{
	Load();
	assertEquals(2, bean.getNumberOfPages());
	// A null URL and length -1 are passed with the stream.
	bean.setInputStream(null, new ByteArrayInputStream(doc), -1);
	assertNull(bean.getLastError());
	assertEquals(2, bean.getNumberOfPages());

	File f = File.createTempFile("doc", ".tif");
	f.deleteOnExit();
	FileOutputStream out = new FileOutputStream(f);
	out.write(doc);
	out.close();
	bean.setInputURL(f.toURI().toURL());
	assertNull(bean.getLastError());
	assertEquals(2, bean.getNumberOfPages());

	URLCache.InitCache(0, 1 << 20, false);
	bean.setInputStream(URLCache.GetFromCache(f.toURI().toURL(), null, 0));
	assertNull(bean.getLastError());
	assertEquals(2, bean.getNumberOfPages());
	}

@Test
public void streamsAFileLargerThanTheMemoryLimitInBlocks() throws Exception
	{
	// a 64 x 64 uncompressed page whose directory has a field that ends on the first block's
	// last byte, then one that starts 2 bytes before the second block's end
	for (int ifd : new int[] { 65488, 131030 })
		{
		// 102 bytes is the directory: a 2-byte entry count, 8 entries of 12 bytes and a 4-byte
		// next-directory offset.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(ifd + 102).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd).position(ifd);
		b.putShort((short) 8);
		// TIFF tags width, height, bits per sample, compression, photometric, strip offset, rows
		// per strip and strip byte count; the strip starts at byte 8 and holds 64 rows of 8 bytes,
		// 512 in all.
		for (int[] f : new int[][] { { 256, 3, 64 }, { 257, 3, 64 }, { 258, 3, 1 }, { 259, 3, 1 }, { 262, 3, 0 },
			{ 273, 4, 8 }, { 278, 3, 64 }, { 279, 4, 512 } })
			b.putShort((short) f[0]).putShort((short) f[1]).putInt(1).putInt(f[2]);
		File f = File.createTempFile("big", ".tif");
		f.deleteOnExit();
		java.nio.file.Files.write(f.toPath(), b.array());
		// Each file, 65590 and 131132 bytes, is larger than this 65536-byte limit.
		bean.setMaxMemory(65536);
		bean.setInputStream(f.toURI().toURL(), new java.io.FileInputStream(f), b.capacity());
		// Set back before the asserts, so a failure does not leave the shared limit low for later
		// tests.
		TiffDecoder.memoryLimit = TiffDecoder.MAX_IN_MEMORY;
		assertNull(bean.getLastError());
		assertTrue(bean.document.streamingMode);
		assertEquals(1, bean.getNumberOfPages());
		assertEquals(64, bean.document.imageHeight);
		}
	}

@Test
public void missingFileAndBadDataGiveErrors() throws Exception
	{
	com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
	// Port 0 picks a free port; /gone answers 404 and any other path 500, and -1 sends no body.
	server.createContext("/", x -> { x.sendResponseHeaders(x.getRequestURI().getPath().equals("/gone") ? 404 : 500, -1); x.close(); });
	server.start();
	String base = "http://127.0.0.1:" + server.getAddress().getPort();
	try
		{
		for (String[] c : new String[][] { { "/gone", "Document not found" }, { "/broken", "HTTP Error (500) Internal Server Error" } })
			{
			try
				{
				bean.setInputURL(new URL(base + c[0]));
				fail();
				}
			catch (Exception e)
				{
				assertEquals(c[1], e.getMessage());
				}
			}
		}
	finally
		{
		server.stop(0);
		}
	try
		{
		bean.setInputURL(new File("/no/such/file.tif").toURI().toURL());
		fail();
		}
	catch (java.io.FileNotFoundException e)
		{
		}
	// A buffer of zero bytes has no 'MM' or 'II' header.
	byte bad[] = new byte[1000];
	bean.setInputBuffer(bad, bad.length);
	assertEquals("Invalid TIFF header (not 'MM' or 'II')", bean.getLastError());
	// The error also arrives as the new value of the last property change.
	assertEquals("Invalid TIFF header (not 'MM' or 'II')", events.get(events.size() - 1).getNewValue());
	}

@Test
public void pages() throws Exception
	{
	Load();
	bean.setPage(2);
	assertEquals(2, bean.getPage(0));
	// Page 3 of 2 is refused, and the current page stays 2.
	bean.setPage(3);
	assertEquals("Page number greater than number of pages in file", bean.getLastError());
	assertEquals(2, bean.getPage(0));
	}

@Test
public void zoomModes() throws Exception
	{
	Load();
	bean.setZoomFactor(100);
	Draw();
	assertEquals(100, bean.getZoomFactor());
	assertEquals(100, bean.getZoomPercent());

	bean.setZoomFactor(ImageBean.kFitWidth);
	Draw();
	assertEquals(ImageBean.kFitWidth, bean.getZoomFactor());
	// 200 << 16 >> 16 is 200: the page fitted to the view's width.
	assertEquals(200 << 16 >> 16, bean.document.destWidth);
	assertEquals(Integer.valueOf(ImageBean.kFitWidth), events.stream().filter(e -> e.getPropertyName().equals("zoom")).reduce((a, b) -> b).get().getNewValue());

	bean.setZoomFactor(ImageBean.kFitHeight);
	Draw();
	assertEquals(150, bean.document.destHeight);
	bean.setZoomFactor(ImageBean.kFitWindow);
	Draw();
	assertEquals(200, bean.document.destWidth);
	assertEquals(150, bean.document.destHeight);

	// 0x8000 is 0.5 in 16.16, so the 400 x 300 page becomes 200 x 150.
	bean.setZoomFactor(ImageBean.k16bitZoom | 0x8000);
	Draw();
	assertEquals(200, bean.document.destWidth);
	// Percent is scale times dpi / 72, rounded: 0.5 * 200 / 72 * 100 = 138.9, so 139; the upper
	// limit 2.0 gives 555.6, so 556.
	assertEquals(139, bean.getZoomPercent());
	assertEquals(556, bean.getZoomPercentLimit(true));
	assertEquals(139, bean.getZoomPercentLimit(false));
	assertTrue(bean.canZoomFurther(true));
	// The fitted scale is min(200 / 400, 150 / 300) = 0.5, the scale in effect, so no further zoom
	// out.
	assertFalse(bean.canZoomFurther(false));

	// held at the decoder's 2.0, where 1900 * 18 << 16 no longer fits an int
	bean.setZoomFactor(1900);
	Draw();
	assertEquals(0x20000, bean.document.zoomScale);
	}

@Test
public void rectangleAndClickZoomInZoomMode() throws Exception
	{
	Load();
	bean.setZoomFactor(ImageBean.k16bitZoom | 0x10000);
	Draw();
	bean.setCursorMode(ImageBean.kZoomCursor);
	bean.mouseDown(new Event(bean, Event.MOUSE_DOWN, null), 100, 60);
	bean.mouseDrag(new Event(bean, Event.MOUSE_DRAG, null), 150, 100);
	Await(() -> bean.mouseUp(new Event(bean, Event.MOUSE_UP, null), 150, 100));
	// the 50 x 40 rectangle fills the 200 x 150 view: 3.75 times, held to the decoder's 2.0
	assertEquals(ImageBean.k16bitZoom | 0x20000, bean.getZoomFactor());
	// The scale already equals the 0x20000 ceiling.
	assertFalse(bean.canZoomFurther(true));

	bean.setZoomFactor(ImageBean.k16bitZoom | 0x8000);
	Draw();
	// A click with no drag doubles 0.5 to 1.0: zoomRect becomes (10, 10, 100, 75), and 200 / 100
	// and 150 / 75 both scale 0.5 up to 1.0.
	bean.mouseDown(new Event(bean, Event.MOUSE_DOWN, null), 20, 20);
	int zooms = Count("zoom", null);
	Await(() -> bean.mouseUp(new Event(bean, Event.MOUSE_UP, null), 20, 20));
	assertEquals(ImageBean.k16bitZoom | 0x10000, bean.getZoomFactor());
	assertEquals(zooms + 1, Count("zoom", null));
	// Stop waits for the render the click started.
	assertTrue(bean.Stop(10000));

	// the click's zoom stays through the next drawImage, with a listener and without one
	bean.setRotation(2);
	Draw();
	assertEquals(ImageBean.k16bitZoom | 0x10000, bean.getZoomFactor());
	// quiet has no listener, so Await cannot see its completion; Stop is used to wait instead.
	ImageBean quiet = new ImageBean();
	quiet.resize(200, 150);
	quiet.setInputBuffer(doc, doc.length);
	quiet.setZoomFactor(ImageBean.kFitWidth);
	quiet.drawImage();
	assertTrue(quiet.Stop(10000));
	// At fit width the scale is 200 / 400 = 0.5, which the click doubles to 1.0.
	quiet.mouseDown(new Event(quiet, Event.MOUSE_DOWN, null), 20, 20);
	quiet.mouseUp(new Event(quiet, Event.MOUSE_UP, null), 20, 20);
	assertTrue(quiet.Stop(10000));
	quiet.setRotation(2);
	quiet.drawImage();
	assertTrue(quiet.Stop(10000));
	assertEquals(ImageBean.k16bitZoom | 0x10000, quiet.getZoomFactor());
	}

@Test
public void rotationAndGrayScale() throws Exception
	{
	Load();
	bean.setZoomFactor(ImageBean.k16bitZoom | 0x8000);
	// 5 is taken modulo 4, giving rotation 1: the turned page is 300 x 400, at half size 150 x
	// 200.
	bean.setRotation(5);
	bean.setGrayScale(false);
	Draw();
	assertEquals(1, bean.getRotation());
	assertFalse(bean.getGrayScale());
	assertEquals(150, bean.document.destWidth);
	assertEquals(200, bean.document.destHeight);
	// 1 plus 3 wraps round to rotation 0.
	bean.changeRotation(3);
	bean.setGrayScale(true);
	Draw();
	assertEquals(0, bean.getRotation());
	assertTrue(bean.getGrayScale());
	assertEquals(200, bean.document.destWidth);
	}

// drags the page by (-dx, -dy) in hand mode, which scrolls the view by (dx, dy)
void Scroll(int dx, int dy)
	{
	bean.setCursorMode(ImageBean.kHandCursor);
	bean.mouseDown(new Event(bean, Event.MOUSE_DOWN, null), 100, 100);
	// In hand mode scrollX drops by x - downX, so dragging to 100 - dx raises it by dx.
	bean.mouseDrag(new Event(bean, Event.MOUSE_DRAG, null), 100 - dx, 100 - dy);
	}

@Test
public void viewRectangleAfterScrollingAtEachRotation() throws Exception
	{
	Load();
	// Nothing drawn yet, so the view rectangle is empty.
	assertEquals(new Rectangle(0, 0, 0, 0), bean.getViewRectangle());
	// page at 100% of 200 dpi is 400 x 300 pixels on screen, the view 200 x 150
	Rectangle expected[] = { new Rectangle(30, 20, 200, 150), new Rectangle(230, 30, 150, 200),
		new Rectangle(170, 130, 200, 150), new Rectangle(20, 70, 150, 200) };
	for (int rotation = 0; rotation < 4; rotation++)
		{
		bean.setZoomFactor(ImageBean.k16bitZoom | 0x10000);
		bean.setRotation(rotation);
		Draw();
		Scroll(30, 20);
		assertEquals(ImageBean.kHandCursor, bean.getCursorMode(0));
		assertEquals(30, bean.scrollX);
		assertEquals("rotation " + rotation, expected[rotation], bean.getViewRectangle());
		// Scrolling back puts the next rotation's start at the origin again.
		Scroll(-30, -20);
		}
	// scrolled past the end, the view stops at the page's edge
	Scroll(1000, 1000);
	// The loop leaves rotation 3 in effect, so the view covers 150 x 200 page pixels as in
	// expected[3].
	assertEquals(new Rectangle(250, 0, 150, 200), bean.getViewRectangle());

	// a partly covered page pixel counts once, at half and at double size
	bean.resize(151, 101);
	bean.setRotation(0);
	bean.setZoomFactor(ImageBean.k16bitZoom | 0x8000);
	Draw();
	Scroll(-1000, -1000);
	// At 0.5 the 151 x 101 view covers 302 x 202 page pixels.
	assertEquals(new Rectangle(0, 0, 302, 202), bean.getViewRectangle());
	bean.setZoomFactor(ImageBean.k16bitZoom | 0x20000);
	Draw();
	// At 2.0, 151 / 2 = 75.5 and 101 / 2 = 50.5 round up to 76 x 51.
	assertEquals(new Rectangle(0, 0, 76, 51), bean.getViewRectangle());
	}

@Test
public void tiledModeDecodesOnlyTheView() throws Exception
	{
	Load();
	// 400 x 300 is 120000 destination pixels, more than 4 * 10000, so tiled mode is chosen.
	bean.setMaxMemory(10000);
	bean.setZoomFactor(ImageBean.k16bitZoom | 0x10000);
	Draw();
	assertTrue(bean.tiledMode);
	// Only the 200-pixel view width is decoded, not the page's 400.
	assertEquals(200, bean.document.visibleWidth);
	Scroll(30, 20);
	// In tiled mode the drag itself starts a new render; Draw waits for a completed one.
	Draw();
	assertEquals(new Rectangle(30, 20, 200, 150), bean.getViewRectangle());
	}

@Test
public void eventsAndLicenceRefusal() throws Exception
	{
	bean.setLicense("ImageBean", "ABCDEFG");
	Load();
	bean.setZoomFactor(ImageBean.kFitWindow);
	Draw();
	assertEquals("License not valid", bean.getLastError());
	// The refusal still sends one busy, one zoom and one msg event.
	assertEquals(1, Count("busy", Boolean.TRUE));
	assertEquals(1, Count("zoom", null));
	assertEquals(1, Count("msg", "License not valid"));
	// The render still produces an image after the refusal.
	assertNotNull(bean.image);
	}

@Test
public void magnifierInlineAndInItsOwnWindow() throws Exception
	{
	assertEquals(4, bean.setMagFactor(4));
	assertEquals(4, bean.getMagFactor());
	// A 0 x 0 size leaves the 160 x 80 default in place.
	bean.setMagSize(new java.awt.Dimension(0, 0));
	assertEquals(new java.awt.Dimension(160, 80), bean.getMagSize());
	Load();
	Draw();
	bean.setCursorMode(ImageBean.kMagnifyCursor);
	assertEquals(ImageBean.kMagnifyCursor, bean.getCursorMode(0));
	// In magnify mode mouseDown shows the magnifier at the press point; mouseUp hides it with type
	// -1.
	bean.mouseDown(new Event(bean, Event.MOUSE_DOWN, null), 50, 40);
	assertEquals(0, bean.magType);
	assertEquals(50, bean.magX);
	bean.mouseUp(new Event(bean, Event.MOUSE_UP, null), 50, 40);
	assertEquals(-1, bean.magType);

	// With false the frame closes on hideMagRect, as the isShowing check below expects.
	bean.setDefaultMagWindowPos(new Point(30, 40), false);
	bean.setMagWinTitle("Magnifier");
	assertEquals("Magnifier", bean.getMagWinTitle());
	bean.showMagRect(0, 0, 60, 50, 0);
	MagnifierFrame frame = bean.magFrame;
	assertTrue(frame.isShowing());
	assertEquals("Magnifier", frame.getTitle());
	// The frame's location may settle only after it is shown, so this polls for up to 5 seconds.
	for (int i = 0; i < 50 && !frame.getLocation().equals(new Point(30, 40)); i++)
		Thread.sleep(100);
	assertEquals(new Point(30, 40), frame.getLocation());
	bean.hideMagRect();
	assertFalse(frame.isShowing());
	bean.setMagWinTitle(null);
	// CloseFrame does nothing when hideMagRect has already closed the frame.
	frame.CloseFrame();
	}

@Test
public void clickModePostsTheClickToTheListener() throws Exception
	{
	final Event got[] = new Event[1];
	ImageViewer viewer = new ImageViewer();
	viewer.setListener(new java.awt.Label()
		{
		public boolean action(Event evt, Object arg) { got[0] = evt; return true; }
		});
	// Mode 1 is the one mouseDown treats as click mode, the mode this test expects.
	viewer.SetCursorMode(1);
	viewer.mouseDown(new Event(viewer, Event.MOUSE_DOWN, null), 7, 9);
	assertEquals(ImageBean.kClickEvent, got[0].id);
	// PostEvent copies the press x into the event's x.
	assertEquals(7, got[0].x);
	}

@Test
public void settings() throws Exception
	{
	// No render thread exists yet, so Stop returns true at once.
	assertTrue(bean.Stop(100));
	bean.setMaxMemory(100000);
	Load();
	// Loading copies the bean's limit into the shared static limit.
	assertEquals(100000, TiffDecoder.memoryLimit);
	TiffDecoder.memoryLimit = TiffDecoder.MAX_IN_MEMORY;
	bean.setNeedRepaint(true);
	assertTrue(bean.document.transparencyEnabled || bean.defaultTransparent);
	Draw();
	// setSizes copies defaultTransparent into the decoder on every draw.
	assertTrue(bean.document.transparencyEnabled);
	}
}
