/*
 * Feeds hand-built multi-pointer MotionEvents to the activity's GL view and checks each
 * onInputEvent call the engine gets. Nothing is sent while the splash is up or while frames are
 * skipped. Each call carries four pointer slots as x, y pairs, with -1 for an empty slot, and a
 * tracked array that keeps every pointer still held.
 */
package app.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.torlera.strategy.battle.galaxy.amazon.R;

import device.Device;

import engine.EngineRecorder;

import host.Engine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchTest extends Engine.Running {

    /**
     * A touch event whose pointers have ids 0, 1, ... at the given x, y pairs.
     */
    static MotionEvent touch(int action, float... xy) {
        // Pointer ids start at 0, so the id of each pointer matches its index.
        return touchFrom(0, action, xy);
    }

    /**
     * A touch event whose pointers have ids firstId, firstId + 1, ... at the given x, y pairs.
     */
    static MotionEvent touchFrom(int firstId, int action, float... xy) {
        // Each pointer takes an x and a y, so an odd trailing value is dropped by the integer
        // division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Full obtain form: down and event times 0, the given pointers, no meta or button state,
        // precision 1 on both axes, and device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * args[0] is the slot array for this event and args[2] the tracked one, 8 floats each for the
     * 4 slots given by args[1]; args[4] is the action code, 0 for down, 1 for move and 2 for up in
     * the cases below.
     */
    private static void assertInput(EngineRecorder.Call call, float[] pad, float[] tracked, int action) {
        assertArrayEquals(pad, (float[]) call.args[0], 0f);
        assertEquals(4, call.args[1]);
        assertArrayEquals(tracked, (float[]) call.args[2], 0f);
        assertEquals(action, call.args[4]);
    }

    @Test
    public void touchesReachTheEngineWithPointerSlotsOnceTheSplashIsGone() {
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        // While the splash is shown the touch reaches no engine call.
        assertEquals(List.of(), Engine.calls(activity, "onInputEvent"));

        // refreshSplash is run on the GL side, and the main looper is idled so its view removals
        // take effect.
        Device.onGl(activity, activity::refreshSplash);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getMainLayout().findViewWithTag("AMTSplashScreen"));
        assertNull(activity.findViewById(R.id.loadingBar));
        assertNull(activity.findViewById(R.id.loadingText));
        assertNull(activity.findViewById(R.id.versionText));

        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        // Pointer index 1 goes into the action's index bits, so this marks the second pointer as
        // going down.
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 2, 10, 20));
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 4, 30, 40));
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 3, 4, 31, 41));
        List<EngineRecorder.Call> calls = Engine.calls(activity, "onInputEvent");
        assertEquals(4, calls.size());
        assertInput(calls.get(0), new float[] {1, 2, -1, -1, -1, -1, -1, -1}, new float[] {1, 2, -1, -1, -1, -1, -1, -1}, 0);
        // The event's slot array holds only the pointer that changed, (10, 20) in slot 1, while
        // the tracked array still has pointer 0 at (1, 2).
        assertInput(calls.get(1), new float[] {-1, -1, 10, 20, -1, -1, -1, -1}, new float[] {1, 2, 10, 20, -1, -1, -1, -1}, 0);
        assertInput(calls.get(2), new float[] {3, 4, 30, 40, -1, -1, -1, -1}, new float[] {3, 4, 30, 40, -1, -1, -1, -1}, 1);
        // After pointer 1 is lifted, the view still tracks one pointer.
        assertInput(calls.get(3), new float[] {-1, -1, 31, 41, -1, -1, -1, -1}, new float[] {3, 4, 31, 41, -1, -1, -1, -1}, 2);
        assertEquals(1, activity.glView.touchPointers.size());
    }

    @Test
    public void aPointerHeldAfterALowerOneIsLiftedKeepsItsTrackedSlot() {
        Device.onGl(activity, activity::refreshSplash);
        shadowOf(Looper.getMainLooper()).idle();
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1, 2, 10, 20));
        // No index bits means pointer index 0, the one with id 0, is lifted while id 1 stays down.
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, 2, 10, 20));
        // touchFrom(1, ...) gives the only remaining pointer id 1 at index 0.
        activity.glView.dispatchTouchEvent(touchFrom(1, MotionEvent.ACTION_MOVE, 30, 40));
        List<EngineRecorder.Call> calls = Engine.calls(activity, "onInputEvent");
        assertEquals(4, calls.size());
        // Pointer id 1 keeps slot 1 (floats 2 and 3) even though it is now the event's first
        // pointer, and slot 0 is empty.
        assertInput(calls.get(3), new float[] {-1, -1, 30, 40, -1, -1, -1, -1}, new float[] {-1, -1, 30, 40, -1, -1, -1, -1}, 1);
    }

    @Test
    public void nothingIsSentWhileFramesAreSkipped() {
        Device.onGl(activity, activity::refreshSplash);
        shadowOf(Looper.getMainLooper()).idle();
        // With two frames to skip, the touch below is dropped.
        activity.glView.setFramesToSkip(2);
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        assertEquals(List.of(), Engine.calls(activity, "onInputEvent"));

        // Playing two renderer frames uses up the skipped frames, so the next touch is sent.
        Device.playRenderer(activity, 1080, 1920, 2);
        activity.glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        assertEquals(1, Engine.calls(activity, "onInputEvent").size());
    }
}
