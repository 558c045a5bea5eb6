/*
 * Decodes TIFF images (Group 3 and Group 4 fax, modified Huffman, LZW, PackBits, uncompressed and
 * JPEG strips) and passes GIF and JPEG files to the AWT toolkit, producing scaled and rotated rows
 * for AWT ImageConsumers. A source is attached with setInput or setMemInput, which sizes
 * dataBuffer and parses the first page through setPage and ReadTIFFHeader. setSizes then picks the
 * zoom, colour model and row buffers, startDraw maps a destination rectangle back to source rows
 * and columns, and startProduction decodes the image one strip row at a time. One-bit rows become
 * run boundaries in runBuffer, which LimitRunsAndOutput clips and passes to ScaleRow or BWScale;
 * deeper rows land in decodedRow and go through ScaleLZWRow, Scale8BitRow or Scale24BitRow to
 * OutGreyLine or Out24BitLine. Files longer than memoryLimit that can be reopened are read through
 * a 64 KB window (streamingMode), with swap, seekToOffset, readMoreData and moreCompData sharing
 * dataBuffer, bytesRead and bufferBase.
 */
package com.dalsavia.viewer;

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

/**
 * Implements the ImageProducer protocol directly. Consumers are held in a Vector, and each decoded
 * output row is sent to every registered consumer in turn, so they all see the same rows in the
 * same order.
 */
class TiffDecoder implements ImageProducer {

    /* Compression types */

    static final int COMPRESSION_HUFFMAN = 3;
    /**
     * Internal compression codes. They differ from the TIFF Compression tag values, which
     * ReadTIFFHeader translates: tag value 1 becomes COMPRESSION_UNCOMP, 5 becomes COMPRESSION_LZW
     * and 32773 becomes COMPRESSION_PACKBITS. COMPRESSION_HUFFMAN and CODE_THREE share the value
     * 3.
     */
    static final int COMPRESSION_G4 = 4;
    static final int COMPRESSION_UNCOMP = 5;
    static final int COMPRESSION_LZW = 6;
    static final int COMPRESSION_JPEG = 7;
    static final int COMPRESSION_PACKBITS = 8;
    static final int COMPRESSION_PNG = 9;
    static final int COMPRESSION_RLE = 10;
    static final int COMPRESSION_HPGL = 11;

    /**
     * startProduction sends every compression it does not name explicitly, including
     * COMPRESSION_HUFFMAN, to DecodeG3. Only COMPRESSION_G3 makes DecodeG3 search for the next
     * end-of-line code after a damaged line.
     */
    static final int COMPRESSION_G3 = 0;
    static final int CODE_ONE = 1;
    static final int CODE_TWO = 2;
    static final int CODE_THREE = 3;
    static final int CODE_FOUR = 4;
    static final int CONST_FIVE = 5;

    /**
     * Default for memoryLimit: the largest file length, in bytes, that allocBuf loads into a
     * single array. Longer sources that can be reopened are read through a BLOCK_SIZE window
     * instead.
     */
    static final int MAX_IN_MEMORY = 512000;
    /**
     * Size of the streaming window. In streamingMode, dataBuffer holds file bytes bufferBase up to
     * bufferBase + BLOCK_SIZE, and each strip buffer holds at most this many bytes plus two.
     */
    static final int BLOCK_SIZE = 65536;
    /**
     * When a requested position lies this far or more past bufferBase, swap seeks straight to
     * 32768 bytes before it instead of advancing one block.
     */
    static final int MAX_BLOCK = 131072;
    /**
     * The per strip column LZW tables have 1 << 12 entries each, which follows from this limit.
     */
    static final int MAX_LZW_BITS = 12; /* maximum length of LZW code */

    static final boolean DEBUG = false;
    static final String emptyText = "";
    static final String blankText = "";

    static boolean htmlDetection = false;   // set to true to get HTML detection
    /**
     * Static, so one setting applies to every decoder instance in the JVM.
     */
    static int memoryLimit = MAX_IN_MEMORY;

    /* States */

    int bitsPerSample, compression, rowsPerStrip, samplesPerPixel;
    /**
     * stripHeight holds the width in pixels of one strip column (TileWidth, tag 322, defaulting to
     * imageWidth), and stripsAcross holds the number of such columns. bytesPerRow is the number of
     * packed bytes in one row of one column, and rowsPerStrip is the strip or tile length in rows.
     */
    int stripsAcross, stripHeight, stripsDown, totalStrips, bytesPerRow;
    /**
     * littleEndian selects the byte order used by swap. externalDecode marks GIF and JPEG files,
     * which the AWT toolkit draws instead of the strip decoders.
     */
    boolean littleEndian, reversedOrder, transparencyEnabled, externalDecode;
    /**
     * byteCountsOffset is the file position of the StripByteCounts array. imageType starts as
     * samplesPerPixel and becomes 3 when setSizes chooses RGB output for smoothed non-bilevel
     * images.
     */
    int byteCountsOffset, imageType;

    /**
     * Once pagesKnown is set, pageIndex holds the page count found by walking the IFD chain, or 0
     * if that walk failed. twoDimensional comes from bit 0 of T4Options, and horizontalPredictor
     * is set by Predictor 2.
     */
    boolean pagesKnown, twoDimensional, horizontalPredictor;

    boolean bgrOrder;
    /**
     * With fastLzw, a single-column LZW strip is decoded whole by FastDecodeLZW. halfScale halves
     * the vertical zoom in ScaleLZWRow, and resumeRequired marks an in-memory read left unfinished
     * by a stop. eofReached means fileLength is the exact length rather than a guess.
     */
    boolean bilevel, macOs, fastLzw, halfScale, resumeRequired, eofReached;
    /**
     * fullyRead is set once seekToOffset or FinishReading has drained the source to its end.
     * keepBuffer records that the data came from a reused cache buffer.
     */
    boolean fullyRead, keepBuffer;
    Vector consumers;

    /**
     * When set, rows are not sent to consumers, and the observer is notified in their place.
     */
    boolean skipRowOutput;
    /**
     * TIFF PhotometricInterpretation. A value of 1 inverts the grey levels in setSizes, and
     * BuildColorModel also stores the result of CheckForGrayTable here.
     */
    int photometric;
    /**
     * True when dataBuffer is a BLOCK_SIZE window over the file rather than the whole file.
     * allocBuf sets it and freeBufs clears it.
     */
    boolean streamingMode;
    /**
     * Set by FillOrder 2. Strip bytes are then bit-reversed with FlipBytes before decoding.
     */
    boolean reverseBits;
    /**
     * Position in dataBuffer of the low byte of the FillOrder value. FinishReading rewrites that
     * byte to 1 after the strips have been reversed in place; 0 means there is nothing to rewrite.
     */
    int fillOrderOffset;
    /**
     * Set in the constructor from the java.vendor property. They select alternative paths in
     * RenderUsingJava, Out24BitLine and startProduction.
     */
    boolean microsoftVm, netscapeVm;

    /**
     * Their meaning depends on the mode setSizes chooses. In smooth mode blankRow is filled with
     * whiteColor. In non-smooth mode whiteRow holds whiteColor and blankRow holds fillValue, the
     * black index.
     */
    byte[] blankRow;
    byte[] whiteRow;
    /**
     * outputRow accumulates weighted coverage for smooth scaling. decodedRow holds the unpacked
     * samples of one row, or of a whole strip with fastLzw. scaledRow holds a finished byte row,
     * mirrored when needed.
     */
    byte[] outputRow, decodedRow, scaledRow;
    /**
     * RGB output row for imageType 3. It is sized to the longer of pixelWidth and destHeight plus
     * 5, so rotated columns fit.
     */
    int[] rgbRow;
    /**
     * Each column's runs are closed by repeated end positions, so readers may step past the last
     * real pair. Pairs are stored as black start followed by black end.
     */
    short[] runBuffer, referenceRuns;  // run boundaries of the current and the reference line
    /**
     * Palette index used for white in the current output colour model.
     */
    byte whiteColor;
    /**
     * Index written for black pixels in non-smooth bilevel output. It is swapped with whiteColor
     * when the image is inverted.
     */
    byte fillValue;
    /**
     * When fillIndex is not 0, Scale8BitRow replaces output bytes equal to 0 with it, so pixels
     * that land on index 0 are drawn with another index. It is 1 for white-is-zero grey, or the
     * palette entry closest to entry 0.
     */
    byte fillIndex;
    /**
     * When set, white is kept off index 0. setSizes gives white index 1 or 2, and BuildColorModel
     * moves the colour of entry 0 to another index.
     */
    boolean whiteIsZero;
    /**
     * imageWidth and imageHeight are in source pixels, with imageHeight doubled when doubleRows is
     * set. destWidth and destHeight are the scaled size after rotation.
     */
    int imageWidth, imageHeight, destWidth, destHeight;
    /**
     * setSizes rounds scaledWidth to the nearest pixel and truncates scaledHeight.
     */
    int scaledHeight, scaledWidth;
    /**
     * Clipped size, in destination pixels, of the area passed to startDraw.
     */
    int visibleWidth, visibleHeight;
    /**
     * Always 256 entries when built here, since every palette index is expanded to one byte.
     */
    byte[] redPalette, greenPalette, bluePalette;
    Toolkit tk;
    Image decodedImage;
    ColorModel colorModel, sourceColorModel;
    /**
     * FastDecodeLZW's table. For each code it stores the length of the code's string and the
     * offset in decodedRow where an earlier copy of that string starts.
     */
    short[] lzwPrefixLength;
    int[] lzwPrefixOffset;
    /**
     * Mask for row padding in DecodeUncomp. A value of 0 means rows are byte aligned with no extra
     * padding.
     */
    int uncompPad;

    /**
     * Horizontal resolution in dots per inch, after conversion from centimetres. It is 200 when
     * the file gives none.
     */
    int resolutionDpi;
    /**
     * Per strip column LZW tables for DecodeLZW, with 4096 entries per column. lzwSuffix holds the
     * last byte of each code's string and lzwBackLink the code of its prefix. lzwStack holds, in
     * reverse, the bytes of a string still waiting to be emitted.
     */
    byte[] lzwStack, lzwSuffix;
    short[] lzwBackLink;
    /**
     * moreCompData sets this to the amount a decoder must subtract from its byte position after
     * the data was moved. It is 0 when the whole file is in memory.
     */
    int bufferShift;
    /**
     * The exact length when eofReached is set. Otherwise it is the current buffer size, replaced
     * by bytesRead once the end of the stream is seen.
     */
    int fileLength;
    /**
     * concatenatedJpeg is the JPEG stream handed to the toolkit for old-style JPEG TIFFs. It is
     * either a new array or dataBuffer itself.
     */
    byte[] dataBuffer, concatenatedJpeg;

    int runCount, rowsOutput, zoomScale = 0;
    boolean rendering, grabbingPixels, outOfMemory;
    String errorMessage;

    int bufferLimit, runIndex, bytesRead;
    int pageIndex, pageCountHint, rowOffset, rowWeight;
    int expandBits, expandOffset, scaleAccumulator;
    int rowCount, outputStart, rowLimit;
    int scanlineStride, pixelWidth;
    int bufferBase, dataLimit;
    int sourceColumnStart, sourceColumnEnd, sourceRowStart, rowsToDecode;
    int currentRow;
    int rleCursor, rleRunRemaining;
    int[] bitCounts, bytePositions, bitBuffers, outline;
    int[] lzwNextCode, lzwCodeSize, lzwPrefixCursor;
    int stripIndex, stripIndexCursor;
    int[] stripStarts, stripEnds;
    byte[][] stripBuffers;
    int[] stripOffsets, stripByteCounts;
    byte[] preservedBuffer;
    byte[] firstBlock;
    byte[] embeddedData;
    int embeddedOffset, embeddedLength;
    byte[] bitReverseTable;
    StreamCipher decryptor;
    boolean encrypted, keyConfigured;
    short[] huffmanTable = new short[2048];
    byte displayOrientation, orientation;
    boolean flipHorizontal, invertColors;
    boolean nearestNeighbor, resetAccumulator, useScaledRows, doneFlag;
    boolean doubleRows, jpegHeader, tiffHeaderFound;
    URL sourceUrl;
    RandomAccessFile randomFile;
    InputStream input;
    ImageObserver observer;
    boolean headerParsed, licensed, stopRequested;
    int reservedValue, reservedSize, reservedIndex;

    URLCache cache;

    public void addConsumer(ImageConsumer cons) {
        consumers.addElement(cons);
    }

    void allocBuf() {
        if (encrypted) {
            decryptor.NewFile();
            if (bytesRead != 0) {
                decryptor.Decrypt(dataBuffer, 0, 0, bytesRead);
            }
        }
        if (dataBuffer == null) {
            for (; ;)
            try {
                if (fileLength <= memoryLimit || (sourceUrl == null && randomFile == null)) {
                    dataBuffer = new byte[fileLength + 4];
                    break;
                }
                streamingMode = true;
                dataBuffer = new byte[BLOCK_SIZE];
                preservedBuffer = dataBuffer;
                break;
            }
            catch (OutOfMemoryError e) {
                if (! URLCache.ClearCache()) {
                    errorMessage = "Not enough memory to load image";
                    return;
                }
            }
        }
        pagesKnown = false;
        setPage(1);
    }

    void AllocTIFFBufs() {
        firstBlock = null;
        if (compression != COMPRESSION_JPEG) {
            bitCounts = new int[stripsAcross];
            bitBuffers = new int[stripsAcross];
            bytePositions = new int[stripsAcross];
            if (compression == COMPRESSION_LZW) {
                lzwCodeSize = new int[stripsAcross];
                lzwPrefixCursor = new int[stripsAcross];
                lzwNextCode = new int[stripsAcross];
            } else {
                outline = new int[stripsAcross];
            }
            if (streamingMode) {
                stripBuffers = new byte[stripsAcross][];
                stripStarts = new int[stripsAcross];
                stripEnds = new int[stripsAcross];
            }
        } else {
            preservedBuffer = null;
            bytePositions = new int[stripsAcross];
            bitBuffers = new int[stripsAcross];
        }
        headerParsed = true;
    }

    void BuildColorModel(int offset, int paletteSize, int ordering) throws Exception {
        if (offset != 0 && samplesPerPixel == 1) {
            if (paletteSize == 0) {
                paletteSize = 1 << bitsPerSample;
            }
            if (ordering != 4) {
                redPalette = new byte[256];
                greenPalette = new byte[256];
                bluePalette = new byte[256];
                int cursor = offset;
                for (int i=0; i<paletteSize; i++) {
                    int thisRed, thisGreen, thisBlue;
                    switch (ordering) {
                        case 1:
                            thisBlue = swap(cursor, 1);
                            thisGreen = swap(cursor + 1, 1);
                            thisRed = swap(cursor + 2, 1);
                            cursor += 4;
                            break;
                        case 2:
                            thisRed = swap(cursor++, 1);
                            thisGreen = swap(cursor++, 1);
                            thisBlue = swap(cursor++, 1);
                            break;
                        case 3:
                            thisBlue = swap(cursor++, 1);
                            thisGreen = swap(cursor++, 1);
                            thisRed = swap(cursor++, 1);
                            break;
                        default:
                            thisRed = swap(cursor, 2) >> 8;
                            thisGreen = swap(cursor + (paletteSize<<1), 2) >> 8;
                            thisBlue = swap(cursor + (paletteSize<<2), 2) >> 8;
                            cursor += 2;
                            break;
                    }
                    redPalette[i] = (byte)thisRed;
                    greenPalette[i] = (byte)thisGreen;
                    bluePalette[i] = (byte)thisBlue;
                }
            }
            bilevel = false;
            if (paletteSize == (1<<bitsPerSample)) {
                int grayResult = CheckForGrayTable(redPalette, greenPalette, bluePalette);
                if (grayResult < 2) {
                    bilevel = true;
                    photometric = grayResult;
                }
            }
            if (whiteIsZero) {
                fillIndex = 1;
            }
            if (! bilevel) {
                if (whiteIsZero) {
                    if (paletteSize != 256) {
                        redPalette[255] = redPalette[0];
                        greenPalette[255] = greenPalette[0];
                        bluePalette[255] = bluePalette[0];
                        fillIndex = -1;
                    } else {
                        FindClosestToZero();
                    }
                }
                sourceColorModel = new IndexColorModel(8, 256, redPalette, greenPalette, bluePalette);
            }
        } else {
            if (samplesPerPixel == 3) {
                sourceColorModel = ColorModel.getRGBdefault();
            }
        }
    }

