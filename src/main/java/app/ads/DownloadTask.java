/*
 * Downloads one URL on an AsyncTask worker thread and reports back to AMTRoot, with every report
 * posted through queueOnRenderThread. doInBackground reads the body in one of two ways: into a
 * single byte array sized from Content-Length or grown as it fills, or, when a stream callback id
 * is set, in chunks that are copied and handed over one at a time. Progress flows through
 * publishProgress to onProgressUpdate. Completion flows through onPostExecute, or through
 * onCancelled with null data. If the streaming or progress callback returns false, the task is
 * cancelled from the UI thread, and the read loop sees this on its next pass.
 */
package app.ads;

import android.app.Activity;
import android.os.AsyncTask;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends AsyncTask<Void, Integer, Void>
{
    public String url;
    /**
     * Result read by onPostExecute. Cancel and errors reset it to null and 0. In stream mode data
     * ends null and receivedLength holds the streamed total.
     */
    public int receivedLength;
    public byte [] data;
    /**
     * A nonzero id turns the matching callback on. A zero streamCallbackId selects buffered mode,
     * and a zero progressCallbackId turns progress reports off.
     */
    public long callbackId;
    public long progressCallbackId;
    public long streamCallbackId;
    public String headers;

    public DownloadTask(String url, long callbackId, long progressCallbackId, long streamCallbackId, String headers)
    {
        this.url = url;
        this.callbackId = callbackId;
        this.progressCallbackId = progressCallbackId;
        this.streamCallbackId = streamCallbackId;
        this.headers = headers;
    }

    @Override
    public Void doInBackground(Void... params)
    {
        int percentDownloaded = 0;
        int count = 0;
        int totalSize = -1;
        InputStream input = null;
        try
        {

            URL urlObj = new URL(url);
            URLConnection connection = urlObj.openConnection();
            connection.setConnectTimeout(7000);
            if (headers != null && headers.length() > 0)
            {
                // A limit of -1 keeps trailing empty strings, so "A|1|B|" gives two pairs, with B
                // set to an empty value. A trailing name with no value is dropped by the /2.
                String[] headersArr = headers.split("\\|", -1);
                int headersCount = headersArr.length / 2;

                for (int i = 0; i < headersCount; ++i)
                    connection.addRequestProperty(headersArr[i * 2 + 0], headersArr[i * 2 + 1]);
            }
            connection.connect();

            // This is -1 when no length is sent, and the loop then reads until end of stream. In
            // buffered mode a length of 0 skips the loop and reports an empty array.
            totalSize = connection.getContentLength();

            input = new BufferedInputStream(connection.getInputStream());

            int chunkSize = 8192 * 4;
            // A known length in buffered mode allocates the whole body at once, so that array
            // never grows. Every other case starts with one 32 KB chunk.
            int expectedSize = (streamCallbackId != 0 || totalSize < 0)? (8192 * 4) : totalSize;

            data = new byte[expectedSize];
            receivedLength = 0;
            while (count < totalSize || totalSize < 0)
            {
                if (isCancelled())
                {
                    data = null;
                    receivedLength = 0;
                    break;
                }

                // With an unknown length, the read is capped by the space left in data. In stream
                // mode receivedLength stays 0, so every read refills the buffer from offset 0.
                int partSize = (totalSize < 0)? Math.min(chunkSize, expectedSize - receivedLength) : Math.min(chunkSize, totalSize - count);
                int read = input.read(data, receivedLength, partSize);
                if (read < 0)
                    break;

                count += read;

                if (streamCallbackId != 0)
                {
                    deliverStreamChunk(data, read);
                }
                else
                {
                    receivedLength += read;

                    // The buffer grows only when it is full and the length is unknown: 32768
                    // becomes 65536, then 131072, and so on until each step reaches 8 MB.
                    if (totalSize < 0 && receivedLength == expectedSize)
                    {
                        expectedSize += Math.min(expectedSize, 1024 * 1024 * 8);
                        byte[] data_new = new byte[expectedSize];
                        System.arraycopy(data, 0, data_new, 0, data.length);
                        data = data_new;
                    }
                }
                
                if (progressCallbackId != 0 && totalSize > 0)
                {
                    // The 100L keeps the product in long, so large downloads cannot overflow int.
                    // For example, 16384 of 65536 bytes gives 25.
                    percentDownloaded = (int) (count * 100L / totalSize);
                    publishProgress(percentDownloaded, count);
                }
            }

            if (streamCallbackId != 0)
            {
                // Streamed data was already delivered in portions, only the total length is reported on completion
                data = null;
                receivedLength = count;
            }
        }
        catch (Exception e)
        {
            // After an exception, onPostExecute reports completion with null data and length 0,
            // as a cancel does.
            AMTActivity.logDebug("download", "DownloadTask exception '" + e.toString() + "' for url: " + url);
            data = null;
            receivedLength = 0;
        }
        finally
        {
            // Runs after success, cancel or exception alike. A close failure is ignored.
            try { if (input != null) input.close(); } catch (IOException ignored) { }
        }

        return null;
    }

    /**
     * Copies the bytes because the next read reuses data before the queued runnable runs. With no
     * activity instance, the chunk is dropped.
     */
    public void deliverStreamChunk(byte [] data, int bytesCount)
    {
        final byte [] finalData = new byte[bytesCount];
        System.arraycopy(data, 0, finalData, 0, bytesCount);
        AMTActivity activity = AMTActivity.getInstance();
		if (activity != null)
		{
            final DownloadTask task = this;
			activity.queueOnRenderThread(new Runnable()
			{
                @Override
                public void run()
                {
                    if (!AMTRoot.onDownloadStreaming(task.url, task.streamCallbackId, finalData, bytesCount))
                    {
                        // cancel the download on the UI thread
                        Activity activity = AMTActivity.getInstance();
					    if (activity != null)
					    {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    task.cancel(true);
                                }
                            });
                        }
                    }
                }
			});
		}
    }

    /**
     * AsyncTask calls this on the UI thread only for a task that was not cancelled. Nothing is
     * reported without an activity instance.
     */
    @Override
    public void onPostExecute(Void result)
    {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null)
        {
            final DownloadTask task = this;
			activity.queueOnRenderThread(new Runnable()
			{
                @Override
                public void run()
                {
                    AMTRoot.onDownloadComplete(task.url, task.callbackId, task.data, task.receivedLength);
                }
			});
        }
    }

    /**
     * Values arrive as (percent, bytes read). A false return from onDownloadProgress cancels the
     * task, the same way a refused stream chunk does.
     */
    @Override
    public void onProgressUpdate(final Integer... values)
    {
        int percent = values[0];
        int received = values[1];

        AMTActivity activity = AMTActivity.getInstance();
		if (activity != null)
		{
            final DownloadTask task = this;
			activity.queueOnRenderThread(new Runnable()
			{
                @Override
                public void run()
                {
                    if (!AMTRoot.onDownloadProgress(task.url, task.progressCallbackId, percent, received))
                    {
                        // cancel the download on the UI thread
                        Activity activity = AMTActivity.getInstance();
					    if (activity != null)
					    {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    task.cancel(true);
                                }
                            });
                        }
                    }
                }
			});
		}
    }

    /**
     * Always reports null and 0, however much doInBackground had already read.
     */
    @Override
    public void onCancelled()
    {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null)
        {
            final DownloadTask task = this;
			activity.queueOnRenderThread(new Runnable()
			{
                @Override
                public void run()
                {
                    AMTRoot.onDownloadComplete(task.url, task.callbackId, null, 0);
                }
			});
        }
    }
}
