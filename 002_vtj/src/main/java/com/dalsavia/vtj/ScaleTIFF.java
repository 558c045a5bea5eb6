package com.dalsavia.vtj;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;

/**
 * Scales one page of a TIFF into a new compressed TIFF. As the decoder's ImageObserver it receives
 * each decoded line through imageUpdate.
 */
public class ScaleTIFF implements ImageObserver
{
  static final int kBufSize = 32768;
  
  boolean intel;
  
  TIFF tiffObj;
  RandomAccessFile raf;
  FileOutputStream fOut;
  PrintStream logStream;

  CCITTEncode compressor;
  SeekableArrayOutStream outStream;
  
  int yscale;
  int outHeight;
  int outWidth;
  int linesOutput;
  int scaleFact;

  String errString;

  DitherUtil dither=null;
  boolean halveYRes;

  // constuctor
  public ScaleTIFF() {
    compressor = new CCITTEncode();
    dither = new DitherUtil();
    
    tiffObj = new TIFF();
    tiffObj.SetToolkit(Toolkit.getDefaultToolkit());
    tiffObj.goodLicense = true;
    tiffObj.isRunOutput = true;
    tiffObj.setImageObserver(this);
  }
  
  public SeekableArrayOutStream GetOutputImage() {
    // Hands over the output stream and clears the field, so a second call returns null.
    SeekableArrayOutStream temp = outStream; outStream = null; return temp;
  }

  /* Scale a page of the input TIFF and write it as a new TIFF; returns an error message or null */
  public String ScaleTIFF(InputStream is, int len, int page, int newRes, int scalePercent, 
                          boolean halveYRes, RandomAccessFile outRaf) {
    errString = null;
    tiffObj.setInput(null, is, len);
    tiffObj.setPage(page);
	  if (tiffObj.errString!=null) {
		  errString = tiffObj.errString;
      return errString;
    }
    // compute the actual scale factor
    scaleFact = 1<<16;	// scaling is 1-to-1
    if (newRes!=0) {	// make resolution equal to requested value
      scaleFact = (newRes<<16) / tiffObj.resolution;
    } else {
      newRes = tiffObj.resolution;
    }
    if (scalePercent!=0 && scalePercent!=100) 
    { // multiply in scale percentage from UI dialog
      // For example, 50 halves both the factor and the written resolution.
      scaleFact = scaleFact * scalePercent / 100;
      newRes = newRes * scalePercent / 100;
    }
    this.halveYRes = halveYRes;
    
    // create output stream
    outStream = new SeekableArrayOutStream(outRaf, (outRaf==null) ? 256000 : 16384);
    TIFFWriter tWriter = new TIFFWriter(outStream, 0, 0, true);
    
    try {
      tiffObj.setSizes(1<<26 | scaleFact,false,0,null,0,0);

      // scale tiff
      Rectangle outRect = new Rectangle(0, 0, tiffObj.imgwidth, tiffObj.imgheight);
      tiffObj.startDraw(outRect);

      yscale = halveYRes ? 0x20000 : 0x10000;
      linesOutput = 0;
      
      outHeight = tiffObj.imgheight;
      outWidth = tiffObj.imgwidth;
      if (halveYRes) outHeight>>=1;
      
      tiffObj.halveYRes = halveYRes;
      
      int photoInt = tiffObj.photoInt;
      if (!tiffObj.IsBilevel()) {
        dither.Init(outWidth, tiffObj.grayColorModel);
        photoInt = 0;  // gray output value
      }

      // The header is written first so the compressed data follows it. The data size is filled in
      // after Term.
      tWriter.TIFFFaxHeader(outWidth, outHeight, newRes, halveYRes ? newRes>>1 : newRes, photoInt);
      tWriter.CloseHeader();

      // Init compressor
      compressor.Init(tiffObj.imgwidth, outStream, 0, 1, 0, true);
      
      tiffObj.startProduction(null);
      tiffObj.freeBufs();
      
      compressor.Term(true);
      tWriter.SetCompDataSize(compressor.GetCmpLen());
      compressor.FreeMem();
      outStream.flush();
    } catch( Exception e ) {
      errString = e.getMessage();
      if (errString==null)
        errString = "Exception during tiff scaling";
      e.printStackTrace();
    }

    // Decoder and writer errors take precedence over an exception message.
    if (tiffObj.errString!=null)
      errString = tiffObj.errString;
    else if (tWriter.GetErrMessage() != null)
      errString = tWriter.GetErrMessage();

    return errString;
  }

