/*
 * Drives the engine from GLSurfaceView's render callbacks, but starts it only after
 * markPendingResume has been called. Until then, onDrawFrame returns early and onSurfaceChanged
 * only caches the size, which is replayed once initEngine succeeds. framesToSkip makes a set
 * number of draw calls do nothing before AMTRoot.process runs again.
 */
package app.ads;

import android.opengl.GLSurfaceView;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

import analytics.Analytics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
    public boolean initialized = false;
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    public boolean pendingResume = false;
    public int framesToSkip = 0;

    /**
     * Returns true only on the call that actually starts the engine. It returns false when the
     * engine is already started or no activity exists.
     */
    public final boolean initEngine()
    {
        if (!initialized)
        {
            AMTActivity activity = AMTActivity.getInstance();
            if (activity != null)
            {
                activity.startAMT();
                initialized = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Reorders the two sides by mode: larger first when supportsBackground is true, smaller first
     * otherwise. For example, 1080x2340 goes out as (2340, 1080) in the first case and as (1080,
     * 2340) in the second.
     */
    public final void notifySurfaceChanged(int width, int height)
    {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null)
        {
            if (activity.supportsBackground())
            {
                if (width > height)
                {
                    AMTRoot.onSurfaceChanged(width, height);
                }
                else
                {
                    AMTRoot.onSurfaceChanged(height, width);
                }
            } 
            else
            {
                if (height > width)
                {
                    AMTRoot.onSurfaceChanged(width, height);
                }
                else
                {
                    AMTRoot.onSurfaceChanged(height, width);
                }
            }
        }
    }

    public boolean isSkippingFrames()
    {
        return (framesToSkip > 0);
    }

    public void markPendingResume()
    {
        this.pendingResume = true;
    }

    /**
     * A value of n skips n-1 draws. The nth draw counts down to 0 and processes.
     */
    public void setFramesToSkip(int value)
    {
        this.framesToSkip = value;
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if (gl == null)
        {
            return;
        }

        if (!initialized)
        {
            if (!pendingResume)
            {
                return;
            }
            else if (initEngine())
            {
                pendingResume = false;
                if (surfaceWidth > 0 && surfaceHeight > 0)
                {
                    notifySurfaceChanged(surfaceWidth, surfaceHeight);
                }
            }
        }

        AMTActivity activity = AMTActivity.getInstance();
        if (activity == null)
            return;

        // Trace with 3: the first draw leaves 2 and returns, the second leaves 1 and returns, and
        // the third reaches 0 and calls process. The count only moves while an activity exists.
        if (framesToSkip > 0)
        {
            --framesToSkip;
            if (framesToSkip > 0)
                return;
        }

        AMTRoot.process();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        if (gl == null)
        {
            return;
        }

        AMTActivity activity = AMTActivity.getInstance();
        if (activity == null)
            return;

        final String displayResolution = width + "x" + height;

        // Sent on every size change, even before the engine starts.
        AMTRoot.analyticsSetCustomParam(Analytics.AnalyticsProvider.Firebase.ordinal(), "display_resolution", displayResolution);

        if (!initialized)
        {
            // Replayed by onDrawFrame after the engine starts.
            surfaceWidth = width;
            surfaceHeight = height;
            return;
        }

        notifySurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // The size is not sent here. onSurfaceChanged follows and sends it once initialized is
        // set.
        if (!initialized && pendingResume)
        {
            if (initEngine())
            {
                pendingResume = false;
            }
        }
    }
}
