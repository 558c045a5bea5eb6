/*
 * Each method is static with an empty body; LetterStringToInt returns 0 and IntToLetterString
 * returns null for any argument.
 */
package com.dalsavia.vtj;

class Encryptor {
	static void Init(int startOffset, int blockLen) {
	
	}

	static void InitEncryptor(String keyStr) throws Exception {
	}

	static int LetterStringToInt(String src) throws Exception {
		return 0;
	}

	static String IntToLetterString(int number) {
		return null;
	}

	static void NewFile() {
	}

	static void Decrypt(byte[] inBuf, int fileOffset, int destOffset, int len) {
	}
}