    void BWScale() throws OutOfMemoryError {
        int srcIndex = 0, destX = 0, direction = 1;
        int rowWidth = this.scaledWidth, numRuns = this.runCount;
        if ((scaleAccumulator -= this.zoomScale) > 0) {
            return;
        }
        if (currentRow < 0) {
            do {
                currentRow++;
            } while ((currentRow <= 0) && ((scaleAccumulator += 65536) <= 0));
            if (currentRow <= 0) {
                return;
            }
            currentRow--;
        }
        if (currentRow >= rowCount) {
            scaleAccumulator += 65536;
            return;
        }

        if (displayOrientation > 0 && displayOrientation <= 2)
            direction = -1;
        if (flipHorizontal)
            direction = -direction;
        if (sourceColumnStart != 0) {
            for (srcIndex = 1; --numRuns >= 0; srcIndex += 2) {
                if (runBuffer[srcIndex] < sourceColumnStart)
                    continue;
                srcIndex--;
                if (runBuffer[srcIndex] < sourceColumnStart)
                    runBuffer[srcIndex] = (short)sourceColumnStart;
                break;
            }
            numRuns++;
            this.runCount = numRuns;
            if (direction > 0)
                destX = outputStart;
            else
                destX = rowWidth - rowLimit;
        }

        for (; --numRuns >= 0; srcIndex++) {
            int blackStart = (runBuffer[srcIndex] * this.zoomScale + 32768) >> 16;
            int runLength = blackStart - destX;
            if (runLength > 0) {
                if (direction > 0)
                    System.arraycopy(whiteRow, 0, scaledRow, destX, runLength);
                else
                    System.arraycopy(whiteRow, 0, scaledRow, rowWidth - blackStart, runLength);
            } else
                blackStart = destX;
            destX = (runBuffer[++srcIndex] * this.zoomScale + 32768) >> 16;
            runLength = destX - blackStart;
            if (runLength > 0) {
                if (direction > 0)
                    System.arraycopy(blankRow, 0, scaledRow, blackStart, runLength);
                else
                    System.arraycopy(blankRow, 0, scaledRow, rowWidth - destX, runLength);
            } else if (runLength == 0) {

                // a run narrower than one output pixel still marks one pixel
                if (runBuffer[srcIndex] != runBuffer[srcIndex - 1]) {
                    destX++;
                    if (direction > 0)
                        scaledRow[blackStart] = fillValue;
                    else if (destX < rowWidth) {
                        scaledRow[rowWidth - destX] = fillValue;
                    }
                }
            } else
                destX = blackStart;
        }
        if (direction < 0) {
            int runLength = rowWidth - destX - outputStart;
            if (runLength > 0) {
                System.arraycopy(whiteRow, 0, scaledRow, outputStart, runLength);
            }
        } else {
            int runLength = rowLimit - destX;
            if (runLength > 0) {
                System.arraycopy(whiteRow, 0, scaledRow, destX, runLength);
            }
        }

        do {
            doneFlag = false;

            for (int i = 0; i < this.consumers.size(); i++) {
                ImageConsumer consumer = (ImageConsumer) consumers.elementAt(i);
                switch (displayOrientation) {
                    case 0:
                        consumer.setPixels(0, currentRow, visibleWidth, 1, this.colorModel, scaledRow, outputStart, scanlineStride);
                        break;
                    case 1:
                        consumer.setPixels(currentRow, 0, 1, visibleHeight, this.colorModel, scaledRow, outputStart, 1);
                        break;
                    case 2:
                        if (currentRow == 0) {
                            consumer.setPixels(0, 0, 1, visibleHeight, colorModel, this.whiteRow, 0, 1);
                        }
                        consumer.setPixels(0, visibleHeight - currentRow - 1, visibleWidth, 1, this.colorModel, scaledRow, outputStart, scanlineStride);
                        break;
                    case 3:
                        consumer.setPixels(visibleWidth - currentRow - 1, 0, 1, visibleHeight, this.colorModel, scaledRow, outputStart, 1);
                        break;
                    default:
                        break;
                }
            }

            if (!this.doneFlag) {
                if (observer == null || this.stopRequested) {
                    throw new OutOfMemoryError();
                }
                observer.imageUpdate(null, 0, 0, 0, 0, 0);
            }
        } while (++currentRow < rowCount && ((scaleAccumulator += 65536) <= 0));
    }

    int CheckForGrayTable(byte[] red, byte[] green, byte[] blue) {
        int errs = 0;
        int numPal = 1<<bitsPerSample;
        for (int i=0; i<numPal; i++) {
            int thisGray = i;
            for (int bit=bitsPerSample; bit<8; bit+= bitsPerSample) {
                thisGray = (thisGray<<bitsPerSample) | i;
            }
            byte gray = (byte) (errs == 1 ? thisGray : 255 - thisGray);
            if (gray != red[i] || gray != green[i] || gray != blue[i]) {
                if (++errs > 1) {
                    return errs;
                }
                i--;
            }
        }
        return errs;
    }

    void ConvertToRuns(byte[] buf, int bufCursor) {
        byte state = 0;
        short limit = (short)imageWidth;
        short counter = 0;
        int numRuns = 0;
        short runs[] = this.runBuffer;
        while (counter < limit) {
            byte bits = buf[bufCursor++];
            bits ^= state;
            if (bits == 0) {
                counter += 8;
                continue;
            }
            for (int i=8; --i>=0;) {
                if (bits < 0) {
                    runs[numRuns++] = counter;
                    state ^= (byte)(~0);
                    bits ^= (byte)(~0);
                    if (bits == 0) {
                        counter += (i+1);
                        break;
                    }
                }
                counter++;
                bits <<= 1;
            }
        }
        while (--numRuns >= 0) {
            if (runs[numRuns] < limit)
                break;
        }
        numRuns++;
        runs[numRuns] = limit;
        numRuns++;
        if ((numRuns & 1) != 0) {
            this.runBuffer[numRuns++] = limit;
        }
        this.runIndex = numRuns;
        LimitRunsAndOutput();
    }

    void CopyTIFFData(byte[] dest, int destAddr, int srcAddr, int numBytes) throws Exception {
        if (streamingMode) {
            while (numBytes > 0) {
                if (srcAddr < bufferBase) {
                    if ((firstBlock != null) && (srcAddr < BLOCK_SIZE)) {
                        int subRange = BLOCK_SIZE - srcAddr;
                        if (subRange > numBytes) {
                            subRange = numBytes;
                        }
                        System.arraycopy(firstBlock, srcAddr, dest, destAddr, subRange);
                        numBytes -= subRange;
                        destAddr += subRange;
                        srcAddr += subRange;
                        continue;
                    }
                    seekToOffset(srcAddr);
                }
                if ((srcAddr >= bufferBase) && (srcAddr < bufferBase + BLOCK_SIZE)) {
                    if (bytesRead < (bufferBase + BLOCK_SIZE)) {
                        readMoreData(bufferBase + BLOCK_SIZE, true);
                    }
                    int subRange = bufferBase + BLOCK_SIZE - srcAddr;
                    if (subRange > numBytes) {
                        subRange = numBytes;
                    }
                    System.arraycopy(dataBuffer, srcAddr-bufferBase, dest, destAddr, subRange);
                    numBytes -= subRange;
                    destAddr += subRange;
                    srcAddr += subRange;
                }
                if (numBytes > 0) {
                    seekToOffset(srcAddr);
                }

            }
            return;
        }
        readMoreData(srcAddr + numBytes, false);
        System.arraycopy(dataBuffer, srcAddr, dest, destAddr, numBytes);
    }

    void DecodeG3(int row) throws Exception {
        int bits = this.bitBuffers[row];
        int bitCount = this.bitCounts[row];
        int pos = this.bytePositions[row];
        int limit = this.bufferLimit;
        boolean twoDimLine = false;
        if (this.twoDimensional) {
            // shift until an end-of-line prefix is at the top
            while ((bits & 0xFFE00000) != 0) {
                bits <<= 1;
                if (--bitCount <= 0) {
                    bitCount += 16;
                    if (pos > limit) {
                        if (pos >= this.dataLimit)
                            continue;
                        limit = moreCompData(pos);
                        pos -= this.bufferShift;
                    }
                    bits |= ((dataBuffer[pos++] & 255) << 8 | dataBuffer[pos++] & 255) << (16-bitCount);
                }
            }
        }
        if ((bits & 0xFFE00000) == 0) {
            bits <<= 11;
            bitCount -= 11;
            int state = 0;
            for (;;) {
                refill: {
                    if (bitCount <= 0) {
                        bitCount += 16;
                        if (pos > limit) {
                            if (pos >= this.dataLimit)
                                break refill;
                            limit = moreCompData(pos);
                            pos -= this.bufferShift;
                        }
                        bits |= ((dataBuffer[pos++] & 255) << 8 | dataBuffer[pos++] & 255) << (16-bitCount);
                    }
                }
                if (state == 2) {
                    break;
                }
                if (state == 1) {
                    twoDimLine = bits >= 0;
                    state = 2;
                } else if (bits < 0) {
                    state = twoDimensional ? 1 : 2;
                } else if (bits == 0 && pos >= this.dataLimit) {
                    break;
                }
                bits <<= 1;
                bitCount--;
            }
            if (twoDimLine) {
                bitBuffers[row] = bits;
                bitCounts[row] = bitCount;
                bytePositions[row] = pos;
                bufferLimit = limit;
                DecodeG4(row);
                return;
            }
        }
        short position = (short)(row*stripHeight);
        int end = position+stripHeight;
        int color = 0;
        int runIdx = this.runIndex;

        while (position < end) {
            int runLength;
            do {
                int code;
                if ((bits & 0xF0000000) == 0) {
                    code = (bits >> 18 | 0x400) & ~1;
                } else {
                    code = bits >> 22 & 0x3FE;
                }
                short entry = this.huffmanTable[code + color];
                if (entry == 0) {
                    position = (short)(end + 1);
                    break;
                }
                runLength = entry >> 4 & 0xFFF;
                int length = entry & 0xF;
                bits <<= length;
                refillRun: {
                    if ((bitCount -= length) <= 0) {
                        bitCount += 16;
                        if (pos > limit) {
                            if (pos >= this.dataLimit)
                                break refillRun;
                            limit = moreCompData(pos);
                            pos -= this.bufferShift;
                        }
                        bits |= ((dataBuffer[pos++] & 255) << 8 | dataBuffer[pos++] & 255) << (16-bitCount);
                    }
                }
                position += runLength;
            } while (runLength >= 64);

            this.runBuffer[runIdx++] = position;
            color ^= 1;
        }
        if (position != end) {
            position = (short)end;
            this.runBuffer[runIdx-1] = position;
            if (this.compression == COMPRESSION_G3) {
                while ((bits & 0xFFE00000) != 0) {
                    bits <<= 1;
                    if (--bitCount <= 0) {
                        bitCount += 16;
                        if (pos > limit) {
                            if (pos >= this.dataLimit)
                                continue;
                            limit = moreCompData(pos);
                            pos -= this.bufferShift;
                        }
                        bits |= ((dataBuffer[pos++] & 255) << 8 | dataBuffer[pos++] & 255) << (16-bitCount);
                    }
                }
            }
        }

        align: {
            // modified Huffman lines start on a byte boundary
            if (this.compression == COMPRESSION_HUFFMAN) {
                int skip = bitCount & 7;
                bits <<= skip;
                if ((bitCount -= skip) <= 0) {
                    bitCount += 16;
                    if (pos > limit) {
                        if (pos >= this.dataLimit)
                            break align;
                        limit = moreCompData(pos);
                        pos -= this.bufferShift;
                    }
                    bits |= ((dataBuffer[pos++] & 255) << 8 | dataBuffer[pos++] & 255) << (16-bitCount);
                }
            }
        }

        this.runBuffer[runIdx++] = position;
        this.runBuffer[runIdx++] = position;
        this.runBuffer[runIdx++] = position;
        this.runBuffer[runIdx++] = position;
        if ((runIdx&1)!=0) {
            this.runBuffer[runIdx++] = position;
        }

        this.bitBuffers[row] = bits;
        this.bitCounts[row] = bitCount;
        this.bytePositions[row] = pos;
        this.bufferLimit = limit;
        this.runIndex = runIdx;
    }

    void DecodeG4(int row) throws Exception {
        int horizontalRuns = 0;
        int bits = bitBuffers[row];
        int bitCount = bitCounts[row];
        int pos = bytePositions[row];
        int limit = bufferLimit;
        int refIdx = outline[row];
        int runIdx = this.runIndex;
        outline[row] = runIdx;
        int position = row*this.stripHeight;
        int end = position+this.stripHeight;
        int color = 0;
        int refEdge = referenceRuns[refIdx++];
        lines:
        while (true) {
            refill: {
                if (bitCount <= 0) {
                    bitCount += 16;
                    if (pos > limit) {
                        if (pos >= this.dataLimit) {
                            break refill;
                        }
                        limit = moreCompData(pos);
                        pos -= this.bufferShift;
                    }
                    bits |= ((dataBuffer[pos++]&255)<<8|dataBuffer[pos++]&255)<<(16-bitCount);
                }
            }
            if (bits < 0) {
                // V0
                bits <<= 1;
                bitCount--;
            } else {
                int shifted1;
                if ((shifted1 = bits << 1) < 0) {
                    // VR1 / VL1
                    refEdge++;
                    int shifted2;
                    if ((shifted2 = shifted1 << 1) >= 0) {
                        refEdge -= 2;
                    }
                    bits = shifted2 << 1;
                    bitCount -= 3;
                } else {
                    int shifted2;
                    if ((shifted2 = shifted1 << 1) < 0) {
                        // horizontal mode: two runs taken from the Huffman table
                        bits = shifted2 << 1;
                        bitCount -= 3;
                        while (true) {
                            int code;
                            if ((bits & 0xF0000000) == 0) {
                                code = (bits >> 18 | 0x400) & ~1;
                            } else {
                                code = bits >> 22 & 0x3FE;
                            }
                            short entry = this.huffmanTable[code + color];
                            if (entry == 0) {
                                position = end;
                            } else {
                                int runLength = entry >> 4 & 0xFFF;
                                int length = entry & 0xF;
                                bits <<= length;
                                refillRun: {
                                    if ((bitCount -= length) <= 0) {
                                        bitCount += 16;
                                        if (pos > limit) {
                                            if (pos >= this.dataLimit) {
                                                break refillRun;
                                            }
                                            limit = moreCompData(pos);
                                            pos -= this.bufferShift;
                                        }
                                        bits |= ((dataBuffer[pos++]&255)<<8|dataBuffer[pos++]&255)<<(16-bitCount);
                                    }
                                }
                                position += runLength;
                                if (runLength >= 64) {
                                    continue;
                                }
                            }
                            this.runBuffer[runIdx++] = (short)position;
                            color ^= 1;
                            if ((horizontalRuns ^= 1) == 0) {
                                if (position >= refEdge) {
                                    if (position >= end) {
                                        break;
                                    }
                                    do {
                                        refIdx++;
                                        refEdge = referenceRuns[refIdx++];
                                    } while (position >= refEdge);
                                }
                                continue lines;
                            }
                        }
                        break;
                    }
                    int shifted3;
                    if ((shifted3 = shifted2 << 1) < 0) {
                        // pass mode
                        bits = shifted3 << 1;
                        position = referenceRuns[refIdx++];
                        refEdge = referenceRuns[refIdx++];
                        if (refEdge != 0) {
                            bitCount -= 4;
                            continue;
                        }
                        break;
                    }
                    int shifted4;
                    if ((shifted4 = shifted3 << 1) < 0) {
                        // VR2 / VL2
                        refEdge += 2;
                        int shifted5;
                        if ((shifted5 = shifted4 << 1) >= 0) {
                            refEdge -= 4;
                            refIdx -= 2;
                            if (refIdx < 0) {
                                refIdx += 2;
                            }
                        }
                        bits = shifted5 << 1;
                        bitCount -= 6;
                    } else {
                        if ((bits = shifted4 << 1) >= 0) {
                            // unsupported code: drop the rest of the line
                            position = end;
                            runIdx = 0;
                            this.runBuffer[runIdx++] = (short)position;
                            break;
                        }
                        // VR3 / VL3
                        refEdge += 3;
                        int shifted5;
                        if ((shifted5 = bits << 1) >= 0) {
                            refEdge -= 6;
                            refIdx -= 2;
                            if (refIdx < 0) {
                                refIdx += 2;
                            }
                        }
                        bits = shifted5 << 1;
                        bitCount -= 7;
                    }
                }
            }
            color ^= 1;
            if (refEdge < 0) {
                runIdx = 0;
                refEdge = (short)end;
            }
            this.runBuffer[runIdx++] = (short)refEdge;
            position = refEdge;
            refEdge = referenceRuns[refIdx++];
            if (refEdge > position) {
                continue;
            }
            if (position >= end) {
                break;
            }
            do {
                refIdx++;
                refEdge = referenceRuns[refIdx++];
            } while (position >= refEdge);
        }
        if (position != end) {
            position = end;
            this.runBuffer[runIdx-1] = (short)position;
            if (runIdx>=2 && this.runBuffer[runIdx-2]>position) {
                this.runBuffer[runIdx-2] = (short)position;
            }
        }
        this.runBuffer[runIdx++] = (short)position;
        this.runBuffer[runIdx++] = (short)position;
        this.runBuffer[runIdx++] = (short)position;
        this.runBuffer[runIdx++] = (short)position;
        if ((runIdx&1)!=0) {
            this.runBuffer[runIdx++] = (short)position;
        }
        this.bitBuffers[row] = bits;
        this.bitCounts[row] = bitCount;
        this.bytePositions[row] = pos;
        this.bufferLimit = limit;
        this.runIndex = runIdx;
    }

