/*
 * Hosts the engine's GL surface and turns Android touch events into engine input. init chooses the
 * EGL setup and creates the EngineRenderer and touchPoints, which maps each pointer id to its last
 * known PointF. processTouchEvent fills a fixed array for up to four pointer ids, snapshots the
 * stored positions and queues both to AMTRoot.onInputEvent on the GL thread. The remaining methods
 * forward to the renderer or the context factory, and do nothing or return false when those were
 * never created.
 */
package app.network;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.evriren.AMTRoot;
import com.evriren.AMTActivity;

public class TouchGLSurfaceView extends GLSurfaceView {
    public SparseArray touchPoints;


    public TouchGLSurfaceView(Context context) {
        super(context);
        init(context);
    }


    public boolean acquireSharedContext() {
        return contextFactory == null ? false : contextFactory.acquireSharedContext();
    }


    // touch types passed to the engine: 0 - down, 1 - move, 2 - up
    public boolean processTouchEvent(MotionEvent event) {
        // While the renderer is skipping frames, touches are not consumed and touchPoints is left
        // unchanged.
        if (renderer != null && renderer.isSkippingFrames())
            return false;

        int pcount = MAX_POINTERS_COUNT;
        // Holds two floats per pointer id: x at id*2 and y at id*2+1, with -1 meaning no data.
        // Pointer id 2 at (100, 200) fills slots 4 and 5.
        final float[] coords_array = { -1, -1, -1, -1, -1, -1, -1, -1 };
        int removeId = -1;

        int touchType = -1;

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            touchType = 0;
            int pointerIndex = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIndex);
            // Ids of 4 or more get no slot in the array but are still stored in touchPoints below.
            if (pointerId < pcount) {
                int idx = pointerId * 2;
                coords_array[idx] = event.getX(pointerIndex);
                coords_array[idx + 1] = event.getY(pointerIndex);
            }

            PointF p = new PointF();
            p.x = event.getX(pointerIndex);
            p.y = event.getY(pointerIndex);
            touchPoints.put(pointerId, p);
            break;

        case MotionEvent.ACTION_MOVE:
            touchType = 1;

            // Unlike down and up, a move reports every pointer still on screen, not just the one
            // at the action index.
            pcount = event.getPointerCount();
            for (int i = 0; i < pcount; i++) {
                int id = event.getPointerId(i);
                if (id < MAX_POINTERS_COUNT) {
                    PointF point = (PointF) touchPoints.get(id);
                    if (point != null) {
                        point.x = event.getX(i);
                        point.y = event.getY(i);
                    }

                    int idx = id * 2;
                    coords_array[idx] = event.getX(i);
                    coords_array[idx + 1] = event.getY(i);
                }
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touchType = 2;
            pointerIndex = event.getActionIndex();
            pointerId = event.getPointerId(pointerIndex);
            removeId = pointerId;
            // pcount is still MAX_POINTERS_COUNT here, because only the move case changes it.
            if (pointerId < pcount) {
                int idx = pointerId * 2;
                coords_array[idx] = event.getX(pointerIndex);
                coords_array[idx + 1] = event.getY(pointerIndex);
            }

            PointF pu = (PointF) touchPoints.get(pointerId);
            if (pu != null) {
                pu.x = event.getX(pointerIndex);
                pu.y = event.getY(pointerIndex);
            }
            break;

        default:
            break;
        }

        if (touchType >= 0) {
            final int type = touchType;
            // Read by key 0 to 3, so slot i holds the pointer whose id is i.
            final float[] previous_points = { -1, -1, -1, -1, -1, -1, -1, -1 };
            for (int i = 0; i < MAX_POINTERS_COUNT; i++) {
                PointF point = (PointF) touchPoints.get(i);
                if (point != null) {
                    int idx = i * 2;
                    previous_points[idx] = point.x;
                    previous_points[idx + 1] = point.y;
                }
            }

            // Both arrays are new on each call and are captured by the runnable, so later changes
            // to touchPoints do not alter what the GL thread receives. For an up event the
            // released pointer is still in the snapshot, because it is removed only afterwards.
            queueEvent(new Runnable(){
                @Override
                public void run(){
                    AMTRoot.onInputEvent(coords_array, MAX_POINTERS_COUNT, previous_points, MAX_POINTERS_COUNT, type);
                }
            });
        }

        if (removeId >= 0)
            touchPoints.remove(removeId);
        // A cancelled gesture ends every pointer, not just the one at the action index.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            touchPoints.clear();

        return true;
    }


    public final void init(Context context) {
        AMTActivity activity = AMTActivity.getInstance();
        if (activity == null)
            return;

        boolean supportEs3 = false;
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 or more means
        // OpenGL ES 3.0 or later.
        if (((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000)
            supportEs3 = true;

        final int eglVersion = supportEs3 ? 3 : 2;

        setEGLContextClientVersion(2);
        // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        setEGLContextFactory(contextFactory = new EglContextFactory(eglVersion));
        setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);

        // GLSurfaceView needs the config chooser and context factory set before setRenderer, which
        // also starts the GL thread.
        setRenderer(renderer = new EngineRenderer());
        touchPoints = new SparseArray();
    }

    public EngineRenderer renderer;
    public EglContextFactory contextFactory;
    private static final int MAX_POINTERS_COUNT = 4;


    public void markSurfaceDirty(){
        if (renderer != null)
            renderer.markSurfaceDirty();
    }


    public boolean releaseSharedContext(){
        return contextFactory == null ? false : contextFactory.releaseSharedContext();
    }


    public void setFramesToSkip(int frames){
        if (renderer != null)
            renderer.setFramesToSkip( frames );
    }
}
