package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lantelio.spi.Executable;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class DispatchTest
{
    @Test
    public void anObjectExportedWhileServingACallBelongsToThatCallsActivity() throws Exception
    {
        final Uuid activity = new Uuid();
        final Object exported = new Object();
        final Object[] context = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        assertTrue(Dispatch.getExecutor() instanceof ExecutorImpl);
        assertTrue(Dispatch.getExecutor().executeOnce(new Executable() {
            public void execute()
            {
                CausalityTracker.bindUuid(activity);
                try {
                    ExportTable.marshal(exported, null, null);
                    context[0] = ExportTable.getProxy(exported).getThreadContext();
                } catch (IOException e) {
                    context[0] = e;
                } finally {
                    CausalityTracker.clearCurrentUuid();
                    done.countDown();
                }
            }
        }, activity, null));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(activity, context[0]);
    }
}
