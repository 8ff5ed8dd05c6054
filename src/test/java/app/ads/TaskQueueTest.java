/*
 * Checks how a TaskQueue runs its posted steps on the main looper, using Robolectric's paused
 * looper clock to move time forward exactly. The tests cover start delays, a chained step that
 * leaves the queue waiting for resume, async steps on worker threads, stop and restart, and a
 * worker left over from before a stop. Each test gets a fresh queue and log from the instance
 * fields.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import device.Device;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    /**
     * Synchronized because async steps add to it from worker threads while the test thread reads
     * it.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final TaskQueue queue = new TaskQueue();

    /**
     * Runs every main-looper message that falls due within the next ms milliseconds of the paused
     * clock.
     */
    private static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void chainedStepsFollowEachOtherAndOthersWaitForResume() {
        queue.post(() -> log.add("a"));
        // start(10) holds back the first step for 10 ms, so nothing runs after 9 ms. By 109 ms "a"
        // and this chained step have run, and the queue stands waiting with "c" not yet run.
        queue.postWithDelay(() -> log.add("b"), 40, false);
        queue.post(() -> log.add("c"));
        queue.start(10);
        runFor(9);
        assertEquals(List.of(), log);
        runFor(100);
        assertEquals(List.of("a", "b"), log);
        assertTrue(queue.waiting);

        // After resume, "c" comes exactly 40 ms later: nothing at 39 ms, then "c" at 40 ms.
        queue.resume();
        runFor(39);
        assertEquals(List.of("a", "b"), log);
        runFor(1);
        assertEquals(List.of("a", "b", "c"), log);
        runFor(100);
        // The queue reports not running once its last step is done.
        assertFalse(queue.running);
    }

    @Test
    public void anAsyncStepRunsOnItsOwnThreadAndThenResumesTheQueue() {
        Thread main = Thread.currentThread();
        // A failed assertNotSame here would throw on the worker thread, not on the test thread.
        queue.postAsync(() -> assertNotSame(main, Thread.currentThread()));
        queue.postAsync(() -> log.add("async"));
        queue.post(() -> log.add("after"));
        queue.start(0);
        // Async steps finish on other threads, so the test waits on the queue's state rather than
        // on a fixed time.
        Device.runUntil(() -> !queue.running);
        // "after" follows "async", so the queue waited for the async step before running the next
        // one.
        assertEquals(List.of("async", "after"), log);
    }

    @Test
    public void stopDropsTheStepsLeftAndAllowsAnotherStart() {
        queue.post(() -> log.add("a"));
        queue.post(() -> log.add("b"));
        queue.start(0);
        // runFor(0) runs only what is already due, which is just the first step.
        runFor(0);
        queue.stop();
        runFor(100);
        assertEquals(List.of("a"), log);
        // stop empties the task list, so "b" never runs.
        assertTrue(queue.tasks.isEmpty());

        queue.post(() -> log.add("c"));
        queue.start(0);
        runFor(0);
        // The same queue starts again after stop and runs only the newly posted step.
        assertEquals(List.of("a", "c"), log);
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ex) {
            // Wrapped so it can be called from a Runnable, which cannot throw checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    @Test
    public void aWorkerLeftFromBeforeStopDoesNotResumeTheRestartedQueue() throws InterruptedException {
        CountDownLatch releaseOld = new CountDownLatch(1);
        CountDownLatch releaseNew = new CountDownLatch(1);
        AtomicReference<Thread> old = new AtomicReference<>();
        queue.postAsync(() -> {
            old.set(Thread.currentThread());
            await(releaseOld);
            log.add("old");
        });
        queue.start(0);
        // Waits until the old worker has started and is blocked on its latch before stopping the
        // queue.
        Device.runUntil(() -> old.get() != null);
        queue.stop();

        queue.postAsync(() -> {
            await(releaseNew);
            log.add("new");
        });
        queue.post(() -> log.add("after"));
        queue.start(0);
        runFor(0);
        releaseOld.countDown();
        // join makes sure the old worker has fully ended before the check, so a late resume from
        // it would already show.
        old.get().join();
        runFor(100);
        // Only "old" is logged: the finished old worker did not advance the restarted queue past
        // its own blocked async step.
        assertEquals(List.of("old"), log);

        releaseNew.countDown();
        Device.runUntil(() -> !queue.running);
        // The new worker's end does resume the queue, which then runs "after".
        assertEquals(List.of("old", "new", "after"), log);
    }

    @Test(expected = RuntimeException.class)
    public void startingARunningQueueThrows() {
        queue.start(0);
        queue.start(0);
    }
}
