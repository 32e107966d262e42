/*
 * Performs Dispatch start-up as a PrivilegedAction: it initialises Dispatch, fetches an Executor
 * from the SPI Manager, sets the executor's idle timeout and then starts Dispatch.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

// Used to initialize the dispatch class in a doPrivileged block.
class DispatchInitAction implements PrivilegedAction  {
    
    public Object run() {
        try {
            // A RuntimeException here is printed and then rethrown as a new RuntimeException that
            // carries only its message.
            Dispatch.initialize();
        } catch (RuntimeException e) {
            System.out.println(e);
            throw new RuntimeException(e.getMessage());
        }
        
        
        // Look up the executor from the SPI manager.
        Dispatch.setExecutor((Executor)(Manager.get(Dispatch.class, Executor.class)));
        // If no executor is found, the exception is thrown and startup is never reached.
        if (Dispatch.getExecutor() == null) {
            throw new RuntimeException(Messages.NO_SPI_THREAD_MANAGER);
        }
        Dispatch.getExecutor().setIdleThreadTimeout(Settings.getTimeoutMillis());
        Dispatch.startup();
        // The action is run only for its side effects, so it returns null.
        return null;
    }

    static Class executorClass;
    
    static Class managerClass;
    
    static Class loadClass(String aClassName) {
        try {
            return Class.forName(aClassName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Uses the same XOR decoding as the other classes, with the keys 75, 29, 82, 43, 18 chosen by
     * index modulo 5.
     */
    private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            chars[i] = (char) (chars[i] ^ (switch(i % 5) {
            	case 0 -> 75;
            	case 1 -> 29;
            	case 2 -> 82;
            	case 3 -> 43;
            	default -> 18;
            }));
        }

        return new String(chars);
    }
}
