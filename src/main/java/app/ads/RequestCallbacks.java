/*
 * Holds listeners in a static map keyed by request id. completeRequest resolves one listener,
 * parses an optional plist body and delivers the result on the UI thread.
 */
package app.ads;

import android.app.Activity;

import com.evriren.AMTActivity;

import plist.PlistParser;

import java.util.HashMap;
import java.util.Map;

public class RequestCallbacks
{
    public interface ResponseListener
    {
        void onResponse(boolean success, Map<String, Object> response, int requestId, String reason);
    }

    /**
     * Each entry is removed when completed, so a second completion for the same id finds nothing
     * and is ignored.
     */
    public static HashMap<Long, ResponseListener> pendingRequests = new HashMap<>();

    /**
     * The plist flag also becomes the success value that the listener receives. requestId1 is the
     * id handed to the listener, while requestId is the map key.
     */
    public static void completeRequest(final long requestId, final boolean plist, final String plistStr, final int requestId1, final String reason)
    {
        final ResponseListener listener = pendingRequests.get(requestId);
        if (listener != null)
        {
            Map<String, Object> plistData = null;
            if (plist)
            {
                try
                {
                    plistData = PlistParser.parse(plistStr);
                }
                catch (Exception e)
                {
                    AMTActivity.logDebug("GSProtocolRequest", "Fail to parse plist string! Exception: " + e.getLocalizedMessage());
                }
            }
            // A body that is absent or fails to parse becomes an empty map, so listeners never get
            // null.
            final Map<String, Object> responseData = (plistData != null) ? plistData : new HashMap<>();
            pendingRequests.remove(requestId);
            Activity mainActivity = AMTActivity.getInstance();
            // Without an activity, the listener has already been removed and is never notified.
            if (mainActivity != null)
            {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        notifyListener(listener, plist, responseData, requestId1, reason);
                    }
                });
            }
        }
    }

    public static void notifyListener(ResponseListener listener, boolean success, Map<String, Object> response, int requestId, String reason)
    {
        listener.onResponse(success, response, requestId, reason);
    }
}
