/*
 * Posts the payload as the single file part of a multipart/form-data body on a background thread.
 * On HTTP 200 it reads the response body. It then queues the response and the tag for AMTRoot on
 * the render thread.
 */
package app.ads;

import android.os.AsyncTask;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendTask extends AsyncTask<Void, Void, Void>
{
    public byte[] payload;
    public String url;
    /**
     * Stays null unless the server answers 200 and no exception occurs.
     */
    public byte[] response;
    public long tag;

    public SendTask(String url, byte[] data, long tag)
    {
        this.url = url;
        this.payload = data;
        this.tag = tag;
    }

    @Override
    public Void doInBackground(Void... params)
    {
        HttpURLConnection connection = null;
        try
        {
            URL address = new URL(url);
            connection  = (HttpURLConnection)address.openConnection();
            // The boundary written into the body has to match the one in the Content-Type header,
            // or the server cannot split the parts.
            String lineEnd = "\r\n"; String twoHyphens = "--"; String boundary =  "*****";
            connection.setDoInput(true); connection.setDoOutput(true); connection.setUseCaches(false);
            connection.setRequestMethod("POST"); connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"" + "fuckedsomething" + "\"" + lineEnd);
            request.writeBytes(lineEnd);
            // A null payload throws here; the catch logs it, and a null response with length 0 is
            // reported.
            request.write(payload, 0, payload.length);
            request.writeBytes(lineEnd);
            request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            request.flush();

            // Any other status leaves response null, which is reported as length 0.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // a single read may return only part of the body
                InputStream input = connection.getInputStream();
                // Without a Content-Length header (-1) the body is read until the stream ends.
                if (connection.getContentLength() < 0)
                {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int read; (read = input.read(chunk)) != -1; )
                        body.write(chunk, 0, read);
                    response = body.toByteArray();
                }
                else
                {
                    // Reads until the declared length is filled. If the stream ends early, the
                    // rest stays zero: a length of 10 with 6 bytes received leaves bytes 6 to 9 at
                    // zero.
                    response = new byte[connection.getContentLength()];
                    int offset = 0;
                    while (offset < response.length)
                    {
                        int read = input.read(response, offset, response.length - offset);
                        if (read == -1) break;
                        offset += read;
                    }
                }
            }

            // Only reached when no exception occurs; disconnect in finally runs in every case.
            request.close();
        }
        catch (Exception e)
        {
            AMTActivity.logDebug("SendTask", "SendTask exception '" + e.toString());
        }
        finally
        {
            if (connection != null) connection.disconnect();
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
                    // A null response is passed on as null, with length 0.
                    int length = (response != null) ? response.length : 0;
                    AMTRoot.onSendComplete(response, length, tag);
                }
            });
    }
}
