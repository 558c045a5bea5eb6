/*
 * Builds a TIFF header for a single-strip CCITT Group 4 fax image inside a seekable in-memory
 * output stream. The constructor reserves a fixed block for the IFD entries and an extra data
 * area, writes the file header when the image starts at offset zero, and positions the stream at
 * the IFD. TIFFFaxHeader then fills the entries, CloseHeader writes the entry count and next-IFD
 * link and seeks to where the compressed data goes, and SetCompDataSize patches the strip byte
 * count once the data size is known.
 */
package com.dalsavia.vtj;

class TIFFWriter {
   /**
    * Each IFD entry takes 12 bytes: tag (2), type (2), count (4) and value or offset (4).
    */
   final static int kTAGSIZE         = 12;

   /**
    * These are TIFF field type codes, not byte sizes; SizeOfTIFFType maps them to sizes.
    */
   final static int kTIFFASCIISIZE   = 2;
   final static int kTIFFSHORTSIZE   = 3;
   final static int kTIFFLONGSIZE    = 4;
   final static int kTIFFRATIONALSIZE= 5;

   final static int kDEFAULTNUMTAGS  = 12;
   final static int kDEFAULTDATASIZE = 16;

   SeekableArrayOutStream outStream;
   int headerStartOffset;
   int endHeaderPos;
   boolean outIntel;
   int headerDataPos;
   int numTags;
   int byteCountsOffset;
   int maxNumTag;
   /**
    * Sticky error: once non-null, PutSwap, PutOffSwap, WriteTag and WriteDataTag write nothing
    * more.
    */
   String errMsg;

   byte[] TIFFHeaderBuf=new byte[4];

   // Here to write tiff head
   TIFFWriter(SeekableArrayOutStream s, int maxTags, int maxDataSize, boolean isIntelTIFF) {
      if (maxTags == 0)
         maxTags = kDEFAULTNUMTAGS;
      if (maxDataSize == 0)
         maxDataSize = kDEFAULTDATASIZE;
      outStream = s;
      maxNumTag = maxTags;
      headerStartOffset = s.GetOutputOffset();
      outIntel= isIntelTIFF;
      errMsg = null;
      numTags = 0;
      // With defaults and a first image, 12 * 12 + 2 + 4 + 8 = 158, so extra tag data starts at
      // 158 and endHeaderPos, where image data begins, is 158 + 16 = 174.
      headerDataPos = maxTags * kTAGSIZE  // room for the tags
         + 2  // size of tag count
         + 4;  // next IFD offset 0
      if (headerStartOffset == 0)
         headerDataPos += 8; // header if it is the first image
      endHeaderPos = headerDataPos + maxDataSize;
      try     {
         s.InsureRoom(endHeaderPos);
         s.clear(endHeaderPos);  // allocate enough room for full header
         s.seek(headerStartOffset);
      } catch (Exception e)   {
         errMsg = "Write error to output file";
      }
      headerDataPos += headerStartOffset;
      endHeaderPos += headerStartOffset; // position of header payload in output buffer
      if (headerStartOffset == 0) {
         PutSwap(isIntelTIFF ? 'I' : 'M', 1);   // The file header
         PutSwap(isIntelTIFF ? 'I' : 'M', 1);
         PutSwap(42, 2);
         PutSwap(8, 4);
         // From here on headerStartOffset marks the IFD start, which follows the 8-byte file
         // header.
         headerStartOffset = 8;
      }
   }
   
