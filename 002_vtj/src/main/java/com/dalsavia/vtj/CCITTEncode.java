package com.dalsavia.vtj;

class CCITTEncode 
{

  public static final int  CCITT_G3	    = 0;
  public static final int  CCITT_G4	    = 1;
  public static final int  CCITT_EOLS	  = 2;
  public static final int  CCITT_PADEOLS	  = 4;
  public static final int  CCITT_PADLINES	  = 8;
  public static final int  CCITT_NOTERMEOLS = 16;
  public static final int  CCITT_2EOLS	  = 32;
  public static final int  CCITT_ADDRTC	  = 64;

  static final int	TBLSIZE = 104,
                     LCOFF = 63;        // Offset to long code table

  int     mWidth;
  
  boolean		mEOLs,		    // true if using EOLs
              mPadEOLs, 
			        mG4Comp,
              mPadLines;
              
  int			    mNumTermEOLS;	// number of EOL to write at end
  byte[]	  mOutBuf;	 // Ptr to output buffer
  int			    mOutBufSize;	// Output buffer size
  int			    mOutPtr;	 // Next location to store next code
  int			    mLastCompStart; // Offset to last compression buffer start
  int			    mKParm,			// Group 3 K factor
					        mKCount;
  int   		mCodeWord;		  // Partial code word
  int   		mBitsLeft;		// Number of bits left in code word
  int			    mCompLen;		// Total compressed data length
  int			    mLinesMerged; 	// Number of lines merged so far
  short[]  	mRunBuf;	  // pointer to current line
  short[] 	mOldBuf;	   // Pointer to previous line
  short[]  	mMergeBuf; 	 // Pointer to merged bits or difference bits
  short[]  	mMergeOutBuf;  // Output for merged lines
  boolean   mMerging;
  
  SeekableArrayOutStream  mOutStream;
  
  public short[] GetRunBuf() {return mRunBuf;};
  public byte[] GetOutBuf() {return mOutBuf;};
  public int GetCmpLen() {return mCompLen;};

  
  // Source of mCodeTable, two chars per 16-bit entry
  // (low 4 bits: code length, upper 12 bits: code)
  static final  String	tblStr = "\003X\000v\000t\000\204\000\264\000\304\000\344\000\364\0015\001E\000u\000\205\000\206"
    + "\0006\003F\003V\002\246\002\266\002w\000\307\000\207\001w\0007\000G\002\207\002\267\0017"
    + "\002G\001\207\000(\0008\001\250\001\270\001(\0018\001H\001X\001h\001x\002\210\002\230"
    + "\002\250\002\270\002\310\002\330\000H\000X\000\250\000\270\005(\0058\005H\005X\002H\002X"
    + "\005\210\005\230\005\250\005\270\004\250\004\270\003(\0038\003H\001\265\001%\001v\003w"
    + "\003h\003x\006H\006X\006\210\006x\014\311\014\331\015)\0159\015I\015Y\015i\015y\015\211"
    + "\015\231\015\251\015\271\011\211\011\231\011\251\001\206\011\271\000\213\000\313\000\333"
    + "\001,\001<\001L\001\134\001l\001|\001\314\001\334\001\354\001\374\003z\000#\0002\000\042"
    + "\0003\0004\000$\0005\000V\000F\000G\000W\000w\000H\000x\001\211\001z\001\212\000\212\006{"
    + "\006\213\006\313\003{\002\213\001{\001\213\014\254\014\274\014\314\014\334\006\214\006\234"
    + "\006\254\006\274\015,\015<\015L\015\134\015l\015|\006\314\006\334\015\254\015\274\005L"
    + "\005\134\005l\005|\006L\006\134\005,\005<\002L\003|\003\214\002|\002\214\005\214\005\234"
    + "\002\274\002\314\005\254\006l\006|\000\372\014\214\014\234\005\274\003<\003L\003\134"
    + "\006\315\006\335\004\255\004\275\004\315\004\335\007-\007=\007M\007]\007m\007}\005-\005="
    + "\005M\005]\005\255\005\275\006M\006]\000\213\000\313\000\333\001,\001<\001L\001\134\001l"
    + "\001|\001\314\001\334\001\354\001\374";
  
  short[]	mCodeTable = null;
  
    
    

