package com.obsatro.ble.util;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.obsatro.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Reads a file in pieces (with a mark to rewind over one block) or writes one piece by piece.
 * The streams are opened on first use and closed by finish().
 */
public class FileHandler {

    private static final String TAG = "FileHandler";

    private final File mFile;
    private final boolean mIsWriter;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    private FileHandler(File file, boolean isWriter) {
        mFile = file;
        mIsWriter = isWriter;
    }

    /**
     * Returns null when the file does not exist or cannot be read.
     */
    public static FileHandler createFileReader(String filePath) {
        return filePath == null ? null : createFileReader(new File(filePath));
    }

    public static FileHandler createFileReader(File file) {
        if (file == null || !file.isFile() || !file.canRead()) {
            Logger.error(TAG, "Cannot read file " + file);
            return null;
        }
        return new FileHandler(file, false);
    }

    /**
     * Creates the folder if needed; an existing file of that name is overwritten.
     */
    public static FileHandler createFileWriter(String folderPath, String fileName) {
        File folder = new File(folderPath);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.error(TAG, "Cannot create folder " + folderPath);
        }
        return new FileHandler(new File(folder, fileName), true);
    }

    public File getFile() {
        return mFile;
    }

    public long getFileLength() {
        return mFile.length();
    }

    /**
     * The file length as 4 bytes, low byte first.
     */
    public byte[] getFileLengthByteArray() {
        long length = getFileLength();
        return new byte[]{(byte) (length & 0xFF), (byte) ((length >> 8) & 0xFF),
                (byte) ((length >> 16) & 0xFF), (byte) ((length >> 24) & 0xFF)};
    }

    /**
     * The whole file, whatever has been read so far; null when it cannot be read.
     */
    public byte[] getFileBytes() {
        try {
            return Files.toByteArray(mFile);
        } catch (IOException e) {
            Logger.exception(e);
            return null;
        }
    }

    private InputStream getInputStream() throws IOException {
        if (mIsWriter) {
            throw new IOException("File is open for writing: " + mFile);
        }
        if (mInputStream == null) {
            mInputStream = new BufferedInputStream(new FileInputStream(mFile));
        }
        return mInputStream;
    }

    /**
     * Marks the current read position; resetToMark goes back to it while at most readLimit bytes
     * were read since.
     */
    public void mark(int readLimit) {
        try {
            getInputStream().mark(readLimit);
        } catch (IOException e) {
            Logger.exception(e);
        }
    }

    public boolean resetToMark() throws IOException {
        if (mInputStream == null || !mInputStream.markSupported()) {
            return false;
        }
        mInputStream.reset();
        return true;
    }

    /**
     * Reads up to length bytes; fewer only at the end of the file.
     */
    public byte[] readData(int length) throws IOException {
        byte[] buffer = new byte[length];
        int read = ByteStreams.read(getInputStream(), buffer, 0, length);
        return read < length ? Arrays.copyOf(buffer, read) : buffer;
    }

    public void writeData(byte[] data) throws IOException {
        if (!mIsWriter) {
            throw new IOException("File is open for reading: " + mFile);
        }
        if (mOutputStream == null) {
            mOutputStream = new FileOutputStream(mFile);
        }
        mOutputStream.write(data);
    }

    /**
     * Closes the file. A writer that wrote nothing leaves no file behind.
     */
    public void finish() {
        try {
            if (mOutputStream != null) {
                mOutputStream.flush();
                mOutputStream.close();
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
        } catch (IOException e) {
            Logger.exception(e);
        } finally {
            mOutputStream = null;
            mInputStream = null;
        }
    }
}
