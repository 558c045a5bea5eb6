/*
 * Tests ScaleTIFF on bilevel, gray, palette, RGB, tiled, GIF and JPEG input. Each test builds a
 * page with TestTiffs.Box, encodes it through TestTiffs or ImageIO, and runs it through Scale.
 * Scale writes a temporary TIFF and reads it back with ImageIO. The result is then checked with
 * AssertBox or pixel by pixel. Expected sizes and box coordinates are the page's values scaled by
 * the percentage, the resolution or the halving of lines.
 */
import static org.junit.Assert.*;

import com.dalsavia.viewer.TestTiffs;
import com.dalsavia.vtj.ScaleTIFF;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import java.io.File;
import java.io.RandomAccessFile;
import javax.imageio.ImageIO;

import org.junit.Test;

public class ScaleTIFFTest {
    // scales the file to the percentage and reads the output back with ImageIO
    static BufferedImage Scale(byte[] in, int res, int percent, boolean halveYRes) throws Exception {
        // The file is deleted at exit, so failed runs leave nothing behind.
        File out = File.createTempFile("scaled", ".tif");
        out.deleteOnExit();
        RandomAccessFile raf = new RandomAccessFile(out, "rw");
        // A null return means success; any other string is the error that assertNull reports.
        String err = new ScaleTIFF().ScaleTIFF(new ByteArrayInputStream(in), in.length, 1, res, percent, halveYRes, raf);
        // The file is closed before the assertion, so a failure doesn't leave it open, and before
        // ImageIO reopens it for reading.
        raf.close();
        assertNull(err);
        return ImageIO.read(out);
    }

