package com.dalsavia.vtj;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Output stream backed either by a growing byte array (raf null) or by a buffer window over a
 * RandomAccessFile. Seeking back allows earlier bytes to be patched.
 */
public class SeekableArrayOutStream extends OutputStream {
  RandomAccessFile raf;
  byte[] dataBuf;
  int writeOffset;  // relative seek offset
  int bufferSize;
  int bytesInBuf;
  /**
   * In file mode, dataBuf holds bytesInBuf valid bytes starting at file position fileOffset.
   */
  int fileOffset;   // in random access mode, has number of flushed output bytes
  int streamSize;   // current size of output file
  int minRoom;      // minimum amount of new room to allocate
  
  static final int kStandardSize = 0x2000;
  
  SeekableArrayOutStream(RandomAccessFile raf, int initialSize) {
    this.raf = raf;
    this.bufferSize = initialSize;
    minRoom = 0x0800;
    if (initialSize!=0) dataBuf = new byte[initialSize];
  }
  
  // tell whether we are using the RandomAccessFile, or the memory byte array
  public boolean isFile() { return raf!=null; }
  
  // returns the size of the current data buffer
  public int GetBufferSize() { return bufferSize; }

  // returns the total number of bytes in the output at the current
  // time, where the client then calls SetBufOffset() or seek()
  // to set a new position
  // in RAF file mode, returns the file's delarative stream size,
  // which tracks the file's size as it grows beyond the current
  // buffer's worth of data
  public int GetOutputSize() { return (raf==null) ? bytesInBuf : streamSize; }
  
  // return the current relative write offset in the data buffer
  // if in RAF mode, will be from 0 to bufferSize (since this 
  // instance will flush the data whenever the buffer is filled)
  public int GetBufOffset()
  {
    return writeOffset;
  }
  
  // set the current relative write offset in the data buffer
  public void SetBufOffset( int newOffset ) {
    writeOffset = newOffset;
    // Moving past the end counts the skipped bytes as written.
    if (writeOffset>bytesInBuf)
      bytesInBuf = writeOffset;
  }
  
  // return the current write offset in the output stream
  public int GetOutputOffset() { return fileOffset + writeOffset; }
  
  // returns the current data buffer
  public byte[] GetBuffer() { return dataBuf; }
  
  public void seek( int offset ) throws Exception {
    if (raf!=null) {
      // check if the target is within the current output buffer,
      // and just adjust the write offset if so
      if (bytesInBuf!=0) 
        if (offset>=fileOffset && offset<=(fileOffset + bytesInBuf)) {
          writeOffset = offset - fileOffset;
          return;
        } else {
          // if we have file output data pending, flush it now
          flush();
        }
      // jump to a different offset in the file
      raf.seek((long)offset);
      fileOffset = offset;
      writeOffset = 0;
    } else {
      // In memory mode, seeking past the buffer grows it. bytesInBuf grows only when bytes are
      // written.
      writeOffset = offset;
      // insure that we can move to the specified offset
      // by allocating room in the underlying buffer array
      // if necessary
      if (writeOffset>=bufferSize)
        InsureRoom(offset - bufferSize + minRoom); // room for base offset + a bit more
    }
  }
  
  /**
   * In file mode, a lack of room flushes the buffer, which resets the write position to 0. A
   * request larger than the buffer replaces it with a bigger one after the flush, so no data is
   * lost.
   */
  public boolean InsureRoom(int roomNeeded) throws IOException {
    if (raf!=null) {
      if ((writeOffset + roomNeeded)>bufferSize) {
        // we are in insure room mode, but the main buffer is now fully occupied
        // so flush it to the serial output file if there's any data
        flush();
        // if the client asked for a block that's longer than the standard
        // main buffer size, allocate the space now
        // note! that this method alters the output position and
        // may cause data to be written to the stream
        if (roomNeeded>bufferSize) {
          byte[] newBuf = new byte[roomNeeded];
          if (newBuf==null) return false;
          dataBuf = newBuf;
          bufferSize = roomNeeded;
        }
      }
    } else {
      if ((writeOffset + roomNeeded)>bufferSize) {
        int newSize = (bufferSize + bufferSize)>>2;
        // At least the requested room is always allocated, and the bytesInBuf bytes already held
        // are copied across.
        if (newSize<(writeOffset + roomNeeded))
          newSize = (writeOffset + roomNeeded);
        byte[] newBuf = new byte[newSize];
        if (newBuf==null) return false;  // allocation failed
        if (dataBuf!=null)
          System.arraycopy(dataBuf, 0, newBuf, 0, bytesInBuf);
        dataBuf = newBuf;
        bufferSize = newSize;
      }
    }
    return true;
  }
  
