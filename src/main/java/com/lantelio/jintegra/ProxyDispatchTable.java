package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of <code>Dispatch</code> proxies created for marshaled object
 * references, keyed on a serial id. For each enumerator the table also keeps
 * the enumeration over its keys, so that successive collections continue
 * where the previous one stopped.
 */
final class ProxyDispatchTable {
    /**
     * The <tt>IID</tt> of this table.
     */
    Uuid iid;
    /**
     * The IPID of the connection point that this table serves.
     */
    Object ipid;
    /**
     * The object on which the marshal and release methods are invoked.
     */
    Object target;
    /**
     * Invoked on the target with each new dispatch, and with each removed
     * dispatch.
     */
    Method marshalMethod, releaseMethod;
    /**
     * The single-argument constructor of the proxy class.
     */
    Constructor proxyConstructor;
    /**
     * The dispatches in this table, keyed on their serial id.
     */
    Hashtable dispatchesById = new Hashtable();
    /**
     * Enumerations over the keys of this table, keyed on enumerator.
     */
    Hashtable enumerators = new Hashtable();
    /**
     * The next dispatch serial id.
     */
    static long nextId = 1;
    /**
     * Parameter type of the proxy constructor, loaded on first use.
     */
    static Class constructorArgType;

    /**
     * Returns the IPID of the connection point of this dispatch table.
     * 
     * @return the IPID
     */
    Object getIpid() {
        return ipid;
    }

    /**
     * Returns the Iid associated with this dispatch table.
     * 
     * @return the Iid
     */
    Uuid getIid() {
        return iid;
    }

    /**
     * Constructs a ProxyDispatchTable and looks up the single-argument
     * constructor of the given proxy class.
     * 
     * @param target
     *            the object on which the marshal and release methods are
     *            invoked
     * @param marshalMethod
     *            the Method to be called upon marshal
     * @param releaseMethod
     *            the Method to be called upon release
     * @param proxyClassObject
     *            the proxy class
     * @param ipid
     *            the IPID of the connection point
     * @param iid
     *            the 'IID' for this table
     * @throws NoSuchMethodException
     *             if the proxy class has no matching constructor
     */
    ProxyDispatchTable(Object target, Method marshalMethod, Method releaseMethod, Class proxyClassObject,
            Object ipid, Uuid iid) throws NoSuchMethodException {
        this.target = target;
        this.marshalMethod = marshalMethod;
        this.releaseMethod = releaseMethod;
        this.ipid = ipid;
        this.iid = iid;
        this.proxyConstructor = proxyClassObject
                .getConstructor(Object.class);
    }

    /**
     * Constructs a ProxyDispatchTable, loading the proxy class by appending a
     * fixed suffix to the supplied name.
     * 
     * @param target
     *            the object on which the marshal and release methods are
     *            invoked
     * @param marshalMethod
     *            the Method to be called upon marshal
     * @param releaseMethod
     *            the Method to be called upon release
     * @param proxyClassName
     *            the start of the proxy class name
     * @param ipid
     *            the IPID of the connection point
     * @param iid
     *            the <tt>IID</tt> for this table
     * @throws ClassNotFoundException
     *             if the proxy class cannot be found
     * @throws NoSuchMethodException
     *             if the proxy class has no matching constructor
     */
    ProxyDispatchTable(Object target, Method marshalMethod, Method releaseMethod, String proxyClassName,
            Object ipid, Uuid iid) throws ClassNotFoundException, NoSuchMethodException {
        this(target, marshalMethod, releaseMethod, Class.forName(proxyClassName + decode("")), ipid, iid);
    }

    /**
     * Creates a <code>Dispatch</code> for the supplied
     * <code>StdObjRef</code>, passes it to the marshal method and adds it
     * to the table under a new serial id.
     * 
     * @param objRef
     *            a <code>StdObjRef</code>
     * @return the serial id of the new dispatch
     */
    long marshalRef(StdObjRef objRef) throws InstantiationException, IllegalAccessException, InvocationTargetException {
        Object args[] = { objRef };
        Dispatch dispatch = (Dispatch) proxyConstructor.newInstance(args);
        // if queryInterface replaced the reference, release the original one
        try {
            dispatch.queryInterface();
            if (dispatch.getObjRef() != objRef) {
                Cleaner.release(objRef);
            }
        } catch (IOException e) {
        }

        args[0] = dispatch;
        Log.log(3, decode("") + marshalMethod);
        marshalMethod.invoke(target, args);
        long id = nextId++;
        dispatchesById.put(new Long(id), dispatch);
        Log.debug(decode("") + id + decode("") + dispatchesById);
        return id;
    }

    /**
     * Removes the <code>Dispatch</code> with the supplied serial id from
     * the table, passes it to the release method and releases it.
     * 
     * @param id
     *            the serial id of the <code>Dispatch</code> to be removed
     * @return the <code>Dispatch</code> object that was removed
     */
    Dispatch removeDispatch(long id) throws IllegalAccessException, InvocationTargetException {
        Dispatch dispatch = (Dispatch) dispatchesById.remove(new Long(id));
        Log.debug(decode("") + id + decode("") + dispatchesById);
        Object args[] = { dispatch };
        releaseMethod.invoke(target, args);
        Cleaner.release(dispatch);
        return dispatch;
    }

    /**
     * Fills <code>refIDs</code> and <code>refs</code> with up to
     * <code>refIDs.length</code> entries, continuing the enumeration kept for
     * the given enumerator, or starting a new one over the table's keys.
     * 
     * @param enumerator
     *            the IPID of the enumerator
     * @param refIDs
     *            receives the dispatch serial ids
     * @param refs
     *            receives the corresponding <code>StdObjRef</code>s
     * @return the number collected
     */
    int collectRefs(Object enumerator, long[] refIDs, StdObjRef[] refs) throws IOException {
        Enumeration enumeration = (Enumeration) enumerators.get(enumerator);
        Log.log(3, decode("") + enumerator + decode("") + enumeration);
        dispatchesById.size();
        if (enumeration == null) {
            enumeration = dispatchesById.keys();
            enumerators.put(enumerator, enumeration);
        }
        for (int count = 0; count < refIDs.length; count++) {
            if (!enumeration.hasMoreElements()) {
                Log.log(3, decode("") + enumerator + decode("") + count + decode(""));
                return count;
            }
            Long keyObject = (Long) enumeration.nextElement();
            refIDs[count] = keyObject.longValue();
            Dispatch dispatch = (Dispatch) dispatchesById.get(keyObject);
            refs[count] = dispatch.getObjRef();
        }

        Log.log(3, decode("") + enumerator + decode("") + refIDs.length + decode(""));

        return refIDs.length;
    }

    /**
     * Forgets the enumeration kept for the given enumerator.
     * 
     * @param enumerator
     *            an enumerator that is no longer in use.
     */
    void release(Object enumerator) {
        Log.log(3, decode("") + enumerator + decode(""));
        enumerators.remove(enumerator);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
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
                k = 58;
                break;

            case 0: // '\0'
                k = 55;
                break;

            case 1: // '\001'
                k = 19;
                break;

            case 2: // '\002'
                k = 70;
                break;

            case 3: // '\003'
                k = 72;
                break;
            }
            int i1 = j;
            ac[i1] = (char)(ac[i1] ^ k);
        }

        return new java.lang.String(ac);
    }
}
