/*
 * Placeholder cache entry for data read from a URL: the connection and read methods report false,
 * and the reuse and clearing methods perform no work.
 */
package com.dalsavia.vtj;

import java.io.InputStream;
import java.net.URL;

class URLCache {
   URL path;
   String realDocName;
   InputStream is;
   Exception failedException;
   int fileLen;
   byte[]  dataBuf;
   int bytesRead;
   int pageNum;
   int maxPageNum;
   boolean knowLen, processed;

   boolean MakeConnection(boolean downloading) { return false;}

   boolean ReadSomeMore(boolean downLoading, boolean forceRead) {
      return false;
   }

   static void ReUse(URLCache entry) {
   }

   public static boolean ClearCache() {
      return false;
   }
}
