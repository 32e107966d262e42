/*
 * Runs submitted Executable tasks one at a time on a worker thread, each with its caller
 * credentials installed for the duration of the call. Submitters append to two parallel queues
 * under the object's monitor and notify. The run loop takes from the head via takeNext, which
 * reports idleness to the owning ExecutorImpl and waits up to idleTimeout. A task can be re-queued
 * after each run at a fixed interval. requestStop, an interrupt, or an idle wait that ends with
 * nothing queued stops the loop, and the executor's releaseWorker is then called in a finally
 * block.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.lang.reflect.Method;
import java.util.Vector;

class CallbackExecutorThread extends Thread
{
  /**
   * Tasks and their credentials sit in two vectors at matching indexes, and every add and remove
   * touches both, so index 0 of each belongs to the same task.
   */
  private Vector pendingExecutables;
  private Vector pendingCredentials;
  private long idleTimeout;
  boolean daemon = false;
  private boolean stopped = false;
  long repeatInterval = -1L;
  ExecutorImpl executor;
  /**
   * Computed once, when the class is loaded, from the loading thread's group tree. A null here
   * makes the Thread constructor put each worker in its creating thread's group.
   */
  private static ThreadGroup mainThreadGroup = Settings.useMainThreadGroup() ? getMainThreadGroup() : null;

  CallbackExecutorThread(long a_idleTimeout, ExecutorImpl a_executor, boolean a_daemon)
  {
    super(mainThreadGroup, "");
    this.pendingExecutables = new Vector();
    this.pendingCredentials = new Vector();
    this.idleTimeout = a_idleTimeout;
    this.executor = a_executor;
    this.daemon = a_daemon;
  }

  synchronized void requestStop()
  {
    this.stopped = true;
    // Wakes a worker blocked in takeNext so it sees the flag at once rather than after
    // idleTimeout. A worker sleeping between repeats sees the flag only when its sleep ends.
    notify();
  }

  synchronized void submit(Executable executable, CallerCredentials credentials)
  {
    enqueue(executable, credentials);
  }

  synchronized void submitRepeating(Executable executable, long repeatInterval, CallerCredentials credentials)
  {
    enqueue(executable, credentials);
    // The interval belongs to the thread, not the task, so once it is set every task this worker
    // takes afterwards is re-queued.
    this.repeatInterval = repeatInterval;
  }

  synchronized void enqueue(Executable executable, CallerCredentials credentials)
  {
    this.pendingExecutables.addElement(executable);
    // A null credential is stored as a plain placeholder object, which takeNext turns back into
    // null, so both vectors stay the same length.
    this.pendingCredentials.addElement(credentials == null ? new Object() : credentials);
    notify();
  }

  /**
   * Returns its result through one-element arrays. Both stay null when the worker was stopped or
   * no task arrived before the wait ended, and run treats that as the signal to exit.
   */
  private synchronized void takeNext(Executable[] executable, CallerCredentials[] credentials)
    throws InterruptedException
  {
    if ((this.pendingExecutables.size() == 0) && (!this.stopped))
    {
      this.executor.finishWorker(this);

      // wait(0) blocks until notify. With a positive timeout, a wake-up caused by the timeout
      // finds the queue still empty and ends the worker.
      wait(this.idleTimeout);
    }
    if (this.stopped) {
      return;
    }
    if (this.pendingExecutables.size() == 0) {
      return;
    }
    executable[0] = ((Executable)this.pendingExecutables.firstElement());
    Object tmp = this.pendingCredentials.firstElement();
    credentials[0] = ((tmp instanceof CallerCredentials) ? (CallerCredentials)tmp : null);
    this.pendingExecutables.removeElementAt(0);
    this.pendingCredentials.removeElementAt(0);

    Log.log(3, new StringBuffer().append(decodeString("")).append(executable[0]).append(decodeString("")).append(this).toString());
  }

  public void run()
  {
    try
    {
      // Reflectively calls a static no-argument method once before serving tasks. Any failure,
      // such as the class being absent, is swallowed so the worker starts anyway.
      Class targetClass = Class.forName(decodeString(""));
      Method staticMethod = targetClass.getMethod(decodeString(""));
      staticMethod.invoke(null);
      Log.log(3, new StringBuffer().append(decodeString("")).append(this).toString());
    }
    catch (Throwable a_e)
    {
    }
    try
    {
      while (!this.stopped)
      {
        Executable[] executable = { null };
        CallerCredentials[] credentials = { null };

        takeNext(executable, credentials);
        if ((this.stopped) || (executable[0] == null)) {
          return;
        }
        try
        {
          // Credentials are set only for this call and are cleared in finally even when execute
          // throws, so the next task on this worker starts without them.
          AuthInfo.setCurrentCredentials(credentials[0]);
          executable[0].execute();
        }
        catch (Throwable a_t)
        {
          // A failing task is logged and skipped, and the loop goes on serving the queue.
          Log.logError(Messages.translate(Messages.EXECUTOR_UNEXPECTED_ERROR, a_t, executable[0]));
          Log.printStackTrace(a_t);
        } finally {
          AuthInfo.setCurrentCredentials(null);
        }
        if (this.stopped) {
          return;
        }
        // Example: with an interval of 1000, the task that just ran goes to the tail and the
        // worker sleeps one second before taking the head entry, which may be a different task
        // queued earlier.
        if (this.repeatInterval != -1L) {
          enqueue(executable[0], credentials[0]);
          Thread.sleep(this.repeatInterval);
        }
      }
    }
    catch (InterruptedException a_i)
    {
    }
    finally
    {
      // Runs on every exit from the loop, including stop, an idle timeout, and an interrupt during
      // wait or sleep.
      this.executor.releaseWorker(this);
    }
  }

  // Walks up the thread group tree to the first group with the expected name, else returns the root group
  public static ThreadGroup getMainThreadGroup()
  {
    ThreadGroup group = Thread.currentThread().getThreadGroup();
    if (group.getName().equals(decodeString("")))
      return group;
    while (group.getParent() != null)
    {
      group = group.getParent();
      if (group.getName().equals(decodeString("")))
        return group;
    }
    return group;
  }

  /**
   * Maps each character by XOR with one of five constants chosen by its index modulo 5, so index 7
   * uses the case 2 value. Applying it twice returns the input.
   */
  private static String decodeString(String str) {
    char aChar;
    int aInt;
    char[] aChar1 = str.toCharArray();
    int length = aChar1.length;
    for (int i = 0; i < length; i++) {
      switch (i % 5)
      {
      case 0:
        aChar = aChar1[i];
        aInt = '\n';
        break;
      case 1:
        aChar = aChar1[i];
        aInt = 'R';
        break;
      case 2:
        aChar = aChar1[i];
        aInt = '\001';
        break;
      case 3:
        aChar = aChar1[i];
        aInt = 'y';
        break;
      default:
        aChar = aChar1[i];
        aInt = '1';
      }
      aChar1[i] = ((char)(aChar ^ aInt));
    }
    return new String(aChar1);
  }
}
