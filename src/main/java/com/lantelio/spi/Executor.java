package com.lantelio.spi;

/**
 * Runs the runtime's tasks on its threads.
 */
public interface Executor
{
    /**
     * Runs worker once, on the thread kept for key where key is not null.
     * Returns false where no thread may be taken for key.
     */
    boolean executeOnce(Executable worker, Object key, CallerCredentials credentials);

    /** Runs worker every delay milliseconds. */
    void executeRepeatedly(Executable worker, long delay);

    /** Returns the key of the task that the current thread runs, or null. */
    Object getCurrentThreadContext();

    /** Sets how long, in milliseconds, an idle thread is kept. */
    void setIdleThreadTimeout(long value);
}