  // called during rescaling of tiff file
  public boolean imageUpdate(Image img,
                             int infoflags,
                             int x,
                             int y,
                             int w,
                             int h) 
  {
    short[] runbuf = tiffObj.runbuf;
    int npairs = tiffObj.pairs;
    int wscalepos,bscalepos=0;
    int runs = 0;
    int scalef = scaleFact;
    int outp = 0;
    short[] srunbuf = compressor.GetRunBuf();

    // Nonzero infoflags, or an earlier error, makes every later line a no-op.
    if ((infoflags!=0)) return true;  // abort
    
    if (errString!=null) return true; // abort
    
    // w selects the input form: 0 means run ends, 1 means gray pixels, and any other value means
    // RGB pixels.
    if (w == 0)		// bilevel run ends are being received from the decoder
    {
      bscalepos = 0;
      while(--npairs >=0)
      {
        // an empty black run (a tile's padding) joins its white run to the next one
        if (runbuf[runs] == runbuf[runs+1]) { runs += 2; continue; }
        wscalepos = runbuf[runs++] * scalef;
        // Each run end is scaled with rounding. At 0x8000, an end of 101 gives
        // (101*32768+32768)>>16 = 51.
        wscalepos = ((wscalepos + 0x08000) >>16);
        int rlen = wscalepos - bscalepos;
        // A run that scales to zero length is dropped by stepping outp back, which merges it into
        // its neighbour. The first entry is always kept.
        if ((rlen <= 0) && (outp != 0)) 
        {
          --outp;
          wscalepos = bscalepos;
          /* last element can't be a background xtramt */
        } else {
          // store scaled run end for rescaled line
          srunbuf[++outp] = (short)wscalepos;
        }
        // fetch next run end
        bscalepos = runbuf[runs] * scalef;

        // scale the run end and draw refline run
        bscalepos = ((bscalepos + 0x08000) >>16);
        rlen = bscalepos - wscalepos;
        if (rlen > 0) {
          srunbuf[++outp] = (short)bscalepos;
        } else if (rlen == 0) {
          // A source run that is not empty but collapses to zero gets one pixel, so it does not
          // vanish.
          if (runbuf[runs] != runbuf[runs-1]) {
						  ++bscalepos;
            srunbuf[++outp] = (short)bscalepos;
          }
        } else {
          bscalepos = wscalepos;
          --outp;
        }
        runs++;
      }

      // Each output line ends with two entries equal to outWidth.
      srunbuf[++outp] = (short)outWidth;
      srunbuf[++outp] = (short)outWidth;

      // yscale accumulates scale steps. An input line is emitted only when yscale reaches zero or
      // below, then 1.0 is added back, or 2.0 when halving. At 0x8000 every second line is
      // emitted, and a skipped line is combined into the next one.
      yscale -= scalef;
      if (yscale > 0) 
      {
        compressor.CombineLines(false);   // skip a line
        return true;  // request some more points
      }

      yscale += halveYRes ? 0x20000 : 0x10000;
      compressor.CombineLines(true);
    } else if (w==1) {
      // a GIF's palette comes with its first row, after the dither was set up
      if (linesOutput == 0) dither.Init(outWidth, tiffObj.grayColorModel);
      dither.DitherGrayPixelsToRuns(outWidth, tiffObj.grayScaleBuf, srunbuf);
    } else {
      dither.DitherRGBPixelsToRuns(outWidth, tiffObj.intPixLine, srunbuf);
    }

    // Lines beyond outHeight are never encoded.
    if(linesOutput >= outHeight) return true;

    try {
      compressor.EncodeLine();
      // an enlarged bilevel line is encoded again while a whole step is left
      while (w == 0 && yscale <= 0 && ++linesOutput < outHeight) {
        yscale += halveYRes ? 0x20000 : 0x10000;
        System.arraycopy(compressor.mOldBuf, 0, compressor.GetRunBuf(), 0, compressor.mOldBuf.length);
        compressor.EncodeLine();
      }
    } catch( Exception e ) {
      errString = "Exception while writing output";
    }

    ++linesOutput;

    return true;
  }
}
