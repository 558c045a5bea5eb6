/*
 * These tests check printing by reading back the text log that the print peer writes to the file
 * named by the PRINTPEER_LOG environment variable. Each test starts with that log deleted. It then
 * drives a NativePrint job, or a JavaPrintJob over an in-memory AWT PrintJob, and afterwards
 * checks that the expected peer calls appear as log lines. ImageBean printing is checked on both
 * job kinds: an image it refuses still opens and closes the page but draws nothing.
 */
package com.dalsavia.viewer;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Printing through the native print peer's stand-in (its log, PRINTPEER_LOG) and an AWT job. */
public class PrintTest
{
/**
 * Taken from the environment once per test instance; if PRINTPEER_LOG is unset, new File(null)
 * throws NullPointerException before any test runs.
 */
File log = new File(System.getenv("PRINTPEER_LOG"));

@Before
public void setUp()
	{
	// Removes the previous test's log so that Log sees only this test's calls; when no log exists
	// the false result is ignored.
	log.delete();
	}

/**
 * Reads the whole log as lines; Files.readAllLines throws NoSuchFileException if the peer wrote
 * nothing.
 */
List<String> Log() throws Exception
	{
	return Files.readAllLines(log.toPath());
	}

@Test
public void nativePrintJobDrawsOnThePeer() throws Exception
	{
	LocalPrintJob job = NativePrint.GetPrintJob(false, 300, true);
	// The version field is checked only after GetPrintJob has run, so it must be set by that call.
	assertEquals(110, NativePrint.printVersion);
	Graphics g = job.getGraphics();
	g.drawLine(1, 2, 3, 4);
	// The rectangle reaches the log as separate lines; one expected below is its right edge, x =
	// 10 + 5 = 15, running from y 10 to 14.
	g.drawRect(10, 10, 5, 5);
	g.setFont(new Font("Serif", Font.BOLD, 12));
	// Text is logged as drawBytes with the string and its baseline point.
	g.drawString("Page 1", 20, 30);
	// An oval is logged as a full arc, 0 to 360 degrees.
	g.drawOval(40, 40, 8, 6);
	assertTrue(g.getFontMetrics().stringWidth("Page 1") > 20);
	// 2550 x 3300 at the 300 dpi asserted next is 8.5 x 11 inches.
	assertEquals(new Dimension(2550, 3300), job.getPageDimension());
	assertEquals(300, job.getPageResolution());
	// The page range is expected to show in the log as the two printCtrl lines carrying 0001 and
	// 0002.
	assertTrue(((NativePrint) job).setPageRange(1, 2));
	assertTrue(job.cancel());
	job.end();
	// The second end must not close the job again; the count check below allows exactly one
	// ClosePrint line.
	job.end();
	List<String> lines = Log();
	for (String line : new String[] { "OpenPrint 0", "OpenPage", "drawLine 1 2 3 4", "drawLine 15 10 15 14",
		"setFont \"Serif\" 1 12", "drawBytes \"Page 1\" 20 30", "drawArc 40 40 8 6 0 360 0", "printCtrl a0001",
		"printCtrl b0002", "printCtrl 1" })
		assertTrue(line, lines.contains(line));
	assertEquals(1, lines.stream().filter(l -> l.equals("ClosePrint")).count());
	}

@Test
public void aPeerLibraryThatCannotLoadLeavesThePeerClassUsable() throws Exception
	{
	// loaded here, the library cannot load again in another class loader
	assertTrue(unnamed.Java_PrintPeer.Load());
	// With a null parent the new loader delegates only to the bootstrap loader, so it defines
	// Java_PrintPeer a second time from the same code location.
	ClassLoader other = new java.net.URLClassLoader(new java.net.URL[] {
		unnamed.Java_PrintPeer.class.getProtectionDomain().getCodeSource().getLocation() }, null);
	// Class.forName with true runs the class's static initialisers in the second loader; Load must
	// then answer false rather than throw.
	assertEquals(false, Class.forName("unnamed.Java_PrintPeer", true, other).getMethod("Load").invoke(null));
	}

@Test
public void graphicsMadeFromThePageDrawImagesOnTheSameJob() throws Exception
	{
	NativePrint job = (NativePrint) NativePrint.GetPrintJob(false, 300, true);
	// The child graphics is offset by (5, 5) and clipped to 100 x 100, which is why the image
	// below is logged at 5 5.
	Graphics g = job.getGraphics().create(5, 5, 100, 100);
	BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_BINARY);
	// A 4 x 3 image stretched to 8 x 6 is logged as source size followed by target size.
	assertTrue(g.drawImage(img, 0, 0, 8, 6, null));
	// translations add up, in the graphics and in those made from it
	g.translate(10, 20);
	// Coordinates pass through both offsets, e.g. x 1 + 5 + 10 = 16 and y 2 + 5 + 20 = 27.
	g.create().drawLine(1, 2, 3, 4);
	job.end();
	List<String> lines = Log();
	assertTrue(lines.contains("SetGraphicSize 4 3 8 6"));
	assertTrue(lines.contains("drawImage 5 5"));
	assertTrue(lines.contains("drawLine 16 27 18 29"));
	// The last numbers on all byte and int pixel lines must add up to 3, the row count of the 4 x
	// 3 image.
	assertEquals(3, lines.stream().filter(l -> l.startsWith("setBytePixels") || l.startsWith("setIntPixels"))
		.mapToInt(l -> Integer.parseInt(l.substring(l.lastIndexOf(' ') + 1))).sum());
	}

