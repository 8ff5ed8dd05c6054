/*
 * Downloads a URL on an AsyncTask background thread and reports to native code through AMTRoot on
 * the render thread. Without a stream callback, the whole body is collected into buffer, which
 * grows as needed, and bufferOffset ends as the byte count. With a stream callback, each chunk is
 * copied and handed over as it arrives, and only the total is kept. Progress is published when a
 * progress callback is set and the length is known. When a native callback returns false,
 * cancel(true) is posted to the UI thread and the read loop stops at its next check.
 */
package app.network;

import android.app.Activity;
import android.os.AsyncTask;

import com.evriren.AMTRoot;
import com.evriren.AMTActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<Void, Integer, Void> {
    public String url;
    public long requestId;
    public long progressCallbackId;
    public long streamCallbackId;
    public String headers;
    public byte[] buffer;
    public int bufferOffset;

    public DownloadTask(String url, long requestId, long progressCallbackId, long streamCallbackId, String headers) {
        this.url = url;
        this.requestId = requestId;
        this.progressCallbackId = progressCallbackId;
        this.streamCallbackId = streamCallbackId;
        this.headers = headers;
    }

    @Override
    public Void doInBackground(Void... voids) { return download(voids); }

    public Void download(Void... voids) {
        InputStream input = null;
        try {
            URL uri = new URL(url);
            URLConnection connection = uri.openConnection();
            connection.setConnectTimeout(7000);

            if (headers != null && headers.length() > 0) {
                // Headers come as alternating name|value fields, and the -1 limit keeps trailing
                // empty fields so an empty last value still pairs. Example: "A|1|B|2" gives four
                // fields and two headers, while "A|1|B" gives count 1, so B is ignored.
                String[] headerArray = headers.split("\\|", -1);
                int count = headerArray.length / 2;
                for (int i = 0; i < count; ++i) {
                    connection.addRequestProperty(headerArray[2 * i], headerArray[2 * i + 1]);
                }
            }

            connection.connect();
            // This is -1 when the server sends no length; the loop then reads until the stream
            // ends.
            int lengthOfFile = connection.getContentLength();
            input = new BufferedInputStream(connection.getInputStream());
            // Buffered mode with a known length starts at that length capped at 32 KiB; streaming
            // or an unknown length starts at 32 KiB. Example: length 10000 gives a 10000-byte
            // array, and length 100000 gives 32768.
            byte[] data = new byte[(streamCallbackId == 0) && (lengthOfFile >= 0) ? Math.min(lengthOfFile, 32 * 1024) : 32 * 1024];

            int total = 0;

            this.buffer = data;
            this.bufferOffset = 0;

            while (total < lengthOfFile || lengthOfFile < 0) {
                if (isCancelled()) {
                    this.buffer = null;
                    this.bufferOffset = 0;
                    break;
                }

                int bytesTried;
                if (lengthOfFile < 0) {
                    // In streaming mode bufferOffset stays 0, so every read reuses the start of
                    // data. Each read is capped at 32 KiB, at the free space and, when the length
                    // is known, at the bytes still expected.
                    bytesTried = Math.min(32 * 1024, data.length - this.bufferOffset);
                } else {
                    bytesTried = Math.min(32 * 1024, Math.min(lengthOfFile - total, data.length - this.bufferOffset));
                }

                int bytesRead = input.read(data, this.bufferOffset, bytesTried);

                // End of stream. If it comes before the announced length, buffer keeps only what
                // arrived and bufferOffset says how much that is.
                if (bytesRead < 0) break;

                total += bytesRead;
                if (streamCallbackId != 0) {
                    this.onStreamChunk(data, bytesRead);
                } else {
                    this.bufferOffset += bytesRead;
                    // The array grows only when it is full and more data is expected. It grows by
                    // its current size, at most 8 MiB per step, and never past a known length.
                    // Example with length 100000: 32768, then 65536, then 100000 instead of
                    // 131072. With an unknown length the size doubles up to 8 MiB, then adds 8 MiB
                    // each time.
                    if (this.bufferOffset == data.length && (lengthOfFile < 0 || total < lengthOfFile)) {
                        int newResizeSize = Math.min(data.length, 8 * 1024 * 1024);
                        int newSize = (lengthOfFile < 0) ? data.length + newResizeSize : Math.min(data.length + newResizeSize, lengthOfFile);
                        byte[] newBufferData = new byte[newSize];
                        System.arraycopy(data, 0, newBufferData, 0, data.length);
                        this.buffer = newBufferData;
                        data = newBufferData;
                    }
                }

                if (progressCallbackId != 0 && lengthOfFile > 0) {
                    // The percent is computed in long so that total * 100 cannot overflow an int:
                    // total 30000000 gives 3000000000, which is above the int limit. values[0] is
                    // the percent and values[1] the byte count.
                    publishProgress((int) (total * 100L / lengthOfFile), total);
                }
            }

            if (streamCallbackId != 0) {
                // Streaming mode reports no data, only the total byte count in bufferOffset.
                this.buffer = null;
                this.bufferOffset = total;
            }
        } catch (Exception ex) {
            AMTActivity.logDebug("download", "DownloadTask exception '" + ex.toString() + "' for url: " + url);
            // A failed download is reported like a cancelled one, with no data and length 0.
            this.buffer = null;
            this.bufferOffset = 0;
        } finally {
            try { if (input != null) input.close(); } catch (IOException ignored) { }
        }

        return null;
    }

    public void onStreamChunk(byte[] buffer, int readSize) {
        // The chunk is copied because the next read overwrites data before the render thread runs
        // this callback.
        final byte[] copy = new byte[readSize];
        System.arraycopy(buffer, 0, copy, 0, readSize);

        AMTActivity activity = AMTActivity.getInstance();
        
        if (activity != null) {
            activity.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    // A false return from native code cancels the download. cancel is posted to
                    // the UI thread, and the read loop notices it through isCancelled.
                    if (!AMTRoot.onDownloadStreaming(url,
                            streamCallbackId, copy, readSize)) {
                        Activity activity = AMTActivity.getInstance();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancel(true);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    // This is in the UI thread, so we can mess with the UI
    @Override
    public void onPostExecute(Void aVoid) {
        // AsyncTask calls this only when the task was not cancelled. For an unknown length the
        // array is usually longer than bufferOffset, so only the first bufferOffset bytes are
        // data.
        notifyComplete(aVoid);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        notifyProgress(values);
    }

    @Override
    public void onCancelled() {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null) {
            activity.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    // Cancellation is reported like a failure, with null data and length 0,
                    // whatever had already been read.
                    AMTRoot.onDownloadComplete(url, requestId, null, 0);
                }
            });
        }
    }

    public void notifyComplete(Void aVoid) {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null) {
            activity.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    // buffer and bufferOffset are read on the render thread after doInBackground
                    // has finished writing them.
                    AMTRoot.onDownloadComplete(url, requestId, buffer, bufferOffset);
                }
            });
        }
    }

    public void notifyProgress(Integer... values) {
        final int per = values[0];
        final int curr = values[1];

        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null) {
            activity.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    if (!AMTRoot.onDownloadProgress(url, progressCallbackId, per, curr)) {
                        Activity activity = AMTActivity.getInstance();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cancel(true);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

}
