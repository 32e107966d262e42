package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import org.junit.Test;

public class ReleaseHandlerTest
{
    // with the debug flag set, an object's first references are counted as without it,
    // so that releasing as many gives its ids up
    @Test
    public void firstReferencesAreCountedWithTheDebugFlag() throws Exception
    {
        // The flag is static, and it is reset in finally so later tests run without it.
        Dispatch.debugFlag = true;
        try {
            ReleaseHandler handler = new ReleaseHandler(1L, null);
            Uuid ipid = new Uuid();
            handler.addRef(ipid, 7L, 2);
            // Two references are added and one is pending. Releasing only the two must be enough
            // to give the id up.
            handler.addPendingRef(ipid, 7L, 1);
            Vector ids = new Vector();
            handler.collectMissingKeys(ids);
            assertEquals(1, ids.size());
            handler.releaseRef(ipid, 7L, 2);
            ids.clear();
            handler.collectMissingKeys(ids);
            assertEquals(0, ids.size());
        } finally {
            Dispatch.debugFlag = false;
        }
    }
}
