package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides a simple thread pool.
 */

public class ExecutorImpl implements Executor {
	/**
	 *  When set, every key passed to executeOnce gets its own dedicated
	 *  thread. Otherwise keyed tasks use the busy and idle thread vectors,
	 *  and tasks without a key use the freeThreads vector.
	 */

	private boolean keyedThreads;

    /**
     * A hashtable containing a Thread associated with DCOM object identifiers.
     * Only populated when keyedThreads is set.
     */
	private Hashtable threadsByKey;
    
    private Hashtable keyByThread;

    /**
     * worker threads currently processing calls
     */
	private Vector busyThreads;

    /**
     * worker threads dormant, available for calls
     */
	private Vector idleThreads;

    /**
     * worker threads currently being used but not assigned to a daemon
     */
	private Vector activeFreeThreads;

    /**
     * worker threads currently available
     */
	private Vector freeThreads;

	/**
	 * The next value to use when creating keyed threads.
	 */

	private int keyedThreadCount;

	private long idleThreadTimeout;

	private int maxThreads;

    /**
     * Running count of threads used 
     */
	private long threadCounter;


    public ExecutorImpl() {
        busyThreads = new Vector();
        keyedThreads = Settings.useKeyedThreads();
        threadsByKey = new Hashtable();
        keyByThread = new Hashtable();
        idleThreads = new Vector();
        activeFreeThreads = new Vector();
        freeThreads = new Vector();

		maxThreads = Settings.getMaxThreads();
		threadCounter = 0;

        Log.logInfo(decrypt("") + maxThreads);
	}

    /**
     * Removes an exiting worker thread from the pool.
     * @param t The exiting thread.
     */
    synchronized void releaseWorker(CallbackExecutorThread t) {
        Log.logInfo(decrypt("") + t + decrypt(""));
        if (t.daemon) {
            if (keyedThreads) {
                Object key = keyByThread.remove(t);
                if (key==null) return;
                threadsByKey.remove(key);
                Log.logInfo(decrypt("") + t + decrypt("") + key + decrypt(""));
            } else {
                this.busyThreads.removeElement(t);
                this.idleThreads.removeElement(t);
            }
        } else {
            this.activeFreeThreads.removeElement(t);
            this.freeThreads.removeElement(t);
        }
    }

	/**
	 * Returns a worker to its idle list once its task is finished.
	 */
	void finishWorker(CallbackExecutorThread t) {
        Log.log(3, decrypt("") + t);
		if (t.daemon) {
			boolean finished = false;
			synchronized (this) {
				if (busyThreads.removeElement(t)) {
					finished = true;
					idleThreads.addElement(t);
					this.notify();
				}
			}
			if (!finished) {
				return;
			}
			Log.log(3, decrypt("") + t);
        } else {
            synchronized (this) {
                if (this.activeFreeThreads.removeElement(t)) {
                    freeThreads.addElement(t);
                    Log.log(3, decrypt("") + t);
                }
            }
        }
	}

