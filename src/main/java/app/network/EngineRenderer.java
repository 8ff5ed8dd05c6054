/*
 * Drives the engine from the GL thread. The engine is started once, and only after
 * markSurfaceDirty has been called, either from onSurfaceCreated or from a later onDrawFrame.
 * Surface sizes reported before the start are held in pendingWidth and pendingHeight, and
 * onDrawFrame replays them when it starts the engine. Each drawn frame calls AMTRoot.process
 * unless the frame-skip count set by setFramesToSkip is still running down.
 */
package app.network;

import android.opengl.GLSurfaceView;

import com.evriren.AMTRoot;
import com.evriren.AMTActivity;

import analytics.Analytics;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineRenderer implements GLSurfaceView.Renderer {
    /**
     * Returns true only on the call that actually starts the engine. Later calls, or calls made
     * with no activity instance, return false and leave engineStarted unchanged.
     */
    public final boolean startEngine() {
        if (!engineStarted) {
            AMTActivity activity = AMTActivity.getInstance();
            if (activity != null) {
                activity.startAMT();
                engineStarted = true;

                return true;
            }
        }

        return false;
    }


    public boolean isSkippingFrames(){
        return framesToSkip > 0;
    }


    public void markSurfaceDirty() {
        surfaceDirty = true;
    }


    /**
     * Orders the two dimensions before passing them on. When supportsBackground is true the larger
     * one goes first, otherwise the smaller one does, so 1080 by 1920 becomes 1920, 1080 in the
     * first case and stays 1080, 1920 in the second.
     */
    public final void notifySurfaceChanged(int w, int h) {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity != null) {
            boolean glEnabled = activity.supportsBackground();

            if (glEnabled) {
                if (w > h) {
                    AMTRoot.onSurfaceChanged(w, h);
                } else {
                    AMTRoot.onSurfaceChanged(h, w);
                }
            } else {
                if (h > w) {
                    AMTRoot.onSurfaceChanged(w, h);
                } else {
                    AMTRoot.onSurfaceChanged(h, w);
                }
            }
        }
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        if (gl == null)
            return;

        // try to wait start engine event
        if (!engineStarted) {
            if (!surfaceDirty)
                return;

            if (startEngine()) {
                surfaceDirty = false;
                if (pendingWidth > 0 && pendingHeight > 0)
                    notifySurfaceChanged(pendingWidth, pendingHeight);
            }
        }

        if (AMTActivity.getInstance() == null)
            return;

        // A count of 3 skips two frames: it drops to 2 and then 1 with early returns, reaches 0 on
        // the third frame, and that frame is processed.
        if (framesToSkip > 0) {
            --framesToSkip;
            if (framesToSkip > 0)
                return;
        }

        AMTRoot.process();
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (gl == null)
            return;

    	AMTActivity activity = AMTActivity.getInstance();
        if (activity == null)
            return;

        String size = width + "x" + height;

        AMTRoot.analyticsSetCustomParam(Analytics.AnalyticsProvider.Firebase.ordinal(), "display_resolution", size);

		// Before the start the size is only stored, and a later call overwrites an earlier one, so
		// only the last size is replayed.
		if (!engineStarted) {
			pendingWidth = width;
			pendingHeight = height;
		} else
            notifySurfaceChanged(width, height);
	}


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (engineStarted || !surfaceDirty)
            return;

        // engine isn't started yet, and we're created and requested

        if (startEngine())
            surfaceDirty = false;
    }


    public void setFramesToSkip(int frames) {
        framesToSkip = frames;
    }


   public boolean engineStarted = false;
   public int pendingWidth = 0;
   public int pendingHeight = 0;
   public boolean surfaceDirty = false;
   public int framesToSkip = 0;
}
