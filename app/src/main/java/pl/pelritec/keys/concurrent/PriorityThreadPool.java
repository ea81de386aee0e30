/*
 * Scheduled executor that lets a caller change the priority of the worker thread running a given
 * task. beforeExecute records which thread runs each task and that thread's starting priority.
 * setTaskPriority looks up the task and changes its thread's priority. afterExecute drops the
 * record and restores the starting priority, so a change lasts only for that one task.
 */
package pl.pelritec.keys.concurrent;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PriorityThreadPool extends ScheduledThreadPoolExecutor {
    private static final Logger logger = LoggerFactory.getLogger(PriorityThreadPool.class);
    /**
     * Keyed by object identity, not by equals, and guarded by the instance lock that all three
     * methods hold.
     */
    private Map<Runnable, Thread> runningThreads = new IdentityHashMap<Runnable, Thread>();
    /** Priority a worker thread had when its current task started. */
    private final ThreadLocal<Integer> basePriority = new ThreadLocal<Integer>();

    public PriorityThreadPool(int corePoolSize, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, threadFactory, handler);
    }

    public PriorityThreadPool(int corePoolSize, RejectedExecutionHandler handler) {
        super(corePoolSize, handler);
    }

    public PriorityThreadPool(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

    public PriorityThreadPool(int corePoolSize) {
        super(corePoolSize);
    }   
    
    @Override
    protected synchronized void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        basePriority.set(t.getPriority());
        runningThreads.put(r, t);
    }

    @Override
    protected synchronized void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        runningThreads.remove(r);       
        Integer p = basePriority.get();
        if (p != null) {
            Thread.currentThread().setPriority(p);
        }
    }

    public synchronized void setTaskPriority(Future f, int priority) {
        // Finds a thread only if f is the very object the pool passed to beforeExecute and that
        // task has not yet reached afterExecute; otherwise nothing happens.
        Thread t = runningThreads.get(f);
        if (t != null) {
            logger.debug("Zmiana priorytetu w\u0105tku na " + priority);
            t.setPriority(priority);
        }
    }        
}
