/*
 * Creates threads that share one fixed priority and are named from a prefix plus a per-factory
 * counter.
 */
package pl.pelritec.keys.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * Prosta implementacja fabryki wątków z możliwością ustawienia ich priorytetu
 */
public class PriorityThreadFactory implements ThreadFactory {
    /**
     * Defaults to Thread.MIN_PRIORITY, so the no-argument and name-only constructors produce
     * lowest-priority threads.
     */
    private int priority = Thread.MIN_PRIORITY;
    private String namePrefix = "Thread";
    private long threadCount;

    public PriorityThreadFactory() {}

    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    public PriorityThreadFactory(String name) {
        this.namePrefix = name;
    }

    public PriorityThreadFactory(String name, int priority) {
        this.priority = priority;
        this.namePrefix = name;
    }        

    @Override
    public Thread newThread(Runnable r) {
        Thread t = null;
        if (namePrefix != null) {
            String nextName;
            // The lock stops concurrent calls from reusing a suffix, so the prefix "Thread" yields
            // Thread-0, Thread-1 and so on. A null prefix skips naming entirely.
            synchronized (this) {
                nextName = namePrefix + "-" + threadCount;
                threadCount++;
            }
            
            t = new Thread(r, nextName);
        } else {
            t = new Thread(r);    
        }
        
        t.setPriority(priority);
        return t;
    }

}
