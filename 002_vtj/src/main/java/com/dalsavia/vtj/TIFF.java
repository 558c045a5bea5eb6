package com.dalsavia.vtj;

import com.dalsavia.viewer.MessageStrings;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;

// this class decompresses TIFF (Group 3, Group 4, LZW, JPEG, Packbits, uncompressed), GIF and JPEG files
class TIFF implements ImageProducer
 {
 /**
  * TIFF field type codes from the IFD entry type field; the tag loop reads a value as 2 bytes when
  * the type equals kTIFFSHORTSIZE and as 4 bytes otherwise.
  */
 static final int kTIFFSHORTSIZE  = 3;
 static final int kTIFFLONGSIZE   = 4;
 static final int kTIFFRATIONALSIZE = 5;

 /**
  * Internal compression identifiers kept in compType; ReadTIFFHeader maps TIFF Compression tag
  * values onto them, so they do not equal the TIFF codes.
  */
 static final int G31DCOMP 		= 0;
 static final int G31DPADEOLCOMP= 1;
 static final int G32DCOMP 		= 2;
 static final int G3T2COMP 		= 3;
 static final int G4COMP 		= 4;
 static final int TFUNCOMP 		= 5;
 static final int LZWCOMP 		= 6;
 static final int JPEGCOMP 		= 7;
 static final int PACKBITS 		= 8;
 static final int PNGCOMP		= 9;
 static final int RLECOMP 		= 10;
 static final int HPGLCOMP 		= 11;

 /**
  * Each IFD entry is 12 bytes: tag (2), type (2), count (4) and the value or an offset to it (4).
  */
 static final int kTAGSIZE		= 12;
 /**
  * Window size when multiBuf is set; each tile column gets a window of at most this size plus 2,
  * and moreCompData keeps the last 2 bytes when it moves a window on.
  */
 static final int kImageBufSize 	= 65536;

 /**
  * Files longer than this, when read from a URL or a RandomAccessFile, are held in 64 KB windows
  * instead of one buffer; maxImageBuf starts from this value.
  */
 static final int kDefaultMaxImageBuf	= 512000;
 /**
  * Upper bound on scalef, which is 16.16 fixed point, so 0x20000 caps magnification at 2.0.
  */
 static final int kMaxScaleFactor = 0x20000;

 static final boolean debug = false;

// Vars for building G3 decode table
 static final String wstr = " \000\000\004\001G\002\002\030\002\002(\002\0028\002\002H\002\002X\002\002h\004\0017\002\001\370"
    + "\002\002\010\010\000\026\010\000\306\002\003X\002\003h\004\001\247\002\002x\002\002\210"
    + "\002\002\230\002\002\250\002\002\270\002\002\310\004\001W\004\001\307\002\003\330\002\003\350"
    + "\002\003\370\002\000\010\002\024\010\002\030\010\020\000\245\020\000\265\004\001\267\002\003\270"
    + "\002\003\310\001\134\011\001`\011\001d\011\001l\011\004\001'\004\001\207\002\003\030\002\003("
    + "\002\0038\002\003H\004\001\227\002\003x\002\003\210\002\003\230\002\003\250\010\014\006\010h\006"
    + "\002\034\010\002 \010\001,\011\0010\011\002(\010\002$\010\0014\011\0018\011\001<\011\001@\011"
    + "\001D\011\001H\011\001L\011\001P\011\001T\011\001X\011\004\020\007 \000$ \0004\020\010\005"
    + "\020\000\205\020\000\225\010\001\006\010\001\026 \000D \000T\010\000\346\010\000\366\020\004\005"
    + " \000d \000t \000\000\004p\013\002|\014\002\200\014\002\204\014\002\210\014\002\214\014"
    + "\002\220\014\004t\013\004x\013\002\224\014\002\230\014\002\234\014\002\240\014 \001\330 \001\350"
    + " \002\330 \002\350@\001g@\001w \002\370 \003\010\200\000\326\000";
 /**
  * Black-run code table in the same three-char format as wstr, filling the odd slots of dtbl.
  */
 static final String bstr = " \000\000\010\000\226\010\000\206\020\000u \000d \000T@\000\023@\000C\200\0002\200\000\042"
    + " \000\000\004p\013\002|\014\002\200\014\002\204\014\002\210\014\002\214\014\002\220\014\004t\013"
    + "\004x\013\002\224\014\002\230\014\002\234\014\002\240\014\010\001*\002\003L\001(\015\001,\015"
    + "\0010\015\0014\015\002\003|\002\003\214\001P\015\001T\015\001X\015\001\134\015\002\003\274"
    + "\002\003\314\001`\015\001d\015\004\001\213\004\001\233\001h\015\001l\015\002\024\014\002\030\014"
    + "\002\034\014\001 \015\001$\015\002\003\134\002\003l\0018\015\001<\015\001@\015\001D\015\001H\015"
    + "\001L\015\010\004\012 \000\330\004\001{\002\003,\002\003<\002\002\314\002\002\334\002\002\354"
    + "\002\002\374\002\003\234\002\003\254\002\003\334\002\020\014\010\001\012\010\001\032\002\003\014"
    + "\002\003\034\002\003\354\002\003\374\002\001\354\002\001\374\002\002\014\002\002\034\002\002\214"
    + "\002\002\234\004\001k \000\350@\000\247@\000\267\020\000\371\002\010\014\002\014\014\002\001\254"
    + "\002\001\274\002\001\314\002\001\334\004\001;\004\001K\002\002,\002\002<\002\002L\002\002\134"
    + "\002\002l\002\002|\004\001[\002\002\254\002\002\274\010\000\012@\000\307\000";
 /**
  * Static, so the window threshold is shared by every instance.
  */
 static int maxImageBuf = kDefaultMaxImageBuf;
 /**
  * Interleaved, with white entries at even indices and black at odd; each entry packs the run
  * length in bits 4 to 15 and the code length in bits 0 to 3, and 0 marks a code with no entry.
  */
 short dtbl[] = new short[2048];			// decode tables for run lengths

 /**
  * runbuf holds the current line as absolute x positions where the colour changes, starting with
  * the first white-to-black change, so each pair of entries is one black run; oldbuf holds the
  * previous line as the reference for 2D coding.
  */
 short runbuf[],oldbuf[];				// buffers of run lengths for stripe
 byte grayScaleBuf[];				// grey level line buffer
 /**
  * Vertical 16.16 accumulator: each source line subtracts scalef, and an output line is due when
  * the value drops to zero or below.
  */
 int yscale; 					// scale factor
 int outScanLine; 				// scanline that is being output
 /**
  * Weight that one fully black or fully bright source line adds to grayScaleBuf, set by InitScale.
  */
 int gPixScale;				// current pixel scale value for grey
 int rowBytes;					// bytes per row
 int rowInts;
 /**
  * Scale in 16.16 fixed point for both axes; 0x10000 is 1:1.
  */
 int scalef = 0;					// scale factor
 byte pix[] = null;					// pixel row
 int intPixLine[] = null;
 int width,height;				// image size
 int pairs;					// number of run pairs
 int scwidth;
 int scheight;
 int imgwidth;
 int imgheight;
 byte cmpBuf[];
 byte svCmpBuf[];
 byte hdrCmpBuf[];				// place to save header info
 /**
  * Index in the line buffers of the first pixel that is sent to consumers.
  */
 int scanLineOffset;			// Offset into output array to place line
 /**
  * Output line counter; negative values count the lines still to be skipped before the requested
  * rectangle.
  */
 int curline;
 boolean coarse;
 int stripoff;				// vert offset to decoding stripe
 int cmpDataEnd;
 int compType;
 int photoInt;
 /**
  * bitRev marks FillOrder 2 data, whose bytes FlipBytes bit-reverses in place before decoding.
  */
 boolean g32D, isGIF, isJPEG,bitRev,invertImage;// decode type and image rotation
 /**
  * Quarter turns 0 to 3; odd values swap width and height on output.
  */
 byte rotation;					// current rotation relative to start of decode
 boolean flipX;
 byte orientation;				// the orientation of the tiff image
 /**
  * Horizontal dots per inch after any conversion from centimetres; it drives the default zoom.
  */
 int resolution;				// y resolution in pixels/inch
 boolean intel;
 ColorModel grayColorModel;
 ColorModel ourColorModel;
 boolean isGray;
 /**
  * Registered ImageConsumers; every output line goes to each of them.
  */
 Vector consumerList=new Vector(2,1);

 /**
  * decodeLines, decodeWidthMin and decodeWidthMax bound the source rows and columns that startDraw
  * found necessary; lineNum counts decoded source lines.
  */
 int decodeLines,lineNum,decodeWidthMax,decodeWidthMin;
 int endOutLine;				// Last line of rotated decoded output +1
 boolean isGrayScale,fastScale;
 int imageLen;
 boolean knowLen;
 boolean reallyDraw=false;
 int outWidth,outHeight;
 byte windex,bindex;
 byte wpix[],bpix[]; // white and black colored pixel buffers
 byte byteFlip[]=null;
 int bytesRead;
 InputStream di;
 URL sourceURL;
 RandomAccessFile ourFile;
 boolean haveHeader = false;
 boolean  firstScaleLine;
 int totalPages=0;			// total pages in file
 String errString=null;
 boolean memError = false;
 boolean zeroIsClear=false; // If set, pixel index 0 is kept for clear
 boolean lineProcessed;

// Per tile decoder state
 int svBitsLeft[],svCodeWord[],svBufPos[],svOldPtr[];
 /**
  * With multiBuf, each tile column keeps its own window of compressed bytes; dataBufOffset is the
  * file offset of window index 0 and dataBufEnd the file offset where the tile ends.
  */
 byte dataBuf[][]=null;
 /**
  * bufferDelta is how far moreCompData shifted buffer indexes; callers subtract it from their byte
  * position.
  */
 int dataBufOffset[],dataBufEnd[],bufferDelta;
 int svLastWord, svRunPtr;
 int tileWidth,tileHeight,tileByteWidth,tilesAcross,tilesDown;
 /**
  * nextTileOffsetPos is the index in tileOffsetTbl of the next tile InitStrip will start;
  * tileByteCounts is the file position of the byte count array.
  */
 int numTiles=0,tileByteCounts,nextTileOffsetPos,currentTile;
 int samplesPerPixel,bytesPerPixel,pixelSize,bufPixelSize;
 int tileOffsetTbl[],tileSizeTbl[];
 /**
  * File offset of cmpBuf[0] when reading in windows; 0 for a single buffer.
  */
 int imageBufOffset;
 boolean multiBuf;

 /**
  * LZW string stacks for DecodeLZW, with one 4096-entry region per tile column starting at column
  * << 12.
  */
 byte outStack[],endByteStack[];
 short lzwCodeStack[];
 int svCodeLen[],svStackPtr[],svNextCode[]; //LZWDecode vars
 byte lzwBuf[];
 int bufOffset,expandBufOffset;
 boolean hDiff;
 byte reds[]=null,greens[]=null,blues[]=null;
 Toolkit ourToolkit=null;
 Image ourImage=null;
 boolean LZWChunk;
 /**
  * Read by FastDecodeLZW: codeTbl[code] is where that code's string starts in lzwBuf and
  * codeLenTbl[code] is its length.
  */
 short codeLenTbl[]=null; // for fast decode
 int codeTbl[]=null;
 boolean clearPrint=false;

 ImageObserver directObserver=null;
 boolean isIE=false,isMac=false,isNetscape=false;

 boolean haveEncryption=false,encrypting;
 URLCache ourCacheEntry=null;
 boolean processed;
 boolean goodLicense=false;
 boolean stopped=false,wasStopped=false;
 int maxCurLine;
 int bitRevTagPtr;
 static boolean detectHTML=false;

 boolean transparent;
 int startDecode;
 /**
  * Palette index written over index 0 when index 0 is kept for clear; 0 means no replacement.
  */
 byte closestColorToZeroColor;
 int linePad;
 boolean reverseRGB;
 boolean readOnce;
 /**
  * Pending RLE delta: the column to resume at and the number of whole lines still to leave blank.
  */
 int RLExskip,RLEyskip;
 /**
  * Either a JPEG stream built by ReadTIFFHeader or cmpBuf itself when the JPEG-in-TIFF data is
  * already one contiguous range.
  */
 byte jpegBuf[]; // for creating our own jpeg if its fragmented
 boolean knowTIFFPageCount;

 /**
  * When set, finished lines are reported to directObserver instead of being sent to consumers.
  */
 boolean isRunOutput=false;

 boolean noProgressMsg;
 boolean halveYRes;

/**
 * Builds dtbl from wstr and bstr, then sets the platform flags from system properties.
 */
TIFF() {
	// Build the run length decode table from the white and black code strings
	String tstr=null;
	int actlen;
    // j is 0 for white and 1 for black; starting at pos j and stepping by 2 interleaves the two
    // colours, so a lookup adds the colour to an even index.
    for (int j=0;j<2;j++) {
    	tstr = (j==0)?wstr:bstr;
        int pos = j;
        int i=0;
        // The first char of each group is how many consecutive slots of this colour get the same
        // entry; charAt returns the char value, and a count of 0 ends the table.
        while ((actlen=tstr.charAt(i++))!=0) {
         int code = tstr.charAt(i++)<<8;
         code +=tstr.charAt(i++);
         while (--actlen>=0) {
           dtbl[pos] = (short) code;
           pos+=2;
         }
        }
   }

   // Vendor and OS names select workarounds used later for hints and pixel output; if a property
   // read throws, isIE is forced false and flags set earlier stay as they are.
   try {
	 String temp = System.getProperty("java.vendor");
	 if (temp.regionMatches(true,0,"Microsoft",0,9)) {
  	   isIE=true;
	}
	if (temp.regionMatches(true,0,"Netscape",0,8)) {
  	   isNetscape=true;
	}
	temp = System.getProperty("os.name");

	if (temp.regionMatches(true,0,"Mac",0,2)) {
	  isMac=true;
	}
   } catch (Exception e) {
  	isIE=false;
   }
}

void SetToolkit(Toolkit tk) { // toolkit used to create images
  // RenderUsingJava creates GIF and JPEG images through this toolkit, so it must be set before
  // such data is drawn.
  ourToolkit = tk;
}

/**
 * On success haveEncryption is set, and freeBufs copies it into encrypting for every later input;
 * on failure the message is printed and the earlier settings stay.
 */
void SetKey(String keyStr) {
  try {
    Encryptor.InitEncryptor(keyStr);
  	haveEncryption = true;
  } catch (Exception e) {
  	System.out.println(e.getMessage());
  }
}

/**
 * Returns the previous observer so the caller can restore it later.
 */
ImageObserver setImageObserver(ImageObserver io) {
  ImageObserver old=directObserver;
  directObserver=io;
  return old;
}


/**
 * Takes over the cache entry's stream and any bytes it already holds; the entry's is and dataBuf
 * are cleared so this object alone owns them until FinishReading hands them back.
 */
void setInput(URLCache cacheEntry) {
	// freeBufs runs first because it zeroes bytesRead, resets encrypting and drops ourCacheEntry,
	// all of which are then set from the entry.
	freeBufs();
	errString = null;
	haveHeader=false;
	ourFile = null;
	di=cacheEntry.is;
	readOnce = false;
	  cacheEntry.is=null;
	sourceURL = cacheEntry.path;
	imageLen=cacheEntry.fileLen;
	knowLen=cacheEntry.knowLen;
	  bytesRead=cacheEntry.bytesRead;
  	processed=cacheEntry.processed;
  	  // A processed buffer was already decrypted on an earlier pass, so decryption is switched off
  	  // to keep allocBuf from decrypting it a second time.
  	  if (processed) encrypting=false;
	  cmpBuf=cacheEntry.dataBuf;
	  cacheEntry.dataBuf = null; // Let TIFF use it while parsing, then reattach
	  ourCacheEntry = cacheEntry;
	allocBuf();
  }

  /**
   * A length of -1 means unknown: 100 KB is assumed, knowLen is cleared, and the buffer grows
   * through ResizeBuffer and InsureAllRead as data arrives.
   */
  void setInput(URL inputURL,InputStream is,int contentLength)
  {
	errString = null;
	ourFile = null;
	haveHeader=false;
    di=is;
	readOnce = false;
    sourceURL=inputURL;
    if (contentLength == -1) {
	   imageLen=100*1024;
	   knowLen=false;
	} else {
	   imageLen=contentLength;
	   knowLen=true;
	}
	freeBufs();
	allocBuf();
  }

  /**
   * The stream shares the file's descriptor; ourFile is set after setInput, which clears it, so
   * that seekToOffset can rewind with seek(0).
   */
  void setInput(RandomAccessFile raf)
  throws Exception
  {
	InputStream is = new FileInputStream(raf.getFD());
	this.setInput(null,is, (int) raf.length());
	ourFile = raf;
  }

  /**
   * When lineProcessed stays false after a line is sent and this flag is set, the output methods
   * throw OutOfMemoryError, which startProduction reports as stopped.
   */
  void Stop() {
  	stopped = true;
  }

  /**
   * Decrypts bytes that arrived already read from a cache entry, allocates cmpBuf when none was
   * supplied, and then parses the first page header.
   */
  void allocBuf() {
  	if (encrypting == true) {
  	  Encryptor.NewFile(); // Make sure encryptor is set for us
  	  if (bytesRead!=0) Encryptor.Decrypt(cmpBuf,0,0,bytesRead);
  	}
  	if (cmpBuf==null) {
 	   while (true) {
  		try {
  			// Large files from a URL or a file use one 64 KB window; everything else gets the
  			// whole length plus 4 spare bytes, since the decoders may fetch a few bytes beyond the
  			// data.
  			if ((imageLen > maxImageBuf) && (((sourceURL != null) || (ourFile != null)))) {
   				multiBuf = true;
   				cmpBuf = new byte[kImageBufSize];
   				svCmpBuf=cmpBuf;
  			}
  			else cmpBuf = new byte[imageLen+4];
  			break;
  		} catch (Exception e) {
  			if (URLCache.ClearCache()==false) {
  		  		errString="Not enough memory to load image";
  		  		return;
  			}
 		}
 	   }
	}
	knowTIFFPageCount = false;
	setPage(1);
  }

  /**
   * Decodes from a caller-supplied array used directly as cmpBuf; with di null, readMoreData never
   * reads anything, so the array must already hold the whole file.
   */
  void setMemInput(byte inputBuf[],int length)
  {
    freeBufs();
    di=null;
	cmpBuf=inputBuf;
    // A negative length means the whole array.
    if (length<0) length=inputBuf.length;
    imageLen=length;
	knowLen=true;
	bytesRead=imageLen;
	knowTIFFPageCount = false;
	setPage(1);
  }

  /**
   * Resets per-input state, so a new input starts unread and unwindowed, with encryption re-armed
   * from haveEncryption.
   */
  void freeBufs() {
    wasStopped=false;
	bytesRead=0;
  	ourCacheEntry = null;
	encrypting=haveEncryption;processed=false;
	cmpBuf=null;
	jpegBuf=null;
	svCmpBuf=null;
	hdrCmpBuf=null;
	multiBuf=false;
	imageBufOffset=0;
	if (dataBuf!=null) dataBuf=null;
  }

  /**
   * pageNum is 1-based; on any failure errString is set, the stream is closed and haveHeader stays
   * false, so setSizes returns false.
   */
  void setPage(int pageNum) {
  	errString=null;
  	haveHeader=false;
  	// Parsing in window mode may leave cmpBuf pointing at a tile window or at the header window,
  	// so the general window buffer is restored first.
  	if (multiBuf==true) {
  		if (svCmpBuf!=null) cmpBuf=svCmpBuf;
  		else cmpBuf = new byte[kImageBufSize];
  	}
  	try {
	   ReadTIFFHeader(pageNum-1);
	  }
	  catch (Exception e)
	  { errString = e.getMessage();
  		if (errString==null) errString=MessageStrings.XLM(53,"Error decoding image file header");
  	   try {di.close();}  catch (Exception e2) {}
	   di=null;
	  }
  }


  /**
   * Returns the previous setting; the new one takes effect at the next setSizes.
   */
  boolean setInvert(boolean invert) {
    boolean oldValue=invertImage;
    invertImage=invert;
    return oldValue;
  }

  /**
   * Computes scalef, the scaled and rotated image size, the output colour model and the line
   * buffers, or returns false when no header has been read; imgwidth and imgheight set here bound
   * startDraw.
   */
  boolean setSizes(int zoomPercent,boolean grayScale,int rot,
  				   ColorModel cm, int windowWidth,int windowHeight) {
    int zoomType;
    int i;
    long scalel;
    byte[] grays = new byte[256];

    if (!haveHeader) return false;
    stopped=false;
    // The top byte of zoomPercent selects the mode: 1 fits the width, 2 fits the height, 3 fits
    // inside the window, 4 takes the low 19 bits as a raw 16.16 scale, and anything else is a
    // percentage.
    zoomType = zoomPercent >> 24;    	// zoom type is in the top byte
    zoomPercent &= 0x00ffffff;

    // Odd rotations are quarter turns, so fitting then compares the window width against the image
    // height.
    rotation = (byte) ((orientation+rot)&3);	// correct for image rotation
    switch (zoomType) {
       case 1:	// expanding to windowWidth
         // Example: a page 1700 pixels wide fitted to an 800-pixel window at rotation 0 gives (800
         // << 16) / 1700 = 30840, about 0.47.
         scalef = (windowWidth << 16)/((rotation&1) == 0 ? width:height);
         break;
       case 2:  // expanding to windowHeight
         scalef = (windowHeight << 16)/((rotation&1) == 0 ? height:width);
         break;
       case 3: {
		 int scalefh = (windowHeight << 16)/((rotation&1) == 0 ? height:width);
         scalef = (windowWidth << 16)/((rotation&1) == 0 ? width:height);
         if (scalefh< scalef) scalef=scalefh;
        }
         break;
       case 4:
         scalef = zoomPercent&0x7ffff;
         break;
       default:
         // Percentage relative to a 72 dpi display, since 18/25 is 0.72; 100 percent on a 200 dpi
         // image gives (1800 << 16) / 5000 = 23592, about 0.36.
         scalef = ((zoomPercent*18)<<16)/(resolution*25);
         break;
    }
    if (scalef > kMaxScaleFactor) scalef = kMaxScaleFactor;
    if (scalef >= 0x10000) grayScale = false; // grayscale only when reducing
    // Width is rounded and height truncated. Example: with scalef 0x8000, width 1701 gives (32768
    // * 1701 + 32768) >> 16 = 851, and height 2201 gives 1100.
    scalel = ((long) scalef*(long)width+(long)0x8000) >> 16;	// scaled image width
    scwidth = (int) scalel;
    scalel = ((long) scalef*(long)height) >> 16;  	// and height
    scheight = (int) scalel;

    // Output dimensions after rotation; scwidth and scheight keep the source orientation.
    imgwidth = (rotation&1) == 0 ? scwidth : scheight;
    imgheight = (rotation&1) == 0 ? scheight : scwidth;
    if (compType == JPEGCOMP) isGray = false;

  	// Non-gray multibit images are built as 24-bit RGB when reducing with smoothing, and at one
  	// byte per sample otherwise.
  	if ((pixelSize!=1) || (compType==LZWCOMP) || (compType==JPEGCOMP) || (compType==PNGCOMP)) {
  		if (isGray == false) {
	  		if ( (scalef!=0x10000) && grayScale) bytesPerPixel = 3;
	  		else bytesPerPixel = samplesPerPixel;
		}
    }
    // 24-bit lines are packed ints; intPixLine takes the larger of row length and output height,
    // because rotated images are sent one column at a time.
    if (bytesPerPixel == 3) {
		rowBytes = scwidth << 2;
		rowInts = scwidth;
		intPixLine = new int[((rowInts < imgheight)?imgheight:rowInts) + 5];
	} else {
    	// Byte rows are padded to a multiple of 4; 851 pixels give 852 bytes.
    	rowBytes = (scwidth+3) & ~3;
		pix = new byte[rowBytes+1];
	}
    // fastScale chooses nearest-pixel replication over area averaging for multibit data when
    // grayscale was not requested; grayScale is then forced on so that grayScaleBuf exists as the
    // output line.
    fastScale=false;
    LZWChunk = false;
    if ((pixelSize!=1) || (compType==LZWCOMP) || (compType==JPEGCOMP) || (compType==PNGCOMP) && !isGray) {
	    fastScale=(grayScale==false);
	    grayScale = true;	// get grayscale buffer
		// lzwBuf holds one source row across every tile; for a single-column LZW strip under
		// 300000 bytes it holds the whole strip, and LZWChunk makes startProduction use
		// FastDecodeLZW.
		i = (tilesAcross*tileWidth) * samplesPerPixel;
		if (compType == LZWCOMP) {
		  if ((isGIF==false) && (tilesAcross == 1) && ((i*tileHeight) < 300000)) {
		    i *= tileHeight;
		    LZWChunk = true;
		  }
		}
		// ExpandPixels writes one byte per pixel, width bytes, into this area; the 8 spare bytes
		// added below take the overrun from unpacking a last partial byte.
		if (bufPixelSize < 8) {	// do we need bit expansion buffer? put it at end of lzwBuf
			expandBufOffset = i;
			i += width;
		}
		lzwBuf = new byte[i+8];
	}

 	boolean invert = invertImage;
	// PhotometricInterpretation 1 (BlackIsZero) reverses the sense the bilevel path assumes, in
	// which 0 is white.
	if (photoInt == 1) {
  		invert = !invert;
  	}

    if (grayScale) {
	   // grayScaleBuf accumulates darkness or brightness across source lines; the spare bytes
	   // absorb writes at a run's end pixel, which can equal the row length.
	   grayScaleBuf=new byte[rowBytes+4];		// allow for needed extra pixel
	   if (bytesPerPixel == 3) {
		 // 24-bit lines hold 0xRRGGBB in each int.
		 grayColorModel = new DirectColorModel(32,0xff0000,0xff00,0xff);
		} else {
		  if (isGray == false) {
			grayColorModel = ourColorModel;
	  	   }
	  	   else {
		  	 // For gray or bilevel data the buffer holds accumulated black, so by default index 0
		  	 // maps to white and 255 to black; alpha follows the darkness so that white can be
		  	 // clear.
		  	 byte[] alpha = new byte[256];
		  	 if (invert)
		  	   for (int k=0;k<256;k++) {
		  	   	  grays[k] = (byte) (k);
		  	   	  alpha[k] = (byte) (255-k);
		  	   	}
		  	 else
		  	   for (i=0;i<256;i++) {
		  	   	  grays[i] = (byte) (255-i);
		  	   	  alpha[i] = (byte) (i);
		  	   	}
		  	 if (zeroIsClear) closestColorToZeroColor = 1;
		  	  // Transparent output off isMac makes darker indices opaque: alpha over 40 becomes
		  	  // 255, 21 to 40 becomes 100, and lighter indices keep their small alpha.
		  	  if (transparent) {
		  	  	if (!isMac) {
		  	   	  for (i=0;i<256;i++) {
		  	   	   if (((int) alpha[i] & 0xff) > 40) alpha[i] = -1;
		  	   	   else if (((int) alpha[i] & 0xff) > 20) alpha[i] = 100;
		  	   	  }
		  	      grayColorModel = new IndexColorModel(8,256,grays,grays,grays,alpha);
		  	    }
		  	  else {
		  	     // With isMac, unrotated or print output uses an all-black palette whose alpha
		  	     // ramp alone shows darkness; quarter-turned output uses a single fully
		  	     // transparent index instead.
		  	     if (((rotation&1) != 1) || clearPrint) {
		  	     	for (i=0;i<256;i++) {
		  	     	  grays[i] = 0;
		  	     	}
  					grayColorModel = new IndexColorModel(8,256,grays,grays,grays,alpha);
  				 }
  				 else grayColorModel = new IndexColorModel(8,256,grays,grays,grays,invert ? 255 : (zeroIsClear ? 1 : 0));
		  	  }
           }
          else
	           grayColorModel = new IndexColorModel(8,256,grays,grays,grays);
	       }
		}
		// bpix holds one row in the background index; OutGreyLine copies it over grayScaleBuf
		// after each line to clear the accumulator.
		bpix = new byte[rowBytes < imgheight ? imgheight: rowBytes];
	    windex =  zeroIsClear ? (byte) 1: (byte) 0;
	   for (i=0;i<rowBytes;i++) bpix[i] =  windex;
	  } else {
	   // Bilevel without grayscale: if the caller's IndexColorModel has pure black and pure white,
	   // their first indices are used so output matches that palette; index 0 is passed over for
	   // white when it is kept for clear.
	   boolean foundWhite=false,foundBlack=false;
	   if (cm != null && cm instanceof IndexColorModel) {
	     for (i=0;i<256;i++) {
	       if (cm.getRGB(i)==0xff000000 && foundBlack == false) {
	       	 bindex = (byte) i;
	       	 foundBlack = true;
	       }
	       if (cm.getRGB(i)==0xffffffff && foundWhite==false && ((zeroIsClear==false) || (i!=0))) {
	       	 windex = (byte) i;
	       	 foundWhite = true;
	       }
	     }
	   }
	   if (foundBlack && foundWhite && transparent==false) grayColorModel = cm;
	   else {
		 	// Otherwise an own palette with index 0 white and 1 black, or a 3-entry model with
		 	// white at 2 when index 0 is kept clear.
		 	grays[0] = -1;
		 	grays[1] = 0;
		 windex=0;
		 bindex=1;
	     if (transparent) {
		    byte[] alpha = new byte[2];
		    if (isMac) {
			 grays[0] = 0;
		    }
			alpha[0] = 0;alpha[1] = -1;
	        grayColorModel = new IndexColorModel(1,2,grays,grays,grays,alpha);
	     } else {
		     if (zeroIsClear) {
			   windex=2;
	  		   grays[2] = -1;
			   grayColorModel = new IndexColorModel(2,3,grays,grays,grays);
		     }
		     else grayColorModel = new IndexColorModel(1,2,grays,grays,grays);
	     }
	   }

	   // Inversion just swaps the two indices.
	   if (invert) {i =bindex; bindex = windex; windex=(byte) i;}

	   // wpix and bpix are solid rows that BWScale copies spans from; wpix is sized for rotated
	   // output because it is also sent as a blank column.
	   wpix = new byte[(rowBytes < imgheight) ? imgheight:rowBytes]; // allocate max for rotated images
	   for (i=0;i<rowBytes;i++) wpix[i] = windex;
	   bpix = new byte[rowBytes];
	   for (i=0;i<rowBytes;i++) bpix[i] = bindex;
  	 }
	// Chooses ScaleRow over BWScale for bilevel rows.
	isGrayScale=grayScale;
    bufOffset=0;
    halveYRes=false;

	return true;
  }

  /**
   * Inverse of the default zoom formula, rounded: scalef 23592 at 200 dpi gives ((23592 * 200 /
   * 72) * 100 + 32768) >> 16 = 100.
   */
  int getZoomPercent() {
    if (!haveHeader) return 100;
    // returns approximate zoom percentage we're at
    return ((((scalef*resolution/72)*100)+0x8000)>>16);
  }


  public void addConsumer(ImageConsumer ic) {
    consumerList.addElement(ic);
  }

  public boolean isConsumer(ImageConsumer ic) {
    return (consumerList.indexOf(ic) != -1);
  }

  public void removeConsumer(ImageConsumer ic) {
    consumerList.removeElement(ic);
  }

  /**
   * Adds the consumer if it is missing; no data is resent.
   */
  public void requestTopDownLeftRightResend(ImageConsumer ic) {
    if (consumerList.indexOf(ic) == -1) consumerList.addElement(ic);
  }


 /**
  * Maps an output rectangle, given in rotated output coordinates and clipped to the image, onto
  * the source lines and columns to decode, and sets reallyDraw so that startProduction decodes.
  */
 void startDraw(Rectangle outRect) {
   // Values passed are untransformed: we correct for rotation here
  int startx=0;
  long scalel;

  outHeight=outRect.height;
  if ((outRect.y+outRect.height)>imgheight)
  	 outHeight=imgheight-outRect.y;
  outWidth=outRect.width;
  if ((outRect.x+outRect.width)>imgwidth)
  	 outWidth=imgwidth-outRect.x;

  // Each case turns the rectangle's origin into curline, minus the number of output lines before
  // the rectangle along the decoding direction, and into startx, the first output pixel along a
  // decoded row; rotations 1 and 2 and flipX count from the far edge.
  switch (rotation) {
	case 0:
	  curline =-outRect.y;
	  if (flipX==false) startx=outRect.x;
	  else startx = imgwidth-(outRect.x+outWidth);
	  break;
	case 1:
	  curline = -outRect.x;
	  if (flipX == false) startx = imgheight-(outRect.y+outHeight);
	  else startx = outRect.y;
	  break;
	case 2:
	  curline =(outRect.y+outHeight)-imgheight;
	  if (flipX==false) startx=imgwidth-(outRect.x+outWidth);
	  else startx = outRect.x;
	  break;
	case 3:
	  curline =(outRect.x+outWidth)-imgwidth;
	  if (flipX==false) startx=outRect.y;
	  else startx = imgheight-(outRect.y+outHeight);
	  break;
	default:
	  break;
    }
   // Source lines needed to reach the rectangle's far edge, rounded up. Example: outHeight 600 at
   // y 200 with scalef 0x8000 gives 800 output lines, and (800 << 16 + 32767) / 32768 = 1600
   // source lines.
   scalel = ((rotation&1)==0 ?outHeight:outWidth)-curline;
   scalel = ((scalel<<16) + scalef-1)/scalef;
   decodeLines = (int) scalel;		// scale lines to be decoded
   if (decodeLines > height) decodeLines = height;

   // First source line that contributes to the rectangle.
   startDecode = (((-curline<<16)+scalef-1)/scalef);	// first line to be decoded

   // Pad width max by 1 to hit right end of image
   decodeWidthMax = (((((rotation&1)==0 ? outWidth:outHeight)+startx)<<16))/scalef +1;
   if (decodeWidthMax > width) decodeWidthMax = width;

   // Horizontal differencing needs every sample from the start of the row, so decoding then begins
   // at column 0; otherwise it begins one column before the first needed one.
   if (!hDiff) decodeWidthMin = ((startx<<16))/scalef;
   else decodeWidthMin = 0;
   if (decodeWidthMin > 0) decodeWidthMin--;

   // The rectangle's start along the output line; endOutLine is one past its end and maxCurLine
   // the number of lines to emit.
   scanLineOffset = (rotation&1)==0 ? outRect.x : outRect.y;
   endOutLine = ((rotation&1)==0 ? outWidth:outHeight)+scanLineOffset;
   maxCurLine = (rotation&1)==0 ? outHeight:outWidth;
   reallyDraw=true;
  }

  /**
   * Sends hints, colour model and size to each consumer, decodes when startDraw has run, then
   * reports completion to every consumer and to directObserver.
   */
  public void startProduction(ImageConsumer ic) {
    int i,totalLines=0,hintFlags;

	Thread.yield();
	if (ic !=null && (consumerList.indexOf(ic)==-1)) consumerList.addElement(ic);
	lineNum =0;
  	errString = null;
	memError=false;

	  for (i=0;i<consumerList.size();i++) {
	    ic=(ImageConsumer) consumerList.elementAt(i);
	    hintFlags =(ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEFRAME);
        // Rotated output is sent as columns, so top-down left-right order is promised only for
        // rotation 0 or in the clearPrint and isIE cases.
        if (rotation == 0 || clearPrint || isIE) hintFlags |= ImageConsumer.TOPDOWNLEFTRIGHT;
        hintFlags |=ImageConsumer.SINGLEPASS;
        ic.setHints(hintFlags);
        if (grayColorModel !=null) ic.setColorModel(grayColorModel);
	    ic.setDimensions(outWidth,outHeight);
	  }

  // Without startDraw, only the setup calls and imageComplete reach the consumers.
  if (reallyDraw) {
    long start=0;
  	// Decoder buffers and scale accumulators are set before the license check; without a valid
  	// license nothing is decoded and the error goes to the consumers.
  	InitDecode();
  	InitScale();
  	if (goodLicense==false) {
  	  errString=MessageStrings.XLM(49,"License not valid");

  	} else {
  	 try {
  	  if (wasStopped) {seekToOffset(bytesRead);wasStopped=false;}
  	  // GIF and standalone JPEG go straight to the toolkit; JPEG-in-TIFF tiles are each rendered
  	  // by the toolkit as well.
  	  if (isGIF==false) {
	    for (i=0;i<tilesDown;i++) {
	  	  InitStrip();
	  	  if (compType==JPEGCOMP) {
	  	    for (int j=0;j<tilesAcross;j++) {
	  	      RenderUsingJava(j);
	  	    }
	  	    continue;
	  	  } else {
	  	    // Rows are limited to decodeLines. Example: tileHeight 64 and decodeLines 150 decode
	  	    // 64, 64 and 22 rows, and no rows in later strips.
	  	    int decodeStripLines=tileHeight;
	  	    if ((decodeStripLines+totalLines)>decodeLines)
	  	       decodeStripLines = decodeLines - totalLines;
	  	    totalLines+=decodeStripLines;
	  	    // A single-column LZW strip is decoded in one call, and ScaleLZWRow then walks it row
	  	    // by row through bufOffset.
	  	    if (LZWChunk) {
	  	      currentTile=0;
	  	      if (multiBuf==true) InitMultiBufs(0);
	  	      FastDecodeLZW(decodeStripLines);
	  	    }
	  	    while (--decodeStripLines>=0) {
	  	      // runbuf restarts for each row; every tile column then appends its runs, or writes
	  	      // its samples into lzwBuf at its column offset.
	  	      svRunPtr=0;
	  	      if (LZWChunk) {ScaleLZWRow(); bufOffset += tileByteWidth;continue;}
	  	      for (int j=0;j<tilesAcross;j++) {
	  	        if (multiBuf==true) InitMultiBufs(j);
	  	        if (compType == G4COMP) {
	  	          DecodeG4(j);
	  	        } else if (compType == TFUNCOMP) {
	  	          DecodeUncomp(j);
	  	        } else if (compType == PACKBITS) {
	  	          DecodePackbits(j);
	  	        } else if (compType == RLECOMP) {
	  	          DecodeRLE(j);
	  	        } else if (compType != LZWCOMP) {
	  	          DecodeG3(j);
	  	        } else DecodeLZW(j);
	  	      }
	  	      // Multibit and LZW rows are scaled from lzwBuf and skip the run path.
	  	      if ((pixelSize!=1) || (compType==LZWCOMP)) {ScaleLZWRow();continue;}
	  	      // The reference line is copied before LimitRunsAndOutput and the scalers run,
	  	      // because they clip and clamp entries in runbuf.
	  	      if (compType == G4COMP || g32D)
	  	        System.arraycopy(runbuf,0,oldbuf,0,svRunPtr);
	  	      LimitRunsAndOutput();
	  	      // For coarse images the header doubled height and tileHeight, and each decoded line
	  	      // is output twice, so each line uses two of the strip's row count.
	  	      if (coarse) decodeStripLines--;
	  	    }
	  	  }
	    }
  	  }  else RenderUsingJava(0);
  	} catch (OutOfMemoryError oome) {
  		if (stopped==true) {
         	errString = MessageStrings.XLM(33,"Stopped");
  	      if ((di!=null)&&(multiBuf==false)) {
  	        wasStopped=true;
  	        try {
   	         di.close();
   	        } catch (Exception e){}
   	        di=null;
   	      }
  		} else {
      		errString = MessageStrings.XLM(56,"Insufficient memory to display image at this size");
      		memError=true;
      	}
   	} catch (Exception e) {
   	 	errString = e.getMessage();
   	 	if (errString==null) errString = MessageStrings.XLM(55,"Processing exception");
   	 	// Other failures are reported with a decompress prefix.
   	 	errString = MessageStrings.XLM(54,"Decompress error:") + " "+errString;
    }
   }
   // Runs even after errors and license failure, finishing the reads and returning the buffer to
   // the cache.
   FinishReading();
  }
  for (i=0;i<consumerList.size();i++) {
        ic=(ImageConsumer) consumerList.elementAt(i);
        ic.imageComplete(errString==null ? ImageConsumer.STATICIMAGEDONE: ImageConsumer.IMAGEERROR);
        // A consumer may remove itself in imageComplete; stepping back keeps the next consumer
        // from being skipped.
        if (consumerList.indexOf(ic) ==-1) i--;
      }
  if (directObserver!=null) {
    directObserver.imageUpdate(null,(errString==null) ? ImageObserver.ALLBITS: ImageObserver.ERROR,0,0,0,0);
  }
}


 /**
  * Completes the input after decoding: window mode reads to the end once, and single-buffer mode
  * reads everything and hands the buffer back to the cache entry.
  */
 void FinishReading() {
   try {
   	if (multiBuf==true) {
   	  if ((di!=null)&& knowLen && bytesRead<imageLen && readOnce==false) seekToOffset(imageLen);
   	  // With bytesRead above any offset, the read loop in swap no longer runs.
   	  readOnce=true;bytesRead = Integer.MAX_VALUE; // bump up past real size in case more decoding is done
   	}
   	else {
   	 if (wasStopped==false) {
   	 // The whole file must be in cmpBuf before it goes to the cache.
   	 InsureAllRead();
   	 // bitRevTagPtr is the index of the FillOrder value byte noted by ReadTIFFHeader; zeroing it
   	 // stops a second rewrite.
   	 if (bitRevTagPtr != 0) {
   	   cmpBuf[bitRevTagPtr] = 1;		// data is already flipped, so reset the fill order tag
   	   bitRevTagPtr = 0;
   	 }
   	 // The cache entry is marked processed, meaning its buffer is decrypted and bit-corrected, so
   	 // setInput will not decrypt it again.
   	 if (ourCacheEntry != null) {
   	  ourCacheEntry.dataBuf = cmpBuf;
   	  ourCacheEntry.is = null;
   	  ourCacheEntry.bytesRead = bytesRead;
   	  ourCacheEntry.knowLen = knowLen;
   	  ourCacheEntry.processed = true;
   	  ourCacheEntry.fileLen = imageLen;
   	  URLCache.ReUse(ourCacheEntry);
   	  ourCacheEntry = null;
   	 }
   	 }
   	}
   	if (di!=null) {di.close();di=null;}
   } catch (Exception e) {}
 }

 /**
  * Points cmpBuf at a tile column's window; cmpDataEnd is the tile bytes left from the window
  * start, and svLastWord the last index where a 2-byte fetch stays in data. Example: 10000 bytes
  * left give 9998, and 200000 give 65534.
  */
 void InitMultiBufs(int arg) {
   currentTile = arg;
   cmpBuf = dataBuf[currentTile];
   svLastWord = dataBufEnd[currentTile]-dataBufOffset[currentTile];
   cmpDataEnd=svLastWord;
   if (svLastWord < kImageBufSize) svLastWord-=2;
   else svLastWord = kImageBufSize - 2;
 }

//
// Read tags to configure TIFF decoder for compression type, # bits for each run length,
// image width/height etc and allocate working buffers accordingly.
 void ReadTIFFHeader(int page)
  throws Exception
  {short numtags=0;
   // Reads the signature and byte order, walks the IFD chain to the 0-based page, applies each
   // tag, builds the tile offset and size tables, reshapes JPEG-in-TIFF data into one stream,
   // counts pages and allocates decoder state; anything it cannot decode throws with a message.
   int i,value,valSize,yres=0,resUnit=0;
   int tileOffsetSize=0,byteCountSize=0;
   boolean haveJPEGInterChange=false;
   int tileOffsets=0,JPEGHeaderOffset=0,JPEGHeaderSize=0;
   int RestartInterval;

   intel=false;bitRevTagPtr=0;reverseRGB=false;
   // Window mode may be positioned anywhere, so reading restarts from the file start.
   if (multiBuf==true) seekToOffset(0);
   readMoreData(2,false);
   isGIF=false;isJPEG=false;
   // Also, 0xFF 0xD8 is the JPEG start-of-image marker; both GIF and JPEG take the toolkit path
   // through ReadGIFHeader.
   if ((cmpBuf[0] == 71)&&(cmpBuf[1]==73)) { // GIF header, not TIFF
     ReadGIFHeader(false);
     return;
   } else if ((cmpBuf[0] == (byte) 0xff)&&(cmpBuf[1]==(byte) 0xd8)) { // JPEG header
   	 ReadGIFHeader(true);
   	 return;
   }
   // 'II' means little-endian and sets intel for swap; 'MM' is big-endian.
   if ((cmpBuf[0] == 73)&&(cmpBuf[1]==73)) intel=true;
   else if ((cmpBuf[0]!= 77)||(cmpBuf[1]!=77)) {
     errString=MessageStrings.XLM(57,"Invalid TIFF header (not 'MM' or 'II')");
     if ((cmpBuf[0] == (byte) 0x89) && (cmpBuf[1]==80)) errString="PNG supported in deluxe version only";
     else if ((cmpBuf[0] == 69) && (cmpBuf[1]==69)) {
     	 // A file beginning with two bytes of 69 is taken as an error text: the bytes from offset
     	 // 2 up to the last one that is not CR or LF become the message. Example: 10 bytes ending
     	 // in CR LF give bytes 2 to 7.
     	 for (i=bytesRead-1;i>=2&&((cmpBuf[i]==10)||(cmpBuf[i]==13));i--);
     	 errString=new String(cmpBuf,0,2,i-1);
     } else if (detectHTML && cmpBuf[0]==60 && (cmpBuf[1]==72 || cmpBuf[1]==104)) {
     	// '<' followed by 'H' or 'h' is reported as HTML when detectHTML is set.
     	errString=MessageStrings.XLM(58,"HTML file - not TIFF");
     } else if (knowLen && imageLen < 512) {
     	errString=MessageStrings.XLM(51,"Document not found");
     }
     throw new Exception(errString);
   }
   // TIFF files carry 42 at offset 2, in their own byte order.
   if (swap(2,2)!=42) throw new Exception("Not TIFF version 42");

   orientation=0;
   // Without a Compression tag, G4COMP stays; a page count that is already known is kept.
   compType=G4COMP;totalPages=(knowTIFFPageCount ? totalPages : 1);g32D=false;
   tileWidth=0;tileHeight=0;tileByteCounts=0;
   int numTileOffsets=0,numByteCounts=0;
   hDiff=false;

   pixelSize=1;bufPixelSize=8;isGray=true;samplesPerPixel=1;bytesPerPixel=1;
   int colorMap=0;photoInt=0;bitRev=false;flipX=false;ourImage=null;

   int ifdPos =swap(4,4); // offset of first IFD
   // Each IFD is a 2-byte count, count 12-byte entries and a 4-byte offset to the next IFD; the
   // loop follows next offsets page times and counts pages along the way when no total is known.
   for (i=page;i>=0;i--) {
     numtags = (short) swap(ifdPos,2);
     ifdPos +=2;
     pixelSize=1;
     if (i !=0) {
       ifdPos+=numtags*kTAGSIZE;
       ifdPos =swap(ifdPos,4);
       // A zero next offset before the page is reached fixes the page count. Example: asking for
       // page 2 with only one IFD stops at i 2, giving 1 page.
       if (ifdPos==0) {
         knowTIFFPageCount = true;
         totalPages = page-i+1;
         throw new Exception("Page number greater than number of pages in file");
       }
       if (knowTIFFPageCount == false) totalPages++;
     }
   }

   while (--numtags>=0) {		// the meat: pass through header tags
     // Each entry holds its tag at +0, type at +2, count at +4 and value at +8; SHORT values take
     // 2 bytes and other types 4.
     valSize=(swap(ifdPos+2,2)==kTIFFSHORTSIZE)?2:4;
     value = swap(ifdPos+8,valSize);
     switch (swap(ifdPos,2)) {
	 case 256:		//TagPhotoWidth
		width = value;
		break;
	 case 257:		//TagPhotoHt
		  height = value;
		  break;
	 case 258:		// BitsPerSample
		  // With more than one sample, the BitsPerSample values are stored elsewhere and only the
		  // first one is read.
		  i = swap(ifdPos+4,4);
		  if (i!=1) {
		    i = getOffset(ifdPos,value,valSize,i);
		    pixelSize = swap(i,valSize);
		  } else pixelSize = value;
		  bufPixelSize = pixelSize;
		  if (pixelSize > 8) throw new Exception("Cannot handle "+pixelSize+" bit images");
		  break;
	  case 277:		// samples per pixel
		  samplesPerPixel=value;
		  if ((samplesPerPixel!=1)&&(samplesPerPixel!=3))
		    throw new Exception("Can't handle samplesPerPixel of "+samplesPerPixel);
		  break;
	  case 274:	// orientation
      	        // TIFF orientations 1 to 8 become quarter turns plus flipX; cases 4, 5 and 7 set
      	        // flipX and fall through to their mirror's turn.
      	        switch (value) {
      	           case 0:
      	           case 1:
      	           	     orientation=0;break;
      	           case 2:
      	             flipX=true;orientation=0;break;
      	           case 4:
      	             flipX=true;
				   case 3: orientation=2;break;
				   case 5:
      	             flipX=true;
				   case 8:  orientation=1;break;
				   case 7:
      	             flipX=true;
				   case 6: orientation=3;break;
				   default:throw new Exception("Can't handle orientation of "+value);
				}
      	 break;
	  case 262: //PhotoInterpretation Tag
	          photoInt = value;
	          break;
	  case 259: {		//CompressionTag
		  	 int v = value;
		  	 // TIFF codes: 1 none, 2 Modified Huffman with byte-aligned lines, 3 Group 3, 4 Group
		  	 // 4, 5 LZW, 6 JPEG, 32773 PackBits; any other code throws.
		  	 switch(v) {
		  	   case 1: compType = TFUNCOMP;linePad=0;break;
		  	   case 3: compType = G31DCOMP;break;
		  	   case 2: compType = G3T2COMP;break;
			   case 4: compType = G4COMP;break;
		  	   case 32773: compType = PACKBITS;break;
		  	   case 5: compType = LZWCOMP;break;
		  	   case 6: compType = JPEGCOMP;break;
		  	   default: throw new Exception("Can't handle compression mode "+v);
		  	 }
			}
		 break;
	  case 284:			// PlanarConfiguration
		 if (value==2)
		  	throw new Exception("Can't handle PlanarConfiguration of "+value);
		 break;
	  case 266:// Fillorder
		  // FillOrder 2 means least significant bit first; the byte holding the value is
		  // remembered, at +9 for big-endian because a SHORT's low byte comes second, so that
		  // FinishReading can set it to 1.
		  if (value == 2) {
		  	 bitRevTagPtr = ifdPos+8;
		  	 if (intel==false) bitRevTagPtr+=1;
		  	 bitRev = true;
		  }
		  break;
	  case 296:	// Resolution unit
  		  resUnit=value;
  		  break;
	  case 282:	// X Resolution
  		  // Resolutions are RATIONALs, so value is the file offset of their numerator and
  		  // denominator.
  		  resolution = TIFFRes(value);
  		  break;
	  case  283:	// Y Resolution
		  yres = TIFFRes(value);
  		  break;
	  case 317: // tag 'hdifferencing'
		  // Predictor 2 selects horizontal differencing, which the scalers undo by summing samples
		  // along the row.
		  if (value == 2) hDiff = true;
		  break;
	  case 292: // Group 3 options
		  // T4Options bit 0 turns on 2D coding; bit 1, uncompressed mode, is refused.
		  if ((value&1)!=0) g32D=true;
		  if ((value&2)!=0) throw new Exception("Cannot support Group 3 uncompressed mode");
	      break;
	  case 297:  // Page count
		  // PageNumber's second SHORT, the total, can raise the page count but never lower it.
		  value = swap(ifdPos+10,2);
		  if ((value>0) && (knowTIFFPageCount==false) && (value >= totalPages)) {
		   knowTIFFPageCount = true;totalPages = value;
		  }
		  break;
	  case 293: // Group 4 Options
		  if ((value&2)!=0) throw new Exception("Cannot support Group 4 uncompressed mode");
	      break;
	  case 273: case 324: // StripOffset
		  // Offsets are recorded as the count, the element size and the position of the array.
		  numTileOffsets = swap(ifdPos+4,4);
		  tileOffsetSize = valSize;
		  tileOffsets =getOffset(ifdPos,value,valSize,numTileOffsets);
		  break;
	  case 279: case 325:	// StripByteCounts (# bytes/strip)
		  numByteCounts = swap(ifdPos+4,4);
		  byteCountSize = valSize;
		  tileByteCounts =getOffset(ifdPos,value,valSize,numByteCounts);
		  break;
	  case 278: case 323:		// RowsPerStrip
		  tileHeight = value;
		  break;
	  case 322:		// Tile Width
		  tileWidth = value;
		  break;
	  case 320:		// ColorMap
		  // ColorMap position, read as a 4-byte offset.
		  colorMap = swap(ifdPos+8,4);
		  break;
	  case 513:		// JPEGInterChange format
		 haveJPEGInterChange=true;JPEGHeaderOffset=swap(ifdPos+8,valSize);
		 break;
	  case 514:		// JPEGInterChange format length
		 JPEGHeaderSize=value;
		 break;
	  default:
		 break;
	}
	ifdPos+=kTAGSIZE;
   }

   // Kept for counting the remaining pages below.
   if (knowTIFFPageCount==false) ifdPos=swap(ifdPos,4);	// offset of next IFD

   bytesPerPixel=samplesPerPixel;
   closestColorToZeroColor=0;
   // Multibit, LZW and JPEG data need a colour model; JPEG with the default 1 bit is treated as
   // 8-bit.
   if ((pixelSize!=1) || (compType==LZWCOMP) || (compType==JPEGCOMP)) {
     if ((pixelSize==1) && (compType==JPEGCOMP)) {
       pixelSize = 8; bufPixelSize=8;
     }
     if ((pixelSize>8)&&(compType==LZWCOMP)) throw new Exception("BitsPerSample must be less than 8 for LZW compression");
     BuildColorModel(colorMap,0,0);
   }

   // Without TileWidth a strip spans the whole width; tileByteWidth is bytes per tile row, so 1700
   // pixels give 213 bytes at 1 bit, 850 at 4 bits and 1700 at 8.
   if (tileWidth == 0) tileWidth = width;
   int pixelsPerByte=8/pixelSize;if (pixelsPerByte==0) pixelsPerByte=1;
   tileByteWidth=(tileWidth + pixelsPerByte-1)/pixelsPerByte;
   // A missing or oversized RowsPerStrip gives one strip.
   if (tileHeight <=0 || tileHeight >height) tileHeight = height;

   // Example: width 1700 and height 2200 with 64-row strips give 1 tile across and 35 down.
   tilesAcross=(width + tileWidth-1)/tileWidth;
   tilesDown=(height + tileHeight-1)/tileHeight;
   numTiles = tilesAcross*tilesDown;

   // Byte counts may be absent only for a single tile.
   if (numTileOffsets != numTiles) throw new Exception("Not enough Offsets in TIFF header (expected "+numTiles+
       " got "+numTileOffsets);
   if (numByteCounts != numTiles && numTiles !=1) throw new Exception("Not enough byteCounts in TIFF header");
   cmpDataEnd = 0;
   int offsetPos=tileOffsets;
   int byteCntPos=tileByteCounts;
   tileOffsetTbl=new int[numTiles];
   tileSizeTbl = new int[numTiles];
   int tileSize = 0;
   int maxGap = 0;
   for (i=0;i<numTiles;i++) {
     int offset=swap(offsetPos,tileOffsetSize);
     // With no byte counts, an uncompressed tile is sized from the width; other data runs to the
     // end of the file, which needs the length read first.
     if (numByteCounts == 0) {
       if (compType == TFUNCOMP) tileSize =((width+7)/8)*height;
       else {
       	 if ((knowLen==false) && (multiBuf==false)) InsureAllRead();
     	 tileSize= imageLen-offset;
       }
     } else tileSize=swap(byteCntPos,byteCountSize);
     // maxGap turns positive once a tile starts beyond the end of the previous one; the JPEG code
     // below joins tiles with restart markers only while it is 0.
     if (i!= 0 && (tileOffsetTbl[i-1]+tileSizeTbl[i-1]+maxGap) < offset) {
       maxGap = offset - tileOffsetTbl[i-1] + tileSizeTbl[i-1];
     }
     // cmpDataEnd tracks the highest tile end; when the length is known, a tile running past the
     // file is cut short, and one starting past it gets size 0 at the last 4 bytes.
     if (cmpDataEnd < (offset + tileSize)) {
       cmpDataEnd = offset + tileSize;
       if (knowLen  && (cmpDataEnd > imageLen)) {
       	 tileSize = imageLen-offset;
       	 if (tileSize < 0) {tileSize = 0;offset = imageLen-4;}
       	 cmpDataEnd = imageLen;
       }
     }
     tileOffsetTbl[i]=offset;tileSizeTbl[i]=tileSize;
     offsetPos+=tileOffsetSize;
     byteCntPos+=byteCountSize;
   }

   jpegBuf=null;
   // Old-style JPEG in TIFF: the JPEG header and the tiles are arranged as one stream so the
   // toolkit can decode them as a single image.
   if (haveJPEGInterChange) {
	 boolean mustCopy=(multiBuf==true);
   	 int dataStart=tileOffsetTbl[0];
   	 // A missing header length, or one that runs into the data, becomes the distance from the
   	 // header offset to the first tile; a header not directly followed by the data forces a copy.
   	 if (JPEGHeaderSize!=0 && ((JPEGHeaderSize <= dataStart-JPEGHeaderOffset) || (dataStart <= JPEGHeaderOffset))) {
	   if (dataStart < JPEGHeaderOffset || (dataStart - JPEGHeaderOffset-JPEGHeaderSize) > 0) {
	     mustCopy=true;
	     if (dataStart > JPEGHeaderOffset) {JPEGHeaderSize = dataStart - JPEGHeaderOffset;}
	   }
	 }
	 else JPEGHeaderSize = dataStart-JPEGHeaderOffset;
	 RestartInterval=FindJPEGRestartInterval(JPEGHeaderOffset,JPEGHeaderSize);
  	 if (numTiles <= 1) RestartInterval=0;
   	 // Data is copied into jpegBuf when a copy is forced, or when several contiguous tiles have a
   	 // restart interval; with an interval, the first tile is preceded by a DRI segment carrying it
   	 // and each later tile by an RSTn marker cycling 0xD0 to 0xD7. Otherwise jpegBuf is cmpBuf and
   	 // the stream runs from the header to the end of the last tile.
   	 if ((mustCopy) || ((numTiles > 1) && (RestartInterval != 0) && maxGap==0))  {
   	   // Room for the 6-byte DRI segment and a 2-byte marker before each later tile.
   	   if (RestartInterval!=0) cmpDataEnd += ((numTiles-1)*2+6);
   	   cmpDataEnd+=JPEGHeaderSize;
   	   jpegBuf = new byte[cmpDataEnd-dataStart+JPEGHeaderSize];
   	   CopyTIFFData(jpegBuf,0,JPEGHeaderOffset,JPEGHeaderSize);
   	   int offset = JPEGHeaderSize;
       for (i=0;i<numTiles;i++) {
       	if (RestartInterval!=0) {
       	  if (i!=0) {jpegBuf[offset++] = (byte) 0xff;	// restart marker
       	         jpegBuf[offset++] = (byte) (0xd0 | ((i-1) & 7));
       	  }
       	  else {
       	  	jpegBuf[offset++] = (byte) 0xff;
       	  	jpegBuf[offset++] = (byte) 0xdd; // Jpeg Restart interval marker
       	  	jpegBuf[offset++] = (byte) 0x00;
       	  	jpegBuf[offset++] = (byte) 0x04;
       	  	jpegBuf[offset++] =(byte) (RestartInterval>>8);
       	  	jpegBuf[offset++] =(byte) (RestartInterval & 255);
       	  }
       	}
       	tileSize = tileSizeTbl[i];
        CopyTIFFData(jpegBuf,offset,tileOffsetTbl[i],tileSize);
   	    offset += tileSize;
       }
   	   tileSizeTbl[0]=offset;
   	   tileOffsetTbl[0]=0;
   	  }
   	  else {tileSizeTbl[0]=tileOffsetTbl[numTiles-1]+tileSizeTbl[numTiles-1]-JPEGHeaderOffset;tileOffsetTbl[0]=JPEGHeaderOffset;jpegBuf=cmpBuf;}
   	  numTileOffsets=1;
   	  // From here on the JPEG data is one tile covering the whole image.
   	  numTiles=1;tilesDown=1;tilesAcross=1;tileHeight=height;tileWidth=width;
   	}

   // When the data ends past the assumed length, ResizeBuffer grows the buffer if the length is
   // unknown and throws if it is known.
   if (cmpDataEnd > imageLen) ResizeBuffer(cmpDataEnd,false);

   // The remaining IFDs are counted from the saved next offset, capped at 10000; a read failure
   // sets the count to 0.
   if (knowTIFFPageCount==false) {
        knowTIFFPageCount = true;
        try {
        if (ifdPos!=0) do {
           if (++totalPages > 10000) break;
           numtags=(short) swap(ifdPos,2);
           ifdPos+= 2;
           ifdPos+=numtags*kTAGSIZE;
           ifdPos = swap(ifdPos,4);
         } while (ifdPos !=0);
        } catch (Exception e) {totalPages=0;}
   }

   if (width != 0 && height != 0) {
     // A missing X resolution falls back to Y, and with neither, 200 dpi is assumed.
     if (resolution ==0 ) {
       if (yres != 0) resolution = yres;
       else {resolution = 200;resUnit=0;}
     }
     if (yres == 0) yres = resolution;
     // coarse when Y resolution is under three quarters of X; 204 by 98 gives 98 < 204 - 51, so
     // height is doubled and each line is shown twice.
     coarse = yres < resolution-(resolution>>2);
     if (coarse) {height<<=1;tileHeight<<=1;}
     // Example: 80 per centimetre becomes 203 per inch.
     if (resUnit== 3) {		// convert centimeters to inches
   	   resolution = (resolution*254)/100;
     }
     AllocTIFFBufs();
     return;
   }
   // Reached only when width or height is 0.
   throw new Exception("");
 }

 // return restart interval computed from JPEG frame header
 int FindJPEGRestartInterval(int temp,int offset) {
 // Scans the JPEG header from offset temp for offset bytes to a frame header, clamps width and
 // height to it, and returns the MCU count per strip for a DRI segment, or 0 when the header
 // already has one or cannot be read; JPEG is big-endian, so intel is cleared while scanning and
 // restored on every exit.
 int i,temp1,vMCUs,mcuHDivisor=1,mcuVDivisor=1,JPEGwidth=width;
 boolean saveIntel;

  saveIntel=intel;offset+=temp;intel=false;
  try {
   for (i=temp;i<offset;) {
    if (swap(i++,1) == 255) { // marker prefix
      temp=swap(i++,1);
      // A repeated 0xFF is fill; stepping back lets it be read again as a marker prefix.
      if (temp==255) {i--;continue;}
      // The ranges leave out 0xC4 and 0xCC, which are not frame headers.
      if ((temp>=0xc0 && temp<=0xc3) || //SOF markers
         (temp>=0xc5 && temp<=0xcb) ||
         (temp>=0xcd && temp<=0xcf)) {
         // Height is at +3, width at +5 and the component count at +7 from the length field; the
         // largest horizontal and vertical sampling factors fix the MCU size.
         temp1=swap(i+3,2);	// get height so we can fix bogus width
         if (temp1<height) height = temp1;
         JPEGwidth=swap(i+5,2);
         if (JPEGwidth<width) width = JPEGwidth;
         temp1=swap(i+7,1);	// get # of components in file
         if (temp1==1) samplesPerPixel=1;
         i+=9; // point to components
         while (--temp1>=0) {
           temp=swap(i,1) >> 4;
           if (temp>mcuHDivisor) mcuHDivisor=temp;
           temp=swap(i,1) & 15;
           if (temp>mcuVDivisor) mcuVDivisor=temp;
           i+=3;
         }
         break;
      }
      if (temp==0xdd) {intel=saveIntel;return 0;} // Restart interval marker
      if (temp>=0xd0 && temp <=0xd9) continue; // Markers with no params
      // Segment lengths count their own 2 bytes, so adding one at the length position lands on the
      // next marker.
      i+=swap(i,2); // skip to next marker
    }
   }
  } catch (Exception e) {intel=saveIntel;return 0;}
  intel=saveIntel;
  // MCUs per strip = ceil(ceil(width / 8) / H) * ceil((tileHeight / 8) / V). Example: width 1700,
  // 16-row strips, H and V of 2: 213 becomes 107 columns and 2 becomes 1 row, giving 107.
  temp = (JPEGwidth+7) >> 3;
  temp = (temp+mcuHDivisor-1)/mcuHDivisor;
  vMCUs =  tileHeight>>3;
  vMCUs = (vMCUs+mcuVDivisor-1)/mcuVDivisor;
  temp = (temp * vMCUs);
  return temp;
 }

 /**
  * Allocates decoder state for each tile column of the parsed layout and sets haveHeader to mark
  * the header usable; JPEG needs only svBufPos and svCodeWord, which hold each tile's offset and
  * size.
  */
 void AllocTIFFBufs() {
   hdrCmpBuf=null;
   if (compType != JPEGCOMP) {
    svBitsLeft = new int[tilesAcross];
    svCodeWord = new int[tilesAcross];
    svBufPos = new int[tilesAcross];
    if (compType == LZWCOMP) {
      svCodeLen = new int[tilesAcross];
      svStackPtr = new int[tilesAcross];
      svNextCode = new int[tilesAcross];
    }
    else {svOldPtr = new int[tilesAcross];}
    if (multiBuf) {
      dataBuf = new byte[tilesAcross][];
      dataBufOffset = new int[tilesAcross];
      dataBufEnd = new int[tilesAcross];
    }
   } else {
     svCmpBuf=null;svBufPos = new int[tilesAcross]; svCodeWord = new int[tilesAcross];
   }

   haveHeader=true;
 }

// Returns the value of the given size at the file offset, in file byte order
   int swap(int bufOffset,int size)
   throws Exception
   {
    // Returns size bytes at file offset bufOffset as an int in the file's byte order, reading more
    // data or moving the window as needed.
    int temp=0,dir=1;

	boolean fromTopOfFile = false;
    // In window mode cmpBuf covers file bytes imageBufOffset up to imageBufOffset + 64 KB.
    if (multiBuf==true) {
      	 if (bufOffset+size >= imageBufOffset+kImageBufSize) {
      	   // The first time a read passes the first window, that window is kept as hdrCmpBuf so
      	   // that header bytes stay reachable without rewinding.
      	   if (hdrCmpBuf==null && imageBufOffset==0) {
      	   	if (bytesRead<imageBufOffset+kImageBufSize) {
				readMoreData(imageBufOffset+kImageBufSize,true); // READ IN REMAINING CHUNK BEFORE SAVING
      	   	}
      		hdrCmpBuf=cmpBuf;
	  		cmpBuf= new byte[kImageBufSize];
	  		svCmpBuf=cmpBuf;
	  		if (cmpBuf==null) throw new Exception("Not enough memory to read TIFF file");
      	   }
      	   // A value straddling the window end makes the tail move to the front, and the window
      	   // then starts at bufOffset; values wholly past the window are reached by seeking
      	   // forward, 32 KB short of them when far ahead.
      	   if (bufOffset<imageBufOffset+kImageBufSize) {
      	   if (bytesRead<imageBufOffset+kImageBufSize) {
				readMoreData(imageBufOffset+kImageBufSize,true); // READ IN REMAINING CHUNK BEFORE SAVING
      	   }
      	   int cpBytes=imageBufOffset+kImageBufSize-bufOffset;
      	   System.arraycopy(cmpBuf,imageBufOffset+kImageBufSize-cpBytes,cmpBuf,0,cpBytes);
      	   imageBufOffset=bufOffset;
      	   }
      	   else if (bufOffset>=imageBufOffset+2*kImageBufSize)
      	     seekToOffset(bufOffset-32768);
      	   else seekToOffset(imageBufOffset+kImageBufSize);
       }
       else if (bufOffset < imageBufOffset) {
         // Reads behind the window come from hdrCmpBuf when they lie inside the first 64 KB;
         // bufOffset is shifted so the later subtraction of imageBufOffset yields the original
         // offset.
         if ((hdrCmpBuf!=null) && ((bufOffset+size) < 0x10000)) {
           svCmpBuf=cmpBuf;
           cmpBuf=hdrCmpBuf;
      	   fromTopOfFile=true;
      	   bufOffset+=imageBufOffset;
      	 }
      	 else if (bufOffset > 32768) seekToOffset(bufOffset-32768);
      	 else seekToOffset(0);
       }
     }
    // Reads until the value is present, growing a buffer whose assumed length is too short.
    while ((bufOffset +size) > bytesRead && fromTopOfFile==false) {
        if ((bufOffset + size)>imageLen)
           ResizeBuffer(bufOffset +size,false);
        readMoreData(bufOffset+size,false);
    }

   // Little-endian values are read from the last byte backwards, so bytes 0x2A 0x00 give 42.
   if (intel) {
     bufOffset+=size-1;
     dir=-1;
    }
    bufOffset-=imageBufOffset;
    while ((--size)>=0) {
    	temp<<=8;
		temp |= (0xff&cmpBuf[bufOffset]);
    	bufOffset+=dir;
    }
    // Restores the window buffer after a read from hdrCmpBuf.
    if (fromTopOfFile) cmpBuf=svCmpBuf;
    return temp;
   }

   /**
    * Returns where an entry's values start: inside the entry at +8 when they fit in 4 bytes,
    * otherwise at the offset stored there. One LONG is inline, while three SHORTs need 6 bytes and
    * are reached through the stored offset.
    */
   int getOffset(int temp,int j,int valSize,int numTiles)
   throws Exception
   {
   if ((valSize * numTiles) <= 4) {j=temp+8;} else	// values are in the tag itself
   if (valSize == 2) j = swap(temp+8,4);  // has pointer to 2byte values
   return j;
   }

   void ResizeBuffer(int newSize, boolean force)
   throws Exception {
     // With the length known, only force allows growth.
     if (knowLen && (force != true)) throw new Exception("File too small or TIFF Header corrupt");
     // 1024 bytes of headroom avoid a regrow for every small step.
     imageLen=newSize+1024;
     if (multiBuf!=true) {
       try {
       byte temp[] = new byte[imageLen+4];
       System.arraycopy(cmpBuf,0,temp,0,bytesRead);
       cmpBuf = temp;
       } catch (Exception e) {throw new Exception("Not enough memory to load TIFF image");}
     }
   }

   /**
    * Copies count bytes from file offset bufFrom into bufTo at temp; window mode goes through the
    * windows, using hdrCmpBuf for the first 64 KB and seeking for the rest.
    */
   void CopyTIFFData(byte bufTo[],int temp,int bufFrom, int tileByteCounts)
    throws Exception {
       if (multiBuf) {
       	  while (tileByteCounts>0) {
       	  if (bufFrom<imageBufOffset) {
       	  	if (hdrCmpBuf !=null && bufFrom<0x10000) {
	   		  int cpBytes = 0x10000-bufFrom;
	   		  if (cpBytes > tileByteCounts) cpBytes = tileByteCounts;
       	  	  System.arraycopy(hdrCmpBuf,bufFrom,bufTo,temp,cpBytes);
       	  	  tileByteCounts -= cpBytes;bufFrom+=cpBytes;temp+=cpBytes;
       	  	  continue;
       	   	}
       	  	seekToOffset(bufFrom);
       	  }
       	  if ((bufFrom >= imageBufOffset)&&(bufFrom < imageBufOffset +kImageBufSize)) {
      	    if (bytesRead<imageBufOffset+kImageBufSize)
				readMoreData(imageBufOffset+kImageBufSize,true); // READ IN REMAINING CHUNK BEFORE SAVING
      	  	int cpBytes = imageBufOffset+kImageBufSize-bufFrom;
      	  	if (cpBytes > tileByteCounts) cpBytes = tileByteCounts;
       	    System.arraycopy(cmpBuf,bufFrom-imageBufOffset,bufTo,temp,cpBytes);
  		    tileByteCounts -= cpBytes;bufFrom+=cpBytes;temp+=cpBytes;
       	  }
       	  if (tileByteCounts>0) seekToOffset(bufFrom);
       	  }
       }
       else {
       	      readMoreData(bufFrom+tileByteCounts,false);
       	      System.arraycopy(cmpBuf,bufFrom,bufTo,temp,tileByteCounts);
       }
   }

   /**
    * Called when a decoder's byte position passes its last safe index; returns the new last index
    * where a 2-byte fetch stays in data.
    */
   int moreCompData(int bp)
   throws Exception {
     int size,t;  bufferDelta=0;
     t=bp+2;
     if (multiBuf) {
       // In window mode nothing is needed while the next 2 bytes are still inside the window.
       if (t < kImageBufSize) return bp;
       // The last 2 bytes are kept at the front, the next window starts 64 KB - 2 further on, and
       // bufferDelta tells the caller to pull its position back. Example: a tile window at file
       // 1000 moves to 66534, and position 65535 becomes 1.
       System.arraycopy(cmpBuf,kImageBufSize-2,cmpBuf,0,2); //slide last 2 chars
   	   imageBufOffset = dataBufOffset[currentTile]+kImageBufSize;
   	   if (bytesRead!=imageBufOffset) seekToOffset(imageBufOffset);
   	   imageBufOffset-=2;
   	   dataBufOffset[currentTile]=imageBufOffset;
   	   size = dataBufEnd[currentTile] - dataBufOffset[currentTile];
   	   cmpDataEnd=size;
   	   if (size>kImageBufSize) size=kImageBufSize;
       readMoreData(imageBufOffset+size,true);
       bufferDelta=kImageBufSize-2;
       // Newly read bytes are bit-reversed here, because InitStrip flipped only the first window.
       if (bitRev) FlipBytes(2,size-2);
       return size-2;
   	}
   	// In single-buffer mode this reads at least 2 more bytes, often more.
   	t=readMoreData(t,false);
   	return t-2;
   }

  /**
   * Reads from di into cmpBuf until bytesRead reaches bp or the input ends, and returns bytesRead;
   * near the requested point it reads 8 KB at a time, otherwise up to the assumed length, and
   * noReadAhead stops exactly at bp.
   */
  int readMoreData(int bp,boolean noReadAhead)
  throws Exception {
  	int moreBytes=0;

  	while(true) {
  	  try {
    	if (di==null) break;
    	moreBytes=imageLen-bytesRead;
	    if (moreBytes > 8192 && (bp - bytesRead <8192)) moreBytes = 8192;
	    if (noReadAhead) {
	      moreBytes = bp - bytesRead;
	      if (moreBytes <=0)
  		     break;
  		 }
  		 // In window mode reads never pass the window end.
  		 if ((multiBuf ==true) && (bytesRead+moreBytes > imageBufOffset+kImageBufSize)) {
  		   moreBytes = imageBufOffset+kImageBufSize-bytesRead;
  		   if (moreBytes <= 0) break;
  		 }
	     moreBytes=di.read(cmpBuf,bytesRead-imageBufOffset,moreBytes);
	    if (moreBytes<=0) {
	       // An early end with a known length is an error; otherwise the length becomes what was
	       // read and the stream is closed.
	       if (knowLen && (bytesRead!= imageLen)) throw new Exception();
	      imageLen = bytesRead;knowLen=true;
	      if (di!=null) {try {di.close();} catch (Exception e) {}di=null;}
	      break;
	    }
	    if (encrypting) Encryptor.Decrypt(cmpBuf,bytesRead,bytesRead - imageBufOffset,moreBytes);
	    bytesRead += moreBytes;
	   } catch (Exception e) {
        if (knowLen && (bytesRead!= imageLen)) {
          String errTxt = MessageStrings.XLM(118,"Error reading image file");
    	  if (moreBytes <= 0) throw new Exception(errTxt);
    	  else throw new Exception(errTxt+ " (" + e.getMessage() + ")");
    	}
    	imageLen = bytesRead;knowLen=true;
    	if (di!=null) {try {di.close();} catch (Exception e2) {}di=null;}
    	break;
       }
      if (bp>bytesRead)  continue;
      break;
    }

    return (bytesRead);
  }

  /**
   * Repositions the input at file offset offset, reopening the stream to go backwards, and leaves
   * an empty window starting there.
   */
  void seekToOffset(int offset)
  throws Exception {
	if (offset<bytesRead) {
 	  try {
 	  if (di !=null) {
 	   // readOnce keeps this drain to the end of a known-length stream from running more than
 	   // once.
 	   if ((readOnce==false) && knowLen) { // read out image for restart
	 	  int moreBytes;
	 	  while (bytesRead < imageLen) {
	 	  	   int size=imageLen-bytesRead;
	 	  	   if (size> cmpBuf.length) size=cmpBuf.length;
	 	  	   moreBytes=di.read(cmpBuf,0,size);
     		   if (moreBytes <=0) break;
     		   bytesRead +=moreBytes;
     		}
     		readOnce=true;
      	}
      	di.close();di=null;
      }
      // A new stream comes from the cache entry, a rewound file or a fresh URL connection.
      if (ourCacheEntry != null) {
   	  ourCacheEntry.MakeConnection(false);
   	  di = ourCacheEntry.is;
      } else {
       if (ourFile != null) {
       	ourFile.seek(0);
       	di = new FileInputStream(ourFile.getFD());
       } else {
       URLConnection tmpConnect = sourceURL.openConnection();
       tmpConnect.setAllowUserInteraction(true);
       tmpConnect.setUseCaches(true);
       tmpConnect.connect();
       di = tmpConnect.getInputStream();
       }
      }
      } catch (Exception e) {throw new Exception("Failed to read TIFF file");}
	  bytesRead=0;
      if (encrypting) Encryptor.NewFile(); // Make sure encryptor is set for us
    }
    try {
    // Skips forward by reading into cmpBuf, overwriting it and decrypting each chunk as it is
    // read; stopping short of offset throws.
    while (bytesRead < offset) {
        int moreBytes,size;
        size=offset-bytesRead;
        if (size>  cmpBuf.length) size=cmpBuf.length;
        moreBytes = di.read(cmpBuf,0,size);
    	if (moreBytes<=0) {
	     break;
      	}
	    if (encrypting) Encryptor.Decrypt(cmpBuf,bytesRead,0,moreBytes);
        bytesRead +=moreBytes;
    }
    } catch (Exception e) {}
    if (bytesRead != offset) throw new Exception("Failed to read TIFF file");
    imageBufOffset=offset;
  }


   /**
    * Writes the raw file bytes: the whole buffer in single mode, or window by window from offset 0
    * in window mode.
    */
   void WriteToFile(File f)
   throws Exception {
   	  byte temp[];
   	  FileOutputStream fOut = new FileOutputStream(f);
   	  try {
   	  if (multiBuf!=true) {
   	  	InsureAllRead();
   	  	temp = cmpBuf;
   	  	fOut.write(temp,0,imageLen);
   	  } else {
   	  	int endBuf = 0,size;
        if (svCmpBuf!=null) cmpBuf=svCmpBuf;
        else cmpBuf = new byte[kImageBufSize];
      	do {
      	  seekToOffset(endBuf);
      	  if ((endBuf+=kImageBufSize) > imageLen) endBuf = imageLen;
      	  size = endBuf-imageBufOffset;
   	 	  readMoreData(endBuf,true); // READ IN CHUNK BEFORE SAVE
   	 	  fOut.write(cmpBuf,0,size);
    	} while (bytesRead<imageLen);
   	  }
     } finally {
    	fOut.close();
    }
   }

   /**
    * Reads the whole input, growing the buffer by 32 KB at a time while the length is unknown.
    */
   void InsureAllRead()
   throws Exception
   {
   while (knowLen==false || bytesRead<imageLen) {
     if (bytesRead==imageLen) ResizeBuffer(imageLen+32768,false);
     readMoreData(imageLen,false);
    }
  }

   /**
    * Reads a RATIONAL at offset and returns numerator / denominator when that is 1 to 5000;
    * otherwise it returns offset when offset is 300 or 200, and 200 in every other case. Example:
    * 2040000 / 10000 gives 204.
    */
   short TIFFRes(int offset)
   throws Exception
   {
	 int res = 0;
     int num = swap(offset,4);
     int denom = swap(offset+4,4);
     if (denom !=0) res = num/denom;
     if ((res>0) && (res <=5000)) return (short) res;
     if ((offset == 300)||(offset ==200)) return (short) offset;
  	 return 200;	// default
   }

   /**
    * Reverses the bit order of temp bytes of cmpBuf from offset, in place, through a 256-entry
    * table built once; 0x01 becomes 0x80 and 0xC0 becomes 0x03.
    */
   void FlipBytes(int offset, int temp)
   throws Exception
   {int i;
    byte bits,origChar,newChar;
    if (byteFlip==null) {
   	byteFlip = new byte[256];
   	for (i=0;i<256;i++) {
   	   origChar=(byte) i;newChar=0;bits=1;
   	   while (origChar !=0) {
   	     // A negative byte has its top bit set; each top bit found sets the matching bit counted
   	     // from the bottom.
   	     if (origChar<0) newChar|=bits;
   	     origChar<<=1;
   	     bits<<=1;
   	   }
   	   byteFlip[i] = newChar;
   	}
    }
    if ((offset+temp > bytesRead)&& (multiBuf==false)) readMoreData(offset+temp,false);

   	while (--temp>=0) {
   	  cmpBuf[offset]= byteFlip[0xff&cmpBuf[offset]];
   	  offset++;
   	}
  }

  /**
   * Sets up GIF or JPEG data as one 8-bit image for RenderUsingJava: the size comes from the file,
   * compType LZWCOMP sends setSizes down the multibit path, and 72 dpi makes the default 100
   * percent zoom give scalef 0x10000.
   */
  void ReadGIFHeader(boolean jpeg)
   throws Exception {
  int i,temp;

    isGIF = true;isJPEG=jpeg;
    if (jpeg) {
   	boolean foundSize=false;
   	intel=false;
   	samplesPerPixel=3;
   	// Markers are walked up to the frame header; a JPEG with one component is grayscale.
   	for (i=0;i<imageLen;) {
      temp=swap(i++,1);
	   if (temp == 255) { // marker prefix
	     temp=swap(i++,1);
         if (temp ==255) {i--;continue;}
         if (((temp>=0xc0) && (temp<=0xc3)) || //SOF markers
             ((temp>=0xc5) && (temp<=0xcb)) ||
             ((temp>=0xcd) && (temp<=0xcf))) {
             height=swap(i+3,2);
    		 width=swap(i+5,2);
    		 temp=swap(i+7,1);
    		 if (temp==1) samplesPerPixel=1;
    		 foundSize=true;
             break; // SOF marker
         }
         if (temp>=0xd0 && temp <=0xd9) continue; // Markers with no params
         i+=swap(i,2); // Marker size
       }
     }
     if (foundSize==false) throw new Exception("No image size in JPEG header");
     if (width <=0 || height <=0) throw new Exception("Invalid width/height in JPEG header");
  	} else {
   	 intel =true;
     // GIF stores the logical screen width and height as little-endian SHORTs at offsets 6 and 8.
     width=swap(6,2);
     height=swap(8,2);
     samplesPerPixel = 1;
     if (width <=0 || height <=0) throw new Exception("Invalid width/height in GIF header");
	}
    pixelSize=8;bufPixelSize=8;compType=LZWCOMP;
    haveHeader=true;
    ourColorModel=null;
    ourImage=null;
    tilesAcross=1;tilesDown=1;tileHeight=height;tileWidth=width;
    resolution=72;isGray = false;
    orientation=0;

    knowTIFFPageCount=true;totalPages=1;g32D=false;tileByteCounts=0;
    hDiff=false;bytesPerPixel=samplesPerPixel;
    photoInt=0;flipX=false;
  }

  /**
   * True when the image is decoded as black and white runs rather than samples; InitScale uses the
   * same test.
   */
  boolean IsBilevel() {
    if (pixelSize == 1 && ((compType!=LZWCOMP) || isGray) && (compType!=JPEGCOMP) &&
    	((compType != PNGCOMP) || isGray)) return true;
    return false;
  }

  /**
   * Hands this producer, a toolkit image and the source rectangle to GIFGrabber, and turns the
   * status it returns into exceptions; the image is built from bytes in memory on runtime 1.1 or
   * later when the data is in memory, and from sourceURL otherwise.
   */
  void RenderUsingJava(int tNum) throws Exception {
    int w = decodeWidthMax-decodeWidthMin, h = decodeLines - startDecode;
    boolean isJava11=false;
    try {
    String temp = System.getProperty("java.version");
    // compareTo is a lexicographic string comparison.
    if (temp.compareTo("1.1") >=0) isJava11=true;
    } catch (Exception e) {}
    if (multiBuf==false) InsureAllRead();
    if (ourImage==null) {
      if ((isJava11 == true) && ((multiBuf==false) || (compType == JPEGCOMP))) {
      	// For JPEG, the tile offset and length that InitStrip saved in svBufPos and svCodeWord
      	// select the slice of jpegBuf.
      	if (compType==JPEGCOMP) ourImage=ourToolkit.createImage(jpegBuf,svBufPos[tNum],svCodeWord[tNum]);
      	else ourImage=ourToolkit.createImage(cmpBuf,0,imageLen);
      }
      else {
       if (multiBuf == true) FinishReading();
       if (di!=null) {di.close();di=null;}
       ourImage = ourToolkit.getImage(sourceURL);
      }
      if (ourImage==null) throw new Exception("Can't create GIF image");
    }
    GIFGrabber newGrabber  = new GIFGrabber(this,ourImage,decodeWidthMin,startDecode,w,h);
    curline=0;
    if (isIE) {
    	noProgressMsg = true;
    }
    int status;
    try {
		status = newGrabber.grabPixels();
	} finally {
    	noProgressMsg = false;
    }
	if (status==ImageConsumer.IMAGEERROR) {
	 // With memError set, the failure is rethrown as OutOfMemoryError so that startProduction
	 // reports insufficient memory.
	 if (memError==true) throw new OutOfMemoryError();
    	if (errString==null) errString = MessageStrings.XLM(59,"Error decoding image");
   		throw new Exception(errString);
	}
	if (status==ImageConsumer.IMAGEABORTED) throw new Exception("Image decoding aborted");
	if ((newGrabber.srcWidth == width) && (newGrabber.srcHeight==height)) {}
  }


  /**
   * Allocates the work buffers each compression type needs and resets the tile and buffer
   * positions for a new decode.
   */
  void InitDecode() {
   if (compType != JPEGCOMP && compType != PNGCOMP && compType != HPGLCOMP) {
	if (compType == LZWCOMP) {
	  if (LZWChunk == true) {
	   codeLenTbl = new short[4096];
	   codeTbl = new int[4096];
	  } else if (isGIF == false){
	    // DecodeLZW keeps 4096 entries for each tile column.
	    outStack = new byte[(tilesAcross<<12)];
	    endByteStack = new byte[(tilesAcross<<12)];
       lzwCodeStack = new short[(tilesAcross<<12)];
      }
      // 1-bit gray LZW rows are converted to runs, so they need runbuf.
      if ((pixelSize ==1 ) && (isGray == true))
	    runbuf = new short[(width+tilesAcross)<<3];
	}else {
	    // Allocate run buffers
	  runbuf = new short[(width+tilesAcross)<<3];
	  oldbuf = new short[(width+tilesAcross)<<3];
      }
    }
    // Everything read so far may be decoded: the last safe 2-byte fetch is two bytes before
    // bytesRead.
    svLastWord = bytesRead-2;
    nextTileOffsetPos =0;
  }

  /**
   * Starts the next strip: for each tile column it loads the tile's bytes, flips their bit order
   * if needed, primes the bit accumulator, and sets up LZW or reference-line state.
   */
  void InitStrip() throws Exception {
     int i,j,pos,cw=0,t;
     int runPtr=0,tileEnd=tileWidth;
     bufOffset=0;
     if (isGIF==true) return;

     for (i=0;i<tilesAcross;i++) {
       pos=tileOffsetTbl[nextTileOffsetPos];
       t = tileSizeTbl[nextTileOffsetPos];
       if (compType==JPEGCOMP) {
   	    // JPEG tiles are read whole, and their offset and size go into svBufPos and svCodeWord for
   	    // RenderUsingJava.
   	    if (pos!=0) readMoreData(pos+t,false); // get jpeg data
   		svBufPos[i]=pos;svCodeWord[i]=t;
   		nextTileOffsetPos++;
        continue;
      } else {
        // Window mode gives each column its own window; bytes already in the shared window are
        // copied, and the rest are read after a seek.
        if (multiBuf==true) {
          j = t;
          if (j > kImageBufSize) j = kImageBufSize;
          if ((dataBuf[i]==null) || (dataBuf[i].length < j)) {
            dataBuf[i] = new byte[j+2];
            if (dataBuf[i]==null) throw new Exception("Not enough memory to load image");
          }
          dataBufOffset[i] = pos; //doesn't change
          dataBufEnd[i]=pos+t; // end of buffer
          t=j;
          int offsetToRead=0;
	      if (svCmpBuf!=null && (pos >= imageBufOffset) && (pos <=  imageBufOffset + kImageBufSize)) {
    	    int cpBytes = imageBufOffset+kImageBufSize-pos;
    	    if (cpBytes > j) cpBytes = j;
            cmpBuf=svCmpBuf;
            readMoreData(pos+cpBytes,true);
            System.arraycopy(svCmpBuf,pos-imageBufOffset,dataBuf[i],0,cpBytes);
            j-=cpBytes; offsetToRead+=cpBytes;pos+=cpBytes;
          }
          cmpBuf=dataBuf[i];
          if (j >0) {
            svCmpBuf=null; seekToOffset(pos);
            // imageBufOffset is set so that readMoreData writes the following bytes just after the
            // copied ones.
            imageBufOffset=pos-offsetToRead;
            readMoreData(pos+j,true);
          }
          pos=0; // put offset relative to data buffer
        }
        if (compType != HPGLCOMP) {
          if (bitRev) {
            FlipBytes(pos,t);
            // Zeroing the size makes a later pass over this tile flip no bytes, since cmpBuf keeps
            // the flipped data; window mode rereads the file, so it keeps its size.
            if (multiBuf==false) tileSizeTbl[nextTileOffsetPos] =0; //Don't allow re-flip
       	  }
       	  if (pos+4 > bytesRead) svLastWord = moreCompData(pos);
          if (compType != TFUNCOMP && compType != PACKBITS && compType != PNGCOMP && compType != RLECOMP) {
            // The first 4 bytes are loaded big-endian into the accumulator; bitsLeft 16 means 16
            // bits are used before the next 2-byte refill.
            for (j=4;--j>=0;) {
          	  cw<<=8; cw |=cmpBuf[pos++]&0xff;
            }
          }
          svCodeWord[i] = cw;svBitsLeft[i] = 16;
          svBufPos[i]=pos;
          if (compType == LZWCOMP) {
    	    // LZW starts with 9-bit codes, and a shift of 23 takes the top 9 of 32 bits; the
    	    // column's stack and next code start in its own 4096 region.
    	    svCodeLen[i] = 9;svBitsLeft[i] = 23;j=(i<<12);
            svStackPtr[i] = j;svNextCode[i] = j+257;
          }
          else if (compType != TFUNCOMP && compType != PACKBITS && compType != PNGCOMP && compType != RLECOMP) {
            svOldPtr[i] = runPtr; // init fill of the reference line
            // The first reference line is all white: four changes at the tile's end act as b1 and
            // b2 sentinels, and tileEnd moves one tile right per column so that positions stay
            // absolute.
            for (j=4;--j>=0;) oldbuf[runPtr++] = (short) tileEnd;
            tileEnd+=tileWidth;
          }
          nextTileOffsetPos++;
        }
      }
    }
  }


// DecodeG4
    // This routine decodes one line of a tile and outputs to runbuf

  void DecodeG4(int tNum)
   throws Exception
   {
    // Decodes one line of Group 4 (2D) codes for tile column tNum against the reference line in
    // oldbuf, appending change positions to runbuf; a0 is the current position, a1 the next change
    // on the reference line (b1), and color the colour of the run starting at a0.
    int codeWord,bitsLeft,lastWord,bp,a0,a1,color;
    int firstRun;
    int oldPtr;
    int runPtr;
	int tileEnd;

    codeWord = svCodeWord[tNum];bitsLeft = svBitsLeft[tNum];bp=svBufPos[tNum];lastWord=svLastWord;
    oldPtr =  svOldPtr[tNum];
    runPtr = svRunPtr;svOldPtr[tNum]=runPtr;
    firstRun = 0;
	a0 = tNum * tileWidth;
	tileEnd = a0+tileWidth;
	color = 0;
	a1 = oldbuf[oldPtr++];

   // code word is left justified; next two bytes in stream are loaded
   // into the upper 16 bits when bitsLeft runs out.

   mainLoop:
   while (true) {
    // The next 2 bytes go just below the bits still unused; past the data end no bytes are added,
    // so zeros shift in.
    if (bitsLeft <=0) {
    	 bitsLeft+=16;
    	 if (bp<=lastWord || bp<cmpDataEnd) {	// no reads past end of data
    	   if (bp>lastWord) {lastWord = moreCompData(bp);bp-=bufferDelta;}
   	       codeWord  |= ((cmpBuf[bp++]&0xff)<<8 | cmpBuf[bp++]&0xff) << (16 - bitsLeft);
    	 }
    }
    // The change lies exactly at b1.
    if (codeWord < 0) {		// V0: code 1
      codeWord<<=1; bitsLeft--;
    } else if ((codeWord<<=1) < 0) {	// VR1/VL1: code 01x
      a1++;
      // Code 011 gives b1 + 1 and code 010 gives b1 - 1.
      if ((codeWord<<=1) >= 0) a1-=2;
      codeWord<<=1; bitsLeft-=3;
    } else {
      if ((codeWord<<=1) < 0) {   // horizontal mode: code 001
    	codeWord<<=1; bitsLeft-=3;
	    // Two runs follow, the first in the current colour, each made of an optional makeup code
	    // of 64 or more plus a terminating code.
	    while (true) {
	      // Codes whose first four bits are 0 index the upper half of dtbl with the bits that
	      // follow; others use the top nine bits. The index is kept even, so adding color picks
	      // the white or black entry.
	      int lookup;
    	  if ((codeWord&0xf0000000)==0) lookup = ((codeWord>>18)|0x400)&~1;
    	  else lookup = (codeWord>>22)&0x3fe;
    	  int codeLen = dtbl[lookup+color];
    	  // An unknown code ends the line at the tile edge.
    	  if (codeLen==0) a0=tileEnd;
    	  else {
    	    int runLen = (codeLen>>4)&0xfff;
    	    codeLen &=15;
    	    codeWord<<=codeLen;
    	    if ((bitsLeft-=codeLen) <= 0) {
    	      bitsLeft+=16;
    	      if (bp<=lastWord || bp<cmpDataEnd) {
    	        if (bp>lastWord) {lastWord = moreCompData(bp);bp-=bufferDelta;}
    	        codeWord |= ((cmpBuf[bp++]&0xff)<<8 | cmpBuf[bp++]&0xff) << (16 - bitsLeft);
    	      }
    	    }
    	    a0+=runLen;
    	    if (runLen>=64) continue;	// makeup code, get terminating code
    	  }
    	  runbuf[runPtr++]=(short) a0;
    	  color^=1;
          // After the second run, b1 is moved past a0 in steps of two so that it keeps the colour
          // opposite to a0's.
          if ((firstRun ^= 1)==0) {
            if (a0 >=a1) {
              if (a0 >=tileEnd) break;
              do {
                oldPtr++;
                a1 = oldbuf[oldPtr++];
              } while (a0>=a1);
            }
            continue mainLoop;
          }
        }
        break;
      }
      // a0 jumps to b2 without a change, and b1 moves on to the next pair; a zero b1 ends the line
      // so that corrupt data cannot loop forever.
      if ((codeWord<<=1) < 0) {	// pass mode: code 0001
        codeWord<<=1;
        a0 = oldbuf[oldPtr++];
	    a1 = oldbuf[oldPtr++];
	    if (a1!=0) {							// protect against infinite loop
		  bitsLeft-=4;
		  continue;
	    }
	    break;
	  }
   	  if ((codeWord<<=1) <0) {		// VR2/VL2
  		 a1 +=2;
  		 // A left move may land before the current pair, so the reference pointer steps back one
  		 // pair, never below 0.
  		 if ((codeWord<<=1) >=0) {a1-=4; oldPtr-=2; if (oldPtr<0) oldPtr+=2;}
  		 codeWord<<=1; bitsLeft-=6;
  	  } else {
  	    // Six leading zeros, as in an EOL or end-of-block code: the line becomes a single change
  	    // at the tile end, which means all white.
  	    if ((codeWord<<=1) >=0) {
          a0 = tileEnd;
          runPtr = 0;
          runbuf[runPtr++] = (short) a0;
          break;
        }
  		a1 +=3;		// VR3/VL3
  		if ((codeWord<<=1) >=0) {a1-=6; oldPtr-=2; if (oldPtr<0) oldPtr+=2;}
  		codeWord<<=1; bitsLeft-=7;
  	  }
    }

    // Vertical modes land here: a1 is the new change, and the loop finds the next b1 beyond it of
    // the right colour.
    color ^= 1;
    // A change left of the tile start makes the line white.
    if (a1<0) {runPtr = 0;a1=(short) tileEnd;}

	runbuf[runPtr++]= (short) a1;

    a0 = a1;
    a1 = oldbuf[oldPtr++];
    if (a1 > a0) continue;
    if (a0 >=tileEnd) break;
    do {
      oldPtr++;
      a1 = oldbuf[oldPtr++];
    } while (a0>=a1);
   }
   // A line that overshot the tile end is clamped, so its last one or two changes sit at the end.
   if (a0 != tileEnd) {a0 = tileEnd;runbuf[runPtr-1] = (short) a0;
       if (runPtr>=2 && (runbuf[runPtr-2] >a0)) runbuf[runPtr-2] = (short) a0;
   }
   // Four more end positions serve as b1 and b2 sentinels when this line becomes the reference,
   // and padding to an even count keeps the entries in pairs.
   runbuf[runPtr++]=(short) a0;
   runbuf[runPtr++]=(short) a0;
   runbuf[runPtr++]=(short) a0;
   runbuf[runPtr++]=(short) a0;
   if ((runPtr&1)!=0) runbuf[runPtr++]=(short) a0;
   svCodeWord[tNum] = codeWord;svBitsLeft[tNum] = bitsLeft;svBufPos[tNum] = bp;
   svLastWord=lastWord;svRunPtr=runPtr;
   return;
  }


// DecodeG3
    // This routine decodes one line of a tile and outputs to runbuf

  void DecodeG3(int tNum)
  throws Exception {
    // Decodes one Group 3 line for tile column tNum: it finds any EOL, reads the 1D/2D tag bit in
    // 2D mode and hands 2D lines to DecodeG4; otherwise it decodes alternating white and black
    // runs into runbuf.
    int runLen,color,codeWord,bitsLeft,lastWord,bp;
    int codeLen;
    int tileEnd;
    short pos;
    boolean g3g4Mode;
    int runPtr;

    codeWord = svCodeWord[tNum];bitsLeft = svBitsLeft[tNum];bp=svBufPos[tNum];lastWord=svLastWord;
    g3g4Mode=false;

  if (g32D) {
    // Bits are dropped until 11 zero bits lead the accumulator.
    while ((codeWord & 0xffe00000)!=0) { // skip to EOL
      codeWord<<=1;
      if (--bitsLeft <=0) {
     	    bitsLeft+=16;
     	    if (bp<=lastWord || bp<cmpDataEnd) {
     	     if (bp>lastWord) { lastWord = moreCompData(bp);bp-=bufferDelta;}
   	         codeWord  |= ((((cmpBuf[bp++]&0xff)<<8)| (cmpBuf[bp++]&0xff))) << (16 - bitsLeft);
     	    }
   	  }
    }
  }
    if ((codeWord & 0xffe00000)==0) {	// EOL found
      codeWord<<=11;bitsLeft-=11;
      int done=0;
      // After the 11 zeros, zero fill is skipped up to the 1 that ends the EOL; in 2D mode the
      // next bit is the tag, 1 for a 1D line and 0 for 2D, and zeros with no data left end the
      // search.
      while (true) {
        if (bitsLeft <=0) {
         	    bitsLeft+=16;
         	    if (bp<=lastWord || bp<cmpDataEnd) {
         	     if (bp>lastWord) {lastWord = moreCompData(bp);bp-=bufferDelta;}
       	         codeWord  |= ((((cmpBuf[bp++]&0xff)<<8)| (cmpBuf[bp++]&0xff))) << (16 - bitsLeft);
         	    }
        	}
       	if (done==2) break;
       	if (done == 1) {
       		g3g4Mode = (codeWord >=0); done =2;
       	} else if (codeWord<0) {if (g32D) done=1;else done=2;}
       	else if (codeWord==0 && bp>=cmpDataEnd) {done=2;break;}
       	codeWord<<=1;bitsLeft--;// shift out bit
      }
    if (g3g4Mode) {
        svCodeWord[tNum] = codeWord;svBitsLeft[tNum] = bitsLeft;svBufPos[tNum] = bp;
        svLastWord=lastWord;
        DecodeG4(tNum);
        return;
     }
   }
   // Runs alternate starting with white; a makeup code of 64 or more is followed by a terminating
   // code of the same colour.
   pos = (short) (tNum*tileWidth);tileEnd=(int)pos+tileWidth;
   color=0;runPtr=svRunPtr;

    while (pos < tileEnd) {
    do {
        int lookup;
    	// keep the sign bit from being replicated into the table index
    	if ((codeWord&0xf0000000)==0) lookup = ((codeWord>>18)|0x400)&~1;
    	else lookup = (codeWord>>22)&0x3fe;
    	lookup += color;
    	codeLen = dtbl[lookup];
    	// An unknown code puts pos past the tile end so that the line is closed below.
    	if (codeLen==0) {pos=(short)(tileEnd+1);break;}
  		runLen = (codeLen >>4)&0xfff;
  		codeLen &= 15;
  		codeWord<<=codeLen;
  		if ((bitsLeft-=codeLen)<=0) {
  		  bitsLeft+=16;
  		  if (bp<=lastWord || bp<cmpDataEnd) {
  		    if (bp>lastWord) {lastWord = moreCompData(bp);bp-=bufferDelta;}
  		    codeWord  |= ((((cmpBuf[bp++]&0xff)<<8)| (cmpBuf[bp++]&0xff))) << (16 - bitsLeft);
  		  }
  		}
  		pos+=runLen;
    } while (runLen>=64);
    runbuf[runPtr++] = pos;
    color ^= 1;
  }
    // A line not ending exactly at the tile end is forced to it; in 1D mode with EOLs, bits are
    // then skipped to the next EOL to resynchronise.
    if (pos!=tileEnd) {
      pos = (short) tileEnd;
      runbuf[runPtr-1] = pos;
      if (compType==G31DCOMP) {
        while ((codeWord&0xffe00000)!=0) {
          codeWord<<=1;
          if (--bitsLeft <=0) {
    	    bitsLeft+=16;
    	    if (bp<=lastWord || bp<cmpDataEnd) {  // handle eol at end of strip okay otherwise hang
    	     if (bp>lastWord) { lastWord = moreCompData(bp);bp-=bufferDelta;}
     	     codeWord  |= ((((cmpBuf[bp++]&0xff)<<8)| (cmpBuf[bp++]&0xff))) << (16 - bitsLeft);
    	    }
          }
        }
      }
    }
   // 16 + bitsLeft bits remain loaded, so bitsLeft & 7 is the number of bits left in the current
   // byte.
   if (compType== G3T2COMP) {	// lines are byte aligned
   	codeLen=bitsLeft & 7;codeWord<<=codeLen;
   	if ((bitsLeft-=codeLen)<=0) {
    	    bitsLeft+=16;
    	    if (bp<=lastWord || bp<cmpDataEnd) {
    	     if (bp>lastWord) { lastWord = moreCompData(bp);bp-=bufferDelta;}
    	     codeWord  |= ((((cmpBuf[bp++]&0xff)<<8)| (cmpBuf[bp++]&0xff))) << (16 - bitsLeft);
    	    }
   		}
   	}
    runbuf[runPtr++] = pos;	// okay to go over one run at end of buffer
    runbuf[runPtr++] = pos;
    runbuf[runPtr++] = pos;
    runbuf[runPtr++] = pos;
    if ((runPtr&1)!=0) runbuf[runPtr++] = pos;
    svCodeWord[tNum] = codeWord;svBitsLeft[tNum] = bitsLeft;svBufPos[tNum] = bp;
    svLastWord=lastWord;
    svRunPtr=runPtr;
 }

   /**
    * Decodes one row of count-value RLE into lzwBuf at 8 or 4 bits per pixel, starting at
    * RLExskip; a count over 0 repeats the value, alternating nibbles at 4 bits, and count 0 is an
    * escape where value 1 ends the bitmap, 2 is a delta of columns and lines, and over 2 is a
    * literal run.
    */
   void DecodeRLE(int tNum) throws Exception {
   int bits,count,val,bp,lastWord;
   int pos,tileEnd;
   int shiftSize;
   byte mask;

   bp=svBufPos[tNum];lastWord=svLastWord;
   pos =RLExskip;
   tileEnd = tileWidth;
   mask = (byte) (pixelSize == 4 ? 15: 255);
   shiftSize = (pixelSize == 4 ? 4 : 0);
   // While a delta still owes blank lines, no bytes are read and the row is zero-filled.
   if (RLEyskip==0) {RLExskip=0;while (pos<tileEnd) {
   		if (bp>lastWord) {
   	     if (bp<cmpDataEnd) { lastWord = moreCompData(bp);bp-=bufferDelta;}
   	     else break;
   	    }
   	    count = ((int) cmpBuf[bp++])&0xff;val = ((int) cmpBuf[bp++])&0xff; bits=shiftSize;
   	    if (count>0) {	// encoded run
   	      while (--count>=0 && pos<tileEnd) {lzwBuf[pos++]=(byte) ((val>>bits)&mask);bits^=shiftSize;}
   	      continue;
   	    }
   	    if (val>2) {	// absolute run
   	      int numBytes;
   	      count = val;numBytes = (shiftSize==0) ? (count) : (count+1)>>1;
   	      while (--count>=0 && pos<tileEnd) {
   	        if (bits==shiftSize) {
   	          if (bp>lastWord) {if (bp<cmpDataEnd) { lastWord = moreCompData(bp);bp-=bufferDelta;}else break;}
   	          val = cmpBuf[bp++];
   	        }
   	        lzwBuf[pos++]=(byte) ((val>>bits)&mask);
   	        bits^=shiftSize;
   	      }
   	      // Literal runs are padded to an even byte count; five 4-bit pixels take 3 bytes, so 1
   	      // byte is skipped.
   	      bp+=numBytes&1;
   	      continue;
   	    }
   	    if (val==1) {bp=cmpDataEnd;continue;}	// end of bitmap
   	    if (val==2) {	// delta
   	      if (bp>lastWord) {if (bp<cmpDataEnd) { lastWord = moreCompData(bp);bp-=bufferDelta;}else continue;}
   	      // A delta that moves down leaves the rest of this row blank and resumes at RLExskip on a
   	      // later row.
   	      RLExskip=pos+cmpBuf[bp++];RLEyskip=cmpBuf[bp++];if (RLExskip>tileEnd) RLExskip=tileEnd;
   	      if (RLEyskip!=0) break;
   	      while (pos<RLExskip) lzwBuf[pos++]=0;
   	      RLExskip=0;
   	      continue;
   	    }
   } }
   while (pos<tileEnd) lzwBuf[pos++]=0;
   // Counts down the blank rows still owed to the delta.
   if (RLEyskip!=0) RLEyskip--;
   svBufPos[tNum]=bp;svLastWord=lastWord;
   return;
  }

   /**
    * Decodes one row of PackBits for tile column tNum; multibit bytes go to lzwBuf, and bilevel
    * bytes are turned straight into runs.
    */
   void DecodePackbits(int tNum) throws Exception
   {int bp,lastWord;
   int pos,tileEnd,count=0,bits;
   byte repeatC = 0;

   bp=svBufPos[tNum];lastWord=svLastWord;
   pos = (short) (tNum*tileByteWidth*samplesPerPixel);
   tileEnd=(short) (pos+tileByteWidth*samplesPerPixel);
   if (pixelSize>1) {
    outLoop:
    while (pos<tileEnd) {
      if (bp> lastWord) {
  	   if (bp<cmpDataEnd) {lastWord = moreCompData(bp);bp-=bufferDelta;}
  	   else {while (pos<tileEnd) lzwBuf[pos++]=0; break;}
  	  }
      // A count n of 0 to 127 copies n + 1 literal bytes, -1 to -127 repeats the next byte 1 - n
      // times, and -128 is skipped; -3 writes the byte 4 times.
      if ((count=((int) cmpBuf[bp++]))>=0) {	// literal bytes
    		   do {if (bp>lastWord) {
  	   		 if (bp<cmpDataEnd) {lastWord = moreCompData(bp);bp-=bufferDelta;}
  	   		 else {while (pos<tileEnd) lzwBuf[pos++]=0; break outLoop;}
  			 }
  			 lzwBuf[pos++]=cmpBuf[bp++];
  		   } while (--count>=0 && pos<tileEnd);
  		continue;
      }
      if (count!=-128) {	// repeated byte
        repeatC = cmpBuf[bp++];
        do {lzwBuf[pos++]=repeatC;} while ((++count<=0)&&(pos<tileEnd));
      }
    }
   }
   else {
    pos = (short) (tNum*tileWidth*samplesPerPixel);
    tileEnd=(short) (pos+tileWidth*samplesPerPixel);
    int runPtr;
    byte color,codeByte;
    // count carries the remaining literal (positive) or repeat (negative) bytes across loop turns.
    color=0;runPtr=svRunPtr;
    while (pos<tileEnd) {
      if (bp> lastWord) {
  	   if (bp<cmpDataEnd) {lastWord = moreCompData(bp);bp-=bufferDelta;}
  	   else break;
  	  }
      if (count==0) {
        if ((count=((int) cmpBuf[bp++]))<0) {
          if (count==-128) continue;
          count--;
          repeatC=cmpBuf[bp++];
      	  // A repeated byte equal to the colour byte, 0x00 while white and 0xFF while black,
      	  // contains no change, so the position jumps 8 pixels per byte; -3 repeats 4 bytes, 32
      	  // pixels.
      	  if ((repeatC^color)==0) {pos+=(-count)<<3;count=0;continue;}	// run of same color bytes
      	} else count++;
      }
      if (count>0) {count--;codeByte=cmpBuf[bp++];}
   	  else {count++;codeByte=repeatC;}
      // XOR with the colour turns each change of colour into a set bit; a zero result means a
      // whole byte with no change.
      codeByte^=color;if (codeByte==0) {pos+=8;continue;}

      bits = 8;
      // Bits are scanned from the top; each change records its position and flips both the colour
      // and the remaining bits, and positions past the tile end are not stored.
      while ((--bits)>=0) {if (codeByte<0) {if (pos<tileEnd) runbuf[runPtr++] = (short) pos;color ^= 0xff;codeByte^=0xff;}pos+=1;codeByte<<=1;}
    }

    runbuf[runPtr++] = (short) tileEnd;	// okay to go over one run at end of buffer
    runbuf[runPtr++] = (short) tileEnd;
    runbuf[runPtr++] = (short) tileEnd;
    runbuf[runPtr++] = (short) tileEnd;
    if ((runPtr&1)!=0) runbuf[runPtr++] =(short) tileEnd;
    svRunPtr=runPtr;}
    svBufPos[tNum]=bp;svLastWord=lastWord;
    return;
   }


 //
 // DecodeUncomp -
 //  Copies uncompressed data directly into the line buffer, or converts
 // bilevel data to runs.

  void DecodeUncomp(int tNum) throws Exception {
    // Copies one row of uncompressed samples into lzwBuf, or turns a bilevel row into runs, then
    // skips any line padding.
    int bp,bits,lastWord;
    int pos,tileEnd;
    byte codeByte;

  bp=svBufPos[tNum];lastWord=svLastWord;
  pos = (short) (tNum*tileByteWidth*samplesPerPixel);
  tileEnd = (short)(pos+tileByteWidth*samplesPerPixel);
  if (pixelSize>1) {
   if (reverseRGB) {
   	 while(pos<tileEnd) {
      if (bp+1>lastWord) {
  	   if (bp<cmpDataEnd) {lastWord = moreCompData(bp);bp-=bufferDelta;}
  	   else { while (pos<tileEnd) lzwBuf[pos++]=0; break; }
  	  }
      // reverseRGB swaps the first and third byte of each 3-byte pixel.
      lzwBuf[pos++]=cmpBuf[bp+2];
      lzwBuf[pos++]=cmpBuf[bp+1];
      lzwBuf[pos++]=cmpBuf[bp];bp+=3;
     }
   } else {
   	 while(pos<tileEnd) {
      if (bp>lastWord) {
  	   if (bp<cmpDataEnd) {lastWord = moreCompData(bp);bp-=bufferDelta;}
  	   else { while (pos<tileEnd) lzwBuf[pos++]=0; break; }
  	  }
      lzwBuf[pos++]=cmpBuf[bp++];
     }
   }
  } else {
    pos = (short) (tNum*tileWidth*samplesPerPixel);
    tileEnd = (short)(pos+tileWidth*samplesPerPixel);
    int runPtr=svRunPtr;byte color=0;
   while (pos<tileEnd) {
      if (bp> lastWord) {
  	   if (bp<cmpDataEnd) {lastWord = moreCompData(bp);bp-=bufferDelta;}
  	   else break;
  	  }
     codeByte = cmpBuf[bp++];
     codeByte^=color;if (codeByte==0) {pos+=8;continue;}
      bits = 8;
      while ((--bits)>=0) {if (codeByte<0) {if (pos<tileEnd) runbuf[runPtr++] = (short) pos;color ^= 0xff;codeByte^=0xff;}pos+=1;codeByte<<=1;}
    }
    runbuf[runPtr++] = (short) tileEnd;	// okay to go over one run at end of buffer
    runbuf[runPtr++] = (short) tileEnd;
    runbuf[runPtr++] = (short) tileEnd;
    runbuf[runPtr++] = (short) tileEnd;
    if ((runPtr&1)!=0) runbuf[runPtr++] =(short) tileEnd;
    svRunPtr=runPtr;
  }
  // linePad is a mask, and rows are padded to a multiple of linePad + 1 bytes; linePad 3 with 10
  // row bytes skips (4 - 10) & 3 = 2, and 0 skips nothing.
  bp+=linePad+1 - tileByteWidth*samplesPerPixel & linePad;
  svBufPos[tNum]=bp;svLastWord=lastWord;
  return;
 }


  void DecodeLZW(int tNum) throws Exception
  {
   // Decodes one row of LZW for tile column tNum into lzwBuf, keeping the code table, code length
   // and any unfinished string in the column's state so that the next row continues the stream;
   // each column's table lives at tNum << 12 in lzwCodeStack (prefix code) and endByteStack (last
   // byte), and strings are unwound onto outStack and popped one byte per output position.
   int codeWord,bitsLeft,bp,lastWord,codeLen,stackPtr,nextCode;
   int pos,tileEnd,tileBase,clearCode,eoiCode,codeMask,lastCode;
   boolean badCode=false;

   codeWord = svCodeWord[tNum];bitsLeft = svBitsLeft[tNum];
   bp=svBufPos[tNum]; lastWord=svLastWord;
   codeLen=svCodeLen[tNum];stackPtr=svStackPtr[tNum];nextCode=svNextCode[tNum];
   pos = tNum*tileByteWidth*samplesPerPixel;
   tileEnd=pos+tileByteWidth*samplesPerPixel;
   // Codes are offset by tileBase so that one set of arrays serves every column; clear is 256 and
   // end of information 257.
   tileBase = tNum << 12;
   clearCode = tileBase+256;
   eoiCode = tileBase+257;
   codeMask = (1<<codeLen) - 1;
   lastCode = tileBase+codeMask;

   while (true) {
    // A new code is read only when the stack is empty; otherwise the pending string continues into
    // this row.
    if (stackPtr <= tileBase) {
      // bitsLeft is the shift that brings the next code to the bottom; it shrinks by codeLen per
      // code, and at 0 or below 16 new bits are shifted in.
      int code = codeWord >>bitsLeft & codeMask;
      code +=tileBase;
      if ((bitsLeft-=codeLen) <=0) {
        if (bp>lastWord) {
    	   lastWord = moreCompData(bp);bp-=bufferDelta;
    	   if (bp>lastWord+2) {badCode=true;break;}// not enough data - short decode -exit function (the buffer has 4 spare bytes)
    	 }
        bitsLeft += 16;
        codeWord <<=16;
        codeWord |= (cmpBuf[bp++]&0xff) << 8;
        codeWord |= cmpBuf[bp++]&0xff;
      }
      int svCode = code;
      if (code > eoiCode) {
        // A code equal to nextCode is the string being defined: the previous string plus its own
        // first byte.
        if (code >= nextCode) {
    	  if (code>nextCode) {badCode=true;break;}
          outStack[stackPtr++] = endByteStack[nextCode-1];
          code = lzwCodeStack[nextCode];
        }
        for (;code>eoiCode;code = lzwCodeStack[code]) outStack[stackPtr++] = endByteStack[code];
      } else {
        // Clear resets the table to 9-bit codes, and the shift grows by the bits given back; from
        // 12 bits, bitsLeft rises by 3.
        if (code == clearCode) {nextCode = eoiCode;bitsLeft+=codeLen-9;codeLen = 9;codeMask = (1<<codeLen) - 1;lastCode=tileBase+codeMask; continue;}
        if (code==eoiCode) {badCode=true;break;}
      }

      // The previous entry's last byte is known only now: it is the first byte of this string.
      endByteStack[nextCode] = (byte) code;
      // a full 12 bit table keeps its code length until the clear code
      if (++nextCode>= lastCode && codeLen<12) {
        // Width grows one code early, and the shift drops by one because each later code is one
        // bit wider.
        codeLen++;codeMask += codeMask + 1;lastCode=tileBase+codeMask;bitsLeft--;
      }
      // The new entry's prefix is this code; its last byte is filled in at the next code.
      lzwCodeStack[nextCode] = (short) svCode;
      // After unwinding, code is the string's first byte, written directly, while the rest is
      // popped from the stack.
      lzwBuf[pos++] =(byte) code;
      if (pos<tileEnd) continue;
    } else {
      lzwBuf[pos++] = outStack[--stackPtr];
      if (pos<tileEnd) continue;
    }
    break;
   }

   // After an error the rest of the row is zero.
   if (badCode) {
     while (pos<tileEnd) lzwBuf[pos++]=0;
   }

   svCodeWord[tNum] = codeWord;
   svBitsLeft[tNum] = bitsLeft;
   svBufPos[tNum]=bp;svLastWord=lastWord;
   svCodeLen[tNum]=codeLen;svStackPtr[tNum]=stackPtr;svNextCode[tNum]=nextCode;
   return;
  }

// FastDecodeLZW
 //
 //  LZW decoder for a whole strip when there is only one tile across; the code table
 // points directly into the expanded output buffer instead of using a stack.

  void FastDecodeLZW(int nlines) {

   // Decodes nlines rows of a single-column strip into lzwBuf in one pass; table entries point at
   // earlier output instead of a stack, so strings are copied with arraycopy.
   int codeWord,bitsLeft,bp,lastWord;
   int pos,tileEnd,bytesInCode;
   int nextCode,codeLen,codeMask;
   boolean badCode=false;
   codeWord=svCodeWord[0];
   bitsLeft=svBitsLeft[0];
   bp=svBufPos[0]; lastWord=svLastWord;
   codeLen=9;
   nextCode=257;
   pos = 0;
   tileEnd=tileByteWidth*nlines*samplesPerPixel;
   codeMask = (1 << codeLen)-1;
   try {
     while (true) {
    	int code = codeWord >>bitsLeft & codeMask;
        if ((bitsLeft-=codeLen) <=0) {
          if (bp>lastWord) {
        	   lastWord = moreCompData(bp);bp-=bufferDelta;
        	   if (bp>lastWord+2) {badCode=true;break;}// not enough data - short decode -exit function (the buffer has 4 spare bytes)
        	 }
          bitsLeft += 16;
          codeWord <<= 16;
          codeWord |= (cmpBuf[bp++]&0xff)<<8;
          codeWord |= cmpBuf[bp++]&0xff;
        }

	    // Codes below 256 are single bytes; 256 clears the table, and 257 ends the strip, counting
	    // as an error if the strip is not yet full.
	    if (code<=257) {
	    	if (code >= 256) {
	    	  if (code == 256) {nextCode = 257;bitsLeft+=codeLen-9;codeLen = 9;codeMask = (1<<codeLen) - 1; continue;}
	    	  if (pos!=tileEnd) badCode=true;	// end of information code
	    	  break;
	    	}
	    	bytesInCode=1;
	    	lzwBuf[pos]=(byte) code;
	    } else {
	      // The string being defined ends with its own first byte, so that byte is written before
	      // the copy.
	      if (code >= nextCode) {
	    	if (code>nextCode) {badCode=true;break;}
	        lzwBuf[pos] = lzwBuf[codeTbl[code]];
	      }
	      bytesInCode = codeLenTbl[code];
	      System.arraycopy(lzwBuf,codeTbl[code],lzwBuf,pos,bytesInCode);
	    }
	    // a full 12 bit table keeps its code length until the clear code
	    if (++nextCode>=codeMask && codeLen<12) {
	        // Width grows one code early; codeMask before growth is 511, 1023 and then 2047.
	        codeLen++;codeMask += codeMask + 1;bitsLeft--;
	    }
	    // Each new entry is this string plus the byte that follows it in the output, the next
	    // string's first byte, so it can point at pos with a length one greater.
	    codeLenTbl[nextCode] = (short) (bytesInCode+1);
	    codeTbl[nextCode] = pos;
	    pos+=bytesInCode;
      }
    }
   catch (Exception e) {
	 // Corrupt codes can index out of range; the exception ends decoding, and a short strip is
	 // zero-filled.
	 if (pos<tileEnd) badCode=true;
    }
     if (badCode) {
     	while (pos<tileEnd) lzwBuf[pos++]=0;
     }

     // Only svLastWord is kept, since InitStrip resets the bit state for the next strip.
     svLastWord=lastWord;
  }



  void ScaleLZWRow() throws Exception {
    // Scales one decoded sample row vertically into grayScaleBuf and emits output lines once
    // enough source lines have accumulated; 1-bit gray rows go through ConvertToRuns instead.
    int sfactor;
    sfactor = scalef;
    if (pixelSize==1 && isGray) {ConvertToRuns(lzwBuf,bufOffset); return;}
    lineNum ++;
    if (halveYRes) sfactor>>=1;

    // Rows before the rectangle use up yscale without output until curline reaches 0.
    if (curline < 0) { if ((yscale -=sfactor) >0) return;
      while (true) {curline++;if ((yscale +=0x10000) >0) break;if (curline >=0) break;}

      if (curline<0) return;else curline--;
      yscale += sfactor-0x10000;
      }

    int pixScale;
    pixScale = gPixScale;

    // Area averaging: a row that completes an output line adds only the share that fits, yscale /
    // sfactor of its weight, the line goes out, and the remainder starts the next line. At scalef
    // 0x8000 the first row leaves yscale 0x8000 and adds fully, and the second reaches 0, adds
    // fully, and the line is sent with nothing left over.
    if ((yscale -= sfactor) <= 0) {
     yscale += sfactor;
     if (!fastScale) {
      if (yscale > 16) {
        if (sfactor <=0x10000) pixScale = (pixScale * (yscale >>2)) / ((sfactor) >>2);
		if (pixScale != 0) Scale8BitRow(pixScale);
        pixScale = gPixScale - pixScale;
      }
      else yscale = 0;
     } else Scale8BitRow(pixScale);

      yscale-=sfactor;
      // When enlarging, the same line is sent once for each 0x10000 of yscale below zero.
      do {
        if (bytesPerPixel==3) Out24BitLine();
        else OutGreyLine();
      }  while ((yscale +=0x10000) <=0);
      if (pixScale == 0) return;
    }
    // The remaining share starts the next output line.
    if (!fastScale) Scale8BitRow(pixScale);
  }

// Scales one 8 bit row horizontally into the grayscale buffer

  void Scale8BitRow(int pixScale) {
   // Scales one row of 8-bit samples horizontally into grayScaleBuf: copied at 1:1, replicated
   // with fastScale, and otherwise area-weighted by pixScale and added to what earlier rows left;
   // rows under 8 bits are expanded first, and RGB rows go to Scale24BitRow.
   int xscale,xstep,w,tval,tVal1,stdval,pos;
   int lastVal;
   int accPix;
   boolean useHDiff;
   int decodeLen;

   pos =bufOffset;
   if (bufPixelSize<8) {ExpandPixels(lzwBuf,pos);pos=expandBufOffset;}
   if (bytesPerPixel==3) {
   	 Scale24BitRow(pixScale);
   	 return;
   }

   // For TIFF data lzwBuf holds the row from column 0, so the columns before decodeWidthMin are
   // skipped.
   if (isGIF ==false && compType != JPEGCOMP) pos+=decodeWidthMin;
   w = scalef;
   useHDiff = hDiff;
   stdval = 0;
   decodeLen = decodeWidthMax-decodeWidthMin;
   lastVal = decodeWidthMin * w >> 16;
   // At 1:1 samples are copied, summed along the row when horizontal differencing is on.
   if (w == 0x10000) while (--decodeLen >=0) {
     if (!useHDiff) stdval = 0;
     stdval += lzwBuf[pos++];
     grayScaleBuf[lastVal++] = (byte) stdval;
   }
   else {
    // xstep is the source step per output pixel plus 1; 1700 pixels scaled to 850 give 0x20001.
    xstep = ((width<<16)/scwidth +1);
    xscale=0x8000;
    // (v >> 9) * x >> 7 is v * x >> 16, split so that the product stays within an int.
    accPix = ((int)lzwBuf[pos]&0xff)*pixScale;
    accPix = ((accPix  >>9)*xscale) >>7;
    xscale = xstep-xscale;
    if (fastScale) {
      if (!useHDiff) {
        while (--decodeLen >= 0) {
          xscale-=0x10000;
          for (;xscale<=0;xscale+=xstep) grayScaleBuf[lastVal++] = lzwBuf[pos];
          pos++;
        }
      } else {
        while (--decodeLen >= 0) {
          stdval += lzwBuf[pos++];
          stdval &=255;
          xscale-=0x10000;
          for (;xscale<=0;xscale+=xstep) grayScaleBuf[lastVal++] = (byte) stdval;
        }
      }
    } else {
    while (--decodeLen >= 0) {
        if (!useHDiff) stdval = 0;
        stdval += lzwBuf[pos++];
        stdval &=255;
        tval = stdval * pixScale;
        // A sample crossing an output pixel boundary is split: the part inside completes the pixel
        // and the rest starts the next one.
        if ((xscale-=0x10000) <=0) {
            tVal1 = ((tval  >>9)*(xscale+0x10000)) >>7;
    		grayScaleBuf[lastVal++] += (accPix+tVal1) >> 16;
            accPix =tval-tVal1;
            xscale +=xstep;continue;
        }
        accPix +=(tval);
    }
   }
   }
   // Index 0 is kept for clear, so any 0 is replaced with the nearest colour.
   if (closestColorToZeroColor != 0) {
     pos = decodeWidthMin * w >> 16;
     while (--lastVal>=pos) if (grayScaleBuf[lastVal]==0) grayScaleBuf[lastVal] = closestColorToZeroColor;
   }
}	// end scale row

  void Scale24BitRow(int pixScale) {
   // Applies the same scaling to RGB, writing packed ints into intPixLine, and fills from the end
   // when rotation 1 or 2, or flipX, reverses the line; palette rows are mapped through reds,
   // greens and blues.
   int xscale,xstep,w;
   int rstdval=0,gstdval=0,bstdval=0,stdval=0,pos;
   int lastVal;
   int raccPix,gaccPix,baccPix;
   boolean doLookup=false,useHDiff,firstLine;
   int decodeLen,delta;

   if (rotation >0 && rotation <=2) delta = -1; else delta = 1;
   firstLine = firstScaleLine;
   if (flipX) delta = -delta;
   w = scalef;
   useHDiff = hDiff;
   if (bufPixelSize<8) pos = expandBufOffset;else pos =bufOffset;
   decodeLen = decodeWidthMax-decodeWidthMin;
   xscale = decodeWidthMin * w;
   if (compType != PNGCOMP) pos *= samplesPerPixel;			// make sure we're in pixel coords
   if (isGIF ==false && compType != JPEGCOMP) pos+=decodeWidthMin * samplesPerPixel;
   lastVal = xscale>>16;
   if (delta < 0) lastVal = rowInts-lastVal-1;

   xstep = ((width<<16)/scwidth +1);
   xscale=0x8000;
   // A 1-sample row produced at 3 bytes per pixel is a row of palette indexes.
   if (samplesPerPixel != bytesPerPixel) doLookup = true;
   if (doLookup) {
     stdval=lzwBuf[pos] & 0xff;
   	 gaccPix=(int) greens[stdval] & 255;
   	 baccPix=(int) blues[stdval] & 255;
   	 raccPix=(int) reds[stdval] & 255;
     stdval=0;
   } else {
   	 raccPix=(int) lzwBuf[pos] & 0xff;
   	 gaccPix=(int) lzwBuf[pos+1] & 0xff;
   	 baccPix=(int) lzwBuf[pos+2] & 0xff;
   }
   raccPix *= pixScale;raccPix=((raccPix >>9)*xscale) >>7;
   gaccPix *= pixScale;gaccPix=((gaccPix >>9)*xscale) >>7;
   baccPix *= pixScale;baccPix=((baccPix >>9)*xscale) >>7;
   xscale = xstep-xscale;
   if (fastScale) {
     while (--decodeLen >= 0) {
        if (!useHDiff) {rstdval = 0;gstdval=0;bstdval=0;}
         rstdval += lzwBuf[pos++];
         gstdval += lzwBuf[pos++];
         bstdval += lzwBuf[pos++];
         rstdval &=255; gstdval &=255; bstdval &=255;
         xscale-=0x10000;
         for (;xscale<=0 && lastVal>=0;lastVal+=delta,xscale+=xstep)
           intPixLine[lastVal] = 0xff000000 | (rstdval<<16) | (gstdval<<8) | bstdval;
    	}
   } else {
     xstep -=0x10000;
     while (--decodeLen >= 0) {
           if (doLookup) {
             if (!useHDiff) stdval=0;
             stdval += lzwBuf[pos++];
             stdval &= 255;
           	 rstdval = reds[stdval];
           	 gstdval = greens[stdval];
           	 bstdval = blues[stdval];
           } else {
             if (!useHDiff) {rstdval = 0;gstdval=0;bstdval=0;}
         	 rstdval += lzwBuf[pos++];
         	 gstdval += lzwBuf[pos++];
         	 bstdval += lzwBuf[pos++];
           }
    	   rstdval &=255; gstdval &=255; bstdval &=255;
           int rScaleVal = rstdval * pixScale;
           int gScaleVal = gstdval * pixScale;
           int bScaleVal = bstdval * pixScale;
           if ((xscale-=0x10000) <=0) {
            xscale+=0x10000;
            int rPartVal = ((rScaleVal >>9)*xscale) >>7;
            int gPartVal = ((gScaleVal >>9)*xscale) >>7;
            int bPartVal = ((bScaleVal >>9)*xscale) >>7;
            // The weights make a full output pixel sum to value << 16, so red sits in bits 16 to
            // 23, green is shifted down 8 and blue 16.
            int t = raccPix+rPartVal&0xff0000;
            t |= gaccPix+gPartVal >>8&0xff00;
            t |= baccPix+bPartVal >>16&0xff;
            // The first source row of an output line sets the pixel with full alpha, and later
            // rows add their share.
            if (firstLine==true) intPixLine[lastVal] = 0xff000000 | t;
            else intPixLine[lastVal] += t;
            lastVal+=delta;
            raccPix =rScaleVal-rPartVal;
            gaccPix =gScaleVal-gPartVal;
            baccPix =bScaleVal-bPartVal;
			xscale +=xstep;continue;
          }
    	   raccPix +=rScaleVal; baccPix +=bScaleVal; gaccPix +=gScaleVal;
    	}
	}
   firstScaleLine =false;
}	// end scale row


  void ExpandPixels(byte inp[],int pos) {
    byte op[];
    // Unpacks 1, 2 or 4 bit samples from inp into one byte each at expandBufOffset; palette data
    // keeps raw indexes and gray data is stretched to 0 to 255. Whole input bytes are unpacked, so
    // up to 7 bytes past width can be written.
    int outp,rPixels,pixVal,byVal,p2;

    op=lzwBuf; outp=expandBufOffset;
    p2 = outp+width;
    if (!isGray) switch (bufPixelSize) {
       case 1:
		while (outp<p2) {
       	 byVal=inp[pos++]; rPixels = 8;
         while (--rPixels>=0) {
         	op[outp++]=(byte)((byVal>>rPixels)&1);
       	}
       	}
        break;
       case 2:
       	 while (outp<p2) {
      	 byVal=inp[pos++];
       	 op[outp++]=(byte)((byVal>>6)&3);
       	 op[outp++]=(byte)((byVal>>4)&3);
       	 op[outp++]=(byte)((byVal>>2)&3);
       	 op[outp++]=(byte)(byVal&3);
       	}
       	 break;
       case 4:
       	while (outp<p2) {
       	 byVal=inp[pos++];
   		 op[outp++]=(byte)((byVal>>4)&15);
   		 op[outp++]=(byte)(byVal&15);
       	}
		break;
       default:break;
     } else	switch (bufPixelSize) {
       case 1:
		while (outp<p2) {
       	 byVal=inp[pos++]; rPixels = 8;
         while (--rPixels>=0) {
         	// 1-bit gray gives 0 or -1, that is 0 or 255.
         	op[outp++]=(byte)-((byVal>>rPixels)&1);
       	}
       	}
        break;
       case 2:
       	 while (outp<p2) {
      	 byVal=inp[pos++];
       	 // Multiplying by 85 gives 0, 85, 170 and 255.
       	 op[outp++]=(byte)(((byVal>>6)&3)*85);
       	 op[outp++]=(byte)(((byVal>>4)&3)*85);
       	 op[outp++]=(byte)(((byVal>>2)&3)*85);
       	 op[outp++]=(byte)((byVal&3)*85);
       	}
       	 break;
       case 4:
       	while (outp<p2) {
       	 byVal=inp[pos++];
       	 // 4-bit gray repeats the nibble, so 0xA becomes 0xAA.
       	 pixVal = byVal & 0xf0; pixVal |= pixVal>>4;
   		 op[outp++] = (byte) pixVal;
       	 pixVal = byVal & 15; pixVal |= pixVal<<4;
   		 op[outp++] = (byte) pixVal;
       	}
		break;
       default:break;
     }
   }



// Converts a bilevel byte row into runs, then scales it like the W/B decodes
  void ConvertToRuns(byte inBuf[],int offset) {
    // Turns a packed 1-bit row at offset into change positions in runbuf, trims changes past the
    // width, pads the list and outputs it.
    int bits,runPtr;
    byte color,val;
    int pos,tileEnd;short rrunbuf[];

    pos = 0;tileEnd=(short) width;runPtr = 0;rrunbuf = runbuf;color=0;
    while (pos<tileEnd) {
      val = inBuf[offset++];
      val^=color;if (val==0) {pos+=8;continue;}
      bits = 8;
      // Once the remaining bits of a byte are all zero after a change, the rest of that byte is
      // skipped.
      while ((--bits)>=0) {if (val<0) {rrunbuf[runPtr++] = (short) pos;color ^= 0xff; val ^= 0xff;if (val==0) {pos+=bits+1;break;}}
      							  	 pos+=1;val<<=1;}
    }

    // drop runs past the end of the line
    while ((--runPtr)>=0)
     if (rrunbuf[runPtr]<tileEnd) break;
    // The row ends with the width as a final change, and an even count keeps the entries in pairs.
    runPtr++;rrunbuf[runPtr++] = (short) tileEnd;
    if ((runPtr&1)!=0) runbuf[runPtr++] =(short) tileEnd;
    svRunPtr = runPtr;

    LimitRunsAndOutput();
    return;
  }


  void Out24BitLine() throws Exception {
    // Sends the packed RGB line to each consumer, placed as a row or a column according to
    // rotation, then advances curline.
    int i;
    ImageConsumer ic=null;

    // Lines before the rectangle are counted but not sent, and lines after it are dropped.
    if (curline < 0) {curline++; return;}
    if (curline >= maxCurLine) return;
	if (isRunOutput) {
	  directObserver.imageUpdate(null,0,0,0,2,0);
	  firstScaleLine =true;
      return;
    }

  	lineProcessed = false;
    for (i=0;i<consumerList.size();i++) {
	  ic=(ImageConsumer) consumerList.elementAt(i);
      switch (rotation) {
        // Rotation 0 sends a row, 1 a column at curline, 2 a row from the bottom and 3 a column
        // from the right.
        case 0: ic.setPixels(0,curline,outWidth,1,grayColorModel,intPixLine,scanLineOffset,rowInts); break;
        case 1:
          // With isNetscape on isMac, columns are sent at doubled x positions.
          if (isNetscape && isMac && !clearPrint) {
          	ic.setPixels(curline*2+1,0,1,outHeight-1,grayColorModel,intPixLine,scanLineOffset,1);
            ic.setPixels(curline*2,0,1,outHeight-1,grayColorModel,intPixLine,scanLineOffset,1);
          }
          else ic.setPixels(curline,0,1,outHeight,grayColorModel,intPixLine,scanLineOffset,1);
          break;
        case 2: if (curline==0 && !isMac) ic.setPixels(0,0,1,outHeight,grayColorModel,bpix,0,1);
          ic.setPixels(0,outHeight-curline-1,outWidth,1,grayColorModel,intPixLine,scanLineOffset,rowInts); break;
        case 3:
          if (isNetscape && isMac && !clearPrint) {
          	int tempLine[]=new int[outHeight*2];
            for (int lPtr=0;lPtr<outHeight;lPtr++) {
              int pixel=intPixLine[lPtr+scanLineOffset];tempLine[lPtr*2] = pixel;tempLine[lPtr*2+1] = pixel;
            }
            ic.setPixels((outWidth-curline-1)*2,0,2,outHeight-1,grayColorModel,tempLine,0,2);
         }
          else ic.setPixels(outWidth-curline-1,0,1,outHeight,grayColorModel,intPixLine,scanLineOffset,1); break;
        default: break;
      }
    }
    // If lineProcessed is still false after the consumers were called, decoding is aborted with
    // OutOfMemoryError when there is no observer or Stop was called; otherwise directObserver is
    // told.
    if (lineProcessed==false) {
     if (directObserver==null || stopped) throw new OutOfMemoryError();
     directObserver.imageUpdate(null,0,0,0,0,0);
    }
    curline++;
    // The next source row starts a fresh accumulation.
    firstScaleLine =true;
  }

  void InitScale() {
   // Sets gPixScale, the weight of one source line, and resets the vertical accumulator.
   yscale = 0x10000;
   if (pixelSize == 1 && ((compType!=LZWCOMP) || isGray) && (compType!=JPEGCOMP) &&
    	((compType != PNGCOMP) || isGray)) {
     // A fully black bilevel line adds 255 * scalef, or 254 with index 0 kept clear; at 0x8000 it
     // adds 127, so two lines make one nearly black output line.
     gPixScale = ((zeroIsClear ? 254 : 255)*scalef)>>16;
   } else {
        if (scalef >0x10000) gPixScale = scalef;
  		else  {
    	  // Reducing multibit data weights each sample by its area share, scalef squared: 0x8000
    	  // gives 0x4000, a quarter, so four samples make one output pixel, and 254/256 keeps the
    	  // sum below 256.
    	  gPixScale = ((scalef >>2)*(scalef >>2))>>12;
        }
        if (halveYRes) gPixScale >>=1;
        gPixScale = ((254*gPixScale) >> 8);
    }
    firstScaleLine =true;
  }


// Trims away runs after the last requested pixel, then outputs the row

  void  LimitRunsAndOutput() {
   // Clips runbuf to decodeWidthMax and passes the row to ScaleRow or BWScale, twice for coarse
   // images.
   int runPtr;
    // Starts at the last pair's start and walks back over pairs that begin at or past
    // decodeWidthMax.
    runPtr=svRunPtr;--runPtr;if ((runPtr & 1)==1) --runPtr;
    while (runPtr>0)
       if (runbuf[runPtr] < decodeWidthMax) break; else runPtr -=2;
    runPtr++;
    // The last kept run's end, and its start if needed, are clamped to decodeWidthMax.
    if (runbuf[runPtr] > decodeWidthMax) {
      runbuf[runPtr] = (short) decodeWidthMax;
      if (runbuf[runPtr-1] > decodeWidthMax) runbuf[runPtr-1] = (short) decodeWidthMax;
    }
	pairs = (runPtr+1)>>1;
    if (isRunOutput)
      {directObserver.imageUpdate(null, 0, 0, 0, 0, 0);}
    else if (isGrayScale) ScaleRow();
    else BWScale();

    lineNum++;
    if (coarse) {lineNum++;
      if (isRunOutput)
   		 {directObserver.imageUpdate(null, 0, 0, 0, 0, 0);}
   	  else if (isGrayScale) ScaleRow(); else BWScale();}
   }



  void ScaleRow() throws OutOfMemoryError {
   // Accumulates one bilevel row's black runs into grayScaleBuf with area weights and sends
   // finished lines, using the same vertical scheme as ScaleLZWRow.
   int scalepos,lastBlackPix;
   int firstBlackPix,sfactor,npairs;
   int runs,struns;

    runs = 0;sfactor = scalef;npairs = pairs;
    struns=runs;

    if (curline < 0) { if ((yscale -=sfactor) >0) return;
      while (true) {curline++;if ((yscale +=0x10000) >0) break;if (curline >=0) break;}

      if (curline<0) return;else curline--;
      yscale += sfactor-0x10000;
      }

    int pixScale;
    pixScale = gPixScale;

    // Pairs ending before decodeWidthMin are skipped, and a run straddling it is made to start
    // there.
    if (decodeWidthMin !=0) {
      runs=1;
		while (--npairs>=0) if (runbuf[runs] < decodeWidthMin) runs+=2;
		   	else {runs--;if (runbuf[runs]< decodeWidthMin) runbuf[runs]=(short) decodeWidthMin;break;}
	  npairs++;pairs=npairs;
	  struns=runs;
    }

    if ((yscale -= sfactor) <= 0) {
     yscale += sfactor;

      if (yscale > 16) {
        if (sfactor <=0x10000) pixScale = pixScale * yscale / sfactor;
        if (pixScale != 0) {
    	while (--npairs>=0) {
          // Each black run adds pixScale to the output pixels it covers, with fractional edges:
          // the fraction before the start is subtracted and the fraction past the end added. At
          // 0x8000, run 3 to 7 maps to 1.5 to 3.5, so pixel 1 gets half, pixel 2 full and pixel 3
          // half.
          scalepos=runbuf[runs++]*sfactor;firstBlackPix = scalepos>>16;grayScaleBuf[firstBlackPix] -= (((scalepos&0xffff)*pixScale)>>16);
          scalepos=runbuf[runs++]*sfactor;lastBlackPix = scalepos>>16;
				     while (firstBlackPix<lastBlackPix) grayScaleBuf[firstBlackPix++] += pixScale;
          grayScaleBuf[firstBlackPix] += (((scalepos&0xffff)*pixScale)>>16);
     	} runs=struns;npairs=pairs;}
        pixScale = gPixScale - pixScale;
      }
      else yscale = 0;

      yscale-=sfactor;
      do {OutGreyLine();
      }  while ((yscale +=0x10000) <=0);
      if (pixScale == 0) return;
    }
    while (--npairs>=0) {
        scalepos=runbuf[runs++]*sfactor;firstBlackPix = scalepos>>16;grayScaleBuf[firstBlackPix] -= (((scalepos&0xffff)*pixScale)>>16);
        scalepos=runbuf[runs++]*sfactor;lastBlackPix = scalepos>>16;
		     while (firstBlackPix<lastBlackPix) grayScaleBuf[firstBlackPix++] += pixScale;
        grayScaleBuf[firstBlackPix] += (((scalepos&0xffff)*pixScale)>>16);
    }
  }

  void OutGreyLine() throws OutOfMemoryError {
    // Sends the gray or palette line to each consumer according to rotation, reversing it first
    // when rotation 1 or 2 or flipX requires, then clears the accumulator.
    int i,outb,inpos;
    boolean clipX;
    ImageConsumer ic=null;

    byte outpix[];
    outpix = grayScaleBuf;
    if (curline < 0) {curline++; return;}
    if (curline >= maxCurLine) return;

    if (isRunOutput) {
      directObserver.imageUpdate(null,0,0,0,1,0);
 	  if (fastScale==false) System.arraycopy(bpix,0,grayScaleBuf,0,rowBytes);
      return;
    }
    clipX = (rotation > 0) && (rotation <= 2);
    if (flipX) clipX = !clipX;
    if (clipX) {	// reverse the line
      outb = scanLineOffset;
      i = ((rotation&1)==0 ? outWidth : outHeight);

      // The reversed copy reads from the far end of the scaled row.
      inpos =scwidth - scanLineOffset;
      while ((--i)>=0) pix[outb++] = grayScaleBuf[--inpos];
      outpix=pix;
    }

  	lineProcessed = false;
    for (i=0;i<consumerList.size();i++) {
      ic=(ImageConsumer) consumerList.elementAt(i);

       switch (rotation) {
         case 0: ic.setPixels(0,curline,outWidth,1,grayColorModel,outpix,scanLineOffset,rowBytes); break;
         case 1: ic.setPixels(curline,0,1,outHeight,grayColorModel,outpix,scanLineOffset,1); break;
         case 2: if (curline==0) ic.setPixels(0,0,1,outHeight,grayColorModel,bpix,0,1);
         	 ic.setPixels(0,outHeight-curline-1,outWidth,1,grayColorModel,outpix,scanLineOffset,rowBytes); break;
         case 3: ic.setPixels(outWidth-curline-1,0,1,outHeight,grayColorModel,outpix,scanLineOffset,1); break;
         default: break;
      }
    }
    // fastScale overwrites every pixel, so only accumulated lines need clearing.
    if (fastScale==false) System.arraycopy(bpix,0,grayScaleBuf,0,rowBytes);
   if (lineProcessed==false) {
     if (directObserver==null || stopped) throw new OutOfMemoryError();
     directObserver.imageUpdate(null,0,0,0,0,0);
   }
   curline++;
  }

// Does BW scale directly to output line buffer
void BWScale() throws OutOfMemoryError {
 // Draws one bilevel row by copying white and black spans from wpix and bpix into pix at scaled
 // positions, then sends it once for each output line it covers.
 int bscalepos,wscalepos,rlen;
 int outLimit,dir,npairs,runs;

 // pix is always unrotated, so negative dir if rotation is 1 or 2

       bscalepos=0; dir = 1;
       outLimit = scwidth;
	   npairs = pairs;
	   runs=0;
       // Source lines that do not complete an output line are dropped, so reduction keeps one line
       // per group without averaging.
       if ((yscale -=scalef) >0) return;
       if (curline < 0) { do {curline++;if (curline > 0) break;} while ((yscale +=0x10000) <=0);
         if (curline<=0) return;else curline--;}
       if (curline >= maxCurLine) {yscale+=0x10000;return;}
       // pix is unrotated, so lines that read reversed get their spans written from the right end.
       if ((rotation > 0) && (rotation <=2)) dir = -1;
       if (flipX) dir = -dir;

      if (decodeWidthMin !=0) {runs=1;
		while (--npairs>=0) if (runbuf[runs] < decodeWidthMin) runs+=2;
		   	else {runs--;if (runbuf[runs]< decodeWidthMin) runbuf[runs]=(short) decodeWidthMin;break;}
		npairs++;pairs=npairs;
		// With clipping, drawing starts at the rectangle's edge.
		if (dir > 0) bscalepos= scanLineOffset; else bscalepos=outLimit - endOutLine;
	  }

     while (--npairs>=0) {
         // Positions are rounded as (x * scalef + 0x8000) >> 16.
         wscalepos=runbuf[runs++]*scalef;wscalepos = (wscalepos+0x8000) >> 16;
         if ((rlen = wscalepos-bscalepos) > 0)
         	if (dir > 0) System.arraycopy(wpix, 0,pix,bscalepos,rlen);
            else System.arraycopy(wpix, 0, pix,outLimit-wscalepos, rlen);
         else wscalepos=bscalepos;

         bscalepos=runbuf[runs]*scalef;bscalepos = (bscalepos+0x8000) >> 16;
         if ((rlen = bscalepos-wscalepos) > 0)
         	if (dir > 0) System.arraycopy(bpix,0, pix, wscalepos, rlen);
            else System.arraycopy(bpix,0,pix, outLimit-bscalepos, rlen);
         else if (rlen==0) {
           // Example at 0x8000: run 11 to 12 maps to 6 and 6, so pixel 6 alone is set black.
           if (runbuf[runs]!=runbuf[runs-1]) {	// keep at least one black pixel
             bscalepos++;
             if (dir > 0) pix[wscalepos]=bindex;
             else if (bscalepos<outLimit) pix[outLimit-bscalepos] = bindex;
           }
         }
         else bscalepos = wscalepos;
         runs++;
     }
     // The rest of the line up to the rectangle's end is white.
     if (dir < 0) {if ((rlen=outLimit-bscalepos-scanLineOffset) > 0) System.arraycopy(wpix,0,pix,scanLineOffset,rlen);}
     else {if ((rlen = endOutLine-bscalepos) > 0) System.arraycopy(wpix,0, pix, bscalepos, rlen);}

   // When enlarging, the loop sends the line again while yscale allows and lines remain.
   do {ImageConsumer ic=null;
	   lineProcessed = false;

       for (bscalepos=0;bscalepos<consumerList.size();bscalepos++) {
         ic=(ImageConsumer) consumerList.elementAt(bscalepos);
         switch (rotation) {
           case 0: ic.setPixels(0,curline,outWidth,1,grayColorModel,pix,scanLineOffset,rowBytes); break;
           case 1: ic.setPixels(curline,0,1,outHeight,grayColorModel,pix,scanLineOffset,1); break;
           case 2: if (curline==0) ic.setPixels(0,0,1,outHeight,grayColorModel,wpix,0,1);
         	   ic.setPixels(0,outHeight-curline-1,outWidth,1,grayColorModel,pix,scanLineOffset,rowBytes); break;
           case 3: ic.setPixels(outWidth-curline-1,0,1,outHeight,grayColorModel,pix,scanLineOffset,1); break;
           default: break;
         }
       }
     if (lineProcessed==false) {
       if (directObserver==null || stopped) throw new OutOfMemoryError();
       directObserver.imageUpdate(null,0,0,0,0,0);
     }
    } while (((++curline<maxCurLine) && ((yscale +=0x10000) <=0)));
 }

 void BuildColorModel(int colorMap,int colorTblSize,int style) throws Exception {
   // Reads a palette at colorMap into reds, greens and blues and decides whether it is a plain
   // gray ramp; non-gray palettes become ourColorModel, and three-sample images get the default
   // RGB model.
   int i,pos;
   int r,g,b;

  if (colorMap !=0 && samplesPerPixel==1) {
   if (colorTblSize==0) colorTblSize = (1<<pixelSize);
   reds=new byte[256];greens=new byte[256];blues=new byte[256];
   pos=colorMap;
   isGray=(pixelSize==8) || (pixelSize==1);
   for (i=0;i<colorTblSize;i++) {
      switch (style) {
         // Styles 1 to 3 are byte palettes: 4-byte blue-green-red entries, then red-green-blue,
         // then blue-green-red.
         case 1: b = swap(pos,1);g = swap(pos+1,1);r= swap(pos+2,1);
                 pos+=4;break;
         case 2: r = swap(pos++,1);g = swap(pos++,1);b= swap(pos++,1);break;
         case 3: b = swap(pos++,1);g = swap(pos++,1);r = swap(pos++,1);break;
         // Style 0 is the TIFF ColorMap: three planes of 2^bits 16-bit values whose top bytes are
         // kept; for 8 bits, green starts 512 bytes and blue 1024 bytes after red.
         default: r = swap(pos,2)>>8;g = swap(pos+(colorTblSize<<1),2)>>8;
                b = swap(pos+(colorTblSize<<2),2)>> 8;pos+=2;break;}
      // The palette stays gray only if each entry is gray and ramps down from 255 with photoInt 0,
      // or up from 0 otherwise.
      if (isGray && (r!=((photoInt==0 ? 255-i : i)) || g!=r  || b!=r)) isGray=false;
      reds[i]=(byte) r;
      greens[i]=(byte) g;
      blues[i]=(byte) b;
   }
   if (zeroIsClear) closestColorToZeroColor = 1;
   if (isGray==false) {
     if (zeroIsClear) {
       // A small palette copies its index 0 colour to 255, which then stands in for 0; a full one
       // uses the nearest other colour.
       if (colorTblSize != 256) { reds[255] = reds[0]; greens[255] = greens[0]; blues[255] = blues[0];closestColorToZeroColor = -1;}
       else FindClosestToZero();
     }
     ourColorModel = new IndexColorModel(8,256,reds,greens,blues);
   }

  }
  else if(samplesPerPixel==3) ourColorModel = ColorModel.getRGBdefault();
 }

 void FindClosestToZero() {
  // Finds the palette index other than 0 nearest to index 0's colour by squared distance weighted
  // 3, 4 and 2 for red, green and blue; an exact match stops the search, and among equal distances
  // the highest index is kept.
  int dist,tval,minDist=Integer.MAX_VALUE,i,bestPix=0;
  for (i=256;--i>0;) {tval = ((int)reds[0]&0xff)-((int)reds[i]&0xff); dist =tval*tval*3;
                      tval = ((int)greens[0]&0xff)-((int)greens[i]&0xff);
                      dist +=tval*tval*4;
                      tval = ((int)blues[0]&0xff)-((int)blues[i]&0xff);
                      dist+=tval*tval*2;
                      if (dist<minDist) {closestColorToZeroColor = (byte) i;minDist = dist;if (dist==0) break;}
                     }
 }

void GetRGBValues(ColorModel cm) {
 // Adopts a caller's colour model: palette entries are copied out and inverted when invertImage is
 // set and the palette is a gray ramp, and for non-RGB output the model is pushed to every
 // consumer.
 int i,grayModel;
 ourColorModel = cm;
 if (cm instanceof IndexColorModel) {
 IndexColorModel icm = (IndexColorModel) cm;
   reds=new byte[256];greens=new byte[256];blues=new byte[256];
   icm.getReds(reds);icm.getGreens(greens);icm.getBlues(blues);
  if (invertImage) {
    // The first mismatch with an ascending ramp retries the same index against a descending one; a
    // second mismatch ends the test.
    for (grayModel=0,i=0;i<256;i++) {byte c = (byte) (grayModel==0 ? i : 255-i);
        if (c!=reds[i] || c!=greens[i] || c!=blues[i]) if (++grayModel>1) break; else i--;
    }
    if (grayModel <=1)
      for (i=0;i<256;i++) {byte c = (byte) (255-reds[i]);reds[i] = c;greens[i] = c;blues[i]=c;}
  }

  if (zeroIsClear && bytesPerPixel!=3) {
    FindClosestToZero();
    cm =  new IndexColorModel(8,256,reds,greens,blues);
  }
 }
  if (bytesPerPixel!=3) {
    grayColorModel = cm;
    for (i=0;i<consumerList.size();i++) {
    ImageConsumer ic=(ImageConsumer) consumerList.elementAt(i);
      ic.setColorModel(cm);
    }
   }
}

boolean SetLicense(String licenseStr, String expireStr) {
  // Sets goodLicense when licenseStr equals seven capital letters derived by hashing expireStr
  // and, when expireStr is not empty, the current date is before the date it parses to; any
  // exception leaves it false.
  StringBuffer keyStr;
  int i,val,ptr;

   goodLicense=false;
   try {
   keyStr = new StringBuffer(expireStr+"3.00");
   val=1533314025;
   for (i=0;i<keyStr.length();i++)
      val=val*317+keyStr.charAt(i)*59;
   keyStr=new StringBuffer(7);
   if (val <0) val=-val;
   // The hash's base-26 digits, lowest first, become the letters A to Z.
   for (i=7;--i>=0;)  {
     ptr = val % 26;
     val = val/26;
     keyStr.append((char) (65+ptr));
   }
   if (licenseStr.compareTo(keyStr.toString())==0) goodLicense=true;
   } catch (Exception e) {}
   if (goodLicense && expireStr!=null && expireStr.length()!=0) {
     goodLicense=false;
     try {
		   Date d = new Date(); // today
		   Date e = new Date(expireStr);	// expire date
	     if (d.before(e)) goodLicense = true;
	 } catch (Exception ee) {}
   }
   return (goodLicense);
}

}
