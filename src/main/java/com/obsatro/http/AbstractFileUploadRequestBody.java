package com.obsatro.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Source;
import okio.Okio;

/**
 * Request body that sends a file in segments and reports the bytes written after each one, so
 * subclasses can publish the upload progress.
 */
public abstract class AbstractFileUploadRequestBody extends RequestBody {

    /**
     * Bytes written between two progress reports.
     */
    private static final long SEGMENT_SIZE = 8 * 1024;

    private final MediaType mContentType;

    private final File mFile;

    public AbstractFileUploadRequestBody(final MediaType contentType, final File file) {
        mContentType = contentType;
        mFile = file;
    }

    @Override
    public MediaType contentType() {
        return mContentType;
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {
        final long totalBytes = contentLength();
        long writtenBytes = 0;
        Source source = null;
        try {
            source = Okio.source(mFile);
            long read;
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                sink.flush();
                writtenBytes += read;
                onProgress(writtenBytes, totalBytes);
            }
        } finally {
            Util.closeQuietly(source);
        }
    }

    /**
     * Called after each segment is written, last with writtenBytes equal to totalBytes.
     *
     * @param writtenBytes the bytes written so far.
     * @param totalBytes the size of the file.
     */
    public abstract void onProgress(long writtenBytes, long totalBytes);
}