  public void write(int b) throws IOException {
    if (raf!=null) {
      if (bufferSize==0)
        InsureRoom(kStandardSize);  // make sure we have a buffer
      // A full buffer is flushed before the byte is stored.
      if (writeOffset==bufferSize)
        flush();      // buffer full means it's flush time
      dataBuf[writeOffset++] = (byte)b;
      if (writeOffset>bytesInBuf) {
        bytesInBuf = writeOffset;
        // streamSize records the highest position reached, so rewriting earlier bytes never
        // shrinks it.
        if (fileOffset + bytesInBuf>streamSize)
          streamSize = fileOffset + bytesInBuf;
      }
    } else {
      if (writeOffset>=bufferSize)
        InsureRoom(1);
      dataBuf[writeOffset++] = (byte)b;
      if (writeOffset>bytesInBuf)
        bytesInBuf = writeOffset;
    }
  }
  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }
  public void write(byte[] b, int off, int len) throws IOException {
    if (raf!=null) {
      if (bufferSize==0)
        InsureRoom(kStandardSize);  // make sure we have a buffer
      int wrsize;
      // Copies as much as fits, then flushes and continues from the start of the buffer.
      while (len>0) {
        wrsize = bufferSize - writeOffset;
        if (wrsize>len) wrsize = len;
        System.arraycopy(b, off, dataBuf, writeOffset, wrsize);
        writeOffset += wrsize; off+=wrsize; len-=wrsize;
        if (writeOffset>bytesInBuf)
          bytesInBuf = writeOffset;
        if (len>0)
          flush();
      }
      if (fileOffset + bytesInBuf>streamSize)
        streamSize = fileOffset + bytesInBuf;
    } else {
      if ((writeOffset + len)>bufferSize)
        InsureRoom(len);
      System.arraycopy(b, off, dataBuf, writeOffset, len);
      writeOffset += len;
      if (writeOffset>bytesInBuf)
        bytesInBuf = writeOffset;
    }
  }
  
  /**
   * Writes len zero bytes at the current position, chunked and flushed in the same way as write.
   */
  public void clear( int len ) throws IOException {
    if (raf!=null) {
      if (bufferSize==0)
        InsureRoom(kStandardSize);  // make sure we have a buffer
      int wrsize,i;
      while (len>0) {
        wrsize = bufferSize - writeOffset;
        if (wrsize>len) wrsize = len;
        for (i=writeOffset; i<(writeOffset+wrsize); i++) dataBuf[i] = 0;
        writeOffset += wrsize; len-=wrsize;
        if (writeOffset>bytesInBuf)
          bytesInBuf = writeOffset;
        if (len>0)
          flush();
      }
      if (fileOffset + bytesInBuf>streamSize)
        streamSize = fileOffset + bytesInBuf;
    } else {
      if ((writeOffset + len)>bufferSize)
        InsureRoom(len);
      for (int i=writeOffset; i<(writeOffset+len); i++) dataBuf[i] = 0;
      writeOffset += len;
      if (writeOffset>bytesInBuf)
        bytesInBuf = writeOffset;
    }
  }

  public void flush() throws IOException {
    if (raf!=null) {
      // Does nothing in memory mode, where the data stays in dataBuf. In file mode the buffer is
      // reused for the next region of the file.
      if (bytesInBuf==0) return;    // nothing to do
      raf.write(dataBuf, 0, bytesInBuf);
      // now adjust file output offset
      fileOffset += bytesInBuf;
      if (fileOffset>streamSize)
        streamSize = fileOffset;
      bytesInBuf = 0;
      writeOffset = 0;    // jump back to the begining of the data buffer
    }
  }
  public void close() throws IOException {
    if (raf!=null) {
      flush();
      raf.close();
      // After close, raf is null, so a second close does nothing.
      raf = null;   // flag for closed
    }
  }
}
