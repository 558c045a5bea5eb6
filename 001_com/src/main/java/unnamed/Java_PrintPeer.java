/*
 * Declares static native bindings to a drawing and printing library and loads that library. The
 * static initializer tries the load when the class initializes, and Load() lets callers retry
 * later and learn whether it succeeded. The two share the libraryLoaded flag. Calling any native
 * method before a successful load throws UnsatisfiedLinkError.
 */
package unnamed;

public class Java_PrintPeer {

    static final boolean loadFallbackDisabled = false;
    /**
     * Set to true only after System.loadLibrary returns without throwing, either here in the
     * initializer or in Load(); access is not synchronized.
     */
    static boolean libraryLoaded = false;

    public static native void drawLine(int x1, int y1, int x2, int y2);

    public static native void setBytePixels(int x, int y, int width, int height, byte[] pixels, int offset, int scanSize);

    public static native void fillRect(int x, int y, int width, int height, int mode);

    public static native void setColor(int rgb);

    public static native void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean fill);

    public static native void fillOval(int x, int y, int width, int height);

    public static native void roundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, boolean fill);

    public static native void setIntPixels(int x, int y, int width, int height, int[] pixels, int offset, int scanSize);

    public static native void setPenWidth(int width);

    public static native void setFont(byte[] name, int style, int size);

    public static native int getPrintHeight();

    public static native int getPrintWidth();

    public static native int getPrintResolution();

    public static native int OpenPrint(boolean showDialog);

    public static native int printCtrl(int command);

    public static native boolean OpenPage();

    public static native boolean ClosePrint();

    public static native boolean ClosePage();

    public static native int printFunc(int function, byte[] data);

    public static native int getFirstPage();

    public static native int getLastPage();

    public static native boolean SetColorTable(int size, byte[] table);

    public static native boolean SetGraphicSize(int x, int y, int width, int height);

    public static native boolean drawImage(int x, int y);

    public static native void drawBytes(byte[] data, int offset, int length, int x, int y);

    public static native int Version();

    /**
     * Returns true at once when the library is already loaded; otherwise it attempts the load and
     * reports false on failure, leaving the flag false so a later call tries again.
     */
    public static boolean Load() {
        if (libraryLoaded) {
            return true;
        } else {
            try {
                System.loadLibrary("Java_PrintPeer");
            } catch (Exception e) {
                return false;
            } catch (UnsatisfiedLinkError e) {
                return false;
            }

            libraryLoaded = true;
            return true;
        }
    }

    // Loads the native library unless running in Netscape's VM.
    static {
        try {
            String vendor = null;

            try {
                // Under a security manager this may throw; vendor then stays null, and loading is
                // still attempted.
                vendor = System.getProperty("java.vendor");
            } catch (Exception e) {
            }

            // Compares the first 8 characters ignoring case, so "netscape inc" skips loading,
            // while any vendor shorter than 8 characters fails the match and loads.
            if (vendor == null || !vendor.regionMatches(true, 0, "Netscape", 0, 8)) {
                System.loadLibrary("Java_PrintPeer");
                libraryLoaded = true;
            }
        } catch (Exception e) {
        } catch (UnsatisfiedLinkError e) {
            // a missing library leaves libraryLoaded false, so Load() tries again and answers false
        }
    }
}