  // CONSTRUCTOR
  
      
 CCITTEncode() 
 {
  int i, j, val;

  if (mCodeTable == null)
    {
    mCodeTable = new short[ 208 ];
    
    // Initialize the code table
    for (i = j = 0; j < 208; j++)
      {
      val = tblStr.charAt( i++ ); val &= 0xff; val <<= 8; val += tblStr.charAt( i++ ) & 0xff;
      
      mCodeTable[ j ] = (short)val;
      }
    
    }
   
  mRunBuf = null;
  mOldBuf = null;
   
 }
 
 
 // This clears out all the common buffers so that the next compression will
 // have to re-allocate them.
 void FreeMem()
 {
 mOutBuf = null;
 mRunBuf = null;
 mOldBuf = null;
 mMergeBuf = null;
 mMergeOutBuf = null;
 }
 
 
 // Sets up the encoder for a new image.
 // Returns false if the buffers could not be allocated
 boolean Init( int width, SeekableArrayOutStream os, int outBufSize, int flags, int KParm, boolean merging )
 {
 mWidth = width;
 mOutStream = os;
 mMerging = merging;
 
 mG4Comp = (flags & CCITT_G4) != 0;
 
 if (!mG4Comp)
  {
   mEOLs = (flags & CCITT_EOLS) != 0 || KParm != 0;
   mPadEOLs = (flags & CCITT_PADEOLS) != 0;
   mPadLines = (flags & CCITT_PADLINES) != 0;
  
   // Set up for Group 3 encoding
   mNumTermEOLS = 0;
   if (mEOLs)
    mNumTermEOLS++;
 
   // Termination flags override the default number of EOLs
   if ((flags & CCITT_NOTERMEOLS) != 0)
    mNumTermEOLS = 0;
   else if ((flags & CCITT_2EOLS) != 0)
    mNumTermEOLS = 2;
   else if ((flags & CCITT_ADDRTC) != 0)
    mNumTermEOLS = 6;
   }
 else	// Set up for Group 4 encoding
  {
  mNumTermEOLS = 2;
  if ((flags & CCITT_NOTERMEOLS) != 0)
   mNumTermEOLS = 0;
  }


 // Select the output buffer size we will be using
 // If the OutStream has an allocated buffer, use this one, as it will speed up the
 // the stream writes, unless the buffer is too small
 if (outBufSize == 0)
  {
  if (mOutStream.isFile())
   outBufSize = 16384;
  else
   outBufSize = 256000;
  }

 if (outBufSize < width *2)
  outBufSize = width * 2;	// Need enough to write one compressed line
 
 mOutBuf = mOutStream.GetBuffer();
 
 if ( (mOutBuf == null) || (mOutBuf.length < outBufSize) )
  {
  try {mOutStream.InsureRoom( outBufSize );} catch (Exception e){}
  mOutBuf = mOutStream.GetBuffer();
  }

 // If all went well, this will point to the same buffer for the OutStream object
 mOutPtr = mOutStream.GetBufOffset();
 
 if (mOutBuf == null)
  return false;
  
 mKParm = KParm;
 mOutBufSize = outBufSize;

 mRunBuf = new short[ width + 8 ];
 if (mRunBuf == null)
  return false;

 if (mG4Comp || KParm != 0 || merging)
  {
  mOldBuf = new short[ width + 8 ];
  if (mOldBuf == null)
   return false;
  }
 else
  mOldBuf = null;

 // Alloc buffers needed if merging
 mLinesMerged = 0;

 if (merging)
  {
  mMergeBuf = new short[ width + 8 ];
  if (mMergeBuf == null)
   return false;
  mMergeOutBuf = new short[ width + 8 ];
  if (mMergeOutBuf == null)
   return false;
  }
 else
  {
  mMergeBuf = null;
  mMergeOutBuf = null;
  }
 
 // Avoid constantly doing this calculation
 mLastCompStart = outBufSize;
 mLastCompStart -= width;

 Restart();
 
 return true;

 } // INIT()
 

 
 // Initialize encoder fields for new image/stripe of data
 void Restart( )
 {
 mCompLen = mOutStream.GetOutputOffset( );

 mCodeWord = 0;
 mBitsLeft = 16;
 
 mKCount = mKParm-1;
		
 if (mOldBuf != null)
  {
  /* Set up 'previous' line (all white) */
  mOldBuf[ 1 ] = (short)mWidth;
  mOldBuf[ 2 ] = (short)mWidth;
  }
 }	// Restart()
 


// Encode a 2D (G4) line using mOldBuf as the reference line
void EncodeG4Line()
{
int	width = mWidth,
			    bitsleft = mBitsLeft,
          codew = mCodeWord,
	      	  outp = mOutPtr,
            runp = 1,
	          oldptr = 1,
            a0tp,
            a1tp,
            b1tp,
            b2tp, 
            len, 
            code,
            outbits,
            color = 0;

short[] curtbl = mCodeTable,
		         runbuf = mRunBuf,
             oldbuf = mOldBuf;

byte[] outbuf = mOutBuf;  

b1tp = oldbuf[ oldptr++ ];
b2tp = oldbuf[ oldptr++ ];
a0tp = 0;
a1tp = runbuf[ runp++ ];

lineLoop:
 while (true) 
  {
  len = b1tp - a1tp;
  
  if (len == 0)
   {
   /* Vertical mode, no offset: code 1 */
   codew <<= 1; codew++;
   if (--bitsleft <= 0)
    {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
     outbuf[ outp++ ] = (byte)(codew >> -bitsleft); 
     bitsleft += 16;}
     
   if (b2tp > a1tp)
    b1tp = b2tp;
   else
    {
    if (a1tp >= width)
     break;
    do 
     {
     oldptr++; b1tp = oldbuf[ oldptr++ ];
     } while (b1tp <= a1tp); 
    }
   b2tp = oldbuf[ oldptr++ ];
   a0tp = a1tp;
   a1tp = runbuf[ runp++ ];
   color ^= 104; 	/* toggle modes */
   continue;
   }
  
  if (len < 0)
   {
   if (a1tp > b2tp)
    {
    /* Pass mode: code 0001 */
    codew <<= 4; codew |= 1;
    if ((bitsleft -= 4) <= 0)
     {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
      outbuf[ outp++ ] = (byte)(codew >> -bitsleft); 
      bitsleft += 16;}
      
    a0tp = b2tp;
    b1tp = oldbuf[ oldptr++ ];
    b2tp = oldbuf[ oldptr++ ];
    continue;
    }
    
   if (len >= -3)
    {
    /* Vertical mode: 3, 6 or 7 bit code ending in 11 */
    outbits = -len;
	
	outbits = outbits << 1 | outbits;
          
    codew <<= outbits; codew |= 3;
    
    if ((bitsleft -= outbits) <= 0)
     {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
      outbuf[ outp++ ] = (byte)(codew >> -bitsleft); 
      bitsleft += 16;}
    
    if (b2tp > a1tp)
     b1tp = b2tp;
    else
     {
     if (a1tp >= width)
      break;
     do 
      {
      oldptr++; b1tp = oldbuf[ oldptr++ ];
      } while (b1tp <= a1tp); 
     }
    b2tp = oldbuf[ oldptr++ ];
    a0tp = a1tp;
    a1tp = runbuf[ runp++ ];
    color ^= 104; 	/* toggle modes */
    continue;
    }
   } 
  else if (len <= 3)
   { 	/* Vertical mode: 3, 6 or 7 bit code ending in 10 */
      outbits = len << 1;
	
	    outbits |= len;
          
      codew <<= outbits; codew |= 2;
    
      if ((bitsleft -= outbits) <= 0)
       {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
        outbuf[ outp++ ] = (byte)(codew >> -bitsleft); 
        bitsleft += 16;}
      
   
    b1tp = oldbuf[ oldptr - 3 ];
    if ( a1tp >= b1tp)
     b1tp = b2tp;
    else
     oldptr -= 2;
   
   b2tp = oldbuf[ oldptr++ ];
    
   a0tp = a1tp;
   a1tp = runbuf[ runp++ ];
   color ^= 104; 	/* toggle modes */
   continue;
   } 

  /* Horizontal mode: code 001 followed by two runs */
  bitsleft -= 3;
  codew <<= 3; codew++;

  while (true)
   {
   len = a1tp - a0tp;
   if (len >= 64)
    {
    while (len >= 2624)
     {
     len -= 2560;
     codew <<= 12; codew |= 0x1F;   
     if ((bitsleft -= 12) <= 0)
      {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
       outbuf[ outp++ ] = (byte)(codew >> -bitsleft); 
       bitsleft += 16;}
     }
    code = curtbl[ color + LCOFF + (len >> 6) ]; 
      
    len &= 63; // SIDE AFFECT: LEN = LEN - (LEN >> 6) << 6

    outbits = code & 0x0F;
            
    codew <<= outbits; 
    code = (code >> 4) & 0x0FFF;
    codew |= code;
          
    if ((bitsleft -= outbits) <= 0)
     {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
      outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}			
    }
     
   // SHORT RUNS
   code = curtbl[ color + len ];

   outbits = code & 0x0F;
            
   codew <<= outbits; 
   code = (code >> 4) & 0x0FFF;
   codew |= code;
          
   if ((bitsleft -= outbits) <= 0)
    {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
     outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}			
    
   a0tp = a1tp;
   a1tp = runbuf[ runp++ ]; 
   color ^= 104; 
     
   // width is negated after the first run, so the second run is written before
   // going back to mode selection
   width = 0 - width;
 
   if (width >= 0)
    { 				/* reset reference point */
    if (b1tp <= a0tp)
     {
     if (a0tp >= width) 
      break;
     b1tp = oldbuf[ oldptr++ ];
     while (b1tp <= a0tp)
      {
      oldptr++; b1tp = oldbuf[ oldptr++ ];
      } 
     b2tp = oldbuf[ oldptr++ ];
     }
    continue lineLoop;
    }
   }
  break;
  
  } // while loop
 
mBitsLeft = bitsleft;
mCodeWord = codew;
mOutPtr = outp;

// Swap used and free buffers
// By doing this, we only need to keep 2 buffers, because this only gets called
// after we dump out the current mRunBuf buf
mOldBuf = runbuf;
mRunBuf = oldbuf;

} // EncodeG4Line


// Encode the line in mRunBuf (1D, or 2D when using G4 or a G3 K factor).
// Works on local copies of the member fields, which are stored back at the end.
void EncodeLine() throws Exception
{

int 	width = mWidth;	// mRunBuf entry 0 is unused, runs start at entry 1

  if (mOutPtr > mLastCompStart)		
    {
   	// Reposition the stream's buffer offset, because we wrote into its
   	// buffer without going through the stream
   		mOutStream.SetBufOffset( mOutPtr );
   		    		
    		// Assume we will emit a compressed line of the same length as the original line
    	if (!mOutStream.InsureRoom( width ) )
    		throw new Exception( "");
   	
      mOutBuf = mOutStream.GetBuffer();
      mOutPtr = mOutStream.GetBufOffset();
      
    		
      mLastCompStart = mOutStream.GetBufferSize();
      mLastCompStart -= width;
      }
    
  if (mG4Comp)
   {EncodeG4Line(); return; }
   

int	bitsleft = mBitsLeft,
			    codew = mCodeWord,
	      	  outp = mOutPtr,
            runp = 1,
            len,
            code;
            
short[] curtbl = mCodeTable,
                 	 runbuf = mRunBuf;
                 	 
byte[] outbuf = mOutBuf;  

  /* Write EOLs if requested */
  if (mEOLs)
   { 
   	 if (mPadEOLs)
    	{
	     /* Pad with 0 bits so that the EOL ends on a byte boundary */
	   int outbits = bitsleft + 4;
       outbits &= 7;
       
       codew <<= outbits; 
       
       bitsleft -= outbits;
       if (bitsleft <= 0)
        {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
         outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}
       }
    
    codew <<= 12; codew++;				// EOL code
    bitsleft -= 12;
    if (bitsleft <= 0)
     {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
      outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}
       
   if (mKParm != 0)
    {
 	if (++mKCount < mKParm) 
     { 
     codew <<= 1;			/* write 0: line is 2D coded */
     if (--bitsleft <= 0)
      {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
       outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}
       
     mBitsLeft = bitsleft;
     mCodeWord = codew;
     mOutPtr = outp;
     EncodeG4Line();

     return ;
     }
     
    mKCount = 0;			/* reset kcount */
    codew <<= 1; codew++;		/* write 1: line is 1D coded */
    if (--bitsleft <= 0)
     {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
      outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}
   }
   
   }

  int color = 0;	// Code table offset of the current color (0 or 104)
  int pos = 0;
  while (pos < width)
   { 
   len = runbuf[ runp++ ] - pos;
   pos += len;
   
   if (len >= 64)
    {
    do
     {
     while (len >= 2624)
      {
      len -= 2560;
     
      codew <<= 12; codew |= 0x1F;   
      if ((bitsleft -= 12) <= 0)
       {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
        outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}
     
      }

     code = curtbl[ color + LCOFF + (len >> 6) ];
      
     len &= 63; // SIDE AFFECT: LEN = LEN - (LEN >> 6) << 6

     int outbits = code & 0x0F;
            
      codew <<= outbits; 
      code = (code >> 4) & 0x0FFF;
      codew |= code;
          
      if ((bitsleft -= outbits) <= 0)
       {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
        outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}			
       
      } while (len >= 64);
      
    }

   code = curtbl[ color + len ];

   int outbits = code & 0x0F;
            
      codew <<= outbits; 
      code = (code >> 4) & 0x0FFF;
      codew |= code;
          
      if ((bitsleft -= outbits) <= 0)
       {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
        outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}			
   
   color ^= 104; 
  
   
   }
  
  //We MAY need to pad last byte to align next compressed line byte alignment
  if (mPadLines)
   {
    int outbits = bitsleft & 7;
	codew <<= outbits;
	if ((bitsleft -= outbits) <= 0)
     {outbuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
      outbuf[ outp++ ] = (byte)(codew >> -bitsleft); bitsleft += 16;}
   }
   
 mBitsLeft = bitsleft;
 mCodeWord = codew;
 mOutPtr = outp;
 
 // Swap used and free buffers
 // By doing this, we only need to keep 2 buffers (compressed History = Uncompressed current)
 if ((mKParm != 0) || mMerging)
  {
  mRunBuf = mOldBuf;
  mOldBuf = runbuf;
  }
  
 }	// EncodeLine()



