/*
 * Asks the server for a URL's size with a HEAD request on a background thread, and reports it
 * through AMTRoot.onRequestDataSizeComplete on the render thread.
 */
package app.network;

import android.os.AsyncTask;

import com.evriren.AMTRoot;
import com.evriren.AMTActivity;

import java.net.HttpURLConnection;
import java.net.URL;

public class RequestDataSizeTask extends AsyncTask<Void, Void, Void> {
    public String url;
    public long requestId;
    public int contentLength;

    public RequestDataSizeTask(String url, long requestId) {
        this.url = url;
        this.requestId = requestId;
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            URL uri = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setConnectTimeout(5000);
            // -1 means the server sent no length. After an exception the field stays at its
            // default 0, and either value is reported as it is.
            this.contentLength = urlConnection.getContentLength();

        } catch (Exception e) {
            AMTActivity.logDebug("download", "RequestDataSizeTask exception '" + e.toString() + "' for url: " + url);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        notifyComplete(aVoid);
    }

    public void notifyComplete(Void aVoid) {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null) {
            activity.queueOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    AMTRoot.onRequestDataSizeComplete(url, requestId, contentLength);
                }
            });
        }
    }
}