   // TIFF fax writing methods
   void TIFFFaxHeader(int w, int h, int xResFax, int yResFax, int photometric) {
      SetTag(254, kTIFFLONGSIZE, 0);                     // newsubfiletype
      SetTag(256, kTIFFLONGSIZE, w);                     // ImageWidth
      SetTag(257, kTIFFLONGSIZE, h);                     // ImageLength aka h
      SetTag(258, kTIFFSHORTSIZE, 1);                    // BitsPerSample
      SetTag(259, kTIFFSHORTSIZE, 4);                    // Compression CCITT Group 4 aka T6
      SetTag(262, kTIFFSHORTSIZE, photometric);          // PhotometricInterpretation: 1 for min is black
      SetTag(273, kTIFFLONGSIZE, endHeaderPos);          // StripOffsets offset of data
      SetTag(277, kTIFFSHORTSIZE, 1);                    // samples per pixel should be 1 for black and white
      SetTag(278, kTIFFLONGSIZE, h);                     // RowsPerStrip all in one
      SetTag(279, kTIFFLONGSIZE, 0);                     // StripByteCounts  set this later when we know how big the compressed data is.
      // Points at the 4-byte value field of the StripByteCounts entry just written; with the IFD
      // at 8 and 10 tags, 8 + 2 + 120 - 4 = 126.
      byteCountsOffset = headerStartOffset + 2 + numTags * kTAGSIZE - 4; // remember this for later.

      WriteDataTag(282, kTIFFRATIONALSIZE, 1);           // XResolution
      // The rational is stored as numerator xResFax over denominator 1, taking 8 bytes, so the
      // data area advances by 8.
      PutOffSwap(headerDataPos, xResFax, 4);
      PutSwap(1, 4);
      headerDataPos += 8;

      WriteDataTag(283, kTIFFRATIONALSIZE, 1);           // YResolution
      PutOffSwap(headerDataPos, yResFax, 4);
      PutSwap(1, 4);
      headerDataPos += 8;
   }

   void CloseHeader() {
      PutOffSwap(headerStartOffset, numTags, 2);
      // The 4-byte next-IFD offset sits right after the last entry; zero ends the chain.
      int p = headerStartOffset + 2 + numTags * kTAGSIZE;
      PutOffSwap(p, 0, 4);    // indicate no other images in file 

      try {
         // Leaves the stream where StripOffsets says the compressed data starts.
         outStream.seek(endHeaderPos);
      } catch (Exception e)     {
         errMsg = "Seek error to output file";
      }
   }

   void SetCompDataSize(int byteCount) {
      if (byteCountsOffset != 0)
         PutOffSwap(byteCountsOffset, byteCount, 4); 
      byteCountsOffset = 0; // do it once
   }

   String GetErrMessage() {return errMsg;}

   void SetTag(int t, int type, int value) {
      WriteTag(t, type, 1, value);
   }

   void WriteTag(int t, int type, int count, int value) {
      if (errMsg != null)
         return;
      if (numTags >= maxNumTag) {
         errMsg = "Too many tags";
         return;
      }
      int p = headerStartOffset + 2 + kTAGSIZE * numTags;
      PutOffSwap(p, t, 2);
      PutSwap(type, 2);
      PutSwap(count, 4);
      if (type == kTIFFSHORTSIZE) {
         // A count of 2 packs two shorts into the value field, high half first.
         if (count == 2) {
            PutSwap(value >> 16, 2);
            PutSwap(value & 0xffff, 2);
         }
         else
            PutSwap(value, 2);
      }
      else
         PutSwap(value, 4);
      numTags++;
   }

   void WriteDataTag(int t, int type, int count) {
      int itemSize = SizeOfTIFFType(type);
      int size = count * itemSize;
      if (errMsg != null)
         return;
      // The entry's value is the current data area offset; the caller must write the data there
      // and then advance headerDataPos.
      if (headerDataPos + size > endHeaderPos)
         errMsg = "Not enough room in TIFF header";
      else
         WriteTag(t, type, count, headerDataPos);
   }

   int SizeOfTIFFType(int type) {
      switch (type)
      {
      case kTIFFSHORTSIZE:
         return 2;
      case kTIFFLONGSIZE:     
         return 4;
      case kTIFFRATIONALSIZE: // 8 bytes
         return 8;
      default:
         return 1;  // one byte per item
      }
   }

   void PutOffSwap(int ofs, int value, int count) {
      if (errMsg != null)
         return;
      try {
         outStream.seek(ofs);
      } catch (Exception e)     {
         errMsg = "Seek error to output file";
      }
      // If the seek failed, errMsg is already set and this call returns at once.
      PutSwap(value, count);
   }

   void PutSwap(int value, int count) {
      if (errMsg != null)
         return;
      int i, pos, step;
      // Intel order stores the low byte first; Motorola fills from the end, so 42 written as 2
      // bytes becomes 00 2A.
      if (outIntel)
      {
         step = 1;
         pos = 0;
      }
      else
      {
         step = -1;
         pos = count - 1;
      }
      for (i = count; --i >= 0; )
      {
         TIFFHeaderBuf[pos] = (byte)value;
         value >>= 8;
         pos += step;
      }
      try     {
         outStream.write(TIFFHeaderBuf, 0, count);
      } catch (Exception e)     {
         errMsg = "Write error to output file";
      }
   }
}