    // each pixel of the picture against the expected box, with one pixel of slack at its edges
    static void AssertBox(BufferedImage img, int w, int h, int x, int y, int bw, int bh) {
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                // The mask drops alpha, so only a pure black RGB counts as black.
                boolean black = (img.getRGB(i, j) & 0xffffff) == 0;
                // For x=40 and bw=60, columns 41 to 98 must be black and columns below 39 or above
                // 100 must not be. Columns 39, 40, 99 and 100 are never checked.
                boolean inside = i > x && i < x + bw - 1 && j > y && j < y + bh - 1;
                boolean outside = i < x - 1 || i > x + bw || j < y - 1 || j > y + bh;
                if (inside || outside)
                    assertEquals("pixel " + i + "," + j, inside, black);
            }
    }

    @Test
    public void scalesG4AndG3FilesToHalfSize() throws Exception {
        // At 50% every argument halves: the 400x200 page becomes 200x100, and the box at 80,40 of
        // size 120x80 becomes 40,20 of size 60x40.
        BufferedImage page = TestTiffs.Box(400, 200, 80, 40, 120, 80);
        for (String comp : new String[] { "CCITT T.6", "CCITT T.4" })
            AssertBox(Scale(TestTiffs.Tiff(comp, 200, page), 0, 50, false), 200, 100, 40, 20, 60, 40);
    }

    // ImageIO's LZW files put the data last, so the last code stands in the file's last bytes
    @Test
    public void scalesABilevelLZWFile() throws Exception {
        BufferedImage page = TestTiffs.Box(400, 200, 80, 40, 120, 80);
        AssertBox(Scale(TestTiffs.Tiff("LZW", 200, page), 0, 100, false), 400, 200, 80, 40, 120, 80);
    }

    // with 0 = white, the white lines have no transitions at all
    @Test
    public void scalesABilevelLZWFileWithZeroForWhite() throws Exception {
        // Palette index 0 maps to 255 on all channels and index 1 to 0, so pixel value 0 is white
        // and 1 is black.
        byte white[] = { -1, 0 };
        BufferedImage page = new BufferedImage(64, 32, BufferedImage.TYPE_BYTE_BINARY,
                                               new IndexColorModel(1, 2, white, white, white));
        // Drawing converts the box into the inverted palette's indices.
        page.getGraphics().drawImage(TestTiffs.Box(64, 32, 8, 8, 16, 8), 0, 0, null);
        AssertBox(Scale(TestTiffs.Tiff("LZW", 200, page), 0, 100, false), 64, 32, 8, 8, 16, 8);
    }

    // a strip of noise fills the 12 bit code table before the encoder clears it
    @Test
    public void decodesLZWStripsThatFillTheCodeTable() throws Exception {
        // Seed 1 makes the noise the same on every run. The output must match the input exactly,
        // since 100% changes nothing.
        BufferedImage page = TestTiffs.Box(512, 64, 0, 0, 0, 0);
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 512; x++)
                if (random.nextBoolean())
                    page.setRGB(x, y, 0);
        BufferedImage out = Scale(TestTiffs.Tiff("LZW", 200, page), 0, 100, false);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 512; x++)
                assertEquals("pixel " + x + "," + y, page.getRGB(x, y), out.getRGB(x, y));
    }

    @Test
    public void halvesTheYResolutionByJoiningLinePairs() throws Exception {
        // a line on row 1 and one on the last row: rows 0+1 and 98+99 become output rows 0 and 49
        BufferedImage page = TestTiffs.Box(200, 100, 20, 1, 100, 1);
        Graphics g = page.getGraphics();
        g.setColor(Color.black);
        g.fillRect(20, 99, 100, 1);
        // With halveYRes the 100 lines become 50. Column 50 lies within both lines, which span
        // columns 20 to 119.
        BufferedImage out = Scale(TestTiffs.Tiff("CCITT T.6", 200, page), 0, 100, true);
        assertEquals(50, out.getHeight());
        assertEquals(0, out.getRGB(50, 0) & 0xffffff);
        assertEquals(0, out.getRGB(50, 49) & 0xffffff);
    }

    @Test
    public void multipliesTheOutputResolutionByThePercentage() throws Exception {
        BufferedImage page = TestTiffs.Box(400, 200, 80, 40, 120, 80);
        // At resolution 100 the expected 100x50 is a quarter of the page: 400 scaled from 200 to
        // 100 gives 200, and 50% of that gives 100.
        AssertBox(Scale(TestTiffs.Tiff("CCITT T.6", 200, page), 100, 50, false), 100, 50, 20, 10, 30, 20);
    }

    @Test
    public void enlargesBilevelFiles() throws Exception {
        BufferedImage page = TestTiffs.Box(200, 100, 40, 20, 60, 40);
        // At 200% the size and every box coordinate double.
        AssertBox(Scale(TestTiffs.Tiff("CCITT T.6", 200, page), 0, 200, false), 400, 200, 80, 40, 120, 80);
    }

    @Test
    public void joinsTheTilesOfATiledBilevelFile() throws Exception {
        BufferedImage page = TestTiffs.Box(256, 64, 40, 16, 120, 32);
        for (String comp : new String[] { "CCITT T.6", "PackBits" }) {
            // Taking 64 and 32 as tile width and height, the 256x64 page has four columns and two
            // rows of tiles. The box spans columns 40 to 159 and rows 16 to 47, so it crosses both
            // inner column borders and the row border.
            byte[] tiled = TestTiffs.Tiled(comp, page, 64, 32);
            AssertBox(Scale(tiled, 0, 50, false), 128, 32, 20, 8, 60, 16);
        }
    }

    static BufferedImage Copy(BufferedImage page, int type) {
        BufferedImage img = new BufferedImage(page.getWidth(), page.getHeight(), type);
        // drawImage converts the page into the requested type's pixel layout.
        img.getGraphics().drawImage(page, 0, 0, null);
        return img;
    }

    static byte[] Write(BufferedImage img, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    // a TIFF file with old-style JPEG compression (6): its one strip is the whole JFIF stream
    static byte[] OldJpegTiff(BufferedImage rgb) throws Exception {
        byte[] jpeg = Write(rgb, "jpeg");
        // The strip starts after the 8-byte header, the 2-byte entry count, 11 entries of 12 bytes
        // and the 4-byte next-IFD offset: 146 bytes.
        int w = rgb.getWidth(), h = rgb.getHeight(), data = 8 + 2 + 11 * 12 + 4;
        // Entries are listed in ascending tag order. Compression is 6, photometric 2 is RGB with 3
        // samples, and one strip of h rows holds all the JPEG bytes. Tags 513 and 514 point at the
        // same bytes as the strip.
        int[][] tags = { { 256, 4, w }, { 257, 4, h }, { 258, 3, 8 }, { 259, 3, 6 }, { 262, 3, 2 }, { 273, 4, data },
                         { 277, 3, 3 }, { 278, 4, h }, { 279, 4, jpeg.length }, { 513, 4, data }, { 514, 4, jpeg.length } };
        ByteBuffer b = ByteBuffer.allocate(data + jpeg.length);
        // "MM" marks big-endian order, which matches ByteBuffer's default. The first IFD sits at
        // offset 8, right after the header.
        b.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8).putShort((short) tags.length);
        for (int[] t : tags) {
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(1);
            // Each entry has a count of 1. A SHORT value sits in the first two bytes of the
            // four-byte value field, padded with zero.
            if (t[1] == 3)
                b.putShort((short) t[2]).putShort((short) 0);
            else
                b.putInt(t[2]);
        }
        // A next-IFD offset of 0 ends the directory chain.
        b.putInt(0).put(jpeg);
        return b.array();
    }

    // every kind of input the decoder reads becomes the same half-size G4 picture
    @Test
    public void scalesEachKindOfInput() throws Exception {
        BufferedImage page = TestTiffs.Box(400, 200, 80, 40, 120, 80);
        // A T4Options of 0 leaves the 2D bit clear, so the G3 strips use 1D coding only.
        TIFFField oneD = new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_T4_OPTIONS),
                                       TIFFTag.TIFF_LONG, 1, new long[] { 0 });
        BufferedImage rgb = Copy(page, BufferedImage.TYPE_INT_RGB);
        Object[][] inputs = {
            { "G3 1D", TestTiffs.Tiff("CCITT T.4", 200, oneD, page) },
            { "modified Huffman", TestTiffs.Tiff("CCITT RLE", 200, page) },
            { "uncompressed, 2 strips", TestTiffs.Tiff(null, 200, page) },
            { "PackBits", TestTiffs.Tiff("PackBits", 200, page) },
            { "gray LZW", TestTiffs.Tiff("LZW", 200, Copy(page, BufferedImage.TYPE_BYTE_GRAY)) },
            { "palette LZW", TestTiffs.Tiff("LZW", 200, Copy(page, BufferedImage.TYPE_BYTE_INDEXED)) },
            { "RGB LZW", TestTiffs.Tiff("LZW", 200, rgb) },
            { "old-style JPEG", OldJpegTiff(rgb) },
            { "GIF", Write(page, "gif") },
            { "JPEG", Write(rgb, "jpeg") } };
        for (Object[] input : inputs) {
            try {
                AssertBox(Scale((byte[]) input[1], 0, 50, false), 200, 100, 40, 20, 60, 40);
            } catch (AssertionError e) {
                // The input's name prefixes the message to show which input failed.
                throw new AssertionError(input[0] + ": " + e.getMessage());
            }
        }
    }
}