    void DecodeLZW(int strip) throws Exception {
        int bits = bitBuffers[strip];
        int bitCount = bitCounts[strip];
        int pos = bytePositions[strip];
        int limit = bufferLimit;
        int codeSize = lzwCodeSize[strip];
        int stackTop = lzwPrefixCursor[strip];
        int nextCode = lzwNextCode[strip];
        int dst = strip*bytesPerRow*samplesPerPixel;
        int dstEnd = dst+bytesPerRow*samplesPerPixel;
        // each strip owns a 4096 entry slice of the shared tables
        int base = strip<<12;
        int clearCode = base+256;
        int endCode = base+257;
        int mask = (1<<codeSize)-1;
        int maxCode = base+mask;
        boolean failed = false;

        while (true) {
            if (stackTop <= base) {
                int code = (bits>>bitCount&mask)+base;
                if ((bitCount-=codeSize)<=0) {
                    if (pos>limit) {
                        limit = moreCompData(pos);
                        pos-=this.bufferShift;
                        if (pos>limit) {
                            failed = true;
                            break;
                        }
                    }
                    bitCount+=16;
                    bits = bits<<16|(dataBuffer[pos++]&255)<<8|dataBuffer[pos++]&255;
                }

                int readCode = code;
                if (code>endCode) {
                    if (code>=nextCode) {
                        if (code>nextCode) {
                            failed = true;
                            break;
                        }
                        this.lzwStack[stackTop++] = this.lzwSuffix[nextCode-1];
                        code = this.lzwBackLink[nextCode];
                    }
                    for (; code>endCode; code = this.lzwBackLink[code]) {
                        this.lzwStack[stackTop++] = this.lzwSuffix[code];
                    }
                } else {
                    if (code==clearCode) {
                        nextCode = endCode;
                        bitCount += codeSize-9;
                        codeSize = 9;
                        mask = (1<<codeSize)-1;
                        maxCode = base+mask;
                        continue;
                    }
                    if (code == endCode) {
                        failed = true;
                        break;
                    }
                }

                this.lzwSuffix[nextCode] = (byte)code;
                if (++nextCode>=maxCode) {
                    if (codeSize>=MAX_LZW_BITS) {
                        failed = true;
                        break;
                    }
                    codeSize++;
                    mask += mask+1;
                    maxCode = base+mask;
                    bitCount--;
                }
                this.lzwBackLink[nextCode] = (short)readCode;
                this.decodedRow[dst++] = (byte)code;
                if (dst < dstEnd) {
                    continue;
                }
            } else {
                decodedRow[dst++] = this.lzwStack[--stackTop];
                if (dst < dstEnd) {
                    continue;
                }
            }
            break;
        }
        if (failed) {
            while (dst < dstEnd) {
                decodedRow[dst++] = 0;
            }
        }
        bitBuffers[strip] = bits;
        bitCounts[strip] = bitCount;
        bytePositions[strip] = pos;
        bufferLimit = limit;
        lzwCodeSize[strip] = codeSize;
        lzwPrefixCursor[strip] = stackTop;
        lzwNextCode[strip] = nextCode;
    }

    void DecodePackbits(int strip) throws Exception {
        int pos = bytePositions[strip];
        int limit = bufferLimit;
        short dst = (short)(strip*bytesPerRow*samplesPerPixel);
        short dstEnd = (short)(dst+bytesPerRow*samplesPerPixel);
        int count = 0;
        byte repeated = 0;

        if (bitsPerSample > 1) {
            rows:
            while (dst < dstEnd) {
                if (pos > limit) {
                    if (pos >= dataLimit) {
                        while (dst < dstEnd) {
                            decodedRow[dst++] = 0;
                        }
                        break;
                    }
                    limit = moreCompData(pos);
                    pos -= this.bufferShift;
                }
                int header = dataBuffer[pos++];
                if (header >= 0) {
                    // literal bytes
                    do {
                        if (pos > limit) {
                            if (pos >= dataLimit) {
                                while (dst < dstEnd) {
                                    decodedRow[dst++] = 0;
                                }
                                break rows;
                            }
                            limit = moreCompData(pos);
                            pos -= this.bufferShift;
                        }
                        decodedRow[dst++] = dataBuffer[pos++];
                    } while (--header >= 0 && dst < dstEnd);
                    continue;
                }
                if (header != -128) {
                    byte value = dataBuffer[pos++];
                    do {
                        decodedRow[dst++] = value;
                    } while (++header <= 0 && dst < dstEnd);
                }
            }
        } else {
            short run = (short)(strip*stripHeight*samplesPerPixel);
            short runEnd = (short)(run+stripHeight*samplesPerPixel);
            byte color = 0;
            int runIdx = this.runIndex;
            while (run < runEnd) {
                if (pos>limit) {
                    if (pos>=dataLimit)
                        break;
                    limit = moreCompData(pos);
                    pos-=this.bufferShift;
                }
                if (count==0) {
                    count = dataBuffer[pos++];
                    if (count>=0) {
                        count++;
                    } else {
                        if (count==-128) {
                            continue;
                        }
                        count--;
                        repeated = dataBuffer[pos++];
                        if ((repeated^color)==0) {
                            run += -count<<3;
                            count = 0;
                            continue;
                        }
                    }
                }
                byte value;
                if (count>0) {
                    count--;
                    value = dataBuffer[pos++];
                } else {
                    count++;
                    value = repeated;
                }
                byte changes = (byte)(value^color);
                if (changes==0) {
                    run+=8;
                    continue;
                }
                int bit = 8;
                while (--bit >= 0) {
                    if (changes<0) {
                        if (run<runEnd)
                            runBuffer[runIdx++] = run;
                        color^=0xff;
                        changes^=0xffffffff;
                    }
                    run++;
                    changes<<=1;
                }
            }
            runBuffer[runIdx++] = runEnd;
            runBuffer[runIdx++] = runEnd;
            runBuffer[runIdx++] = runEnd;
            runBuffer[runIdx++] = runEnd;
            if ((runIdx&1)!=0)
                runBuffer[runIdx++] = runEnd;
            runIndex = runIdx;
        }
        bytePositions[strip] = pos;
        bufferLimit = limit;
    }

    void DecodeRLE(int strip) throws Exception {
        int pos = bytePositions[strip];
        int limit = bufferLimit;
        int cursor = rleCursor;
        int width = stripHeight;
        byte mask = (byte)(bitsPerSample==4?15:255);
        int shift = bitsPerSample==4?4:0;
        if (this.rleRunRemaining==0) {
            rleCursor = 0;
            while (cursor<width) {
                if (pos>limit) {
                    if (pos>=dataLimit)
                        break;
                    limit = moreCompData(pos);
                    pos-=this.bufferShift;
                }
                int count = dataBuffer[pos++]&255;
                int value = dataBuffer[pos++]&255;
                int bitShift = shift;
                if (count>0) {
                    // encoded run
                    while (--count>=0&&cursor<width) {
                        decodedRow[cursor++] = (byte)(value>>bitShift&mask);
                        bitShift^=shift;
                    }
                    continue;
                }
                if (value>2) {
                    // absolute run, padded to an even number of bytes
                    int remaining = value;
                    int byteCount;
                    if (shift==0) {
                        byteCount = remaining;
                    } else {
                        byteCount = remaining+1>>1;
                    }
                    while (--remaining>=0&&cursor<width) {
                        if (bitShift==shift) {
                            if (pos>limit) {
                                if (pos>=dataLimit)
                                    break;
                                limit = moreCompData(pos);
                                pos-=bufferShift;
                            }
                            value = dataBuffer[pos++];
                        }
                        decodedRow[cursor++] = (byte)(value>>bitShift&mask);
                        bitShift^=shift;
                    }
                    pos+=byteCount&1;
                    continue;
                }
                switch (value) {
                    case 1:
                        pos = dataLimit;
                        continue;
                    case 2:
                        if (pos>limit) {
                            if (pos>=this.dataLimit)
                                continue;
                            limit = moreCompData(pos);
                            pos-=bufferShift;
                        }
                        rleCursor = cursor+dataBuffer[pos++];
                        this.rleRunRemaining = dataBuffer[pos++];
                        if (this.rleCursor>width)
                            rleCursor = width;
                        if (this.rleRunRemaining!=0)
                            break;
                        while (cursor<this.rleCursor) {
                            decodedRow[cursor++] = 0;
                        }
                        rleCursor = 0;
                        continue;
                    default:
                        continue;
                }
                break;
            }
        }
        while (cursor<width) {
            decodedRow[cursor++] = 0;
        }
        if (rleRunRemaining != 0)
            this.rleRunRemaining--;
        bytePositions[strip] = pos;
        bufferLimit = limit;
    }

    void DecodeUncomp(int strip) throws Exception {
        int pos = bytePositions[strip];
        int limit = bufferLimit;
        short dst = (short)(strip*bytesPerRow*samplesPerPixel);
        short dstEnd = (short)(dst+bytesPerRow*samplesPerPixel);
        if (bitsPerSample >1) {
            if (bgrOrder) {
                while (dst<dstEnd) {
                    if ((pos+1)>limit) {
                        if (pos>=this.dataLimit) {
                            while (dst<dstEnd) {
                                decodedRow[dst++] = 0;
                            }
                            break;
                        }
                        limit = moreCompData(pos);
                        pos-=this.bufferShift;
                    }
                    decodedRow[dst++] = dataBuffer[pos+2];
                    decodedRow[dst++] = dataBuffer[pos+1];
                    decodedRow[dst++] = dataBuffer[pos];
                    pos+=3;
                }
            } else {
                while (dst<dstEnd) {
                    if (pos>limit) {
                        if (pos>=this.dataLimit) {
                            while (dst<dstEnd) {
                                decodedRow[dst++] = 0;
                            }
                            break;
                        }
                        limit = moreCompData(pos);
                        pos-=bufferShift;
                    }
                    decodedRow[dst++] = dataBuffer[pos++];
                }
            }
        } else {
            short run = (short)(strip*stripHeight*samplesPerPixel);
            short runEnd = (short)(run+stripHeight*samplesPerPixel);
            byte color = 0;
            int runIdx = this.runIndex;
            while (run<runEnd) {
                if (pos>limit) {
                    if (pos>=this.dataLimit) {
                        break;
                    }
                    limit = moreCompData(pos);
                    pos-=bufferShift;
                }
                byte changes = (byte)(dataBuffer[pos++]^color);
                if (changes == 0) {
                    run+=8;
                    continue;
                }
                int bit = 8;
                while (--bit >= 0) {
                    if (changes<0) {
                        if (run<runEnd)
                            runBuffer[runIdx++] = run;
                        color^=0xff;
                        changes^=0xffffffff;
                    }
                    run++;
                    changes<<=1;
                }
            }
            runBuffer[runIdx++] = runEnd;
            runBuffer[runIdx++] = runEnd;
            runBuffer[runIdx++] = runEnd;
            runBuffer[runIdx++] = runEnd;
            if ((runIdx&1)!=0) {
                runBuffer[runIdx++] = runEnd;
            }
            this.runIndex = runIdx;
        }
        pos += (uncompPad + 1 - this.bytesPerRow * this.samplesPerPixel & uncompPad);
        this.bytePositions[strip] = pos;
        this.bufferLimit = limit;
    }

    void ExpandPixels(byte[] src, int pos) {
        byte[] dst = this.decodedRow;
        int dpos = this.expandOffset;
        int dstEnd = dpos+imageWidth;
        int packed;
        if (!bilevel) {
            switch (expandBits) {
                default:
                    break;
                case 4:
                    while (dpos<dstEnd) {
                        packed = src[pos++];
                        dst[dpos++] = (byte)(packed>>4&0xF);
                        dst[dpos++] = (byte)(packed&0xF);
                    }
                    break;
                case 2:
                    while (dpos<dstEnd) {
                        packed = src[pos++];
                        dst[dpos++] = (byte)(packed>>6&3);
                        dst[dpos++] = (byte)(packed>>4&3);
                        dst[dpos++] = (byte)(packed>>2&3);
                        dst[dpos++] = (byte)(packed&3);
                    }
                    break;
                case 1:
                    while (dpos<dstEnd) {
                        packed = src[pos++];
                        for (int i=8; --i>=0; ) {
                            dst[dpos++] = (byte)(packed>>i&1);
                        }
                    }
                    break;
            }
        } else {
            switch (expandBits) {
                default:
                    break;
                case 4:
                    while (dpos<dstEnd) {
                        packed = src[pos++];
                        int high = packed&0xF0;
                        dst[dpos++] = (byte)(high | high>>4);
                        int low = packed&0xF;
                        dst[dpos++] = (byte)(low | low<<4);
                    }
                    break;
                case 2:
                    while (dpos<dstEnd) {
                        packed = src[pos++];
                        dst[dpos++] = (byte)(((packed>>6&3)*85));
                        dst[dpos++] = (byte)(((packed>>4&3)*85));
                        dst[dpos++] = (byte)(((packed>>2&3)*85));
                        dst[dpos++] = (byte)(((packed&3)*85));
                    }
                    break;
                case 1:
                    while (dpos<dstEnd) {
                        packed = src[pos++];
                        for (int i = 8;--i>=0;) {
                            dst[dpos++] = (byte)(-(packed>>i&1));
                        }
                    }
                    break;
            }
        }
    }

    void FastDecodeLZW(int rows) {
        int bits = bitBuffers[0];
        int bitCount = bitCounts[0];
        int pos = bytePositions[0];
        int limit = bufferLimit;
        int codeSize = 9;
        int nextCode = 257;
        int dst = 0;
        int dstEnd = bytesPerRow*rows*samplesPerPixel;
        int mask = (1<<codeSize)-1;
        boolean failed = false;
        try {
            while (true) {
                int code = bits>>bitCount&mask;
                if ((bitCount -= codeSize) <= 0) {
                    if (pos > limit) {
                        limit = moreCompData(pos);
                        pos -= bufferShift;
                        if (pos > limit) {
                            failed = true;
                            break;
                        }
                    }
                    bitCount += 16;
                    bits = bits<<16|(dataBuffer[pos++]&255)<<8|dataBuffer[pos++]&255;
                }

                short length;
                if (code <= 257) {
                    if (code >= 256) {
                        if (code == 256) {
                            nextCode = 257;
                            bitCount += codeSize-9;
                            codeSize = 9;
                            mask = (1<<codeSize)-1;
                            continue;
                        }
                        if (dst != dstEnd) {
                            failed = true;
                        }
                        break;
                    }
                    length = 1;
                    decodedRow[dst] = (byte)code;
                } else {
                    if (code >= nextCode) {
                        if (code > nextCode) {
                            failed = true;
                            break;
                        }
                        decodedRow[dst] = decodedRow[lzwPrefixOffset[code]];
                    }
                    // a string is a copy of earlier output
                    length = lzwPrefixLength[code];
                    System.arraycopy(decodedRow, lzwPrefixOffset[code], decodedRow, dst, length);
                }
                if (++nextCode >= mask) {
                    if (codeSize >= MAX_LZW_BITS) {
                        failed = true;
                        break;
                    }
                    codeSize++;
                    mask += mask+1;
                    bitCount--;
                }
                lzwPrefixLength[nextCode] = (short)(length+1);
                lzwPrefixOffset[nextCode] = dst;
                dst += length;
            }
        }
        catch (Exception e) {
            if (dst < dstEnd) {
                failed = true;
            }
        }
        if (failed) {
            while (dst < dstEnd) {
                decodedRow[dst++] = 0;
            }
        }
        bufferLimit = limit;
    }