	/**
	 * Take worker from queue, creating it as necessary.
	 * If maximum number of concurrent threads run, blocks until one is free;
	 * returns null if interrupted meanwhile.
	 */
	private synchronized CallbackExecutorThread takeWorker() {
		Log.log(3, decrypt("") + busyThreads.size() + decrypt(""));
		boolean waiting = true;
		CallbackExecutorThread thread = null;
		while (waiting) {
			if (busyThreads.size() == maxThreads) {
                Log.log(3, decrypt(""));
                try {
                    wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            } else {
                int size = idleThreads.size();
                if (size != 0) {
                    Log.log(3, decrypt("") + idleThreads.size() + decrypt(""));
                    thread = (CallbackExecutorThread) idleThreads.firstElement();
                    idleThreads.removeElementAt(0);
                    Log.log(3, decrypt("") + thread);
                } else {
                    thread = new CallbackExecutorThread(idleThreadTimeout, this, true);
                    thread.setDaemon(true);
                    thread.setName(decrypt("") + (threadCounter++));
                    Log.log(3, decrypt("") + thread);
                }
                busyThreads.addElement(thread);
                waiting = false;
            }
		}
		return thread;
    }
    
    /**
     * For internal calls, take a free worker from queue, creating it as necessary.
     */
    private synchronized CallbackExecutorThread takeFreeWorker() {
        CallbackExecutorThread thread = null;
        if (freeThreads.size() != 0) {
            thread = (CallbackExecutorThread) freeThreads.firstElement();
            freeThreads.removeElementAt(0);
            Log.log(3, decrypt("") + thread);
        } else {
            thread = new CallbackExecutorThread(idleThreadTimeout, this, false);
            thread.setDaemon(true);
            thread.setName(decrypt(""));
            Log.log(3, decrypt("") + thread);
        }
        activeFreeThreads.addElement(thread);
        return thread;
    }

	/**
	 * Queues task for execution. If the maximum number of concurrent
	 * threads are currently used, the call will be blocked until
	 * a thread is available. A daemon worker thread is created as necessary.
	 * <p>
	 * If keyed threads are used and there is already a worker assigned for the DCOM identifier
	 * <code>key</code>, the task is added to its queue; otherwise, a new
	 * worker for the given key is created and the task is submitted to it.
	 * @param worker The task to execute
	 * @param key The DCOM remote object identifying the DCOM semantics of
	 * the task to be executed; it is assumed that the object is
	 * initialized with proper equals and hashCode methods.
	 * @return true if executed; false if key not null and maximum number of keyed threads exceeded,
	 * or if interrupted while waiting for a free thread
	 */

	public boolean executeOnce(Executable worker, Object key, 
									CallerCredentials cc) {
        if (key == null) {
            CallbackExecutorThread t = takeFreeWorker();
            t.submit(worker, cc);
            if (!t.isAlive()) t.start();
            return true;
        }
        CallbackExecutorThread thread = null;
        if (keyedThreads) {
			synchronized (this) {
   				// There should be only one daemon per key.
                Log.log(3, decrypt("") + key);
                thread = (CallbackExecutorThread) threadsByKey.get(key);
                if (thread == null) {
                    if (threadsByKey.size() >= maxThreads) {
                        Log.log(3, decrypt("") + key + decrypt(""));
                        return false;
                    }
                    Log.log(3, decrypt("") + key + decrypt(""));
                    thread = new CallbackExecutorThread(idleThreadTimeout, this, true);
                    thread.setDaemon(true);
					thread.setName(decrypt("") + (keyedThreadCount++));
                    thread.start();
                    threadsByKey.put(key,thread);
                    keyByThread.put(thread,key);
                }
                Log.logInfo(decrypt("") + thread + decrypt("") + key);
			}
            thread.enqueue(worker, cc);
            return true;
        } else {
            thread = takeWorker();
            if (thread!=null) {
                thread.enqueue(worker, cc);
                if (!thread.isAlive()) thread.start();
                return true;
            }
            return false;
        }
	}
    
    /**
     * Returns the key for the currently executing thread, or null if no
     * key is associated with the thread.
     */
    
    public Object getCurrentThreadContext() {
        return keyByThread.get(Thread.currentThread());
    }
    
    /**
     * The currently executing thread is associated 
     * with the key <code>key</code>.
     */
    
    public void setCurrentThreadContext(Object key) {
        keyByThread.put(Thread.currentThread(), key);
    }
    
    /**
     * The currently executing thread is no longer associated
     * with its key.
     */
    
    public void clearCurrentThreadContext() {
        keyByThread.remove(Thread.currentThread());
    }

	/**
	 * @see com.lantelio.spi.Executor#executeRepeatedly
	 */
	
	public void executeRepeatedly(Executable worker, long delay) {
        CallbackExecutorThread t = new CallbackExecutorThread(idleThreadTimeout, this, false);
        t.setDaemon(true);
        t.setName(decrypt("") + worker);
        t.submitRepeating(worker, delay, null);
        t.start();
	}
    
    /**
     * @see com.lantelio.spi.Executor
     */
    
    public void releaseThreadContext(Object key) {
        CallbackExecutorThread thread = (CallbackExecutorThread) threadsByKey.get(key);
        if (thread!=null) thread.requestStop();
    }

    /**
     * Returns true if threading available.
     */

    public boolean isThreadingAvailable() {
        try {
            Thread threadCheck = new Thread(decrypt(""));
            threadCheck.setDaemon(true);
            threadCheck.start();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Set the timeout value for idle threads.
     *
     * @param value Idle timeout
     */

    public void setIdleThreadTimeout(long value) {
           this.idleThreadTimeout = value;
    }

	/**
	 * Decodes an XOR-masked string constant.
	 */
	private static String decrypt(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 107;
				break;
			case 1:
				key = 100;
				break;
			case 2:
				key = 1;
				break;
			case 3:
				key = 82;
				break;
			default:
				key = 20;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars);
	}

}
