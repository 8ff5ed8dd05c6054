/*
 * Sends a HEAD request for the body size on a background thread, then queues the size and the
 * caller's tag for AMTRoot on the render thread. When the activity is gone nothing is reported.
 */
package app.ads;

import android.os.AsyncTask;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks for url's length with a HEAD request and reports it to the render thread.
 */
public class RequestDataSizeTask extends AsyncTask<Void, Void, Void>
{
    public String url;
    public long requestTag;
    /**
     * Stays 0 when the request throws; HttpURLConnection gives -1 when the size header is missing.
     */
    public int contentLength = 0;

    public RequestDataSizeTask(String url, long requestTag)
    {
        this.url = url;
        this.requestTag = requestTag;
    }

    @Override
    public Void doInBackground(Void... params)
    {
        try
        {
            URL address = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.setRequestMethod("HEAD");
            // Only a connect timeout is set; the wait for the response uses the connection's
            // default.
            connection.setConnectTimeout(5000);
            contentLength = connection.getContentLength();
            connection.disconnect();
        }
        catch (Exception e)
        {
            // After a failure the callback still runs, with a length of 0.
            AMTActivity.logDebug("download", "RequestDataSizeTask exception '" + e.toString() + "' for url: " + url);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null)
            activity.queueOnRenderThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AMTRoot.onRequestDataSizeComplete(url, requestTag, contentLength);
                }
            });
    }
}
