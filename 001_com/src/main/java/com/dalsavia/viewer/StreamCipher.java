/*
 * Transforms bytes in place by XOR with a keystream: each byte takes the low eight bits of the key
 * state, which then advances by adding a fixed step and rotating right eight bits. Keys arrive as
 * fourteen letters, and NewFile restarts the stream; since XOR undoes itself, one call serves both
 * directions.
 */
package com.dalsavia.viewer;

class StreamCipher
   {
   int initialKey = -823417497;
   int keyState,keyStep = -638248893;
   void Decrypt(byte[] data,int ofs,int p,int n)
      {
      int keyTmp = keyState,keyStepTmp = keyStep,
          nTmp = p + n;
      while (p < nTmp)
         {
         data[p++] ^= keyTmp;
         n = keyTmp + keyStepTmp;
         // n << 24 | n >>> 8 rotates right eight bits, so 0x12345678 becomes 0x78123456.
         keyTmp = n << 24 | (n >>> 8);
         }
      // Saving the state lets a later call continue the same stream where this one stopped.
      keyState = keyTmp;
      keyStep  = keyStepTmp;
      }
   void Init(int key,int step)
      {
      keyState = key;
      initialKey = key;
      keyStep  = step;
      }
   void InitEncryptor(String s) throws Exception
      {
      if (s.length() != 14)
         throw new Exception("Key is wrong length");
      // The first seven letters set the key state and the last seven set the step.
      String lockX = s.substring(7);
      s = s.substring(0,7);
      Init(LetterStringToInt(s),LetterStringToInt(lockX));
      }
   /**
    * Writes seven base-26 digits, least significant first, with A as zero, so 1 becomes BAAAAAA;
    * the sign is dropped.
    */
   static String IntToLetterString(int n)
      {
      StringBuffer buff = new StringBuffer(7);
      if (n < 0)
         n = -n;
      int i = 7;
      while (--i >= 0)
         {
         buff.append((char) ('A'+(n % 26)));
         n /= 26;
         }
      return buff.toString();
      }
   static int LetterStringToInt(String s) throws Exception
      {
      // Reads the first seven characters from the last one back, inverting IntToLetterString so
      // BAAAAAA gives 1; sums past Integer.MAX_VALUE wrap, and a shorter string throws
      // StringIndexOutOfBoundsException.
      int n = 0,i = 7;
      while (--i >= 0)
         {
         int c = s.charAt(i);
         c -= 'A';
         if (c < 0 || c >= 26)
            throw new Exception("Invalid char in key");
         n *= 26;
         n += c;
         }
      return n;
      }
   void NewFile()
      {
      keyState = initialKey;
      }
   }