@Test
public void imageBeanPrintsThroughTheNativeJobBehindTheLicence() throws Exception
	{
	// At 200 dpi the 400 x 300 page is 2 x 1.5 inches, which gives 600 x 450 pixels on the 300 dpi
	// job.
	byte doc[] = TestTiffs.Tiff("CCITT T.6", 200, TestTiffs.Box(400, 300, 100, 60, 80, 40));
	ImageBean bean = new ImageBean();
	bean.setInputBuffer(doc, doc.length);
	assertFalse(bean.print(NativePrint.GetPrintJob(false, 300, true), new Dimension(150, 150), 0, 100, 0));
	assertEquals("License not valid", bean.getLastError());
	List<String> lines = Log();
	// 400 x 300 pixels at 200 dpi, at 100% on a 300 dpi page; the refused image is not drawn
	for (String line : new String[] { "OpenPage", "SetColorTable 2", "SetGraphicSize 600 450 600 450",
		"ClosePage", "ClosePrint" })
		assertTrue(line, lines.contains(line));
	// The licence refusal comes after the page is set up but before any image data is sent.
	assertFalse(lines.stream().anyMatch(l -> l.startsWith("drawImage")));
	}

// an AWT print job whose pages are pictures
static class PictureJob extends PrintJob
	{
	/**
	 * The page the job draws on; the tests read its pixels directly.
	 */
	BufferedImage page = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
	boolean ended;
	public Graphics getGraphics()
		{
		// Each call returns a new Graphics on the same image and clears it to white, so every page
		// starts blank.
		Graphics g = page.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 100, 100);
		return g;
		}
	public Dimension getPageDimension() { return new Dimension(100, 100); }
	public int getPageResolution() { return 72; }
	public boolean lastPageFirst() { return false; }
	public void end() { ended = true; }
	}

@Test
public void javaPrintJobDrawsTheImageScaledOnThePage() throws Exception
	{
	PictureJob awt = new PictureJob();
	// The AWT job is a static, so it is set before the JavaPrintJob is built and stays set for
	// later tests in the same JVM.
	JavaPrintJob.printJob = awt;
	JavaPrintJob job = new JavaPrintJob();
	job.getGraphics();
	BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
	// The black 4 x 4 image is scaled to 8 x 8 at (10, 20), covering x 10..17 and y 20..27. The
	// checks that follow test the last covered pixel, the first pixel past it, and the pixel just
	// to the left.
	job.printImage(img, 10, 20, 4, 4, 8, 8, null);
	assertEquals(0, awt.page.getRGB(17, 27) & 0xffffff);
	assertEquals(0xffffff, awt.page.getRGB(18, 28) & 0xffffff);
	assertEquals(0xffffff, awt.page.getRGB(9, 20) & 0xffffff);

	byte doc[] = TestTiffs.Tiff("CCITT T.6", 200, TestTiffs.Box(400, 300, 100, 60, 80, 40));
	ImageBean bean = new ImageBean();
	bean.setInputBuffer(doc, doc.length);
	// The refused print must still end the AWT job, which the ended flag records.
	assertFalse(bean.print(job, new Dimension(10, 10), 0, 0, 0));
	assertEquals("License not valid", bean.getLastError());
	assertTrue(awt.ended);
	}
}
