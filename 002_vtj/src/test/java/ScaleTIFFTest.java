import static org.junit.Assert.*;

import com.dalsavia.viewer.TestTiffs;
import com.dalsavia.vtj.ScaleTIFF;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import javax.imageio.ImageIO;

import org.junit.Test;

public class ScaleTIFFTest {
    // scales the file to the percentage and reads the output back with ImageIO
    static BufferedImage Scale(byte[] in, int res, int percent, boolean halveYRes) throws Exception {
        File out = File.createTempFile("scaled", ".tif");
        out.deleteOnExit();
        RandomAccessFile raf = new RandomAccessFile(out, "rw");
        String err = new ScaleTIFF().ScaleTIFF(new ByteArrayInputStream(in), in.length, 1, res, percent, halveYRes, raf);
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
                boolean black = (img.getRGB(i, j) & 0xffffff) == 0;
                boolean inside = i > x && i < x + bw - 1 && j > y && j < y + bh - 1;
                boolean outside = i < x - 1 || i > x + bw || j < y - 1 || j > y + bh;
                if (inside || outside)
                    assertEquals("pixel " + i + "," + j, inside, black);
            }
    }

    @Test
    public void scalesG4AndG3FilesToHalfSize() throws Exception {
        BufferedImage page = TestTiffs.Box(400, 200, 80, 40, 120, 80);
        for (String comp : new String[] { "CCITT T.6", "CCITT T.4" })
            AssertBox(Scale(TestTiffs.Tiff(comp, 200, page), 0, 50, false), 200, 100, 40, 20, 60, 40);
    }
}
