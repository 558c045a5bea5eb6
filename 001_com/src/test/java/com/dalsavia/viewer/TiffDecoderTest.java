/*
 * Reads generated TIFF bytes from memory through TiffDecoder and checks the header fields it sets,
 * along with the errorMessage texts for input that is not TIFF or has the wrong version.
 */
package com.dalsavia.viewer;

import static org.junit.Assert.*;

import org.junit.Test;

public class TiffDecoderTest
{
@Test
public void readsTheHeaderOfAG4File() throws Exception
	{
	byte doc[] = TestTiffs.Tiff("CCITT T.6", 300, TestTiffs.Box(200, 100, 40, 20, 60, 40), TestTiffs.Box(200, 100, 0, 0, 1, 1));
	TiffDecoder decoder = new TiffDecoder();
	decoder.setMemInput(doc, doc.length);
	assertNull(decoder.errorMessage);
	assertEquals(200, decoder.imageWidth);
	assertEquals(100, decoder.imageHeight);
	assertEquals(300, decoder.resolutionDpi);
	// Two pages were written, and pageIndex reads 2 after setMemInput.
	assertEquals(2, decoder.pageIndex);
	assertEquals(TiffDecoder.COMPRESSION_G4, decoder.compression);
	}

@Test
public void headerErrors() throws Exception
	{
	TiffDecoder decoder = new TiffDecoder();
	byte html[] = "<HTML><BODY>not here</BODY></HTML>".getBytes();
	decoder.setMemInput(html, html.length);
	assertEquals("Document not found", decoder.errorMessage);
	// 'II' marks little-endian byte order; the version word is 41 instead of TIFF's 42, followed
	// by a first-directory offset of 8.
	byte version[] = { 'I', 'I', 41, 0, 8, 0, 0, 0, 0, 0, 0, 0 };
	decoder.setMemInput(version, version.length);
	assertEquals("Not TIFF version 42", decoder.errorMessage);
	}
}
