/*
 * Uploads payload as a single multipart/form-data part in a POST on a background thread. On status
 * 200 the body is read into response. The render thread then gets AMTRoot.onSendComplete with the
 * response, its length and the request id.
 */
package app.network;

import android.os.AsyncTask;

import com.evriren.AMTRoot;
import com.evriren.AMTActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendTask extends AsyncTask<Void, Void, Void> {
    public String url;
    public byte[] payload;
    public long requestId;
    public byte[] response;

    public SendTask(String url, byte[] payload, long requestId) {
        this.url = url;
        this.payload = payload;
        this.requestId = requestId;
    }

    @Override
    public Void doInBackground(Void... vars) {
        HttpURLConnection urlConnection = null;
        try {
            String boundary = "*****";
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection)uri.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection","Keep-Alive");
            // The boundary must match the framing below: the part starts with --boundary and the
            // body ends with --boundary--.
            urlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
            DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
            output.writeBytes("--" + boundary + "\r\n");
            output.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"fuckedsomething\"" + "\r\n");
            output.writeBytes("\r\n");
            // payload must be non-null. A null payload throws here, and the exception is caught
            // and reported as an empty response.
            output.write(payload, 0, payload.length);
            output.writeBytes("\r\n");
            output.writeBytes("--"+boundary+"--" + "\r\n");
            output.flush();

            // Reading the status sends the request if needed and waits for the server's reply.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                int contentLength = urlConnection.getContentLength();
                // Without a Content-Length header (-1) the body is read until the stream ends.
                if (contentLength < 0) contentLength = Integer.MAX_VALUE;
                // The starting capacity is the length capped at 32 KiB: 1000 gives 1000, and an
                // unknown length gives 32768.
                ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(contentLength, 32 * 1024));
                InputStream input = urlConnection.getInputStream();
                byte[] chunk = new byte[4096];
                int offset = 0;
                while (offset < contentLength) {
                    // Reads never ask past contentLength, so any bytes after the announced length
                    // are left unread.
                    int read = input.read(chunk, 0, Math.min(chunk.length, contentLength - offset));
                    if (read < 0) break;
                    received.write(chunk, 0, read);
                    offset += read;
                }
                this.response = received.toByteArray();
            }

            output.close();

        } catch (Exception e) {
            AMTActivity.logDebug("SendTask", "SendTask exception '" + e.toString());
        } finally {
            // This runs on both the success and the failure paths.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return null;
    }

    // This is in the UI thread, so we can mess with the UI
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
                    // A null response (exception or non-200 status) is reported with
                    // length 0.
                    int responseLen = (response != null) ? response.length : 0;
                    AMTRoot.onSendComplete(response, responseLen, requestId);
                }
            });
        }
    }
}
