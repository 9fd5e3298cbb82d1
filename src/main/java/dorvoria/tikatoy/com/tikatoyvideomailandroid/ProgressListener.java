/*
 * Receives upload progress as bytes written out of the total content length.
 */
package dorvoria.tikatoy.com.tikatoyvideomailandroid;

interface ProgressListener {
    void update(long bytesWritten, long contentLength, boolean done);
}
