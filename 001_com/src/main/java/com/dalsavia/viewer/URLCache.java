/*
 * Caches the contents of URLs in memory, with one low-priority worker thread that connects to and
 * reads queued entries ahead of need. The static lists cacheEntries (oldest first) and
 * pendingReads are guarded by the workerThread monitor, while each entry's connection and buffer
 * are guarded by the entry's own monitor. InitCache must run first. AddToCache queues prefetches,
 * and GetFromCache hands an entry to a caller and marks it in use so the worker leaves it; the
 * caller then reads with ReadAll or ReadSomeMore, ReUse returns the entry to the cache, and
 * StopCache ends the worker.
 */
package com.dalsavia.viewer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

public class URLCache implements Runnable
   {
   static final int chunkSize = 8192;
   static final boolean verbose = false;
   static final boolean debugLog = false;
   /**
    * Set by GetFromCache from maxAge; TrimCache may evict a fresh entry only when its age is below
    * this.
    */
   static int keepAgeLimit = 0;
   static boolean annotationMode = false;
   static Thread workerThread = null;
   /**
    * fresh is cleared by DocumentChanged, which lets TrimCache evict the entry whatever its age;
    * inUse means a caller owns the reading and the worker stops touching the entry.
    */
   boolean annotated,fresh,abortRequested = false,complete,inUse,reused;
   boolean pinned,dirty;
   static boolean cancelReads = false;
   byte[] data;
   /**
    * contentLength is the buffer target, the server length when known and otherwise a guess that
    * grows; bytesRead counts the bytes stored so far.
    */
   int age,contentLength,bytesRead,pageCount;
   long lastModified;
   /**
    * maxTotalSize is the byte budget that TrimCache keeps loaded entries under.
    */
   static int cacheSize,maxTotalSize;
   static int maxEntries;
   /**
    * Entries whose age is at or above this are neither queued nor connected by the worker; 0x3fff
    * lifts the limit and a failed first connection lowers it to that entry's age.
    */
   static int connectionLimit = 0;
   static boolean noCacheUse = false;
   static boolean interruptOnStop = false;
   static boolean allowPartial = false;
   Exception error;
   InputStream input;
   URL url;
   /**
    * Kept in insertion order, so index 0 is evicted first.
    */
   static Vector cacheEntries;
   static Vector pendingReads;
   boolean lengthKnown;
   String fileName;
   static boolean stopRequested;
   /**
    * Returns null without queuing when queue is set and age is at or over connectionLimit, or when
    * no worker runs; a URL already cached is returned as is and not queued again.
    */
   public static URLCache AddToCache(URL url,String fileName,int age,boolean queue)
      {
      URLCache entry;
      if (queue && age >= connectionLimit)
         return null;
      if (workerThread == null)
         return null;
      // Adding anything resumes prefetching stopped by StopCacheReading or by a cache miss in
      // GetFromCache.
      cancelReads = false;
      synchronized (workerThread)
         {
         if ( (entry = SearchCache(url)) == null)
            {
            entry = new URLCache(url,fileName,age);
            cacheEntries.addElement(entry);
            // maxEntries is three times cacheSize, so with cacheSize 4 a thirteenth entry drops
            // index 0; a dropped entry still in pendingReads is aborted by the worker because it
            // is no longer cached.
            while (cacheEntries.size() > maxEntries)
               cacheEntries.removeElementAt(0);
            entry.fresh = true;
            if (queue)
               {
               pendingReads.addElement(entry);
               workerThread.notify();
               }
            }
         }
      return entry;
      }
   public static boolean ClearCache()
      {
      if (workerThread == null)
         return false;
      // Lifts the connection limit even when nothing is cleared; returns false when there is no
      // worker or the cache is already empty.
      connectionLimit = 0x3fff;
      synchronized (workerThread)
         {
         if (cacheEntries.size() == 0)
            return false;
         cacheEntries.removeAllElements();
         pendingReads.removeAllElements();
         System.gc();
         return true;
         }
      }
   /**
    * Marking every entry stale makes all of them evictable by TrimCache regardless of
    * keepAgeLimit; their data stays until then.
    */
   public static void DocumentChanged()
      {
      connectionLimit = 0x3fff;
      if (workerThread == null)
         return;
      synchronized (workerThread)
         {
         Enumeration e = cacheEntries.elements();
         while (e.hasMoreElements())
            {
            URLCache entry = (URLCache)e.nextElement();
            entry.fresh = false;
            }
         }
      }
   public static URLCache GetFromCache(URL url,
                                       String    filename,int maxAge)
                                       throws Exception
      {
      URLCache entry = null;
      if (workerThread != null)
         synchronized (workerThread)
            {
            // A hit leaves both lists, so the worker, finding it uncached and in use, stops
            // reading it and the caller continues from bytesRead.
            if ( (entry = SearchCache(url)) != null)
               {
               entry.inUse = true;
               cacheEntries.removeElement(entry);
               pendingReads.removeElement(entry);
               }
            }
      keepAgeLimit = maxAge;
      if (entry == null)
         {
         entry = new URLCache(url,filename,maxAge);
         // A miss halts prefetching: the worker drops its current entry at its next check, until
         // AddToCache clears the flag.
         cancelReads = true;
         }
      // Locking the entry waits out any read step the worker is in; a connection opens only when
      // the entry has neither data nor an open stream, and any earlier or new error is thrown.
      synchronized (entry)
         {
         entry.inUse = true;
         entry.abortRequested = false;
         entry.fresh = true;
         if (entry.error == null)
            {
            if (entry.data == null && entry.input == null)
               {
               entry.MakeConnection(false);
               }
            }
         }
      if (entry.error != null)
         throw entry.error;
      return entry;
      }
   public static void InitCache(int cacheSize,
                                int maxReadBytes,
                                boolean _noCacheUse)
      {
      annotationMode = false;
      URLCache.cacheSize = cacheSize;
      URLCache.maxTotalSize = maxReadBytes;
      noCacheUse = _noCacheUse;
      // cacheSize 4 gives room for 12 entries; the vectors are replaced, so calling this again
      // forgets every entry.
      maxEntries = cacheSize * 3;
      if (annotationMode)
         maxEntries *= 2;
      if (cacheSize > 0)
         cacheSize++;

      cacheEntries   = new Vector(maxEntries);
      pendingReads   = new Vector(maxEntries);
      connectionLimit = 0x3fff;
      cancelReads = false;
      // No worker is started for a zero cacheSize, though one already running keeps going.
      if (cacheSize == 0)
         return;
      if (workerThread == null || ! workerThread.isAlive())
         {
         stopRequested = false;
         URLCache cache = new URLCache(null,null,0);
         workerThread = new Thread(cache);
         workerThread.start();
         }
      }
   boolean MakeConnection(boolean doReconnect)
      {
      try{
         String statusLine = null;
         URLConnection urlConnection = null;
         urlConnection = url.openConnection();
         urlConnection.setAllowUserInteraction(true);
         urlConnection.setUseCaches(!noCacheUse && ! doReconnect);
         urlConnection.connect();
         contentLength = urlConnection.getContentLength();
         lastModified  = urlConnection.getLastModified();
           int                  httpStatus = 200;
           String               statusText = "";
            try{
               statusLine = urlConnection.getHeaderField(0);
               if (statusLine != null)
                  {
                  // The status line reads like "HTTP/1.1 404 Not Found": characters 9 to 11 give
                  // 404 and the text from index 13 gives "Not Found"; a missing or unparsable line
                  // leaves 200.
                  httpStatus = Integer.parseInt(statusLine.substring(9).substring(0,3));
                  statusText = statusLine.substring(13);
                  }
              }catch(Exception e)
                  {}
         if (httpStatus >= 400)
            {
            //  A 401 with a body of at least 512 bytes is read as a normal document.
            if (httpStatus != 401 || contentLength < 512)
               {
               // This exception has no message, so the catch below replaces it with the "Document
               // not found" text.
               if (httpStatus == 404)
                  throw new Exception();
               throw new Exception(MessageStrings.XLM(52,"HTTP Error")+" ("+Integer.toString(httpStatus) +") "+statusText);
               }
            }
         //  read only after the status check: HTTP connections throw on an error status here
         input = urlConnection.getInputStream();
         if (! doReconnect)
            {
            try {
               // Only the first connection reads the page count; a missing or non-numeric header
               // leaves pageCount unchanged.
               String xPages = urlConnection.getHeaderField("Pages");
               if (xPages != null)
                  pageCount = Integer.parseInt(xPages);
               } catch (Exception e) {}
            }
         if (contentLength == -1)
            {
            //  we must read in all the data for this URL
            contentLength = 100*1024;
            lengthKnown = false;
            }
         else
            lengthKnown = true;
         }
      catch (Exception e)
         {
         error = e;
         String msg = e.getMessage();
         // An exception with no message, an empty one, or one containing "null" is replaced with
         // the "Document not found" text.
         if (msg == null || msg.indexOf("null") != -1 || msg.length() == 0)
            {
            error = new Exception(MessageStrings.XLM(51,"Document not found"));
            }
         if (input != null)
            try {input.close();} catch (Exception ignore) {}
         input = null;
         // A failed first connection of a non-annotated entry lowers connectionLimit to its age
         // and empties the queue, so the worker connects no entry of that age or older until the
         // limit is lifted.
         if ( ! doReconnect && ! annotated)
            {
            connectionLimit = age;
            if (workerThread != null)
               synchronized (workerThread)
                  {
                  pendingReads.removeAllElements();
                  }
            }
         return false;
         }
      return true;
      }
   /**
    * Reads until ReadSomeMore reports completion or failure; a failure leaves data null, which is
    * reported as false with contentLength 0.
    */
   boolean ReadAll()
      {
      if (input != null)
         while (ReadSomeMore(false,true))
            ;
      if (data == null)
         {
         contentLength = 0;
         return false;
         }
      return true;
      }
   /**
    * Returns true while more remains and false once the data is complete or discarded, closing the
    * stream then. fast reads each chunk into offset 0 of one chunk-sized buffer, requestedBytes
    * allocates the full length, and otherwise a buffer is allocated only when the length is under
    * TiffDecoder.memoryLimit and TrimCache finds room, else reading ends.
    */
   boolean ReadSomeMore(boolean fast,boolean requestedBytes)
      {
     int readSize;
     try{
         if (data == null)
            {
            if (fast)
               data = new byte[chunkSize];
            else if (requestedBytes)
               data = new byte[contentLength+4];
            else if (contentLength < TiffDecoder.memoryLimit && TrimCache())
               data = new byte[contentLength+4];
            }
         if (data != null && ( ! lengthKnown || bytesRead < contentLength))
            {
            if (bytesRead == contentLength)
               {
               // A full unknown-length buffer grows by half its size rounded down to a multiple of
               // 4096: 102400 grows by 49152 to 151552.
               contentLength += (contentLength >> 1) & ~0xfff;
               byte newData[] = new byte[contentLength+4];
               System.arraycopy(data,0,newData,0,bytesRead);
               data = newData;
               }
            try{
               readSize = contentLength - bytesRead;
               if (readSize > chunkSize)
                  readSize = chunkSize;
               readSize = input.read(data,fast ? 0 : bytesRead,readSize);
               // An end of stream before a known length is reached throws, and the outer catch
               // discards the data; for an unknown length the bytes read so far become the length.
               if (readSize <= 0)
                  {
                  if (lengthKnown && bytesRead != contentLength)
                     throw new Exception();
                  if (! lengthKnown)
                     {
                     contentLength = bytesRead;
                     lengthKnown = true;
                     }
                  }
               else{
                  bytesRead += readSize;
                  }
              } catch (Exception e)
                 {
                 // A read error is judged exactly like an end of stream.
                 if (lengthKnown && bytesRead != contentLength)
                    throw new Exception();
                 if (! lengthKnown)
                    {
                    contentLength = bytesRead;
                    lengthKnown = true;
                    }
                 }
            }
         } catch (Exception e)
            {
            bytesRead = 0;
            data = null;
            }
         finally
            {
            // The return here overrides the true below, ending reads when the data is complete or
            // discarded.
            if ((lengthKnown && bytesRead == contentLength)
                  || data == null)
               {
               try {input.close();} catch (Exception ignore) {}
               input = null;
               return false;
               }
            }
      return true;
      }
   /**
    * Puts a handed-out entry back at the newest end of the cache without queuing it, so a later
    * SearchCache finds it.
    */
   static void ReUse(URLCache entry)
      {
      if (workerThread == null || entry.url == null)
         return;
      synchronized (workerThread)
         {
         entry.inUse = true;
         if ( ! cacheEntries.contains(entry))
            {
            cacheEntries.addElement(entry);
            }
         }
      }
   /**
    * Takes queued entries one at a time. For each, it checks cancellation and eviction under the
    * cache lock, then does one step under the entry lock, connecting first and then reading one
    * chunk per pass, yielding between passes so callers can take either lock.
    */
   public void run()
      {
      URLCache entry;
      try{
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      while (true)
         {
         if (stopRequested)
            return;
         synchronized (workerThread)
            {
            while (pendingReads.isEmpty() && ! stopRequested)
               {
               try {
                   workerThread.wait();
               } catch (Exception e) {}
               }
            if (stopRequested)
               return;
            entry = (URLCache) pendingReads.firstElement();
            pendingReads.removeElementAt(0);
            }
         boolean connected = false;
         while (true)
            {
            synchronized (workerThread)
              {
              if (stopRequested)
                 return;
              if (cancelReads)
                 {
                 // A cancelled read also leaves the cache, so the check below aborts it unless a
                 // caller holds it.
                 cacheEntries.removeElement(entry);
                 }
              //  An entry that is no longer cached is aborted, unless
              //  it is in use, in which case its holder does the reading.
              if (cancelReads || ! cacheEntries.contains(entry))
                 {
                 if (entry.inUse)
                    break;
                 entry.abortRequested = true;
                 }
               }
            synchronized (entry)
               {
               if (entry.inUse)
                  break;
               else if (entry.abortRequested)
                  {
                  entry.StopRead();
                  break;
                  }
               else if ( ! connected)
                  {
                  // Entries at or above connectionLimit, or whose connection fails, are left
                  // unread.
                  if (entry.age >= connectionLimit
                        || ! (connected = entry.MakeConnection(false)))
                     break;
                  }
               else if ( ! (connected = entry.ReadSomeMore(
                                 false,false)))
                  break;
               }
            if (connected)
               Thread.yield();
            }
         }
      }catch(Exception e)
         {}
      }
   /**
    * Linear scan comparing URL strings in which the first match wins; callers hold the
    * workerThread lock.
    */
   static URLCache SearchCache(URL url)
      {
      String searchUrl = url.toString();
      Enumeration e = cacheEntries.elements();
      while (e.hasMoreElements())
         {
         URLCache entry = (URLCache)e.nextElement();
         if (searchUrl.compareTo(entry.url.toString()) == 0)
            return entry;
         }
      return null;
      }
   /**
    * With wait false it returns while the worker is still alive and leaves workerThread set; with
    * wait true it joins the worker and then clears workerThread so InitCache can start another.
    */
   public static void StopCache(boolean wait)
      {
      if (workerThread == null)
         return;
      synchronized (workerThread)
         {
         if (workerThread.isAlive())
            {
            stopRequested = true;
            if (interruptOnStop)
               workerThread.interrupt();
            workerThread.notify();
            }
         }
      while (workerThread.isAlive())
         {
         if ( ! wait)
            return;
         try{
            workerThread.join();
            }catch(Exception ignore)
               {}
         }
      workerThread = null;
      }
   public static void StopCacheReading()
      {
      // The worker drops the entry it is reading at its next check; the next AddToCache clears the
      // flag.
      cancelReads = true;
      }
   void StopRead()
      {
      if (input != null)
         {
         try {input.close();} catch (Exception ignore) {}
         input = null;
         }
      data = null;
      }
   /**
    * Counts this entry's length plus those of loaded non-annotated entries; over maxTotalSize it
    * evicts loaded entries, oldest first, that are stale or younger than keepAgeLimit until the
    * total fits. On reaching this entry first, it drops this entry and all newer ones, empties the
    * queue and returns false so no buffer is allocated. Example: budget 1000, this 400 and cached
    * 300 and 500 give 1200; evicting an older stale 300 leaves 900 and returns true.
    */
   boolean TrimCache()
      {
      int pending = 0;
      int bytes = contentLength;
      synchronized (workerThread)
         {
         for (int p = cacheEntries.size()-1; p >= 0; p--)
            {
            URLCache entry = (URLCache) cacheEntries.elementAt(p);
            if (entry.data != null && ! entry.annotated)
               {
               pending++;
               bytes += entry.contentLength;
               }
            }
         if (bytes > maxTotalSize)
            {
            int p;
            for (p = 0; p < cacheEntries.size(); p++)
               {
               URLCache entry = (URLCache) cacheEntries.elementAt(p);
               if (entry.data != null)
                  {
                  if ( ! entry.fresh || entry.age < keepAgeLimit)
                     {
                     cacheEntries.removeElementAt(p--);
                                                              pending--;
                     bytes -= entry.contentLength;
                     if (bytes <= maxTotalSize)
                        return true;
                     }
                  }
               if (entry == this)
                  break;
               }
            while (p < cacheEntries.size())
               cacheEntries.removeElementAt(p);
            pendingReads.removeAllElements();
            return false;
            }
         }
         return true;
      }
   URLCache(URL url,String fileName,int age)
      {
      this.url = url;
      reused = false;
      this.age = age;
      pageCount = 0;
      lastModified = 0L;
      this.fileName = fileName;
      // Only names ending in .ano, while annotationMode is on, mark an entry annotated, which
      // leaves its data out of TrimCache's byte count.
      annotated = annotationMode && fileName != null && fileName.endsWith(".ano");
      pinned    = false;
      }
   }