 //  HELPER FUNCTIONS

// Encodes an all-white line
void EncodeBlankLine( ) throws Exception
{

  mRunBuf[ 1 ] = (short)mWidth;
  mRunBuf[ 2 ] = (short)mWidth; 
  
  EncodeLine();
  
}


// Converts buffer of bytes into runs (or extra run counts)
//
void BitsToRuns( byte[] line )
{
short pos = 0;
int bit, 
       i, 
       runp = 1,	// Skip entry 0
       color = 0,
       index = 0;

  i =  mWidth >> 3;
  
  while (--i >= 0)
   {
   byte val = line[ index++ ];
    
   if (val == 0)	// All bits clear
    {
    if (color != 0)
     {
     mRunBuf[ runp++ ] = pos;
     color = 0;
     }
    pos += 8;
    }
   else if (val == -1)	// All bits set
    {
    if (color == 0)
     {
     mRunBuf[ runp++ ] = pos;
     color = 1;
     }
    pos += 8;
    }
   else 
    {
    bit = 8;
    while (--bit >= 0)
     {
     if (val < 0)
      {
	  if (color == 0)	// See if this bit ends run
      	{
	   	mRunBuf[ runp++ ] = pos;;
      	color = 1;
      	}
	  }
	 else 
	  {
      if (color != 0)
       { 
       mRunBuf[ runp++ ] = pos;
       
       color = 0;
	   
       if (val == 0)	// Optimize the remaining zero bits
        {
        pos += (bit + 1);
        break;
        }
       }
      }
     pos++;
     val <<= 1;
    }
      
   }
      
  }	// while (--i >= 0)
 
  bit = mWidth & 7;		// Process any remaining trailing pixels
  
  if (bit != 0)
   {
   byte val = line[ index++ ];
   
   while (--bit >= 0)
    {
    if (val < 0)
     {
	 if (color == 0)	
      mRunBuf[ runp++ ] = pos; color = 1;
	 }
	else 
	 {
	 if (color != 0)
      { mRunBuf[ runp++ ] = pos; color = 0; }
     }
    pos++;
    val <<= 1;
    }
   
   }	// if remaining bits
   
   
 // Terminate line
 
 mRunBuf[ runp++ ] = pos;
 mRunBuf[ runp++ ] = pos; 

} // BitsToRuns()




// Output the end-of-image code and flush the buffer
// returns the compressed length
int Term( boolean endImage )
{
  int	bitsleft = mBitsLeft,
          		codew = mCodeWord,
          		outp = mOutPtr;
			   
			   
if (endImage || mG4Comp)
 {
 int i = mNumTermEOLS;
 
 while (--i >= 0)
  {
  codew <<= 12; codew++;
  if (mKParm != 0) // if group 3 w/ K factor, write the tag bit after the end-of-line
   {codew <<= 1; codew++; bitsleft--;}
   
  
   bitsleft -= 12;
  
  if (bitsleft <= 0)
   {
   mOutBuf[ outp++ ] = (byte)(codew >> 8-bitsleft); 
   mOutBuf[ outp++ ] = (byte)(codew >> -bitsleft); 
   bitsleft += 16;
   }
  }
 }

if (bitsleft < 16)
 {codew <<= bitsleft; 
  mOutBuf[ outp++ ] = (byte)(codew >> 8); 
  
  if (bitsleft < 8)
   mOutBuf[ outp++ ] = (byte)(codew); 

 }

 mOutStream.SetBufOffset( outp );
 
 mCompLen = mOutStream.GetOutputOffset( ) - mCompLen;
 
 mOutPtr = outp;
 
 return mCompLen;

}	// Term()


// Merge src1 and src2 runs into single line or copy src1 to dest.
// USE: Run same number of lines in both buffers, then call Combine lines
//
void CombineLines( boolean outputing )
{

 if (mLinesMerged == 0)	// Just store run to merge buffer
  {
  if (!outputing)
   {
   mLinesMerged++;
   short[] temp = mMergeBuf;
   mMergeBuf = mRunBuf;
   mRunBuf = temp;	// Current line is now held in mMergeBuf
   }
  else
   mLinesMerged = 0;
  
  return;
  }
 
 if (outputing)		// Differentiate the merge string
  {
  DiffLines( mMergeBuf, mOldBuf, mMergeOutBuf );
  
  // Move the output buffer for merged lines to the input buffer
  short[] temp = mMergeBuf;
  mMergeBuf = mMergeOutBuf;
  mMergeOutBuf = temp;
  
  }
  
 MergeLines( mRunBuf, mMergeBuf, mMergeOutBuf ); 
 
 if (outputing)
  {
  // Swap the output for the run buffer
  short[] temp = mRunBuf;
  mRunBuf = mMergeOutBuf;
  mMergeOutBuf = temp;
  mLinesMerged = 0;
  }
 else	// Move the output buffer for merged lines to the input buffer
  {
  short[] temp = mMergeBuf;
  mMergeBuf = mMergeOutBuf;
  mMergeOutBuf = temp;
  }

}


// Combine strings into outrun string
// Make sure there is enough room for these strings in the output buffer
void MergeLines( short[] runbuf, short[] prevrun, short[] outrun ) 
{
int nrunct = 1,		// Will skip entry 0
	  prunct = 1,
    outRunIdx = 1;
boolean done = false;
int width = mWidth;

// runbuf and prevrun hold alternating run start/end positions, 
// both have the same structure.

short newBlkStart = runbuf[ nrunct++ ];
short newBlkEnd = runbuf[ nrunct++ ];

short oldBlkStart = prevrun[ prunct++ ];
short oldBlkEnd = prevrun[ prunct++ ];
     
      
outer:
while (!done)
 {
 if (newBlkStart < oldBlkStart)			/* new black starts first */
  {
  outrun[ outRunIdx++ ] = newBlkStart;			/* lay it down */
  if (newBlkEnd < oldBlkStart)	/* blackplop */
   {						/* lay it down also */
   if (newBlkEnd >= width)
    {done = true; break;}
    
   outrun[ outRunIdx++ ] = newBlkEnd;
   newBlkStart = runbuf[ nrunct++ ];
   newBlkEnd = runbuf[ nrunct++ ];
   continue;
   }
  }
 else		/* old black starts <= new black line */
  {
  outrun[ outRunIdx++ ] = oldBlkStart;
  if (oldBlkEnd < newBlkStart)	/* blackplop */
   {
   if (oldBlkEnd < width)
    {
    outrun[ outRunIdx++ ] = oldBlkEnd;
    oldBlkStart = prevrun[ prunct++ ];
    oldBlkEnd = prevrun[ prunct++ ];
    }
   else
    {done = true; break;}
    
   continue;
   }
  }

 do
  {
  if (oldBlkEnd > newBlkEnd)
   {
   /* When processing gets here, then either old black has gone past */
   /* new black or a match between old and new black has been found  */
   if (oldBlkEnd >= width)
    {done = true; break outer;}

   do	// Skip ahead in new runs to find the first run that reaches past old black
    {
    newBlkStart = runbuf[ nrunct++ ];
    newBlkEnd = runbuf[ nrunct++ ];
    } while (newBlkEnd <= oldBlkEnd);
   
   /* check for new run starting past old black */
   if (oldBlkEnd < newBlkStart)
    {
    if (oldBlkEnd >= width)
     {done = true; break outer;}
    
    outrun[ outRunIdx++ ] = oldBlkEnd;
    oldBlkStart = prevrun[ prunct++ ];			/* copy unique run */
    oldBlkEnd = prevrun[ prunct++ ];
      
    continue outer;
    }
   } /* if */

  if (newBlkEnd >= width)
    {done = true; break outer;}

  // Skip ahead in old runs to find first run that reaches past new black
  do	
   {
   oldBlkStart = prevrun[ prunct++ ];
   oldBlkEnd = prevrun[ prunct++ ];
   }
   while (oldBlkEnd <= newBlkEnd);
  } while (newBlkEnd >= oldBlkStart);
     
 if (newBlkEnd >= width)
  {done = true; continue;}

 outrun[ outRunIdx++ ] = newBlkEnd;			/* copy unique run */
     
 newBlkStart = runbuf[ nrunct++ ];
 newBlkEnd = runbuf[ nrunct++ ];
   
 } //end for outer while loop 	Terminate line
 
 outrun[ outRunIdx++ ] = (short)width;
 outrun[ outRunIdx++ ] = (short)width; 

} // MergeLines()


// Differentiate two strings of white and black runs into outrun.
//
void DiffLines( short[] runbuf, short[] prevrun, short[] outrun ) 
{
int nrunct = 1,		// Will skip entry 0
	  prunct = 1,
    outRunIdx = 1;
int width = mWidth;

// runbuf and prevrun hold alternating run start/end positions, 
// both have the same structure.

short newBlkStart = runbuf[ nrunct++ ];
short newBlkEnd = runbuf[ nrunct++ ];

short oldBlkStart = prevrun[ prunct++ ];
short oldBlkEnd = prevrun[ prunct++ ];
     
      
while (true)	// Loop until the old line reaches the end
 {
 if (newBlkStart < oldBlkStart)
  {
  outrun[ outRunIdx++ ] = newBlkStart;		
  if (newBlkEnd < oldBlkStart)	
   {
   outrun[ outRunIdx++ ] = newBlkEnd;
   newBlkStart = runbuf[ nrunct++ ];
   newBlkEnd = runbuf[ nrunct++ ];
   continue;
   }
  else
   outrun[ outRunIdx++ ] = oldBlkStart;
  }
 else
 if (oldBlkEnd < newBlkStart)
   {
   oldBlkStart = prevrun[ prunct++ ];
   oldBlkEnd = prevrun[ prunct++ ];
   continue;
   }
  
 // There is some mismatching region between these 2 strings
 if (oldBlkEnd >= width)
  break;  
 
 // Skip ahead in new runs to find the first run that reaches past old black
 while (newBlkEnd <= oldBlkEnd)
  {
  newBlkStart = runbuf[ nrunct++ ];
  newBlkEnd = runbuf[ nrunct++ ];
  }
  
 if (newBlkStart < oldBlkEnd)
  newBlkStart = oldBlkEnd;
  
 oldBlkStart = prevrun[ prunct++ ];
 oldBlkEnd = prevrun[ prunct++ ];
 
 } // While Loop
 
 // Terminate line
 outrun[ outRunIdx++ ] = (short)width;
 outrun[ outRunIdx++ ] = (short)width;
 
} // DiffLines

}
