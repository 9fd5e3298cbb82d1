/*
 * Streams a file as an OkHttp request body in pieces of at most CHUNK bytes. After each piece it
 * flushes and tells the listener the running byte count, the file length and whether the two
 * match.
 */
package dorvoria.tikatoy.com.tikatoyvideomailandroid;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body that streams a file and reports each written chunk
 */
public class ProgressRequestBody extends RequestBody {

    private static final int CHUNK = 8192; // bytes written between two reports

    private final MediaType contentType;
    private final File file;
    private final ProgressListener listener;

    public ProgressRequestBody(MediaType contentType, File file, ProgressListener listener) {
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The length is read once, so each report compares against the same total.
        long contentLength = contentLength();
        long bytesWritten = 0;
        try (Source source = Okio.source(file)) {
            long read;
            // Reads at most CHUNK bytes into the sink's buffer, and ends on -1 at the end of the
            // file.
            while ((read = source.read(sink.buffer(), CHUNK)) != -1) {
                // Flushing before the report means the counted bytes have already left the buffer.
                sink.flush();
                bytesWritten += read;
                listener.update(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        }
    }
}
