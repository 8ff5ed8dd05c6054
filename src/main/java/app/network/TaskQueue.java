package app.network;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Runs queued actions one at a time on the handler's thread, each after its delay. Nothing runs
 * until start, and an empty queue stops the runner.
 */
public class TaskQueue {
    public class Task {
        public Runnable action;
        public long delay;
        public boolean autoContinue;
    }

    public ArrayList tasks = new ArrayList();
    public boolean running = false;
    public long defaultDelay = 30;

    public boolean waiting = false;    // There is async operation running
    public long pendingDelay = 30;

    /**
     * Handler() binds to the looper of the thread that builds the queue, so tick and all non-async
     * actions run there.
     */
    public Handler handler = new Handler();
    public Runnable queueRunner = () -> tick();
    // Counts cancelAll() calls, so that a thread started before a cancel does not continue the queue.
    public int cancels = 0;

    public void post(Runnable target) { enqueue(target, defaultDelay, true); }
    public void postWithDelay(Runnable target, long delay, boolean autoContinue) { enqueue(target, delay, autoContinue); }
    public void postAsync(Runnable target) { postAsyncWithDelay(target, 0); }
    /**
     * Async tasks run on a new thread and never auto-continue. The next task is scheduled only
     * when that thread has finished and hands continueRun to the handler.
     */
    public void postAsyncWithDelay(Runnable target, long delay) { enqueue(() -> runInThread(target), delay, false); }

    public final void enqueue(Runnable target, long delay, boolean autoContinue) {
        Task task = new Task();
        task.action = target;
        task.delay = delay;
        task.autoContinue = autoContinue;

        tasks.add(task);
    }

    /**
     * A running async thread is not stopped, but it no longer continues the queue, even after
     * another start.
     */
    public void cancelAll() {
        handler.removeCallbacks(queueRunner);
        running = false;
        cancels++;
        tasks.clear();
    }

    public void continueRun() {
        if (!waiting) {
            RuntimeException ex = new RuntimeException("Attempt continue run without async task!");
        }

        waiting = false;
        scheduleNext(pendingDelay);
    }

    public final void runInThread(Runnable target) {
        int cancelsAtStart = cancels;
        new Thread(() -> runThenContinue(target, cancelsAtStart)).start();
    }

    public final void runThenContinue(Runnable target, int cancelsAtStart) {
        target.run();
        // continueRun runs on the handler's thread, like every other change of the queue's state.
        handler.post(() -> { if (cancels == cancelsAtStart) continueRun(); });
    }

    public void start(long delay) {
        if (running) {
            // This task queue is running, just stop right now!
            throw new RuntimeException("Attempt to run start task queue again!");
        }

        running = true;
        scheduleNext(delay);
    }



    public final void tick() {
        // Period tick task, scheduled by handler
        runNextTask();
    }

    public final void runNextTask() {
        // Draining the queue clears running, so start must be called again after new posts.
        if (tasks.isEmpty()) {
            running = false;
        }

        if (!running) {
            return;
        }

        // Get queue task, actual removing task here
        Task task = (Task)tasks.get(0);
        tasks.remove(0);

        // Main process here
        task.action.run();

        if (task.autoContinue) {
            waiting = false;
            scheduleNext(task.delay);
        } else {
            // The task's delay is kept here and applied when continueRun is called.
            waiting = true;
            pendingDelay = task.delay;
        }
    }

    public final void scheduleNext(long delay) {
        if (running) {
            handler.postDelayed(queueRunner, delay);
        }
    }

}
