/*
 * Splits a file larger than CHUNK_SIZE_BYTES into numbered chunk files placed in the same
 * directory. The constructor reads the whole file into memory once. getChunk then writes one slice
 * of that array to disk on demand, and hasChunk tells a caller looping over indexes from zero when
 * to stop.
 */
package com.obsatro.ble.firmware;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class FileBreaker {

	public final static int CHUNK_SIZE_BYTES = 8 * 1024;
	private final static int CHUNK_FILE_TYPE = 253;
	
	private File mFile;
	private byte[] mFileData;
	
	public FileBreaker(File file) throws IOException {
		if (file == null) {
			throw new IllegalArgumentException("File to be broken can't be null!");
		}
		
		// A file of exactly 8192 bytes is rejected too, because it fits in a single chunk.
		if (file.length() <= CHUNK_SIZE_BYTES) {
			throw new IllegalArgumentException("File size must more than " + CHUNK_SIZE_BYTES + " bytes! current size is " + 
					file.length() + " bytes. So transfer it without using breaker.");
		}
		
		mFile = file;
		mFileData = Files.toByteArray(mFile);
	}
	
	public File getChunk(int chunkIndex) throws IOException {
		
		int length = chunkIndex * CHUNK_SIZE_BYTES;		
		if (length > mFile.length() || length < 0) {
			throw new IllegalArgumentException("Chunk index is invalid!");
		}
		
		// For example, index 2 gives 0xFD0000 | 2, which is printed as "0x00FD0002".
		String chunkFileName = "0x00" + Integer.toHexString(CHUNK_FILE_TYPE << 16 | chunkIndex).toUpperCase();
		File chunkFile = new File(mFile.getParent(), chunkFileName);
		
		// Write the chunk only if it doesn't exist yet or is empty
		if (chunkFile.length() == 0) {
			Files.touch(chunkFile);
			
			long end = length + CHUNK_SIZE_BYTES;
			if (end > mFile.length()) {
				end = mFile.length();
			}
			
			byte[] data = Arrays.copyOfRange(mFileData, length, (int)end);
			Files.write(data, chunkFile);
		}
		
		return chunkFile;
	}
	
	public boolean hasChunk(int chunkIndex) {
		
		// For a 20000-byte file, hasChunk(2) is true because 16384 < 20000, and hasChunk(3) is
		// false because 24576 is not.
		return (chunkIndex >= 0) && (chunkIndex * CHUNK_SIZE_BYTES < mFile.length());
	}

}
