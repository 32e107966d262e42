/*
 * Keeps a process-wide count of active clients, guarded by one lock object. canIAllowClient raises
 * the count and reports whether it was below the given limit, and removeConnection lowers it. The
 * static initializer registers a singleton with Cleaner, whose objectUnreferenced callback also
 * lowers the count, except for objects whose class name starts with a prefix built by decode.
 */
package com.lantelio.jintegra;

class ConnectionLimiter implements Unreferenced {
    /**
     * Integer is immutable, so each change stores a new object; every read and write happens while
     * holding lock.
     */
    private static Integer connectionCount = new Integer(0);
    private static Object lock = new Object();
    private static ConnectionLimiter instance = null;

    static {
        // Registering at class load means unreferenced callbacks can lower the count once the
        // class is initialized.
        instance = new ConnectionLimiter();
        Cleaner.addUnreferencedListener(instance);
    }

    private ConnectionLimiter() {
    }

    public void objectUnreferenced(Object object) {
        if (!object.getClass().getName().startsWith(decode("")))
            removeConnection();
    }

    protected static int getCurrenyActiveObjects() {
        synchronized (lock) {
            return connectionCount.intValue();
        }
    }

    /**
     * With a count of 2 and a limit of 3, the count becomes 3 and true is returned; with a count
     * of 3, the count becomes 4 and false is returned.
     */
    protected static boolean canIAllowClient(int connectionsAllowed) {
        synchronized (lock) {
            boolean bl = false;
            try {
                int number = connectionCount.intValue();
                if (number < connectionsAllowed) {
                    number = number + 1;
                    connectionCount = new Integer(number);
                    bl = true;
                    return bl;
                }
                // the count is raised even when the client is refused
                number = number + 1;
                connectionCount = new Integer(number);
                bl = false;
            } catch (Exception ex) {
            }
            return bl;
        }
    }

    protected static void removeConnection() {
        synchronized (lock) {
            try {
                int number = connectionCount.intValue();
                number--;
                // This guard keeps the count from going below zero: at 0, number becomes -1 and
                // the stored value stays 0.
                if (number >= 0)
                    connectionCount = new Integer(number);
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * XORs each char with a key chosen by its index modulo 5, so decoding a result again restores
     * the input.
     */
    private static java.lang.String decode(java.lang.String s)
    {
        char ac[] = s.toCharArray();
        int i = ac.length;
        for(int j = 0; j < i; j++)
        {
            int k;
            switch(j % 5)
            {
            default:
                k = 48;
                break;

            case 0: // '\0'
                k = 92;
                break;

            case 1: // '\001'
                k = 48;
                break;

            case 2: // '\002'
                k = 66;
                break;

            case 3: // '\003'
                k = 32;
                break;
            }
            int i1 = j;
            ac[i1] = (char)(ac[i1] ^ k);
        }

        return new java.lang.String(ac);
    }
}
