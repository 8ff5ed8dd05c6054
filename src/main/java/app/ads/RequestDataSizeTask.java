package app.ads;

import android.os.AsyncTask;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Empty final class with no members; it cannot be subclassed.
 */
public class RequestDataSizeTask extends AsyncTask<Void, Void, Void>
{
    public String url;
    public long requestTag;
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
            connection.setConnectTimeout(5000);
            // getContentLength gives -1 when the header is absent. Any exception leaves the field
            // at 0.
            contentLength = connection.getContentLength();
            connection.disconnect();
        }
        catch (Exception e)
        {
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
                    // Fields are read when the runnable runs, after doInBackground has finished.
                    AMTRoot.onRequestDataSizeComplete(getUrl(RequestDataSizeTask.this), getRequestTag(RequestDataSizeTask.this), getContentLength(RequestDataSizeTask.this));
                }
            });
    }

    public static String getUrl(RequestDataSizeTask obj)
    { return obj.url; }

    public static long getRequestTag(RequestDataSizeTask obj)
    { return obj.requestTag; }

    public static int getContentLength(RequestDataSizeTask obj)
    { return obj.contentLength; }
}
