/*
 * Hosts the game's GL rendering and touch input. init chooses the GL ES version, installs the
 * context factory and the renderer, and can leave all of them null when no activity exists.
 * handleTouch turns MotionEvents into fixed four-slot coordinate arrays. It keeps per-pointer
 * positions in touchPointers between events and queues each event to AMTRoot on the GL thread. The
 * shared-context and frame-skip methods forward to the factory and renderer, and each returns or
 * does nothing when those were never created.
 */
package app.ads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;

public class GameSurfaceView extends GLSurfaceView
{
    public GameRenderer renderer;
    public EglContextFactory contextFactory;

    /**
     * Last known position of each active pointer, keyed by pointer id. Filled on down, updated on
     * move and up, and removed after up or cancel.
     */
    public SparseArray<PointF> touchPointers;

    public GameSurfaceView(Context context)
    {
        super(context);
        init(context);
    }

    public boolean createSharedContext()
    {
        if (contextFactory == null)
            return false;

        return contextFactory.createSharedContext();
    }

    public boolean releaseSharedContext()
    {
        if (contextFactory == null)
            return false;

        return contextFactory.releaseSharedContext();
    }

    public void setFramesToSkip(int value)
    {
        if (renderer != null)
        {
            renderer.setFramesToSkip(value);
        }
    }

    public void queueResumeRender()
    {
        if (renderer != null)
        {
            renderer.markPendingResume();
        }
    }

    /**
     * Returns false only while frames are being skipped. Other action types queue nothing but
     * still return true.
     */
    public boolean handleTouch(MotionEvent event)
    {
        // Input is ignored while frames are being skipped
        if (renderer != null && renderer.isSkippingFrames()) return false;

        final int maxPointersSupported = 4;

        // Slot n is at indices 2n and 2n+1, and -1 marks an empty slot. pad carries only the
        // pointers changed by this event, trackedPad the last known tracked positions. For example,
        // pointer 1 at (10, 20) sets pad[2] = 10 and pad[3] = 20.
        final float [] pad = new float[]{-1, -1, -1, -1, -1, -1, -1, -1};
        final float [] trackedPad = new float[]{-1, -1, -1, -1, -1, -1, -1, -1};

        int action = -1;
        int pointerIndex = -1;
        int pointerId = -1;
        int releasedPointerId = -1;

        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                // A pointer id of 4 or more gets no pad slot, yet it is still stored in
                // touchPointers. trackedPad only reads ids 0 to 3.
                if (pointerId < maxPointersSupported)
                {
                    pad[pointerId * 2 + 0] = event.getX(pointerIndex);
                    pad[pointerId * 2 + 1] = event.getY(pointerIndex);
                }

                PointF p = new PointF();
                p.x = event.getX(pointerIndex);
                p.y = event.getY(pointerIndex);
                touchPointers.put(pointerId, p);

                // touch down
                action = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                final int pc = event.getPointerCount();
                // A move can carry several pointers, so every pointer below the limit is written
                // into pad, not just the one at the action index.
                for (int i = 0; i < pc; i++)
                {
                    pointerId = event.getPointerId(i);
                    if (pointerId < maxPointersSupported)
                    {
                        PointF p = touchPointers.get(pointerId);
                        if (p != null)
                        {
                            p.x = event.getX(i);
                            p.y = event.getY(i);
                        }

                        pad[pointerId * 2 + 0] = event.getX(i);
                        pad[pointerId * 2 + 1] = event.getY(i);
                    }
                }

                // touch move
                action = 1;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                if (pointerId < maxPointersSupported)
                {
                    pad[pointerId * 2] = event.getX(pointerIndex);
                    pad[pointerId * 2 + 1] = event.getY(pointerIndex);
                }

                PointF p = touchPointers.get(pointerId);
                if (p != null)
                {
                    p.x = event.getX(pointerIndex);
                    p.y = event.getY(pointerIndex);
                }

                // The pointer stays in touchPointers until after trackedPad is built, so the
                // released pointer still appears there with its final position.
                releasedPointerId = pointerId;

                // touch up
                action = 2;
                break;
            }
        }

        if (action >= 0)
        {
            // trackedPad slot i holds the pointer whose id is i.
            for (int i = 0; i < maxPointersSupported; i++)
            {
                PointF p = touchPointers.get(i);
                if (p != null)
                {
                    trackedPad[i * 2] = p.x;
                    trackedPad[i * 2 + 1] = p.y;
                }
            }

            final int eventAction = action;
            // queueEvent runs the runnable on the GL thread. Both arrays are created fresh on each
            // call, so nothing later changes the ones this runnable captures.
            queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    AMTRoot.onInputEvent(pad, maxPointersSupported, trackedPad, maxPointersSupported, eventAction);
                }
            });
        }

        // a released pointer is forgotten after the event is sent
        if (releasedPointerId >= 0)
        {
            touchPointers.remove(releasedPointerId);
        }
        // A cancelled gesture ends every pointer, not just the one at the action index.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        {
            touchPointers.clear();
        }

        return true;
    }

    public final void init(Context context)
    {
        // Stays at 2 unless reqGlEsVersion reports 3.0 or higher.
        int contextVersion = 2;

        Context activity = AMTActivity.getInstance();
        if (activity == null)
            return;

        // Check if the system supports OpenGL ES 3.0.
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        final boolean supportsEs3 = configurationInfo.reqGlEsVersion >= 0x30000;
        if (supportsEs3)
        {
            contextVersion = 3;
        }

        // The config chooser below reads this client version when it is built, while the context
        // itself uses contextVersion through the factory.
        setEGLContextClientVersion(2);
        // Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        contextFactory = new EglContextFactory(contextVersion);
        setEGLContextFactory(contextFactory);

        // Checks for a GL error after every GL call and logs each call.
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);

        renderer = new GameRenderer();
        // GLSurfaceView rejects the configuration setters once setRenderer has run, so this call
        // comes after them.
        setRenderer(renderer);

        touchPointers = new SparseArray<>();
    }
}