    void FindClosestToZero() {
        int minDistance = Integer.MAX_VALUE;
        int palSize = 256;
        while (--palSize > 0) {
            int deltaR = (redPalette[0] & 255) - (redPalette[palSize] & 255);
            int distance = deltaR * 3 * deltaR;
            int deltaG = (greenPalette[0] & 255) - (greenPalette[palSize] & 255);
            distance += deltaG * 4 * deltaG;
            int deltaB = (bluePalette[0] & 255) - (bluePalette[palSize] & 255);
            distance += deltaB * 2 * deltaB;
            if (distance >= minDistance) {
                continue;
            }
            fillIndex = (byte)palSize;
            minDistance = distance;
            if (distance == 0) {
                break;
            }
        }
    }

    int FindJPEGRestartInterval(int offset, int length) {
        int maxHoriz = 1;
        int maxVert = 1;
        int frameWidth = this.imageWidth;
        boolean isLittleEndian = this.littleEndian;
        int end = length + offset;
        littleEndian = false; // JPEG markers are big-endian
        try {
            int i = offset;
            while (i < end) {
                if (swap(i++, 1) == 255) {
                    int marker = swap(i++, 1);
                    if (marker == 255) {
                        i--;
                        continue;
                    }
                    if (((marker >= 192) && (marker <= 195)) || ((marker >= 197) && (marker <= 203)) || ((marker >= 205) && (marker <= 207))) {
                        int frameHeight = swap(i + 3, 2);
                        if (frameHeight < imageHeight)
                            imageHeight = frameHeight;
                        frameWidth = swap(i + 5, 2);
                        if (frameWidth < this.imageWidth)
                            this.imageWidth = frameWidth;
                        int components = swap(i + 7, 1);
                        if (components == 1)
                            this.samplesPerPixel = 1;
                        i += 9;
                        while (--components >= 0) {
                            int sampling = swap(i, 1);
                            int horiz = sampling >> 4;
                            if (horiz > maxHoriz)
                                maxHoriz = horiz;
                            int vert = sampling & 15;
                            if (vert > maxVert)
                                maxVert = vert;
                            i += 3;
                        }
                        break;
                    }
                    if (marker == 221) {
                        // the stream already defines its own restart interval
                        littleEndian = isLittleEndian;
                        return 0;
                    }
                    if ((marker >= 208) && (marker <= 217)) {
                        continue;
                    }
                    i += swap(i, 2);
                }
            }
        } catch (Exception e) {
            littleEndian = isLittleEndian;
            return 0;
        }
        littleEndian = isLittleEndian;
        return ((frameWidth + 7 >> 3) + maxHoriz - 1) / maxHoriz * (((rowsPerStrip >> 3) + maxVert - 1) / maxVert);
    }

