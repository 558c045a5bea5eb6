/*
 * Exercises URLCache's static cache on local file URLs. A prefetch runs on a background reader and
 * its entry is handed to ImageBean as an input stream. Entries can be marked stale, and the cache
 * can be cleared and stopped. A cache of size 0 keeps nothing and reports a missing file by
 * throwing.
 */
package com.dalsavia.viewer;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;

public class URLCacheTest
{
URL File(byte data[]) throws Exception
	{
	File f = File.createTempFile("cache", ".tif");
	f.deleteOnExit();
	FileOutputStream out = new FileOutputStream(f);
	out.write(data);
	out.close();
	return f.toURI().toURL();
	}

@Test
public void prefetchesInTheBackgroundAndHandsTheEntryToTheBean() throws Exception
	{
	byte doc[] = TestTiffs.Tiff("CCITT T.6", 200, TestTiffs.Box(100, 80, 10, 10, 20, 20), TestTiffs.Box(100, 80, 0, 0, 5, 5));
	URL url = File(doc), other = File(doc);
	// The cache is static, so each test calls InitCache to start over; 1 << 20 is 1048576.
	URLCache.InitCache(2, 1 << 20, false);
	try
		{
		URLCache entry = URLCache.AddToCache(url, null, 0, true);
		// Polls up to 100 times at 50 ms, about 5 seconds, for the background read to finish.
		for (int i = 0; i < 100 && entry.bytesRead < doc.length; i++)
			Thread.sleep(50);
		assertEquals(doc.length, entry.bytesRead);
		// A later lookup returns the same entry object, not a new read.
		assertSame(entry, URLCache.GetFromCache(url, null, 0));
		ImageBean bean = new ImageBean();
		bean.setInputStream(entry);
		assertNull(bean.getLastError());
		assertEquals(2, bean.getNumberOfPages());

		URLCache.AddToCache(other, null, 1, false);
		URLCache.DocumentChanged();
		// After DocumentChanged the remaining entry stays cached but is no longer fresh.
		assertFalse(URLCache.SearchCache(other).fresh);
		URLCache.StopCacheReading();
		assertTrue(URLCache.ClearCache());
		assertNull(URLCache.SearchCache(other));
		// ClearCache answers true only when it removed something, so a second call on the empty
		// cache answers false.
		assertFalse(URLCache.ClearCache());
		}
	finally
		{
		// Runs even if an assertion fails, so the worker thread never outlives the test.
		URLCache.StopCache(true);
		}
	assertNull(URLCache.workerThread);
	}

@Test
public void missingDocumentIsReported() throws Exception
	{
	URLCache.InitCache(0, 1 << 20, false);
	// a cache of size 0 has no reader and keeps nothing
	assertNull(URLCache.AddToCache(new URL("file:///no/such/document.tif"), null, 0, true));
	try
		{
		// The lookup has to throw, and its message must name the file.
		URLCache.GetFromCache(new URL("file:///no/such/document.tif"), null, 0);
		fail();
		}
	catch (Exception e)
		{
		assertTrue(e.getMessage(), e.getMessage().contains("document.tif"));
		}
	}
}
