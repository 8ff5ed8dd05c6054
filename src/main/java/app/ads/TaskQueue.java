package app.ads;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Runs queued actions one at a time on the handler's thread. A chained task schedules the next one
 * itself; any other task makes the queue wait for resume().
 */
public class TaskQueue
{
    public class QueuedTask
    {
        public Runnable action;
        public long delay;
        public boolean chained;
    };
    public ArrayList<QueuedTask> tasks = new ArrayList<>();
    public boolean running = false;
    public long defaultDelay = 30;
    public boolean waiting = false;
    public long pendingDelay = defaultDelay;
    /**
     * Binds to the Looper of the thread that builds the queue, so actions posted here run on that
     * thread.
     */
    public Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks in stop() can cancel the pending step.
     */
    public Runnable runner = () -> onScheduled();
    /**
     * Counts stop() calls, so that a worker started before a stop does not resume the queue.
     */
    public int stops = 0;

    private void runThenResume(Runnable action, int stopsAtStart)
    {
        action.run();
        // Like stop() and start(), resume() then runs on the handler's thread.
        handler.post(() -> { if (stops == stopsAtStart) resume(); });
    }

    private void runOnThread(Runnable action)
    {
        // The action runs on a new thread, which then hands resume() back to the handler.
        int stopsAtStart = stops;
        new Thread(() -> runThenResume(action, stopsAtStart)).start();
    }

    public final void enqueue(Runnable action, long delay, boolean chained)
    {
        QueuedTask task = new QueuedTask();
        task.action = action;
        task.delay = delay;
        task.chained = chained;
        tasks.add(task);
    }

    public void stop()
    {
        handler.removeCallbacks(runner);
        running = false;
        // A worker already running does not resume the queue, even after another start().
        stops++;
        tasks.clear();
    }

    public void resume()
    {
        if (!waiting)
            new RuntimeException("Attempt continue run without async task!");
        waiting = false;
        // pendingDelay is the delay of the non-chained task that started the wait.
        scheduleNext(pendingDelay);
    }

    public void start(long firstDelay)
    {
        // Calling start again is allowed only after stop() or after the queue ran empty.
        if (running)
            throw new RuntimeException("Attempt to run start task queue again!");
        running = true;
        scheduleNext(firstDelay);
    }

    public final void runNext()
    {
        // An empty queue stops itself. Tasks added later do not run until start is called again.
        if (tasks.isEmpty()) running = false;
        if (!running) return;
        QueuedTask task = tasks.get(0);
        tasks.remove(0);
        task.action.run();
        // chained tasks schedule the next one; others wait for resume()
        if (task.chained)
        {
            waiting = false;
            scheduleNext(task.delay);
        }
        else {
            waiting = true;
            pendingDelay = task.delay;
        }
    }

    public final void scheduleNext(long startDelay)
    {
        if (running)
            handler.postDelayed(runner, startDelay);
    }

    private void onScheduled()
    {
        runNext();
    }

    public void post(Runnable action)
    {
        enqueue(action, defaultDelay, true);
    }

    public void postWithDelay(Runnable action, long delay, boolean chained)
    {
        enqueue(action, delay, chained);
    }

    public void postAsync(Runnable action)
    {
        postAsyncDelayed(action, 0);
    }

    public void postAsyncDelayed(Runnable action, long delay)
    {
        // Queued as non-chained, so the queue waits until the worker finishes and calls resume().
        enqueue(() -> runOnThread(action), delay, false);
    }
}
