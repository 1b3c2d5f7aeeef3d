// Stand-in for the engine's job processor with one worker thread. It also runs the jobs of the
// DelegatingJobProcessors over it, each job tagged with the processor it was queued on.
package jetbrains.exodus.core.execution;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import jetbrains.exodus.core.dataStructures.Priority;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ThreadJobProcessor implements JobProcessor {

    @NotNull
    private final Thread thread;
    private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
    private final List<Entry> timed = new ArrayList<Entry>();
    private Entry current;
    private long sequence;
    private boolean started;
    private boolean finished;
    private volatile JobProcessorExceptionHandler exceptionHandler;

    public ThreadJobProcessor(@NotNull final String name) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                processJobs();
            }
        }, name);
        thread.setDaemon(true);
    }

    @Override
    public boolean queue(@NotNull final Job job, @NotNull final Priority priority) {
        return push(job, priority, this, 0);
    }

    @Override
    public boolean queueIn(@NotNull final Job job, final long millis) {
        return push(job, Priority.normal, this, System.currentTimeMillis() + millis);
    }

    @Nullable
    @Override
    public Job getCurrentJob() {
        return getCurrentJob(this);
    }

    @Override
    public synchronized void start() {
        if (!started) {
            started = true;
            thread.start();
        }
    }

    @Override
    public void finish() {
        synchronized (this) {
            finished = true;
            notifyAll();
        }
        drop(this);
    }

    @Override
    public synchronized boolean isFinished() {
        return finished;
    }

    @Override
    public int pendingJobs() {
        return pendingJobs(this);
    }

    @Override
    public void setExceptionHandler(@Nullable final JobProcessorExceptionHandler handler) {
        exceptionHandler = handler;
    }

    @Nullable
    @Override
    public JobProcessorExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    /**
     * Queues the job for the owner; due is the time to run it at, 0 for now.
     */
    synchronized boolean push(@NotNull final Job job, @NotNull final Priority priority, @NotNull final JobProcessor owner, final long due) {
        if (finished) {
            return false;
        }
        job.setProcessor(owner);
        // Each call adds a new entry, even for a job equal to one that is still queued, and then
        // returns true. The real processor merges such a job with the queued one and returns
        // false.
        final Entry entry = new Entry(job, priority, owner, due, sequence++);
        if (due == 0) {
            queue.add(entry);
        } else {
            timed.add(entry);
        }
        notifyAll();
        return true;
    }

    @Nullable
    synchronized Job getCurrentJob(@NotNull final JobProcessor owner) {
        return current != null && current.owner == owner ? current.job : null;
    }

    synchronized int pendingJobs(@NotNull final JobProcessor owner) {
        int result = current != null && current.owner == owner ? 1 : 0;
        for (final Entry entry : queue) {
            if (entry.owner == owner) {
                ++result;
            }
        }
        for (final Entry entry : timed) {
            if (entry.owner == owner) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Removes the owner's queued and timed jobs and waits for its running one, unless called from
     * that job.
     */
    synchronized void drop(@NotNull final JobProcessor owner) {
        removeEntries(queue.iterator(), owner);
        removeEntries(timed.iterator(), owner);
        while (current != null && current.owner == owner && Thread.currentThread() != thread) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void removeEntries(@NotNull final Iterator<Entry> it, @NotNull final JobProcessor owner) {
        while (it.hasNext()) {
            if (it.next().owner == owner) {
                it.remove();
            }
        }
    }

    private void processJobs() {
        while (true) {
            final Entry entry;
            synchronized (this) {
                while (true) {
                    if (finished) {
                        return;
                    }
                    final long now = System.currentTimeMillis();
                    long nextDue = 0;
                    final Iterator<Entry> it = timed.iterator();
                    while (it.hasNext()) {
                        final Entry timedEntry = it.next();
                        if (timedEntry.due <= now) {
                            it.remove();
                            queue.add(timedEntry);
                        } else if (nextDue == 0 || timedEntry.due < nextDue) {
                            nextDue = timedEntry.due;
                        }
                    }
                    if (!queue.isEmpty()) {
                        entry = current = queue.poll();
                        break;
                    }
                    try {
                        wait(nextDue == 0 ? 0 : nextDue - now);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            try {
                entry.job.execute();
            } catch (Throwable t) {
                final JobProcessorExceptionHandler handler = entry.owner.getExceptionHandler();
                if (handler == null) {
                    t.printStackTrace();
                } else {
                    handler.handle(entry.owner, entry.job, t);
                }
            } finally {
                synchronized (this) {
                    current = null;
                    notifyAll();
                }
            }
        }
    }

    private static final class Entry implements Comparable<Entry> {

        @NotNull
        private final Job job;
        @NotNull
        private final Priority priority;
        @NotNull
        private final JobProcessor owner;
        private final long due;
        private final long sequence;

        private Entry(@NotNull final Job job, @NotNull final Priority priority, @NotNull final JobProcessor owner, final long due, final long sequence) {
            this.job = job;
            this.priority = priority;
            this.owner = owner;
            this.due = due;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(@NotNull final Entry other) {
            if (priority != other.priority) {
                return other.priority.ordinal() - priority.ordinal();
            }
            return Long.compare(sequence, other.sequence);
        }
    }
}
