/*
 * Starts a CallbackExecutorThread with one repeating task and checks which credentials the task
 * sees while it runs, read from the private static ThreadLocal in AuthInfo. The task records that
 * value on each run. The test waits for two runs, stops the thread and expects the submitting
 * caller both times.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertSame;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;

public class CallbackExecutorThreadTest
{
    // a repeating task runs each time with the credentials of the caller that submitted it
    @Test(timeout = 10000)
    public void aRepeatingTaskKeepsItsCallersCredentials() throws Exception
    {
        // The ThreadLocal is read from inside the task, so it yields the executor thread's value
        // and not the test thread's.
        final Field current = AuthInfo.class.getDeclaredField("currentCredentials");
        current.setAccessible(true);
        // seen is a Vector, whose methods are synchronized, because the executor thread adds to it
        // while the test thread polls its size.
        final Vector seen = new Vector();
        CallerCredentials caller = new CallerCredentialsImpl("DOMAIN", "user", true);
        CallbackExecutorThread thread = new CallbackExecutorThread(1000L, new ExecutorImpl(), false);
        // A daemon thread cannot keep the JVM alive after the test if it never stops.
        thread.setDaemon(true);
        thread.submitRepeating(new Executable() {
            public void execute() {
                try {
                    seen.addElement(((ThreadLocal) current.get(null)).get());
                } catch (IllegalAccessException e) {
                }
            }
        }, 1L, caller);
        thread.start();
        // Polls until two runs are recorded; the 10-second timeout fails the test if they never
        // arrive.
        while (seen.size() < 2)
            Thread.sleep(10);
        thread.requestStop();
        assertSame(caller, seen.elementAt(0));
        assertSame(caller, seen.elementAt(1));
    }
}