    void FinishReading() {
        try {
            if (streamingMode) {
                if (this.input != null && eofReached && this.bytesRead < this.fileLength && !fullyRead) {
                    seekToOffset(this.fileLength);
                }
                fullyRead = true;
                bytesRead = Integer.MAX_VALUE;
            } else if (!resumeRequired) {
                InsureAllRead();
                if (fillOrderOffset != 0) {
                    // the strips were bit-reversed in place, so the kept copy now has normal fill order
                    dataBuffer[fillOrderOffset] = 1;
                    fillOrderOffset=0;
                }
                if (cache != null) {
                    cache.data = dataBuffer;
                    cache.input = null;
                    cache.bytesRead = this.bytesRead;
                    cache.lengthKnown = this.eofReached;
                    cache.reused = true;
                    cache.contentLength = this.fileLength;
                    URLCache.ReUse(cache);
                    cache = null;
                }
            }
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (Exception e) {
            if (this.input != null) {
                try {
                    this.input.close();
                } catch (Exception e1) {}
                this.input = null;
            }
        }
    }

    void FlipBytes(int start, int len) throws Exception {
        int cursor;
        if (bitReverseTable == null) {
            bitReverseTable = new byte[256];
            for (int i=0; i<256; i++) {
                byte mask = 1;
                byte result = 0;
                byte iter = (byte)i;
                while (iter != 0) {
                    if (iter<0) {
                        result |= mask;
                    }
                    iter <<= 1;
                    mask <<= 1;
                }
                bitReverseTable[i] = result;
            }
        }
        if (start+len > this.bytesRead && !this.streamingMode) {
            readMoreData(start+len, false);
        }
        cursor = start;
        while (--len>=0) {
            dataBuffer[cursor] = this.bitReverseTable[dataBuffer[cursor]&255];
            cursor++;
        }
    }

    void freeBufs() {
        resumeRequired = false;
        bytesRead = 0;
        cache = null;
        encrypted = this.keyConfigured;
        keepBuffer = false;
        dataBuffer = null;
        concatenatedJpeg = null;
        preservedBuffer = null;
        firstBlock = null;
        streamingMode = false;
        bufferBase = 0;
        if (stripBuffers != null) {
            stripBuffers = null;
        }
    }

    int getOffset(int cursor, int valueOffset, int bytes, int count) throws Exception {
        if ((count*bytes) <= 4) {
            valueOffset = cursor + 8;
        } else {
            if (bytes == 2) {
                valueOffset = swap(cursor + 8, 4);
            }
        }
        return valueOffset;
    }

    void GetRGBValues(ColorModel model) {
        sourceColorModel = model;
        if (model instanceof java.awt.image.IndexColorModel) {
            IndexColorModel icm = (IndexColorModel)model;
            redPalette = new byte[256];
            greenPalette = new byte[256];
            bluePalette = new byte[256];
            icm.getReds(redPalette);
            icm.getGreens(greenPalette);
            icm.getBlues(bluePalette);
            if (invertColors) {
                for (int i=0; i<256; i++) {
                    redPalette[i] = (byte)~redPalette[i];
                    greenPalette[i] = (byte)~greenPalette[i];
                    bluePalette[i] = (byte)~bluePalette[i];
                }
            }
            if (whiteIsZero && this.imageType!=3) {
                FindClosestToZero();
                model = new IndexColorModel(8, 256, redPalette, greenPalette, bluePalette);
            }
        }
        if (this.imageType!=3) {
            colorModel = model;
            for (int i=0; i<consumers.size(); i++) {
                ((ImageConsumer) consumers.elementAt(i)).setColorModel(model);
            }
        }
    }

    int getZoom16Bit() {
        if (!headerParsed)
            return 65536;
        return this.zoomScale;
    }

    int getZoomPercent() {
        if (!headerParsed)
            return 100;
        return (this.zoomScale * resolutionDpi / 72 * 100 + 32768) >> 16;
    }

    void InitDecode() {
        if (compression!=COMPRESSION_JPEG && compression!=COMPRESSION_PNG && compression!=COMPRESSION_HPGL) {
            if (compression==COMPRESSION_LZW) {
                if (fastLzw) {
                    lzwPrefixLength = new short[1<<12];
                    lzwPrefixOffset = new int[1<<12];
                } else if (!externalDecode) {
                    lzwStack = new byte[stripsAcross<<12];
                    lzwSuffix = new byte[stripsAcross<<12];
                    lzwBackLink = new short[stripsAcross<<12];
                }
                if (bitsPerSample==1 && bilevel)
                    runBuffer = new short[imageWidth+stripsAcross<<3];
            } else {
                runBuffer = new short[imageWidth+stripsAcross<<3];
                referenceRuns = new short[imageWidth+stripsAcross<<3];
            }
        }
        bufferLimit = bytesRead-2;
        stripIndexCursor = 0;
    }

    void InitMultiBufs(int strip) {
        this.stripIndex = strip;
        this.dataBuffer = stripBuffers[strip];
        bufferLimit = stripEnds[strip]-stripStarts[strip];
        dataLimit = bufferLimit;
        if (bufferLimit > BLOCK_SIZE) {
            bufferLimit = BLOCK_SIZE;
        }
        bufferLimit-=2;
    }

    void InitScale() {
        scaleAccumulator = 65536;
        if (bitsPerSample == 1 && (compression != COMPRESSION_LZW || bilevel)
                && compression != COMPRESSION_JPEG
                && (compression != COMPRESSION_PNG || bilevel)) {

            rowWeight = ((whiteIsZero ? 254 : 255) * zoomScale) >> 16;
        } else {
            if (zoomScale > 65536) {
                rowWeight = zoomScale;
            } else {
                rowWeight = ((zoomScale>>2)*(zoomScale>>2))>>12;
            }
            if (halfScale)
                rowWeight>>=1;
            rowWeight = 254 * rowWeight >> 8;
        }
        resetAccumulator = true;
    }

    void InitStrip() throws Exception {
        int index = 0;
        int refEnd = stripHeight;
        rowOffset = 0;
        if (externalDecode)
            return;
        for (int i = 0; i < stripsAcross; i++) {
            int offset = stripOffsets[stripIndexCursor];
            int length = stripByteCounts[stripIndexCursor];
            if (compression == COMPRESSION_JPEG) {
                if (offset != 0) {
                    readMoreData(offset+length, false);
                }
                bytePositions[i] = offset;
                bitBuffers[i] = length;
                stripIndexCursor++;
                continue;
            }
            if (streamingMode) {
                int remaining = length;
                if (remaining > BLOCK_SIZE) {
                    remaining = BLOCK_SIZE;
                }
                if ((stripBuffers[i] == null) || (stripBuffers[i].length < remaining)) {
                    stripBuffers[i] = new byte[remaining+2];
                    if (stripBuffers[i] == null) {
                        throw new Exception("Not enough memory to load image");
                    }
                }
                stripStarts[i] = offset;
                stripEnds[i] = offset+length;
                length = remaining;
                int skip = 0;

                // reuse whatever part of the strip is already in the shared block
                if (preservedBuffer != null && offset >= bufferBase && offset <= bufferBase+BLOCK_SIZE) {
                    int available = bufferBase+BLOCK_SIZE-offset;
                    if (available > remaining) {
                        available = remaining;
                    }
                    dataBuffer = preservedBuffer;
                    readMoreData(offset+available, true);
                    System.arraycopy(preservedBuffer, offset-bufferBase, stripBuffers[i], 0, available);
                    remaining-=available;
                    skip+=available;
                    offset+=available;
                }

                dataBuffer = stripBuffers[i];
                if (remaining > 0) {
                    preservedBuffer = null;
                    seekToOffset(offset);
                    bufferBase = offset-skip;
                    readMoreData(offset+remaining, true);
                }

                offset = 0;
            }

            if (COMPRESSION_HPGL != compression) {
                if (reverseBits) {
                    FlipBytes(offset, length);
                    if (!streamingMode) {
                        stripByteCounts[stripIndexCursor] = 0;
                    }
                }

                int firstWord = 0;
                if (offset+4>bytesRead) {
                    bufferLimit = moreCompData(offset);
                }
                if (compression != COMPRESSION_UNCOMP && compression != COMPRESSION_PACKBITS && compression != COMPRESSION_PNG && compression != COMPRESSION_RLE) {
                    for (int j = 4; --j >= 0;) {
                        firstWord = firstWord<<8|(dataBuffer[offset++]&255);
                    }
                }
                bitBuffers[i] = firstWord;
                bitCounts[i] = 16;
                bytePositions[i] = offset;
                if (compression == COMPRESSION_LZW) {
                    lzwCodeSize[i] = 9;
                    bitCounts[i] = 23;
                    int tableBase = i<<12;
                    lzwPrefixCursor[i] = tableBase;
                    lzwNextCode[i] = tableBase+257;
                } else if (compression != COMPRESSION_UNCOMP && compression != COMPRESSION_PACKBITS && compression != COMPRESSION_PNG && compression != COMPRESSION_RLE) {
                    // the first reference line is all white
                    outline[i] = index;
                    for (int j = 4; --j >= 0;) {
                        referenceRuns[index++] = (short)refEnd;
                    }
                    refEnd+=stripHeight;
                }
                stripIndexCursor++;
            }
        }
    }

    void InsureAllRead() throws Exception {
        while (!eofReached || (bytesRead < fileLength)) {
            if (bytesRead == fileLength) {
                ResizeBuffer(fileLength+BLOCK_SIZE/2, false);
            }
            readMoreData(fileLength, false);
        }
    }

    ColorModel InvertColorModel(ColorModel model) {
        if (model instanceof java.awt.image.IndexColorModel && this.imageType!=3) {
            IndexColorModel altModel = (IndexColorModel)model;
            byte[] reds = new byte[256];
            byte[] greens = new byte[256];
            byte[] blues = new byte[256];
            altModel.getReds(reds);
            altModel.getGreens(greens);
            altModel.getBlues(blues);
            for (int i=0; i<256; i++) {
                reds[i] = (byte)~reds[i];
                greens[i] = (byte)~greens[i];
                blues[i] = (byte)~blues[i];
            }
            return new IndexColorModel(8, 256, reds, greens, blues);
        }
        return model;
    }

    boolean IsBilevel() {
        if (this.bitsPerSample==1 && (compression != COMPRESSION_LZW || bilevel) && compression != COMPRESSION_JPEG &&
                (compression != COMPRESSION_PNG || bilevel))
            return true;
        return false;
    }

    public boolean isConsumer(ImageConsumer imageconsumer) {
        return consumers.indexOf(imageconsumer) != -1;
    }

    void LimitRunsAndOutput() {
        int runLength = this.runIndex;
        if (runLength > 0) {
            runLength--;
            if ((runLength & 1) == 1)
                runLength--;
        }

        while (runLength > 0) {
            if (runBuffer[runLength] < this.sourceColumnEnd) {
                break;
            }
            runLength-=2;
        }

        runLength++;
        if (runBuffer[runLength] > sourceColumnEnd) {
            runBuffer[runLength] = (short)sourceColumnEnd;
            if (runBuffer[runLength-1] > sourceColumnEnd) {
                runBuffer[runLength-1] = (short)sourceColumnEnd;
            }
        }
        runLength++;
        this.runCount = runLength>>1;
        if (skipRowOutput) {
            observer.imageUpdate(null, 0, 0, 0, 0, 0);
        } else if (useScaledRows) {
            ScaleRow();
        } else {
            BWScale();
        }
        this.rowsOutput++;
        if (this.doubleRows) {
            rowsOutput++;
            if (skipRowOutput) {
                observer.imageUpdate(null, 0, 0, 0, 0, 0);
            } else if (useScaledRows) {
                ScaleRow();
            } else {
                BWScale();
            }
        }
    }

    int moreCompData(int srcAddr) throws Exception {
        int readAhead = srcAddr + 2;
        bufferShift = 0;
        if (streamingMode) {
            if (readAhead < BLOCK_SIZE) {
                return srcAddr;
            }
            // keep the last two bytes and load the next block of the strip behind them
            System.arraycopy(dataBuffer, BLOCK_SIZE-2, dataBuffer, 0, 2);
            bufferBase = stripStarts[stripIndex]+BLOCK_SIZE;
            if (bytesRead != bufferBase) {
                seekToOffset(bufferBase);
            }
            bufferBase-=2;
            stripStarts[stripIndex] = bufferBase;
            int blockLength = stripEnds[stripIndex]-stripStarts[stripIndex];
            dataLimit = blockLength;
            if (blockLength > BLOCK_SIZE) {
                blockLength = BLOCK_SIZE;
            }
            readMoreData(bufferBase+blockLength, true);
            bufferShift = BLOCK_SIZE-2;
            if (reverseBits) {
                FlipBytes(2, blockLength-2);
            }
            return blockLength-2;
        }
        readMoreData(readAhead, false);
        return bytesRead-2;
    }

    void Out24BitLine() throws Exception {
        int[] pixels = rgbRow;
        if (currentRow < 0) {
            currentRow++;
            return;
        }
        if (currentRow >= rowCount) {
            return;
        }
        if (this.invertColors) {
            int length = rowLimit; // the consumers read the row from outputStart on
            int[] inverted = new int[length];
            while (--length>=0) {
                inverted[length] = pixels[length]^0xFFFFFF;
            }
            pixels = inverted;
        }
        if (skipRowOutput) {
            this.observer.imageUpdate(null, 0, 0, 0, 2, 0);
            resetAccumulator = true;
            return;
        }
        doneFlag = false;
        for (int i = 0; i < consumers.size(); i++) {
            ImageConsumer consumer = (ImageConsumer) consumers.elementAt(i);
            switch (this.displayOrientation) {
                case 0:
                    consumer.setPixels(0, currentRow, visibleWidth, 1,
                            this.colorModel, pixels, outputStart, this.pixelWidth);
                    break;
                case 1:
                    if (netscapeVm && macOs && !reversedOrder) {
                        consumer.setPixels(currentRow*2+1, 0, 1, visibleHeight-1,
                                colorModel, pixels, outputStart, 1);
                        consumer.setPixels(currentRow*2, 0, 1, visibleHeight-1,
                                colorModel, pixels, outputStart, 1);
                        break;
                    }
                    consumer.setPixels(currentRow, 0, 1, visibleHeight,
                            this.colorModel, pixels, outputStart, 1);
                    break;
                case 2:
                    if (currentRow == 0 && !this.macOs) {
                        consumer.setPixels(0, 0, 1, visibleHeight, colorModel, blankRow, 0, 1);
                    }
                    consumer.setPixels(0, visibleHeight-currentRow-1, visibleWidth, 1,
                            this.colorModel, pixels, outputStart, this.pixelWidth);
                    break;
                case 3:
                    if (netscapeVm && macOs && !reversedOrder) {
                        int[] doubled = new int[visibleHeight*2];
                        for (int j = 0; j < visibleHeight; j++) {
                            int pixel = pixels[j+outputStart];
                            doubled[j*2] = pixel;
                            doubled[2*j+1] = pixel;
                        }
                        consumer.setPixels((visibleWidth-currentRow-1)*2, 0, 2, visibleHeight-1,
                                this.colorModel, doubled, 0, 2);
                        break;
                    }
                    consumer.setPixels(visibleWidth-currentRow-1, 0, 1, visibleHeight,
                            this.colorModel, pixels, outputStart, 1);
                    break;
                default:
                    break;
            }
        }
        if (!doneFlag) {
            if (observer == null || stopRequested)
                throw new OutOfMemoryError();
            observer.imageUpdate(null, 0, 0, 0, 0, 0);
        }
        currentRow++;
        resetAccumulator = true;
    }

    void OutGreyLine() throws OutOfMemoryError {
        byte[] array = this.outputRow;
        if (currentRow<0) {
            currentRow++;
            return;
        }
        if (currentRow >= rowCount)
            return;
        if (skipRowOutput) {
            observer.imageUpdate(null, 0, 0, 0, 1, 0);
            return;
        }
        boolean mirrored = displayOrientation > 0 && displayOrientation<=2;
        if (flipHorizontal) {
            mirrored = !mirrored;
        }
        if (mirrored) {
            int cursor = this.outputStart;
            int length = (displayOrientation&1)==0?visibleWidth:visibleHeight;
            int source = this.scaledWidth-this.outputStart;
            while (--length >= 0) {
                scaledRow[cursor++] = outputRow[--source];
            }
            array = this.scaledRow;
        }
        doneFlag = false;
        for (int j = 0; j < this.consumers.size(); j++) {
            ImageConsumer consumer = (ImageConsumer) consumers.elementAt(j);
            switch (displayOrientation) {
                case 0:
                    consumer.setPixels(0, currentRow, this.visibleWidth, 1, this.colorModel, array, this.outputStart, this.scanlineStride);
                    break;
                case 1:
                    consumer.setPixels(currentRow, 0, 1, this.visibleHeight, this.colorModel, array, this.outputStart, 1);
                    break;
                case 2:
                    if (currentRow == 0) {
                        consumer.setPixels(0, 0, 1, this.visibleHeight, this.colorModel, this.blankRow, 0, 1);
                    }
                    consumer.setPixels(0, this.visibleHeight-currentRow-1, this.visibleWidth, 1,
                            this.colorModel, array, this.outputStart, this.scanlineStride);
                    break;
                case 3:
                    consumer.setPixels(this.visibleWidth-currentRow-1, 0, 1, this.visibleHeight,
                            this.colorModel, array, this.outputStart, 1);
                    break;
                default:
                    break;
            }
        }

        if (!doneFlag) {
            if ((observer == null) || (stopRequested)) {
                throw new OutOfMemoryError();
            }
            observer.imageUpdate(null, 0, 0, 0, 0, 0);
        }
        currentRow++;
    }

    void ReadGIFHeader(boolean jpeg) throws Exception {
        this.externalDecode = true;
        this.jpegHeader = jpeg;
        if (jpeg) {

            // JPEG header
            boolean found = false;
            this.littleEndian = false; // JPEG markers are big-endian
            samplesPerPixel = 3;
            int i = 0;
            while (i < fileLength) {
                if (swap(i++, 1) != 255) {
                    continue;
                }
                // ff followed by ff is padding
                int marker = swap(i++, 1);
                if (marker == 255) {
                    i--;
                    continue;
                }
                if (((marker < 192) || (marker > 195)) && ((marker < 197) || (marker > 203)) && ((marker < 205) || (marker > 207))) {
                    // markers without a length
                    if ((marker >= 208) && (marker <= 217)) {
                        continue;
                    }
                    i += swap(i, 2);
                    continue;
                }
                // start of frame
                imageHeight = swap(i + 3, 2);
                imageWidth = swap(i + 5, 2);
                if (swap(i + 7, 1) == 1) {
                    // a single component is a gray scale image
                    samplesPerPixel = 1;
                }
                found = true;
                break;
            }
            if (!found) {
                throw new Exception("No image size in JPEG header");
            }
            if ((imageWidth <= 0) || (imageHeight <= 0)) {
                throw new Exception("Invalid width/height in JPEG header");
            }
        } else {

            // GIF header
            littleEndian = true;

            imageWidth = swap(6, 2);
            imageHeight = swap(8, 2);
            samplesPerPixel = 1;

            if (imageWidth <= 0 || this.imageHeight <= 0) {
                throw new Exception("Invalid width/height in GIF header");
            }
        }
        this.bitsPerSample = 8;
        this.expandBits = 8;
        this.compression = COMPRESSION_LZW;
        this.headerParsed = true;
        this.sourceColorModel = null;
        this.decodedImage = null;
        this.stripsAcross = 1;
        this.stripsDown = 1;
        this.rowsPerStrip = imageHeight;
        this.stripHeight = this.imageWidth;
        this.resolutionDpi = 72;
        this.bilevel = false;
        this.orientation = 0;
        this.pagesKnown = true;
        this.pageIndex = 1;
        this.twoDimensional = false;
        this.byteCountsOffset = 0;
        this.horizontalPredictor = false;
        this.imageType = this.samplesPerPixel;
        this.photometric = 0;
        this.flipHorizontal = false;
    }

    int readMoreData(int srcAddr, boolean continueReading) throws Exception {
        int count = 0;
        do {
            try {
                if (this.input == null) {
                    break;
                }
                count = fileLength-bytesRead;
                if (count > 8192 && srcAddr-bytesRead < 8192) {
                    count = 8192;
                }
                if (continueReading) {
                    count = srcAddr-bytesRead;
                    if (count <= 0) {
                        break;
                    }
                }
                if (this.streamingMode && ((bytesRead+count)>(bufferBase+BLOCK_SIZE))) {
                    count = (bufferBase+BLOCK_SIZE)-bytesRead;
                    if (count <= 0) {
                        break;
                    }
                }
                count = this.input.read(dataBuffer, bytesRead-bufferBase, count);
                if (count <= 0) {
                    if ((eofReached) && (bytesRead != fileLength)) {
                        throw new Exception();
                    }
                    fileLength = bytesRead;
                    eofReached = true;
                    if (this.input != null) {
                        try {
                            this.input.close();
                        } catch (Exception e) {
                        }
                        this.input = null;
                    }
                    break;
                }
                if (encrypted) {
                    decryptor.Decrypt(dataBuffer, this.bytesRead, this.bytesRead-bufferBase, count);
                }
                bytesRead+=count;
            } catch (Exception e) {
                if ((this.eofReached) && (this.bytesRead != this.fileLength)) {
                    String errorTxt = MessageStrings.XLM(118,"Error reading image file");
                    if (count <= 0) {
                        throw new Exception(errorTxt);
                    }
                    throw new Exception(errorTxt + " (" + e.getMessage() + ")");
                }
                fileLength = bytesRead;
                eofReached = true;
                if (this.input != null) {
                    try {
                        this.input.close();
                    } catch (Exception e1) {
                    }
                    this.input = null;
                }
                break;
            }
        } while (srcAddr > bytesRead);
        return bytesRead;
    }

    void ReadTIFFHeader(int page) throws Exception {
        short entryCount = 0;
        int yResolution = 0;
        int offsetSize = 0;
        int countSize = 0;
        int resolutionUnit = 0;
        boolean jpegInterchange = false;
        int offsetsPos = 0;
        int jpegOffset = 0;
        int jpegLength = 0;
        this.littleEndian = false;
        this.fillOrderOffset = 0;
        this.bgrOrder = false;
        this.embeddedData = null;
        if (this.streamingMode) {
            seekToOffset(0);
        }
        readMoreData(2, false);
        this.externalDecode = false;
        this.jpegHeader = false;
        this.tiffHeaderFound = false;
        if (dataBuffer[0] == 71 && dataBuffer[1] == 73) {
            ReadGIFHeader(false);
            return;
        }
        if (dataBuffer[0] == -1 && dataBuffer[1] == -40) {
            ReadGIFHeader(true);
            return;
        }
        if (dataBuffer[0] == 73 && dataBuffer[1] == 73) {
            this.littleEndian = true;
        } else if (dataBuffer[0] != 77 || dataBuffer[1] != 77) {
            this.errorMessage = MessageStrings.XLM(57,"Invalid TIFF header (not 'MM' or 'II')");
            if ((dataBuffer[0] == -119) && (dataBuffer[1] == 80)) {
                this.errorMessage = "PNG supported in deluxe version only";
            } else if ((dataBuffer[0] == 69) && (dataBuffer[1] == 69)) {
                // the document carries a text message instead of an image
                int i = bytesRead-1;
                while ((i >= 2) && (dataBuffer[i] == 10 || dataBuffer[i] == 13)) {
                    i--;
                }
                this.errorMessage = new String(dataBuffer, 0, 2, i - 1);
            } else if ((htmlDetection) && (dataBuffer[0] == 60) &&
                    (dataBuffer[1] == 72 || dataBuffer[1] == 104)) {
                this.errorMessage = MessageStrings.XLM(58,"HTML file - not TIFF");
            } else if (this.eofReached && this.fileLength < 512) {
                this.errorMessage = MessageStrings.XLM(51,"Document not found");
            }
            throw new Exception(this.errorMessage);
        }
        this.tiffHeaderFound = true;
        if (swap(2, 2) != 42) {
            throw new Exception("Not TIFF version 42");
        }
        this.orientation = 0;
        this.compression = COMPRESSION_G4;
        if (!this.pagesKnown) {
            this.pageIndex = 1;
        }
        this.twoDimensional = false;
        this.stripHeight = 0;
        this.rowsPerStrip = 0;
        this.byteCountsOffset = 0;
        int offsetCount = 0;
        int byteCountCount = 0;
        this.horizontalPredictor = false;
        this.bitsPerSample = 1;
        this.expandBits = 8;
        this.bilevel = true;
        this.samplesPerPixel = 1;
        this.imageType = 1;
        int colorMapOffset = 0;
        this.photometric = 0;
        this.pageCountHint = 0;
        this.reverseBits = false;
        this.flipHorizontal = false;
        this.decodedImage = null;
        int ifd = swap(4, 4);
        for (int skip = page; skip >= 0; skip--) {
            entryCount = (short)swap(ifd, 2);
            ifd+=2;
            this.bitsPerSample = 1;
            if (skip != 0) {
                ifd = swap(ifd+entryCount*12, 4);
                if (ifd == 0) {
                    this.pagesKnown = true;
                    this.pageIndex = page-skip+1;
                    throw new Exception("Page number greater than number of pages in file");
                }
                if (!pagesKnown) {
                    this.pageIndex++;
                }
            }
        }
        while (--entryCount >= 0) {
            int valueSize = swap(ifd+2, 2) == 3?2:4;
            int value = swap(ifd+8, valueSize);
            tags:
            switch (swap(ifd, 2)) {
                case 256:
                    this.imageWidth = value;
                    break;
                case 257:
                    this.imageHeight = value;
                    break;
                case 258: {
                    int valueCount = swap(ifd+4, 4);
                    if (valueCount != 1) {
                        this.bitsPerSample = swap(getOffset(ifd, value, valueSize, valueCount), valueSize);
                    } else {
                        this.bitsPerSample = value;
                    }
                    this.expandBits = bitsPerSample;
                    if (bitsPerSample != 1 && bitsPerSample != 8 && bitsPerSample != 2 && bitsPerSample != 4) {
                        throw new Exception("Cannot handle " + bitsPerSample + " bit images");
                    }
                    break;
                }
                case 259:
                    switch (value) {
                        case 1:
                            this.compression = COMPRESSION_UNCOMP;
                            this.uncompPad = 0;
                            break;
                        case 2:
                            this.compression = COMPRESSION_HUFFMAN;
                            break;
                        case 3:
                            this.compression = COMPRESSION_G3;
                            break;
                        case 4:
                            this.compression = COMPRESSION_G4;
                            break;
                        case 5:
                            this.compression = COMPRESSION_LZW;
                            break;
                        case 6:
                            this.compression = COMPRESSION_JPEG;
                            break;
                        case 32773:
                            this.compression = COMPRESSION_PACKBITS;
                            break;
                        default:
                            throw new Exception("Can\'t handle compression mode " + value);
                    }
                    break;
                case 262:
                    this.photometric = value;
                    break;
                case 266:
                    if (value == 2) {
                        this.fillOrderOffset = (ifd+8);
                        if (!littleEndian) {
                            this.fillOrderOffset++;
                        }
                        this.reverseBits = true;
                    }
                    break;
                case 273:
                case 324:
                    offsetCount = swap(ifd+4, 4);
                    offsetSize = valueSize;
                    offsetsPos = getOffset(ifd, value, valueSize, offsetCount);
                    break;
                case 274:
                    switch (value) {
                        case 0:
                        case 1:
                            break;
                        case 2:
                            this.flipHorizontal = true;
                            break;
                        case 4:
                            this.flipHorizontal = true;
                        case 3:
                            this.orientation = 2;
                            break tags;
                        case 5:
                            this.flipHorizontal = true;
                        case 8:
                            this.orientation = 1;
                            break tags;
                        case 7:
                            this.flipHorizontal = true;
                        case 6:
                            this.orientation = 3;
                            break tags;
                        default:
                            throw new Exception("Can\'t handle orientation of " + value);
                    }
                    this.orientation = 0;
                    break;
                case 277:
                    this.samplesPerPixel = value;
                    if (value != 1 && value != 3) {
                        throw new Exception("Can\'t handle samplesPerPixel of " + value);
                    }
                    break;
                case 278:
                case 323:
                    this.rowsPerStrip = value;
                    break;
                case 279:
                case 325:
                    byteCountCount = swap(ifd+4, 4);
                    countSize = valueSize;
                    this.byteCountsOffset = getOffset(ifd, value, valueSize, byteCountCount);
                    break;
                case 282:
                    this.resolutionDpi = TIFFRes(value);
                    break;
                case 283:
                    yResolution = TIFFRes(value);
                    break;
                case 284:
                    if (value == 2) {
                        throw new Exception("Can\'t handle PlanarConfiguration of " + value);
                    }
                    break;
                case 292:
                    if ((value&1)!= 0)
                        this.twoDimensional = true;
                    if ((value&2)!= 0)
                        throw new Exception("Cannot support Group 3 uncompressed mode");
                    break;
                case 293:
                    if ((value&2)!= 0) {
                        throw new Exception("Cannot support Group 4 uncompressed mode");
                    }
                    break;
                case 296:
                    resolutionUnit = value;
                    break;
                case 297: {
                    int pageCount = swap(ifd+10, 2);
                    if (pageCount > 0)
                        this.pageCountHint = pageCount;
                    break;
                }
                case 317:
                    if (value == 2)
                        this.horizontalPredictor = true;
                    break;
                case 320:
                    colorMapOffset = swap(ifd+8, 4);
                    break;
                case 322:
                    this.stripHeight = value;
                    break;
                case 513:
                    jpegInterchange = true;
                    jpegOffset = swap(ifd+8, valueSize);
                    break;
                case 514:
                    jpegLength = value;
                    break;
                case 32932:
                    this.embeddedOffset = value;
                    this.embeddedLength = swap(ifd+4, 4);
                    if (this.embeddedOffset < 0 || this.embeddedLength < 0
                            || ((eofReached || this.streamingMode) && (long) this.embeddedOffset + this.embeddedLength > fileLength)) {
                        throw new Exception("Invalid embedded data in TIFF header");
                    }
                    if (this.streamingMode) {
                        this.embeddedData = new byte[this.embeddedLength];
                        CopyTIFFData(this.embeddedData, 0, this.embeddedOffset, this.embeddedLength);
                        this.embeddedOffset = 0;
                        break;
                    }
                    readMoreData(this.embeddedOffset+this.embeddedLength, false);
                    this.embeddedData = dataBuffer;
                    break;
                default:
                    break;
            }
            ifd+=12;
        }
        if (!pagesKnown) {
            ifd = swap(ifd, 4);
        }
        imageType = samplesPerPixel;
        fillIndex = 0;
        if (bitsPerSample != 1 || compression == COMPRESSION_LZW || compression == COMPRESSION_JPEG) {
            if (bitsPerSample == 1 && compression == COMPRESSION_JPEG) {
                bitsPerSample = 8;
                expandBits = 8;
            }
            BuildColorModel(colorMapOffset, 0, 0);
        }
        if (stripHeight == 0) {
            stripHeight = imageWidth;
        }
        int pixelsPerByte = 8 / bitsPerSample;
        if (pixelsPerByte == 0) {
            pixelsPerByte = 1;
        }
        bytesPerRow = (stripHeight + pixelsPerByte - 1) / pixelsPerByte;
        if (rowsPerStrip <= 0 || rowsPerStrip > imageHeight) {
            rowsPerStrip = imageHeight;
        }
        dataLimit = 0;
        if (stripHeight != 0 && rowsPerStrip != 0) {
            stripsAcross = (imageWidth + stripHeight - 1) / stripHeight;
            stripsDown = (imageHeight + rowsPerStrip - 1) / rowsPerStrip;
            totalStrips = stripsAcross * stripsDown;
            if (offsetCount != totalStrips) {
                throw new Exception("Not enough Offsets in TIFF header (expected " + totalStrips + " got " + offsetCount);
            }
            if (byteCountCount != totalStrips && totalStrips != 1) {
                throw new Exception("Not enough byteCounts in TIFF header");
            }
            if (totalStrips <= 0 || stripsAcross <= 0 || stripsDown <= 0
                    || ((eofReached || this.streamingMode) && totalStrips > 1
                        && ((long) offsetsPos + (long) totalStrips * offsetSize > fileLength
                            || (long) this.byteCountsOffset + (long) byteCountCount * countSize > fileLength))) {
                throw new Exception("Invalid strip count in TIFF header");
            }
            int offsetPos = offsetsPos;
            int countPos = this.byteCountsOffset;
            stripOffsets = new int[totalStrips];
            stripByteCounts = new int[totalStrips];
            int gap = 0;
            for (int strip = 0; strip < totalStrips; strip++) {
                int offset = swap(offsetPos, offsetSize);
                int count;
                if (byteCountCount == 0) {
                    if (compression == COMPRESSION_UNCOMP) {
                        count = (imageWidth + 7) / 8 * imageHeight;
                    } else {
                        if (!eofReached && !this.streamingMode) {
                            InsureAllRead();
                        }
                        count = fileLength - offset;
                    }
                } else {
                    count = swap(countPos, countSize);
                }
                if (strip != 0 && stripOffsets[strip - 1] + stripByteCounts[strip - 1] + gap < offset) {
                    gap = offset - stripOffsets[strip - 1] + stripByteCounts[strip - 1];
                }
                if (dataLimit < offset + count) {
                    dataLimit = offset + count;
                    if (eofReached && dataLimit > fileLength) {
                        count = fileLength - offset;
                        if (count < 0) {
                            count = 0;
                            offset = fileLength - 4;
                        }
                        dataLimit = fileLength;
                    }
                }
                stripOffsets[strip] = offset;
                stripByteCounts[strip] = count;
                offsetPos += offsetSize;
                countPos += countSize;
            }
            concatenatedJpeg = null;
            if (jpegInterchange) {
                boolean copyNeeded = this.streamingMode;
                int firstOffset = stripOffsets[0];
                if (jpegLength != 0 && (jpegLength <= firstOffset - jpegOffset || firstOffset <= jpegOffset)) {
                    if (firstOffset < jpegOffset || firstOffset - jpegOffset - jpegLength > 0) {
                        copyNeeded = true;
                        if (firstOffset > jpegOffset) {
                            jpegLength = firstOffset - jpegOffset;
                        }
                    }
                } else {
                    jpegLength = firstOffset - jpegOffset;
                }
                int restartInterval = FindJPEGRestartInterval(jpegOffset, jpegLength);
                if (totalStrips <= 1) {
                    restartInterval = 0;
                }
                if (copyNeeded || totalStrips > 1 && restartInterval != 0 && gap == 0) {
                    // build one JPEG stream: tables, then the strips separated by restart markers
                    if (restartInterval != 0) {
                        dataLimit += (totalStrips - 1) * 2 + 6;
                    }
                    dataLimit += jpegLength;
                    concatenatedJpeg = new byte[dataLimit - firstOffset + jpegLength];
                    CopyTIFFData(concatenatedJpeg, 0, jpegOffset, jpegLength);
                    int out = jpegLength;
                    for (int strip = 0; strip < totalStrips; strip++) {
                        if (restartInterval != 0) {
                            if (strip != 0) {
                                concatenatedJpeg[out++] = -1;
                                concatenatedJpeg[out++] = (byte) (0xd0 | strip - 1 & 7);
                            } else {
                                concatenatedJpeg[out++] = -1;
                                concatenatedJpeg[out++] = -35;
                                concatenatedJpeg[out++] = 0;
                                concatenatedJpeg[out++] = 4;
                                concatenatedJpeg[out++] = (byte) (restartInterval >> 8);
                                concatenatedJpeg[out++] = (byte) (restartInterval & 0xff);
                            }
                        }
                        int stripLength = stripByteCounts[strip];
                        CopyTIFFData(concatenatedJpeg, out, stripOffsets[strip], stripLength);
                        out += stripLength;
                    }
                    stripByteCounts[0] = out;
                    stripOffsets[0] = 0;
                } else {
                    stripByteCounts[0] = stripOffsets[totalStrips - 1] + stripByteCounts[totalStrips - 1] - jpegOffset;
                    stripOffsets[0] = jpegOffset;
                    concatenatedJpeg = dataBuffer;
                }
                totalStrips = 1;
                stripsDown = 1;
                stripsAcross = 1;
                rowsPerStrip = imageHeight;
                stripHeight = imageWidth;
            }
            if (dataLimit > fileLength) {
                ResizeBuffer(dataLimit, false);
            }
        }
        if (!pagesKnown) {
            pagesKnown = true;
            try {
                if (ifd != 0) {
                    do {
                        if (++pageIndex > 10000) {
                            break;
                        }
                        short entries = (short) swap(ifd, 2);
                        ifd += 2;
                        ifd = swap(ifd + entries * 12, 4);
                    } while (ifd != 0);
                }
                if (pageIndex == 1 && pageCountHint > 1) {
                    pageIndex = pageCountHint;
                }
            } catch (Exception e) {
                pageIndex = 0;
            }
        }
        if (imageWidth != 0 && imageHeight != 0 && stripHeight != 0 && rowsPerStrip != 0) {
            if (resolutionDpi == 0) {
                if (yResolution != 0) {
                    resolutionDpi = yResolution;
                } else {
                    resolutionDpi = 200;
                    resolutionUnit = 0;
                }
            }
            if (yResolution == 0) {
                yResolution = resolutionDpi;
            }
            // low vertical resolution (fax "normal" mode) gets every row twice
            doubleRows = yResolution < resolutionDpi - (resolutionDpi >> 2);
            if (doubleRows) {
                imageHeight <<= 1;
                rowsPerStrip <<= 1;
            }
            if (resolutionUnit == 3) {
                resolutionDpi = resolutionDpi * 254 / 100;
            }
            AllocTIFFBufs();
            return;
        }
        throw new Exception("Blank Image");
    }

    void ReInitCmpBuf() {
        if (streamingMode) {
            if (preservedBuffer != null) {
                dataBuffer = preservedBuffer;
            } else {
                dataBuffer = new byte[BLOCK_SIZE];
            }
        }
    }

    public void removeConsumer(ImageConsumer cons) {
        consumers.removeElement(cons);
    }

    void RenderUsingJava(int strip) throws Exception {
        int width = sourceColumnEnd - sourceColumnStart;
        int height = rowsToDecode - sourceRowStart;
        boolean canCreateFromBytes = false;
        try {
            if (System.getProperty("java.version").compareTo("1.1") >= 0) {
                canCreateFromBytes = true;
            }
        } catch (Exception e) {}
        if (!streamingMode) {
            InsureAllRead();
        }
        if (decodedImage == null) {
            if (canCreateFromBytes && (!streamingMode || compression == COMPRESSION_JPEG)) {
                if (compression == COMPRESSION_JPEG) {
                    decodedImage = tk.createImage(concatenatedJpeg, bytePositions[strip], bitBuffers[strip]);
                } else {
                    decodedImage = tk.createImage(dataBuffer, 0, fileLength);
                }
            } else {
                if (streamingMode) {
                    FinishReading();
                }
                if (input != null) {
                    input.close();
                    input = null;
                }
                decodedImage = tk.getImage(sourceUrl);
            }
            if (decodedImage == null) {
                throw new Exception("Can't create GIF image");
            }
        }
        RegionGrabber grabber = new RegionGrabber(this, decodedImage, sourceColumnStart, sourceRowStart, width, height);
        currentRow = 0;
        if (microsoftVm) {
            grabbingPixels = true;
        }
        int status;
        try {
            status = grabber.grabPixels();
        } finally {
            grabbingPixels = false;
        }
        if (status == ImageConsumer.IMAGEERROR) {
            if (outOfMemory) {
                throw new OutOfMemoryError();
            }
            if (errorMessage == null) {
                errorMessage = MessageStrings.XLM(59, "Error decoding image");
            }
            throw new Exception(errorMessage);
        }
        if (status == ImageConsumer.IMAGEABORTED) {
            throw new Exception("Image decoding aborted");
        }
    }

    public void requestTopDownLeftRightResend(ImageConsumer cons) {
        if (consumers.indexOf(cons) == -1) {
            consumers.addElement(cons);
        }
    }

    void ResizeBuffer(int size, boolean force) throws Exception {
        if (eofReached && !force) {
            throw new Exception("File too small or header corrupt");
        }
        fileLength = size + 1024;
        if (!streamingMode) {
            try {
                byte[] grown = new byte[fileLength + 4];
                System.arraycopy(dataBuffer, 0, grown, 0, bytesRead);
                dataBuffer = grown;
            } catch (Exception e) {
                throw new Exception("Not enough memory to load TIFF image");
            }
        }
    }

    void Scale24BitRow(int weight) {
        int red = 0;
        int green = 0;
        int blue = 0;
        int index = 0;
        int step = displayOrientation > 0 && displayOrientation <= 2 ? -1 : 1;
        boolean reset = this.resetAccumulator;
        boolean paletted = false;
        if (flipHorizontal) {
            step = -step;
        }
        int zoom = this.zoomScale;
        boolean predictor = this.horizontalPredictor;
        int src = this.rowOffset;
        if (expandBits < 8) {
            src = expandOffset;
        }
        int count = sourceColumnEnd - sourceColumnStart;
        int startFixed = sourceColumnStart * zoom;
        if (compression != COMPRESSION_PNG) {
            src *= samplesPerPixel;
        }
        if (!externalDecode && compression != COMPRESSION_JPEG) {
            src += sourceColumnStart * samplesPerPixel;
        }
        int dest = startFixed >> 16;
        if (step < 0) {
            dest = pixelWidth - dest - 1;
        }
        int stepFixed = (imageWidth << 16) / scaledWidth + 1;
        int half = 32768;
        if (samplesPerPixel != imageType) {
            paletted = true;
        }
        int firstGreen;
        int firstBlue;
        int firstRed;
        if (paletted) {
            int first = decodedRow[src] & 0xff;
            firstGreen = greenPalette[first] & 0xff;
            firstBlue = bluePalette[first] & 0xff;
            firstRed = redPalette[first] & 0xff;
            index = 0;
        } else {
            firstRed = decodedRow[src] & 0xff;
            firstGreen = decodedRow[src + 1] & 0xff;
            firstBlue = decodedRow[src + 2] & 0xff;
        }
        int accRed = (firstRed * weight >> 9) * half >> 7;
        int accGreen = (firstGreen * weight >> 9) * half >> 7;
        int accBlue = (firstBlue * weight >> 9) * half >> 7;
        int remaining = stepFixed - half;
        if (nearestNeighbor) {
            while (--count >= 0) {
                if (!predictor) {
                    red = 0;
                    green = 0;
                    blue = 0;
                }
                int r = red + decodedRow[src++];
                int g = green + decodedRow[src++];
                int b = blue + decodedRow[src++];
                red = r & 0xff;
                green = g & 0xff;
                blue = b & 0xff;
                remaining -= 65536;
                for (; remaining <= 0 && dest >= 0; dest += step, remaining += stepFixed) {
                    rgbRow[dest] = 0xff000000 | red << 16 | green << 8 | blue;
                }
            }
        } else {
            int stepRemainder = stepFixed - 65536;
            while (--count >= 0) {
                int r;
                int g;
                int b;
                if (paletted) {
                    if (!predictor) {
                        index = 0;
                    }
                    index = index + decodedRow[src++] & 0xff;
                    r = redPalette[index];
                    g = greenPalette[index];
                    b = bluePalette[index];
                } else {
                    if (!predictor) {
                        red = 0;
                        green = 0;
                        blue = 0;
                    }
                    r = red + decodedRow[src++];
                    g = green + decodedRow[src++];
                    b = blue + decodedRow[src++];
                }
                red = r & 0xff;
                green = g & 0xff;
                blue = b & 0xff;
                int weightedRed = red * weight;
                int weightedGreen = green * weight;
                int weightedBlue = blue * weight;
                if ((remaining -= 65536) <= 0) {
                    // this source pixel straddles the output pixel boundary
                    int fraction = remaining + 65536;
                    int partRed = (weightedRed >> 9) * fraction >> 7;
                    int partGreen = (weightedGreen >> 9) * fraction >> 7;
                    int partBlue = (weightedBlue >> 9) * fraction >> 7;
                    int pixel = accRed + partRed & 0xff0000 | accGreen + partGreen >> 8 & 0xff00 | accBlue + partBlue >> 16 & 0xff;
                    if (reset) {
                        rgbRow[dest] = 0xff000000 | pixel;
                    } else {
                        rgbRow[dest] += pixel;
                    }
                    dest += step;
                    accRed = weightedRed - partRed;
                    accGreen = weightedGreen - partGreen;
                    accBlue = weightedBlue - partBlue;
                    remaining = fraction + stepRemainder;
                    continue;
                }
                accRed += weightedRed;
                accBlue += weightedBlue;
                accGreen += weightedGreen;
            }
        }
        this.resetAccumulator = false;
    }

    void Scale8BitRow(int weight) {
        int src = this.rowOffset;
        if (expandBits < 8) {
            ExpandPixels(decodedRow, src);
            src = expandOffset;
        }
        if (imageType == 3) {
            Scale24BitRow(weight);
            return;
        }
        if (!externalDecode && compression != COMPRESSION_JPEG) {
            src += sourceColumnStart;
        }
        int zoom = this.zoomScale;
        boolean predictor = this.horizontalPredictor;
        int value = 0;
        int count = sourceColumnEnd - sourceColumnStart;
        int dest = sourceColumnStart * zoom >> 16;
        if (zoom == 65536) {
            while (--count >= 0) {
                if (!predictor) {
                    value = 0;
                }
                value += decodedRow[src++];
                this.outputRow[dest++] = (byte) value;
            }
        } else {
            int stepFixed = (imageWidth << 16) / scaledWidth + 1;
            int half = 32768;
            int acc = ((decodedRow[src] & 0xff) * weight >> 9) * half >> 7;
            int remaining = stepFixed - half;
            if (nearestNeighbor) {
                if (!predictor) {
                    while (--count >= 0) {
                        remaining -= 65536;
                        for (; remaining <= 0; remaining += stepFixed) {
                            this.outputRow[dest++] = decodedRow[src];
                        }
                        src++;
                    }
                } else {
                    while (--count >= 0) {
                        value = value + decodedRow[src++] & 0xff;
                        remaining -= 65536;
                        for (; remaining <= 0; remaining += stepFixed) {
                            this.outputRow[dest++] = (byte) value;
                        }
                    }
                }
            } else {
                while (--count >= 0) {
                    if (!predictor) {
                        value = 0;
                    }
                    value = value + decodedRow[src++] & 0xff;
                    int weighted = value * weight;
                    if ((remaining -= 65536) <= 0) {
                        int part = (weighted >> 9) * (remaining + 65536) >> 7;
                        this.outputRow[dest++] += acc + part >> 16;
                        acc = weighted - part;
                        remaining += stepFixed;
                        continue;
                    }
                    acc += weighted;
                }
            }
        }
        if (fillIndex != 0) {
            int start = sourceColumnStart * zoom >> 16;
            while (--dest >= start) {
                if (this.outputRow[dest] == 0) {
                    this.outputRow[dest] = fillIndex;
                }
            }
        }
    }

    void ScaleLZWRow() throws Exception {
        int zoom = this.zoomScale;
        if (bitsPerSample == 1 && bilevel) {
            ConvertToRuns(decodedRow, rowOffset);
            return;
        }
        rowsOutput++;
        if (halfScale) {
            zoom >>= 1;
        }
        if (currentRow < 0) {
            if ((scaleAccumulator -= zoom) > 0) {
                return;
            }
            do {
                currentRow++;
            } while ((scaleAccumulator += 65536) <= 0 && currentRow < 0);
            if (currentRow < 0) {
                return;
            }
            currentRow--;
            scaleAccumulator += zoom - 65536;
        }
        int weight = this.rowWeight;
        if ((scaleAccumulator -= zoom) <= 0) {
            scaleAccumulator += zoom;
            if (!nearestNeighbor) {
                if (scaleAccumulator > 16) {
                    if (zoom <= 65536) {
                        weight = weight * (scaleAccumulator >> 2) / (zoom >> 2);
                    }
                    if (weight != 0) {
                        Scale8BitRow(weight);
                    }
                    weight = this.rowWeight - weight;
                } else {
                    scaleAccumulator = 0;
                }
            } else {
                Scale8BitRow(weight);
            }
            scaleAccumulator -= zoom;
            do {
                if (imageType == 3) {
                    Out24BitLine();
                } else {
                    OutGreyLine();
                }
            } while ((scaleAccumulator += 65536) <= 0);
            if (!nearestNeighbor && imageType == 1) {
                System.arraycopy(blankRow, 0, outputRow, 0, scanlineStride);
            }
            if (weight == 0) {
                return;
            }
        }
        if (!nearestNeighbor) {
            Scale8BitRow(weight);
        }
    }

    void ScaleRow() throws OutOfMemoryError {
        int runs = this.runCount;
        int idx = 0;
        int zoom = this.zoomScale;
        int firstRun = 0;
        if (currentRow < 0) {
            if ((scaleAccumulator -= zoom) > 0) {
                return;
            }
            do {
                currentRow++;
            } while ((scaleAccumulator += 65536) <= 0 && currentRow < 0);
            if (currentRow < 0) {
                return;
            }
            currentRow--;
            scaleAccumulator += zoom - 65536;
        }
        int weight = this.rowWeight;
        if (sourceColumnStart != 0) {
            idx = 1;
            while (--runs >= 0) {
                if (runBuffer[idx] < sourceColumnStart) {
                    idx += 2;
                    continue;
                }
                idx--;
                if (runBuffer[idx] < sourceColumnStart) {
                    runBuffer[idx] = (short) sourceColumnStart;
                }
                break;
            }
            runs++;
            this.runCount = runs;
            firstRun = idx;
        }
        if ((scaleAccumulator -= zoom) <= 0) {
            scaleAccumulator += zoom;
            if (scaleAccumulator > 16) {
                int partial;
                if (zoom <= 65536) {
                    partial = weight * scaleAccumulator / zoom;
                } else {
                    partial = 254;
                }
                if (partial != 0) {
                    while (--runs >= 0) {
                        int startFixed = runBuffer[idx++] * zoom;
                        int x = startFixed >> 16;
                        this.outputRow[x] -= (startFixed & 0xffff) * partial >> 16;
                        int endFixed = runBuffer[idx++] * zoom;
                        int xEnd = endFixed >> 16;
                        while (x < xEnd) {
                            this.outputRow[x++] += partial;
                        }
                        this.outputRow[x] += (endFixed & 0xffff) * partial >> 16;
                    }
                    idx = firstRun;
                    runs = this.runCount;
                }
                weight = this.rowWeight - partial;
            } else {
                scaleAccumulator = 0;
            }
            scaleAccumulator -= zoom;
            do {
                OutGreyLine();
            } while ((scaleAccumulator += 65536) <= 0);
            System.arraycopy(blankRow, 0, this.outputRow, 0, scanlineStride);
            if (weight == 0 || zoom > 65536) {
                return;
            }
        }
        while (--runs >= 0) {
            int startFixed = runBuffer[idx++] * zoom;
            int x = startFixed >> 16;
            this.outputRow[x] -= (startFixed & 0xffff) * weight >> 16;
            int endFixed = runBuffer[idx++] * zoom;
            int xEnd = endFixed >> 16;
            while (x < xEnd) {
                this.outputRow[x++] += weight;
            }
            this.outputRow[x] += (endFixed & 0xffff) * weight >> 16;
        }
    }

    void seekToOffset(int offset) throws Exception {
        if (offset < bytesRead) {
            // going backwards means reopening the source
            try {
                if (input != null) {
                    if (!fullyRead && eofReached) {
                        while (bytesRead < fileLength) {
                            int chunk = fileLength - bytesRead;
                            if (chunk > dataBuffer.length) {
                                chunk = dataBuffer.length;
                            }
                            int read = input.read(dataBuffer, 0, chunk);
                            if (read <= 0) {
                                break;
                            }
                            bytesRead += read;
                        }
                        fullyRead = true;
                    }
                    input.close();
                    input = null;
                }
                if (cache != null) {
                    cache.MakeConnection(false);
                    input = cache.input;
                } else if (randomFile != null) {
                    randomFile.seek(0L);
                    input = new FileInputStream(randomFile.getFD());
                } else {
                    URLConnection connection = sourceUrl.openConnection();
                    connection.setAllowUserInteraction(true);
                    connection.setUseCaches(true);
                    connection.connect();
                    input = connection.getInputStream();
                }
            } catch (Exception e) {
                throw new Exception("Failed to read TIFF file");
            }
            bytesRead = 0;
            if (encrypted) {
                decryptor.NewFile();
            }
        }
        try {
            while (bytesRead < offset) {
                int chunk = offset - bytesRead;
                if (chunk > dataBuffer.length) {
                    chunk = dataBuffer.length;
                }
                int read = input.read(dataBuffer, 0, chunk);
                if (read <= 0) {
                    break;
                }
                if (encrypted) {
                    decryptor.Decrypt(dataBuffer, bytesRead, 0, read);
                }
                bytesRead += read;
            }
        } catch (Exception e) {}
        if (bytesRead != offset) {
            throw new Exception("Failed to read TIFF file");
        }
        this.bufferBase = offset;
    }

    ImageObserver setImageObserver(ImageObserver newObserver) {
        ImageObserver previous = this.observer;
        this.observer = newObserver;
        return previous;
    }

    void setInput(URLCache source) {
        freeBufs();
        errorMessage = null;
        headerParsed = false;
        randomFile = null;
        input = source.input;
        fullyRead = false;
        source.input = null;
        sourceUrl = source.url;
        fileLength = source.contentLength;
        eofReached = source.lengthKnown;
        bytesRead = source.bytesRead;
        keepBuffer = source.reused;
        if (keepBuffer) {
            encrypted = false;
        }
        dataBuffer = source.data;
        source.data = null;
        this.cache = source;
        allocBuf();
    }

    void setInput(URL url, InputStream stream, int length) {
        errorMessage = null;
        randomFile = null;
        headerParsed = false;
        this.input = stream;
        fullyRead = false;
        this.sourceUrl = url;
        if (length == -1) {
            this.fileLength = 102400;
            eofReached = false;
        } else {
            this.fileLength = length;
            eofReached = true;
        }
        freeBufs();
        allocBuf();
    }

    void setInput(RandomAccessFile file) throws Exception {
        setInput(null, new FileInputStream(file.getFD()), (int) file.length());
        this.randomFile = file;
    }

    boolean setInvert(boolean invert) {
        boolean previous = this.invertColors;
        this.invertColors = invert;
        return previous;
    }

    void SetKey(String key) {
        try {
            decryptor = new StreamCipher();
            decryptor.InitEncryptor(key);
            keyConfigured = true;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    boolean SetLicense(String key, String expiry) {
        licensed = false;
        try {
            String seed = String.valueOf(expiry) + "3.00";
            int hash = 1533314025;
            for (int i = 0; i < seed.length(); i++) {
                hash = hash * 317 + seed.charAt(i) * 59;
            }
            StringBuffer code = new StringBuffer(7);
            if (hash < 0) {
                hash = -hash;
            }
            int letters = 7;
            while (--letters >= 0) {
                code.append((char) (65 + hash % 26));
                hash /= 26;
            }
            if (key.compareTo(code.toString()) == 0) {
                licensed = true;
            }
        } catch (Exception e) {}
        if (licensed && expiry != null && expiry.length() != 0 && Character.isDigit(expiry.charAt(0))) {
            licensed = false;
            try {
                if (new Date().before(new Date(expiry))) {
                    licensed = true;
                }
            } catch (Exception e) {}
        }
        return licensed;
    }

    void setMemInput(byte[] data, int length) {
        freeBufs();
        input = null;
        this.dataBuffer = data;
        if (length < 0) {
            length = data.length;
        }
        this.fileLength = length;
        eofReached = true;
        bytesRead = this.fileLength;
        pagesKnown = false;
        setPage(1);
    }

    void setPage(int page) {
        errorMessage = null;
        headerParsed = false;
        ReInitCmpBuf();
        try {
            ReadTIFFHeader(page - 1);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = MessageStrings.XLM(53, "Error decoding image file header");
            }
            try {
                input.close();
            } catch (Exception e1) {}
            input = null;
        }
    }

    boolean setSizes(int mode, boolean smooth, int rotation, ColorModel targetModel, int width, int height) {
        byte[] levels = new byte[256];
        if (!headerParsed) {
            return false;
        }
        stopRequested = false;
        int sizeMode = mode >> 24;
        int sizeValue = mode & 0xffffff;
        displayOrientation = (byte) (orientation + rotation & 3);
        switch (sizeMode) {
            case 1:
                zoomScale = (width << 16) / ((displayOrientation & 1) == 0 ? imageWidth : imageHeight);
                break;
            case 2:
                zoomScale = (height << 16) / ((displayOrientation & 1) == 0 ? imageHeight : imageWidth);
                break;
            case 3: {
                int byHeight = (height << 16) / ((displayOrientation & 1) == 0 ? imageHeight : imageWidth);
                zoomScale = (width << 16) / ((displayOrientation & 1) == 0 ? imageWidth : imageHeight);
                if (byHeight < zoomScale) {
                    zoomScale = byHeight;
                }
                break;
            }
            case 4:
                zoomScale = sizeValue & 0x7ffff;
                break;
            default:
                if (sizeValue <= 0) {
                    sizeValue = 1;
                }
                zoomScale = (int) (((long) sizeValue * 18 << 16) / (resolutionDpi * 25));
                break;
        }
        if (zoomScale > 131072) {
            zoomScale = 131072;
        }
        if (zoomScale >= 65536) {
            smooth = false;
        }
        if (zoomScale == 0) {
            zoomScale = 1;
        }
        scaledWidth = (int) ((long) zoomScale * imageWidth + 32768L >> 16);
        scaledHeight = (int) ((long) zoomScale * imageHeight >> 16);
        destWidth = (displayOrientation & 1) == 0 ? scaledWidth : scaledHeight;
        destHeight = (displayOrientation & 1) == 0 ? scaledHeight : scaledWidth;
        if (compression == COMPRESSION_JPEG) {
            bilevel = false;
        }
        if ((bitsPerSample != 1 || compression == COMPRESSION_LZW || compression == COMPRESSION_JPEG || compression == COMPRESSION_PNG) && !bilevel) {
            if (zoomScale != 65536 && smooth) {
                imageType = 3;
            } else {
                imageType = samplesPerPixel;
            }
        }
        if (imageType == 3) {
            scanlineStride = scaledWidth << 2;
            pixelWidth = scaledWidth;
            rgbRow = new int[(pixelWidth < destHeight ? destHeight : pixelWidth) + 5];
        } else {
            scanlineStride = scaledWidth + 3 & ~3;
            scaledRow = new byte[scanlineStride + 1];
        }
        nearestNeighbor = false;
        fastLzw = false;
        if (bitsPerSample != 1 || compression == COMPRESSION_LZW || compression == COMPRESSION_JPEG || compression == COMPRESSION_PNG && !bilevel) {
            nearestNeighbor = !smooth;
            smooth = true;
            int rowBytes = stripsAcross * stripHeight * samplesPerPixel;
            if (compression == COMPRESSION_LZW && !externalDecode && stripsAcross == 1 && rowBytes * rowsPerStrip < 300000) {
                // small single strip images are decoded in one go
                rowBytes *= rowsPerStrip;
                fastLzw = true;
            }
            if (expandBits < 8) {
                expandOffset = rowBytes;
                rowBytes += imageWidth;
                if (bitsPerSample == 1 && bilevel && zoomScale >= 65536) {
                    smooth = false;
                }
            }
            decodedRow = new byte[rowBytes + 8];
        }
        boolean invert = this.invertColors;
        if (photometric == 1) {
            invert = !invert;
        }
        if (smooth) {
            outputRow = new byte[scanlineStride + 4];
            if (imageType == 3) {
                this.colorModel = new DirectColorModel(32, 16711680, 65280, 255);
            } else if (!bilevel) {
                if (this.invertColors) {
                    this.colorModel = InvertColorModel(sourceColorModel);
                } else {
                    this.colorModel = sourceColorModel;
                }
            } else {
                byte[] alpha = new byte[256];
                if (invert) {
                    for (int i = 0; i < 256; i++) {
                        levels[i] = (byte) i;
                        alpha[i] = (byte) (255 - i);
                    }
                } else {
                    for (int i = 0; i < 256; i++) {
                        levels[i] = (byte) (255 - i);
                        alpha[i] = (byte) i;
                    }
                }
                if (whiteIsZero) {
                    fillIndex = 1;
                }
                if (transparencyEnabled) {
                    if (!macOs) {
                        for (int i = 0; i < 256; i++) {
                            if ((alpha[i] & 0xff) > 40) {
                                alpha[i] = -1;
                            } else if ((alpha[i] & 0xff) > 20) {
                                alpha[i] = 100;
                            }
                        }
                        this.colorModel = new IndexColorModel(8, 256, levels, levels, levels, alpha);
                    } else if ((displayOrientation & 1) != 1 || reversedOrder) {
                        for (int i = 0; i < 256; i++) {
                            levels[i] = 0;
                        }
                        this.colorModel = new IndexColorModel(8, 256, levels, levels, levels, alpha);
                    } else {
                        this.colorModel = new IndexColorModel(8, 256, levels, levels, levels, invert ? 255 : whiteIsZero ? 1 : 0);
                    }
                } else {
                    this.colorModel = new IndexColorModel(8, 256, levels, levels, levels);
                }
            }
            blankRow = new byte[scanlineStride < destHeight ? destHeight : scanlineStride];
            whiteColor = whiteIsZero ? (byte) 1 : (byte) 0;
            for (int i = 0; i < scanlineStride; i++) {
                blankRow[i] = whiteColor;
            }
        } else {
            boolean foundBlack = false;
            boolean foundWhite = false;
            if (targetModel != null && targetModel instanceof IndexColorModel) {
                for (int i = 0; i < 256; i++) {
                    if (targetModel.getRGB(i) == -16777216 && !foundBlack) {
                        this.fillValue = (byte) i;
                        foundBlack = true;
                    }
                    if (targetModel.getRGB(i) == -1 && !foundWhite && (!whiteIsZero || i != 0)) {
                        whiteColor = (byte) i;
                        foundWhite = true;
                    }
                }
            }
            if (foundBlack && foundWhite && !transparencyEnabled) {
                this.colorModel = targetModel;
            } else {
                levels[0] = -1;
                levels[1] = 0;
                whiteColor = 0;
                this.fillValue = 1;
                if (transparencyEnabled) {
                    byte[] alpha = new byte[2];
                    if (macOs) {
                        levels[0] = 0;
                    }
                    alpha[0] = 0;
                    alpha[1] = -1;
                    this.colorModel = new IndexColorModel(1, 2, levels, levels, levels, alpha);
                } else if (whiteIsZero) {
                    whiteColor = 2;
                    levels[2] = -1;
                    this.colorModel = new IndexColorModel(2, 3, levels, levels, levels);
                } else {
                    this.colorModel = new IndexColorModel(1, 2, levels, levels, levels);
                }
            }
            if (invert) {
                byte black = this.fillValue;
                this.fillValue = whiteColor;
                whiteColor = black;
            }
            whiteRow = new byte[scanlineStride < destHeight ? destHeight : scanlineStride];
            for (int i = 0; i < scanlineStride; i++) {
                whiteRow[i] = whiteColor;
            }
            blankRow = new byte[scanlineStride];
            for (int i = 0; i < scanlineStride; i++) {
                blankRow[i] = this.fillValue;
            }
        }
        this.useScaledRows = smooth;
        rowOffset = 0;
        halfScale = false;
        return true;
    }

    void SetToolkit(Toolkit toolkit) {
        this.tk = toolkit;
    }

    void startDraw(Rectangle area) {
        int offset = 0;
        visibleHeight = area.height;
        if (area.y + area.height > destHeight) {
            visibleHeight = destHeight - area.y;
        }
        visibleWidth = area.width;
        if (area.x + area.width > destWidth) {
            visibleWidth = destWidth - area.x;
        }
        switch (displayOrientation) {
            case 0:
                currentRow = -area.y;
                if (!flipHorizontal) {
                    offset = area.x;
                    break;
                }
                offset = destWidth - (area.x + visibleWidth);
                break;
            case 1:
                currentRow = -area.x;
                if (!flipHorizontal) {
                    offset = destHeight - (area.y + visibleHeight);
                    break;
                }
                offset = area.y;
                break;
            case 2:
                currentRow = area.y + visibleHeight - destHeight;
                if (!flipHorizontal) {
                    offset = destWidth - (area.x + visibleWidth);
                    break;
                }
                offset = area.x;
                break;
            case 3:
                currentRow = area.x + visibleWidth - destWidth;
                if (!flipHorizontal) {
                    offset = area.y;
                    break;
                }
                offset = destHeight - (area.y + visibleHeight);
                break;
            default:
                break;
        }
        rowsToDecode = (int) ((((long) (((displayOrientation & 1) == 0 ? visibleHeight : visibleWidth) - currentRow) << 16) + zoomScale - 1L) / zoomScale);
        if (rowsToDecode > imageHeight) {
            rowsToDecode = imageHeight;
        }
        sourceRowStart = ((-currentRow << 16) + zoomScale - 1) / zoomScale;
        sourceColumnEnd = (((displayOrientation & 1) == 0 ? visibleWidth : visibleHeight) + offset << 16) / zoomScale + 1;
        if (sourceColumnEnd > imageWidth) {
            sourceColumnEnd = imageWidth;
        }
        if (!horizontalPredictor) {
            sourceColumnStart = (offset << 16) / zoomScale;
        } else {
            sourceColumnStart = 0;
        }
        if (sourceColumnStart > 0) {
            sourceColumnStart--;
        }
        outputStart = (displayOrientation & 1) == 0 ? area.x : area.y;
        rowLimit = ((displayOrientation & 1) == 0 ? visibleWidth : visibleHeight) + outputStart;
        rowCount = (displayOrientation & 1) == 0 ? visibleHeight : visibleWidth;
        rendering = true;
    }

    public void startProduction(ImageConsumer ic) {
        int rowsDone = 0;
        Thread.yield();
        if (ic != null && consumers.indexOf(ic) == -1) {
            consumers.addElement(ic);
        }
        rowsOutput = 0;
        errorMessage = null;
        outOfMemory = false;
        for (int i = 0; i < consumers.size(); i++) {
            ImageConsumer consumer = (ImageConsumer) consumers.elementAt(i);
            int hints = ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME;
            if (displayOrientation == 0 || reversedOrder || microsoftVm) {
                hints += ImageConsumer.TOPDOWNLEFTRIGHT;
            }
            hints += ImageConsumer.COMPLETESCANLINES;
            consumer.setHints(hints);
            if (colorModel != null) {
                consumer.setColorModel(colorModel);
            }
            if (visibleWidth <= 0 || visibleHeight <= 0) {
                visibleWidth = 1;
                visibleHeight = 1;
                rendering = false;
            }
            consumer.setDimensions(visibleWidth, visibleHeight);
        }
        if (rendering) {
            InitDecode();
            InitScale();
            if (!licensed) {
                errorMessage = MessageStrings.XLM(49, "License not valid");
            } else {
                try {
                    if (resumeRequired) {
                        seekToOffset(bytesRead);
                        resumeRequired = false;
                    }
                    if (!externalDecode) {
                        for (int stripRow = 0; stripRow < stripsDown; stripRow++) {
                            InitStrip();
                            if (compression == COMPRESSION_JPEG) {
                                for (int strip = 0; strip < stripsAcross; strip++) {
                                    RenderUsingJava(strip);
                                }
                            } else {
                                int rows = this.rowsPerStrip;
                                if (rows + rowsDone > rowsToDecode) {
                                    rows = rowsToDecode - rowsDone;
                                }
                                rowsDone += rows;
                                if (fastLzw) {
                                    stripIndex = 0;
                                    if (streamingMode) {
                                        InitMultiBufs(0);
                                    }
                                    FastDecodeLZW(rows);
                                }
                                while (--rows >= 0) {
                                    runIndex = 0;
                                    if (fastLzw) {
                                        ScaleLZWRow();
                                        rowOffset += bytesPerRow;
                                        continue;
                                    }
                                    for (int strip = 0; strip < stripsAcross; strip++) {
                                        if (streamingMode) {
                                            InitMultiBufs(strip);
                                        }
                                        if (compression == COMPRESSION_G4) {
                                            DecodeG4(strip);
                                        } else if (compression == COMPRESSION_UNCOMP) {
                                            DecodeUncomp(strip);
                                        } else if (compression == COMPRESSION_PACKBITS) {
                                            DecodePackbits(strip);
                                        } else if (compression == COMPRESSION_RLE) {
                                            DecodeRLE(strip);
                                        } else if (compression != COMPRESSION_LZW) {
                                            DecodeG3(strip);
                                        } else {
                                            DecodeLZW(strip);
                                        }
                                    }
                                    if (bitsPerSample == 1 && compression != COMPRESSION_LZW) {
                                        if (compression == COMPRESSION_G4 || twoDimensional) {
                                            // this line is the reference for the next one
                                            System.arraycopy(runBuffer, 0, referenceRuns, 0, runIndex);
                                        }
                                        LimitRunsAndOutput();
                                        if (doubleRows) {
                                            rows--;
                                        }
                                    } else {
                                        ScaleLZWRow();
                                    }
                                }
                            }
                        }
                    } else {
                        RenderUsingJava(0);
                    }
                } catch (OutOfMemoryError e) {
                    if (stopRequested) {
                        errorMessage = MessageStrings.XLM(33, "Stopped");
                        if (input != null && !streamingMode) {
                            resumeRequired = true;
                            try {
                                input.close();
                            } catch (Exception e1) {}
                            input = null;
                        }
                    } else {
                        errorMessage = MessageStrings.XLM(56, "Insufficient memory to display image at this size");
                        outOfMemory = true;
                    }
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    if (errorMessage == null) {
                        errorMessage = MessageStrings.XLM(55, "Processing exception");
                    }
                    errorMessage = MessageStrings.XLM(54, "Decompress error:") + " " + errorMessage;
                }
            }
            FinishReading();
        }
        for (int i = 0; i < consumers.size(); i++) {
            ImageConsumer consumer = (ImageConsumer) consumers.elementAt(i);
            consumer.imageComplete(errorMessage == null ? ImageConsumer.STATICIMAGEDONE : ImageConsumer.IMAGEERROR);
            if (consumers.indexOf(consumer) == -1) {
                i--;
            }
        }
        if (observer != null) {
            observer.imageUpdate(null, errorMessage == null ? ImageObserver.ALLBITS : ImageObserver.ERROR, 0, 0, 0, 0);
        }
    }

    void Stop() {
        stopRequested = true;
    }

    int swap(int pos, int size) throws Exception {
        int value = 0;
        int step = 1;
        boolean fromFirstBlock = false;
        if (streamingMode) {
            if (pos + size >= bufferBase + BLOCK_SIZE) {
                if (firstBlock == null && bufferBase == 0) {
                    // keep the first block around, the header usually points back into it
                    if (bytesRead < bufferBase + BLOCK_SIZE) {
                        readMoreData(bufferBase + BLOCK_SIZE, true);
                    }
                    firstBlock = dataBuffer;
                    dataBuffer = new byte[BLOCK_SIZE];
                    preservedBuffer = dataBuffer;
                    if (dataBuffer == null) {
                        throw new Exception("Not enough memory to read TIFF file");
                    }
                }
                if (pos < bufferBase + BLOCK_SIZE) {
                    if (bytesRead < bufferBase + BLOCK_SIZE) {
                        readMoreData(bufferBase + BLOCK_SIZE, true);
                    }
                    int keep = bufferBase + BLOCK_SIZE - pos;
                    // the first block's bytes stay in firstBlock once dataBuffer is a fresh one
                    System.arraycopy(bufferBase == 0 && firstBlock != null ? firstBlock : dataBuffer, BLOCK_SIZE - keep, dataBuffer, 0, keep);
                    bufferBase = pos;
                } else if (pos >= bufferBase + MAX_BLOCK) {
                    seekToOffset(pos - 32768);
                } else {
                    seekToOffset(bufferBase + BLOCK_SIZE);
                }
            } else if (pos < bufferBase) {
                if (firstBlock != null && pos + size < BLOCK_SIZE) {
                    preservedBuffer = dataBuffer;
                    dataBuffer = firstBlock;
                    fromFirstBlock = true;
                    pos += bufferBase;
                } else if (pos > 32768) {
                    seekToOffset(pos - 32768);
                } else {
                    seekToOffset(0);
                }
            }
        }
        while (pos + size > bytesRead && !fromFirstBlock) {
            if (pos + size > fileLength) {
                ResizeBuffer(pos + size, false);
            }
            readMoreData(pos + size, false);
        }
        if (littleEndian) {
            pos += size - 1;
            step = -1;
        }
        int index = pos - bufferBase;
        while (--size >= 0) {
            value = value << 8 | dataBuffer[index] & 0xff;
            index += step;
        }
        if (fromFirstBlock) {
            dataBuffer = preservedBuffer;
        }
        return value;
    }

    short TIFFRes(int offset) throws Exception {
        int resolution = 0;
        int numerator = swap(offset, 4);
        int denominator = swap(offset + 4, 4);
        if (denominator != 0) {
            resolution = numerator / denominator;
        }
        if (resolution <= 0 || resolution > 5000) {
            if (offset != 300 && offset != 200) {
                resolution = 200;
            } else {
                resolution = offset;
            }
        }
        return (short) resolution;
    }

    void WriteToFile(File file) throws Exception {
        FileOutputStream stream = new FileOutputStream(file);
        try {
            if (!streamingMode) {
                InsureAllRead();
                stream.write(dataBuffer, 0, fileLength);
            } else {
                int end = 0;
                ReInitCmpBuf();
                do {
                    seekToOffset(end);
                    end += BLOCK_SIZE;
                    if (end > fileLength) {
                        end = fileLength;
                    }
                    int length = end - bufferBase;
                    readMoreData(end, true);
                    stream.write(dataBuffer, 0, length);
                } while (bytesRead < fileLength);
            }
        } finally {
            stream.close();
        }
    }

    TiffDecoder() {
        scaledRow = null;
        rgbRow = null;
        consumers = new Vector<>(2, 1);
        rendering = false;
        bitReverseTable = null;
        headerParsed = false;
        pageIndex = 0;
        errorMessage = null;
        outOfMemory = false;
        whiteIsZero = false;
        stripBuffers = null;
        totalStrips = 0;
        redPalette = null;
        greenPalette = null;
        bluePalette = null;
        tk = null;
        decodedImage = null;
        lzwPrefixLength = null;
        lzwPrefixOffset = null;
        reversedOrder = false;
        observer = null;
        microsoftVm = false;
        macOs = false;
        netscapeVm = false;
        keyConfigured = false;
        cache = null;
        licensed = false;
        stopRequested = false;
        resumeRequired = false;
        skipRowOutput = false;
        // unpack the run length code tables, one per run colour, interleaved
        for (int color = 0; color < 2; color++) {
            String table = color == 0
                    ? " \000\000\004\001G\002\002\030\002\002(\002\0028\002\002H\002\002X\002\002h\004\0017"
                    + "\002\001\370\002\002\010\010\000\026\010\000\306\002\003X\002\003h\004\001\247"
                    + "\002\002x\002\002\210\002\002\230\002\002\250\002\002\270\002\002\310\004\001W"
                    + "\004\001\307\002\003\330\002\003\350\002\003\370\002\000\010\002\024\010\002\030\010"
                    + "\020\000\245\020\000\265\004\001\267\002\003\270\002\003\310\001\134\011\001`\011"
                    + "\001d\011\001l\011\004\001'\004\001\207\002\003\030\002\003(\002\0038\002\003H"
                    + "\004\001\227\002\003x\002\003\210\002\003\230\002\003\250\010\014\006\010h\006"
                    + "\002\034\010\002 \010\001,\011\0010\011\002(\010\002$\010\0014\011\0018\011\001<\011"
                    + "\001@\011\001D\011\001H\011\001L\011\001P\011\001T\011\001X\011\004\020\007 \000$"
                    + " \0004\020\010\005\020\000\205\020\000\225\010\001\006\010\001\026 \000D \000T"
                    + "\010\000\346\010\000\366\020\004\005 \000d \000t \000\000\004p\013\002|\014"
                    + "\002\200\014\002\204\014\002\210\014\002\214\014\002\220\014\004t\013\004x\013"
                    + "\002\224\014\002\230\014\002\234\014\002\240\014 \001\330 \001\350 \002\330 \002\350"
                    + "@\001g@\001w \002\370 \003\010\200\000\326\000"
                    : " \000\000\010\000\226\010\000\206\020\000u \000d \000T@\000\023@\000C\200\0002"
                    + "\200\000\042 \000\000\004p\013\002|\014\002\200\014\002\204\014\002\210\014"
                    + "\002\214\014\002\220\014\004t\013\004x\013\002\224\014\002\230\014\002\234\014"
                    + "\002\240\014\010\001*\002\003L\001(\015\001,\015\0010\015\0014\015\002\003|"
                    + "\002\003\214\001P\015\001T\015\001X\015\001\134\015\002\003\274\002\003\314\001`\015"
                    + "\001d\015\004\001\213\004\001\233\001h\015\001l\015\002\024\014\002\030\014"
                    + "\002\034\014\001 \015\001$\015\002\003\134\002\003l\0018\015\001<\015\001@\015"
                    + "\001D\015\001H\015\001L\015\010\004\012 \000\330\004\001{\002\003,\002\003<"
                    + "\002\002\314\002\002\334\002\002\354\002\002\374\002\003\234\002\003\254\002\003\334"
                    + "\002\020\014\010\001\012\010\001\032\002\003\014\002\003\034\002\003\354\002\003\374"
                    + "\002\001\354\002\001\374\002\002\014\002\002\034\002\002\214\002\002\234\004\001k"
                    + " \000\350@\000\247@\000\267\020\000\371\002\010\014\002\014\014\002\001\254"
                    + "\002\001\274\002\001\314\002\001\334\004\001;\004\001K\002\002,\002\002<\002\002L"
                    + "\002\002\134\002\002l\002\002|\004\001[\002\002\254\002\002\274\010\000\012@\000\307"
                    + "\000";
            int slot = color;
            int cursor = 0;
            while (true) {
                int repeat = table.charAt(cursor++);
                if (repeat == 0) {
                    break;
                }
                int entry = (table.charAt(cursor++) << 8) + table.charAt(cursor++);
                while (--repeat >= 0) {
                    huffmanTable[slot] = (short) entry;
                    slot += 2;
                }
            }
        }
        try {
            String vendor = System.getProperty("java.vendor");
            if (vendor.regionMatches(true, 0, "Microsoft", 0, 9)) {
                microsoftVm = true;
            }
            if (vendor.regionMatches(true, 0, "Netscape", 0, 8)) {
                netscapeVm = true;
            }
            if (System.getProperty("os.name").regionMatches(true, 0, "Mac", 0, 2)) {
                macOs = true;
            }
        } catch (Exception e) {
            microsoftVm = false;
        }
    }
}
