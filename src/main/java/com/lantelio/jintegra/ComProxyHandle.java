/*
 * Exposes one Java target object to remote COM clients by routing each incoming call to the right
 * handler. At construction it registers a fixed set of interface pointer IDs (IPIDs) and an object
 * ID with ExportTable. getRefForIid, registerInterface and findConnectionPoint add more IPIDs
 * later, on demand. dispatchToIpid picks a handler by IPID and operation number: the unknown,
 * error-info, dispatch, connection-point-container, connection-point or connection-enumerator
 * handlers, or reflective invocation through the InterfaceDesc stored for that IPID. Each handler
 * reads its arguments from a PacketReader and writes the reply into a PacketWriter. A reference
 * count rises with every StdObjRef handed out and falls through release calls or the orphan
 * timeout; at zero, releaseAll unregisters everything and unexports the target.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Relies on members of ObjectProxy that are not declared here, among them target, peer,
 * connectionPoints, releaseTime, releaseDelay, getIdOfName and performIDispatchInvoke.
 */
final class ComProxyHandle extends ObjectProxy
{
	/**
	 * Maps IPIDs created on demand to the InterfaceDesc they expose; invokeMethod finds its
	 * descriptor here and releaseAll unregisters every key.
	 */
	private Hashtable interfaceDescs = new Hashtable();
	/**
	 * Maps each IPID created by findConnectionPoint to its ProxyDispatchTable; dispatchToIpid
	 * checks this map before it compares against the fixed IPIDs.
	 */
	private Hashtable connectionPointProxies = new Hashtable();
	/**
	 * Seeded from the clock when the class loads and advanced under idLock, so each handle built
	 * by the first constructor takes a distinct oid.
	 */
	private static long idCounter = System.currentTimeMillis();
	private static Object idLock = new Object();
	/**
	 * Object ID
	 */
	private long oid;
	/**
	 * Fresh IPIDs per handle; each constructor registers the dispatch, connection-point-container,
	 * error-info, unknown and enum-connections ones, and dispatchToIpid compares incoming IPIDs
	 * against them.
	 */
	private Uuid dispatchIpid = new Uuid();
	private Uuid connPointContainerIpid = new Uuid();
	private Uuid errorInfoIpid = new Uuid();
	private Uuid unknownIpid = new Uuid();
	private Uuid spareIpid = new Uuid();
	private Uuid enumConnectionsIpid = new Uuid();
	
	/* This is the current reference count for the objref.
	 When it reaches 0 the object should be destroyed.
	 */
	long refCount = 0;
	/**
	 * Refreshed by touch; getTimeToLive measures idle time from this value against
	 * ComConstants.ORPHAN_TIMEOUT_MILLIS.
	 */
	private long lastUsedTime = System.currentTimeMillis();
	/**
	 * Taken from instanceCounter in both constructors.
	 */
	int instanceNumber;
	static volatile int instanceCounter=0;
	
	Throwable lastError=null;
	
	/**
	 * A releaseTime of -1 is left untouched by both addRefs and releaseRefs; any other value is
	 * reset to 0, which cancels a delayed release that releaseRefs scheduled.
	 */
	synchronized void addRefs(int cPublicRefs)
	{
	    refCount += cPublicRefs;
	    if (releaseTime != -1)
	        releaseTime = 0;
	    Log.log(3, xorChars("") + refCount + xorChars("") + this);
	}
	
	/**
	 * The release happens when the count reaches exactly 0. When the count instead drops to 1 with
	 * a nonzero releaseDelay, a release time of now plus the delay is set. For example, a handle
	 * built with a nonzero delay starts at 2, so one release leaves 1 and schedules the delay.
	 */
	synchronized void releaseRefs(long numberOfReferences)
	{
		refCount -= numberOfReferences;
		Log.log(3, xorChars("") + refCount + xorChars("") + this);
		if (refCount == 0)
		{
			Log.log(3, this + xorChars(""));
            releaseAll();
		}
        else if (releaseTime != -1 && refCount == 1 && releaseDelay != 0)
            releaseTime = System.currentTimeMillis() + releaseDelay;
	}
    
    /**
     * Returns the milliseconds left before the orphan timeout; for example, a last use of timeout
     * minus 5000 ms ago yields 5000. If the handle is already released, or has been idle past the
     * timeout, it returns 120000 instead; in the idle case it first drops every outstanding
     * reference, which triggers releaseAll.
     */
    synchronized long getTimeToLive(long currentTime)
    {
        if (refCount == 0)
            return 120000L;
        Log.log(3, this + xorChars("") + ((currentTime - lastUsedTime) / 1000) + xorChars(""));
        if (lastUsedTime < currentTime - ComConstants.ORPHAN_TIMEOUT_MILLIS)
        {
            Log.log(2, this + xorChars("") + ComConstants.ORPHAN_TIMEOUT_MINUTES + xorChars(""));
            releaseRefs(refCount);
            return 120000L;
        }
        return (lastUsedTime + ComConstants.ORPHAN_TIMEOUT_MILLIS) - currentTime ;
    }
	
	/**
	 * Runs once the count reaches zero. It unregisters the fixed IPIDs, then every IPID in the two
	 * maps, then the oid, and finally unexports target before clearing target and peer; the
	 * unexport calls need target, so it is cleared last.
	 */
	private void releaseAll()
	{
		if (dispatchIpid != null)
			   ExportTable.unregisterIpid(dispatchIpid);
		if (connPointContainerIpid != null)
			ExportTable.unregisterIpid(connPointContainerIpid);
		if (errorInfoIpid != null)
			ExportTable.unregisterIpid(errorInfoIpid);
		if (unknownIpid != null)
			ExportTable.unregisterIpid(unknownIpid);
		if (spareIpid != null)
			ExportTable.unregisterIpid(spareIpid);
		if (enumConnectionsIpid != null)
		{
			ExportTable.unregisterIpid(enumConnectionsIpid);
			// When this handle wraps a connection enumerator, the enumerator also tracks this IPID
			// and must forget it.
			if (target instanceof ProxyEnumConnections)
				((ProxyEnumConnections) target).removeIpid(enumConnectionsIpid);
		}
		if (interfaceDescs != null)
		{
			for (Enumeration e = interfaceDescs.keys(); e.hasMoreElements();)
			{
				ExportTable.unregisterIpid(((Uuid) e.nextElement()));
			}
		}
		if (connectionPointProxies != null)
		{
			for (Enumeration e = connectionPointProxies.keys(); e.hasMoreElements();)
			{
				Uuid ipid = (Uuid) e.nextElement();
				connectionPointProxies.remove(ipid);
				ExportTable.unregisterIpid(ipid);
			}
		}
		if (connectionPoints != null)
		{
			for (Enumeration e = connectionPoints.keys(); e.hasMoreElements();)
			{
				Uuid ipid = (Uuid) e.nextElement();
				connectionPoints.remove(ipid);
				ExportTable.unregisterIpid(ipid);
			}
		}

		// The oid goes only after every IPID pointing at this handle has been removed.
		ExportTable.unregisterOid(oid);

		//Release the java object
		ExportTable.unexport(target);
		ObjectRegistry.unexport(target);
		target = null;
		peer = null;
	}
    
    long getLastUsedTime()
    {
        return lastUsedTime;
    }
    
    /**
     * Resets the idle clock that getTimeToLive checks, postponing the orphan release.
     */
    void touch()
    {
        lastUsedTime = System.currentTimeMillis();
    }
    
	/**
	 * Allocates a new oid and starts the count at 1, or at 2 when releaseDelay is nonzero. Every
	 * IPID and the oid are registered before the handle can receive calls.
	 */
	ComProxyHandle(Object target, Object threadContext)
	{
		super(target, threadContext);
        instanceNumber=instanceCounter++;
        addRefs(1);
		synchronized (idLock)
		{
			oid = idCounter++;
		}
		ExportTable.registerIpid(dispatchIpid, this);
		ExportTable.registerIpid(connPointContainerIpid, this);
		ExportTable.registerIpid(errorInfoIpid, this);
		ExportTable.registerIpid(unknownIpid, this);
		ExportTable.registerIpid(enumConnectionsIpid, this);
		ExportTable.registerOid(oid, this);
        if (releaseDelay != 0) // N.B. Do not increase ref counts if timeouts are disabled.
            addRefs(1);
	}

	/**
	 * Reuses a caller-supplied oid. Unlike the other constructor it adds no initial reference, so
	 * the count starts at 0, or at 1 when releaseDelay is nonzero.
	 */
	ComProxyHandle(Object target, long oid, Object threadContext)
	{
		super(target, threadContext);
        instanceNumber=instanceCounter++;
		this.oid = oid;
		ExportTable.registerIpid(dispatchIpid, this);
		ExportTable.registerIpid(connPointContainerIpid, this);
		ExportTable.registerIpid(errorInfoIpid, this);
		ExportTable.registerIpid(unknownIpid, this);
		ExportTable.registerIpid(enumConnectionsIpid, this);
		ExportTable.registerOid(oid, this);
        if (releaseDelay != 0) // N.B. Do not increase ref counts if timeouts are disabled.
            addRefs(1);
	}

	/**
	 * The public references carried by the new StdObjRef are added to refCount, so each reference
	 * handed out must later be balanced by releases.
	 */
	StdObjRef getDispatchRef()
	{
		StdObjRef sobjref = new StdObjRef(oid, ExportTable.getStartTime(), ReplyDispatcher.getBindings(), dispatchIpid);
		addRefs(sobjref.getCPublicRefs());
		return sobjref;
	}

	/**
	 * Same as getDispatchRef but for any IPID this handle registered; getRefForIid and
	 * findConnectionPoint build their replies with it.
	 */
	StdObjRef getRef(Uuid ipid)
	{
		StdObjRef sobjref = new StdObjRef(oid, ExportTable.getStartTime(), ReplyDispatcher.getBindings(), ipid);
		addRefs(sobjref.getCPublicRefs());
		return sobjref;
	}

	/**
	 * Connection-point IPIDs are matched before the fixed ones. Any IPID matching none of them
	 * falls through to invokeMethod, the only path that can return a non-null AutomationException
	 * for the caller to report.
	 */
	AutomationException dispatchToIpid(PacketReader reader, PacketWriter writer, Uuid ipid, int opnum)
	throws IOException
	{
		if (ipid.equals(connPointContainerIpid))
		{
			handleConnPointContainerCall(reader, writer, opnum);
			return null;
		}

		if (connectionPointProxies.containsKey(ipid))
		{
			handleConnectionPointCall(reader, writer, opnum, ipid);
			return null;
		}

		if (ipid.equals(dispatchIpid))
		{
			handleDispatchCall(reader, writer, opnum);
			return null;
		}
		if (ipid.equals(errorInfoIpid))
		{
			handleErrorInfoCall(reader, writer, opnum);
			return null;
		}
		if (ipid.equals(unknownIpid))
		{
			handleUnknownCall(reader, writer, opnum);
			return null;
		}
		if (ipid.equals(enumConnectionsIpid))
		{
			handleEnumConnectionsCall(reader, writer, opnum, ipid);
			return null;
		}

		return invokeMethod(reader, writer, ipid, opnum);
	}

	/**
	 * Does not read the request. Operation 3 replies with three unsigned ints all set to 1;
	 * operation 5 replies with 1, 1 and 0. Any other operation is logged and rejected with an
	 * RpcStatusException.
	 */
	private void handleUnknownCall(PacketReader reader, PacketWriter writer, int opnum)
	throws IOException
	{
		switch (opnum)
		{
			case 3:
			{
				Log.log(2, xorChars("") + this + xorChars(""));
				writer.writeUnsignedInt(1L, xorChars(""), xorChars(""));
				writer.writeUnsignedInt(1L, xorChars(""), xorChars(""));
				writer.writeUnsignedInt(1L, xorChars(""), xorChars(""));
				return;
			}
			case 5:
			{
				Log.log(2, xorChars("") + this + xorChars(""));
				writer.writeUnsignedInt(1L, xorChars(""), xorChars(""));
				writer.writeUnsignedInt(1L, xorChars(""), xorChars(""));
				writer.writeUnsignedInt(0L, xorChars(""), xorChars(""));
				return;
			}
		}
		Log.log(1, Messages.translate(Messages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
		throw new RpcStatusException(1745L);
	}

	/**
	 * Operation 3 reads one interface ID and replies 0 whatever that ID is; any other operation is
	 * rejected.
	 */
	private void handleErrorInfoCall(PacketReader reader, PacketWriter writer, int opnum)
	throws IOException
	{
		switch (opnum)
		{
			case 3:
			{
				reader.beginStruct(xorChars(""));
				Uuid iid = reader.readUuid(xorChars(""),xorChars(""));
				reader.endStruct();
				Log.log(2, xorChars("") + this);
				Log.log(3, xorChars("") + this + xorChars("") + iid);
				writer.beginStruct(xorChars(""));
				writer.writeUnsignedInt(0L, xorChars(""), xorChars(""));
				writer.endStruct();
				return;
			}
		}
		Log.log(1, Messages.translate(Messages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
		throw new RpcStatusException(1745L);
	}

	/**
	 * The IPID selects which ProxyDispatchTable in connectionPointProxies the advise, unadvise or
	 * enumerate call acts on.
	 */
	private void handleConnectionPointCall(PacketReader reader, PacketWriter writer, int opnum, Uuid ipid)
	throws IOException
	{
		switch (opnum)
		{
			case 5 : // AdviseConnection
			{
				adviseConnection(reader, writer, ipid);
				return;
			}
			case 6 : // UnadviseConnection
			{
				unadviseConnection(reader, writer, ipid);
				return;
			}
			case 7 : // EnumConnections
			{
				enumConnections(reader, writer, ipid);
				return;
			}
		}
		Log.log(1, Messages.translate(Messages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
		throw new RpcStatusException(1745L);
	}

	/**
	 * Reads and discards a leading unsigned int, then decodes the client's sink reference.
	 * marshalRef turns that reference into a cookie, and the reply carries the cookie followed by
	 * 0. Any failure is logged and rethrown as a RuntimeException, with an
	 * InvocationTargetException unwrapped to its cause.
	 */
	private void adviseConnection(PacketReader reader, PacketWriter writer, Uuid ipid)
	throws IOException
	{
		Log.log(2, xorChars("") + this + xorChars(""));
		reader.beginStruct(xorChars(""));
		reader.readUnsignedInt(xorChars(""),xorChars(""));
		StdObjRef ref = new StdObjRef(false, reader);
		reader.endStruct();
		try
		{
			long cookie = ((ProxyDispatchTable) connectionPointProxies.get(ipid)).marshalRef(ref);
			writer.beginStruct(xorChars(""));
			writer.writeUnsignedInt(cookie, xorChars(""),xorChars(""));
			writer.writeUnsignedInt(0L,xorChars(""),xorChars(""));
			writer.endStruct();
		}
		catch (InvocationTargetException ex)
		{
			Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
			ex.getTargetException().printStackTrace();
			throw new RuntimeException(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex.getTargetException()));
		}
		catch (Exception ex)
		{
			Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
			ex.printStackTrace();
			throw new RuntimeException(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
		}
	}
	
	/**
	 * The result code starts at a fixed failure value and becomes 0 only after removeDispatch
	 * returns. The finally block writes the reply even when an exception is rethrown, so the reply
	 * then carries the failure value.
	 */
	private void unadviseConnection(PacketReader reader, PacketWriter writer, Uuid ipid)
	throws IOException
	{
		Log.log(2, xorChars("") + this + xorChars(""));
		reader.beginStruct(xorChars(""));
		long cookie = reader.readUnsignedInt(xorChars(""),xorChars(""));
		reader.endStruct();
		long hResult = 0x80020009L;
		try
		{
			((ProxyDispatchTable) connectionPointProxies.get(ipid)).removeDispatch(cookie);
			hResult = 0;
		}
		catch (IllegalAccessException ex)
		{
			Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
			throw new RuntimeException(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
		}
		catch (InvocationTargetException ex)
		{
			Log.logError(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex));
			throw new RuntimeException(Messages.translate(Messages.PROXY_NOT_FOUND_OR_NOT_CREATED, ex.getTargetException()));
		}
		finally
		{
			writer.beginStruct(xorChars(""));
			writer.writeUnsignedInt(hResult, xorChars(""), xorChars(""));
			writer.endStruct();
		}
	}
	
    /**
     * Reads an empty request. The reply holds a referent id, then a new ProxyEnumConnections over
     * this point's table, marshalled by ExportTable as an IEnumConnections reference, then 0.
     */
    private void enumConnections(PacketReader reader, PacketWriter writer, Uuid ipid)
    throws IOException
    {
		Log.log(2, xorChars("") + this + xorChars(""));
        reader.beginStruct(xorChars(""));
        reader.endStruct();
        writer.beginStruct(xorChars("")); // Response begins
		writer.writeUnsignedInt(writer.nextReferentId(), xorChars(""),xorChars(""));
			ProxyDispatchTable table = (ProxyDispatchTable)connectionPointProxies.get(ipid);
			ExportTable.marshal(new ProxyEnumConnections(table), ComConstants.IID_IENUM_CONNECTIONS, null).writeTo(writer, ComConstants.IID_IENUM_CONNECTIONS,false);
			Log.logInfo(xorChars("") + enumConnectionsIpid);
        writer.writeUnsignedInt(0L,xorChars(""),xorChars("")); // Return value
        writer.endStruct();
    }
    
	/**
	 * Operation 3 is the only one handled; nextConnections casts target to ProxyEnumConnections,
	 * so these calls work on a handle whose target is such an enumerator.
	 */
	private void handleEnumConnectionsCall(PacketReader reader, PacketWriter writer, int opnum, Uuid ipid)
	throws IOException
	{
		switch (opnum)
		{
			case 3 : // NextConnections
				nextConnections(reader, writer, ipid);
				return;
		}
		Log.log(1, Messages.translate(Messages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
		throw new RpcStatusException(1745L);
	}

	/**
	 * Asks the enumerator for up to cConnections entries. It writes the requested count, a 0, the
	 * returned count, each cookie twice, an IUnknown reference for each non-null ref, and the
	 * count again. For example, asking for 4 and getting 2 writes 4, 0, 2, c0, c0, c1, c1, two
	 * references, 2, and finally 1.
	 */
	private void nextConnections(PacketReader reader, PacketWriter writer, Uuid ipid)
	throws IOException
	{
		Log.log(2, xorChars(""));
		reader.beginStruct(xorChars(""));
		long cConnections = reader.readUnsignedInt(xorChars(""),xorChars(""));
		ProxyEnumConnections enumConn = (ProxyEnumConnections) target;
		reader.endStruct();
		long[] cookies = new long[(int) cConnections];
		StdObjRef[] refs = new StdObjRef[(int) cConnections];
		int returned = enumConn.next(ipid,cookies, refs);
		writer.beginStruct(xorChars(""));
		writer.writeUnsignedInt(cConnections, xorChars(""),xorChars("")); // Max receive count
		writer.writeUnsignedInt(0L, xorChars(""),xorChars(""));
		writer.writeUnsignedInt(returned,xorChars(""),xorChars(""));
		for (int i = 0 ; i < returned ; ++i)
		{
			writer.writeUnsignedInt(cookies[i],xorChars(""),xorChars("")); // Cookie
			writer.writeUnsignedInt(cookies[i],xorChars(""),xorChars("")); // Cookie
		}
		for (int i = 0 ; i < returned ; ++i)
		{
			if (refs[i] != null)
			{
				refs[i].forInterface(ComConstants.IID_IUNKNOWN, null).writeTo(writer,ComConstants.IID_IUNKNOWN,false);
			}
		}
		writer.writeUnsignedInt(returned, xorChars(""),xorChars(""));
		writer.writeUnsignedInt(returned==cConnections?0L:1L, xorChars(""),xorChars("")); // HRESULT - S_FALSE if fetched less than we asked for.
		writer.endStruct();
	}

	/**
	 * Operation 4 is the only one handled; any other is logged with a printed stack trace and
	 * rejected.
	 */
	private void handleConnPointContainerCall(PacketReader reader, PacketWriter writer, int opnum)
	throws IOException
	{
		switch (opnum)
		{
			case 4 : // FindConnectionPoint
				findConnectionPoint(reader, writer);
				return;
		}
		Log.log(1, Messages.translate(Messages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
		try {
			throw new Exception();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		throw new RpcStatusException(1745L);
	}

	/**
	 * Looks up an existing connection point by the outgoing interface ID. If none exists, it
	 * builds one when add- and remove-listener methods can be found for that interface,
	 * registering a new IPID and recording the table in both maps. When the table cannot be built,
	 * the new IPID is unregistered again.
	 */
	private void findConnectionPoint(PacketReader reader, PacketWriter writer)
	throws IOException
	{
		reader.beginStruct(xorChars(""));
		Uuid outgoingInterface = reader.readUuid(xorChars(""),xorChars(""));
		reader.endStruct();
		Log.log(3, xorChars("") + outgoingInterface + xorChars("") + this);
		ProxyDispatchTable connectionPoint = (ProxyDispatchTable) connectionPoints.get(outgoingInterface);
		if (connectionPoint == null)
		{
			// Check if interface registered for intermediate ipids
			String interfaceName = ObjectProxy.interfaceNameOf(outgoingInterface);
			// proxyClass may be null; the else branch below then names the sink type after the add
			// method's first parameter instead.
			Class proxyClass = loadClass(interfaceName);
			Class listenerInterface = listenerInterfaceOf(proxyClass);
			Method addMethod = findAddListenerMethod(interfaceName,listenerInterface);
			Method removeMethod = findRemoveListenerMethod(addMethod);
			if (addMethod != null && removeMethod != null)
			{
				Uuid newIpid = new Uuid();
				ExportTable.registerIpid(newIpid, this);

				Log.log(3, xorChars(""));
				try
				{
					if (proxyClass!=null)
					{
						connectionPoint = new ProxyDispatchTable(target,addMethod,removeMethod, proxyClass, newIpid, outgoingInterface);
					}
					else
					{
						Class[] parameterTypes = addMethod.getParameterTypes();
						connectionPoint = new ProxyDispatchTable(target,addMethod,removeMethod, parameterTypes[0].getName(), newIpid, outgoingInterface);
					}

					// Both maps are filled so that later lookups by interface ID reuse this point
					// and calls on the new IPID reach handleConnectionPointCall.
					connectionPointProxies.put(newIpid, connectionPoint);
					connectionPoints.put(outgoingInterface, connectionPoint);
				}
				catch (ClassNotFoundException e)
				{
					ExportTable.unregisterIpid(newIpid);
				}
				catch (NoSuchMethodException e)
				{
					ExportTable.unregisterIpid(newIpid);
				}
			}
		}
		if (connectionPoint != null)
		{
			Uuid ipid = (Uuid) connectionPoint.getIpid();
			writer.beginStruct(xorChars(""));
			writer.writeUnsignedInt(writer.nextReferentId(), xorChars(""),xorChars(""));
			// getRef also raises refCount by the public references it hands out.
			StdObjRef sr = getRef(ipid);
			sr.writeTo(writer, ComConstants.IID_ICONNECTION_POINT,false);
			writer.writeUnsignedInt(0L, xorChars(""),xorChars(""));
			writer.endStruct();
		}
		else
		{
			Log.logError(Messages.translate(Messages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED, this));
			writer.beginStruct(xorChars(""));
			// The reply carries a null pointer and a fixed failure code in place of a reference.
			writer.writeUnsignedInt(0L, xorChars(""),xorChars(""));
			writer.writeUnsignedInt(-2147220992L,xorChars(""),xorChars(""));
			writer.endStruct();	
		}
	}
    
	/* Returns a reference exposing the requested interface, or null if the
	 * target object does not support it. */
	StdObjRef getRefForIid(Uuid iid)
	{
		// The fixed IPIDs are checked first; IUnknown and IDispatch share dispatchIpid. Each
		// request for a collection, IEnumVARIANT or another described interface registers a fresh
		// IPID, even if the same interface was requested before.
		if (iid.equals(ComConstants.IID_IENUM_CONNECTIONS) && target instanceof ProxyEnumConnections)
		{
			Log.log(3, xorChars("") + this);
			return getRef(enumConnectionsIpid);
		}

		if (iid.equals(ComConstants.IID_ICONNECTION_POINT_CONTAINER))
		{
			Log.log(3, xorChars("") + this);
			return getRef(connPointContainerIpid);
		}

		if (iid.equals(ComConstants.IID_IDISPATCH))
		{
			Log.log(3, xorChars("") + this);
			return getRef(dispatchIpid);
		}

		if (iid.equals(ComConstants.IID_IUNKNOWN))
		{
			Log.log(3, xorChars("") + this);
			return getRef(dispatchIpid);
		}

		if (iid.equals(ComConstants.IID_ISUPPORT_ERROR_INFO))
		{
			Log.log(3, xorChars("") + this);
			return getRef(errorInfoIpid);
		}
		
		if (iid.equals(ComConstants.IID_VB_COLLECTION))
		{
			Collectionable collectionImpl = _CollectionProxy.findCollectionable(target);
			if (collectionImpl != null)
			{
				Uuid ipid = new Uuid();
				ExportTable.registerIpid(ipid, this);
				interfaceDescs.put(ipid, _CollectionProxy.interfaceDesc);
				
		    	// Registers collectionImpl for this interface ID through the inherited
		    	// addIntermediary.
		    	addIntermediary(iid, collectionImpl);
				Log.log(3, xorChars("") + this);
				return getRef(ipid);
			}
			else
			{
				Log.log(3, xorChars("") + this);
				return null;
			}
		}
		
		if (iid.equals(ComConstants.IID_IENUM_VARIANT))
		{
			if (target instanceof EnumerationWrapper)
			{
				Uuid ipid = new Uuid();
				ExportTable.registerIpid(ipid, this);
				interfaceDescs.put(ipid, InterfaceDesc.forIid(ComConstants.IID_IENUM_VARIANT));
				Log.log(3, xorChars("") + this);
				return getRef(ipid);
			}
			else
			{
				Log.log(3, xorChars("") + this);
				return null;
			}
		}

		// A reference is issued only when the loaded descriptor's javaClass accepts the target;
		// otherwise the mismatch or missing descriptor is logged and null is returned.
		loadInterface(iid);
		InterfaceDesc desc = InterfaceDesc.forIid(iid);
		if (desc != null)
		{
			if (desc.javaClass.isInstance(target))
			{
				Uuid ipid = new Uuid();
				ExportTable.registerIpid(ipid, this);
				interfaceDescs.put(ipid, desc);
				StdObjRef ref = getRef(ipid);
				Log.log(3, xorChars("") + ComConstants.nameOfUuid(iid) + xorChars("") + this + xorChars("") + ref);
				return ref;
			}
			else
			{
				Log.logError(Messages.translate(Messages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS, target, desc.javaClass));
			}
		}
		else
		{
			Log.logError(Messages.translate(Messages.INTERFACE_IS_NULL, iid));
		}

		Log.log(3, xorChars("") + ComConstants.nameOfUuid(iid) + xorChars("") + this);
		return null;
	}

	/**
	 * Registers an IPID for this object that exposes the given interface.
	 */
	void registerInterface(Uuid ipid, Uuid iid)
	{
		// Hashtable does not accept null values, so iid must have a descriptor from
		// InterfaceDesc.forIid, or the put throws after the IPID is already registered.
		ExportTable.registerIpid(ipid, this);
		interfaceDescs.put(ipid, InterfaceDesc.forIid(iid));
	}

	/**
	 * Resolves the IPID's descriptor. Descriptors without vtable members that satisfy the
	 * typeKind/parentDesc test send operations up to 6 to the IDispatch handler. Otherwise a
	 * Marshaller decodes the arguments and invokeMember runs the member.
	 */
	private AutomationException invokeMethod(PacketReader reader, PacketWriter writer, Uuid ipid, int opnum)
	throws IOException
	{
		MemberDesc md=null;
		try
		{
			// Find the interface registered for this IPID
			InterfaceDesc desc = (InterfaceDesc) interfaceDescs.get(ipid);
			if (desc == null)
			{
				Object[] messageParameters =
				{
					Integer.toString(opnum), ipid, this };
				Log.log(1, Messages.translate(Messages.CALL_METHOD_ON_NONEXISTANT_IPID, messageParameters));
				throw new RpcStatusException(1745L);
			}
			if (desc.vtableMembers == null && opnum <= 6 && (desc.typeKind == 7 || desc.parentDesc == null))
			{
				handleDispatchCall(reader, writer, opnum);
				return null;
			}
			md = desc.getMember(opnum);
			// Read the parameters from the packet
			Marshaller marshaller = new Marshaller(md);
			Object[] args = marshaller.readArgs(reader);
			Object result = null;
			// An AutomationException from the member is caught so that output arguments are still
			// written before its code. RpcStatusException passes through unchanged; any other
			// Throwable is logged and replaced by an RpcStatusException with a fixed code.
			AutomationException exception = null;
			try
			{
				result = invokeMember(desc,opnum,args);
			}
			catch (AutomationException ex)
			{
				exception = ex;
			}

			// Send the results back
			marshaller.writeArgs(writer, result);
			if (exception == null)
			{
				writer.writeUnsignedInt(0L,xorChars(""),xorChars(""));
                return null;
			}
			if (exception instanceof AutomationException)
			{
				writer.writeUnsignedInt(exception.getCode(),xorChars(""),xorChars(""));
				return AutomationException.wrap(exception);
			}
			writer.writeUnsignedInt(2147549445L,xorChars(""),xorChars(""));
			return AutomationException.wrap(exception);
		}
        catch (RpcStatusException e)
        {
            throw e;
        }
		catch (Throwable e)
		{
			Log.logError(Messages.translate(Messages.UNEXPECTED_ERROR_INVOKING, e, md));
			Log.printStackTrace(e);
			e.printStackTrace();
			throw new RpcStatusException(2147614719L);
		}
	}

	/**
	 * Operations 3 to 6 are the four IDispatch methods; any other number is rejected.
	 */
	private void handleDispatchCall(PacketReader reader, PacketWriter writer, int opnum)
	throws IOException
	{
		switch (opnum)
		{
		case 3 : // GetTypeInfoCount
			handleGetTypeInfoCount(reader, writer);
			return;

		case 4 : // GetTypeInfo
			handleGetTypeInfo(reader, writer);
			return;

		case 5 : // GetIDsOfNames
			handleGetIdsOfNames(reader, writer);
			return;

		case 6 : // Invoke
			handleInvoke(reader, writer);
			return;
		}
		Log.log(1, Messages.translate(Messages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD, Integer.toString(opnum), this));
		throw new RpcStatusException(1745L);
	}

	/**
	 * Reads an empty request and replies with a count of 0 and a fixed non-zero return value.
	 */
	private void handleGetTypeInfoCount(PacketReader reader, PacketWriter writer) 
	throws IOException{
		Log.log(2, xorChars("") + this + xorChars(""));
		reader.beginStruct(xorChars(""));
		reader.endStruct();
		writer.beginStruct(xorChars(""));
		writer.writeUnsignedInt(0L,xorChars(""),xorChars(""));
		writer.writeUnsignedInt(2147500033L,xorChars(""),xorChars("")); // Return value
		writer.endStruct();
	}
	
		/**
		 * Reads and discards the two request ints, then replies with a null pointer and a fixed
		 * non-zero return value.
		 */
		private void handleGetTypeInfo(PacketReader reader, PacketWriter writer) 
	throws IOException{
		Log.log(2, xorChars("") + this + xorChars(""));
		reader.beginStruct(xorChars(""));
		reader.readUnsignedInt(xorChars(""),xorChars(""));
		reader.readUnsignedInt(xorChars(""),xorChars(""));
		reader.endStruct();
		writer.beginStruct(xorChars(""));
		writer.writeUnsignedInt(0L, xorChars(""),xorChars(""));
		writer.writeUnsignedInt(2147614731L,xorChars(""),xorChars("")); // Return value
		writer.endStruct();
	}
		
	/**
	 * Resolves only a single name per call. A count other than 1 yields dispId 0 and one fixed
	 * error code, while an unknown name keeps dispId -1 and another. The name is upper-cased
	 * before getIdOfName, so for example "Value" is looked up as "VALUE".
	 */
	private void handleGetIdsOfNames(PacketReader reader, PacketWriter writer)
	throws IOException{
		int dispId = -1;
		long returnValue = 2147614726L;

		reader.beginStruct(xorChars(""));
		reader.readUuid(xorChars(""),xorChars(""));
		long nameCount = reader.readUnsignedInt(xorChars(""),xorChars(""));
		if (nameCount != 1)
		{
			dispId = 0;
			returnValue = 2147614727L;
     		Log.log(1, Messages.translate(Messages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED, this));
		}
		else
		{
			reader.readUnsignedInt(xorChars(""),xorChars(""));
			reader.readUnsignedInt(xorChars(""),xorChars(""));
			reader.readUnsignedInt(xorChars(""),xorChars(""));
			reader.readUnsignedInt(xorChars(""), xorChars(""));
			final String fieldName = reader.readNullTerminatedWideString(xorChars("")).toUpperCase();
			reader.readUnsignedInt(xorChars(""),xorChars(""));
			reader.readUnsignedInt(xorChars(""),xorChars(""));
			reader.endStruct();
			dispId = getIdOfName(fieldName);
			if (dispId == -1)
			{
				Log.log(1, Messages.translate(Messages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, fieldName));
			}
			else
			{
				returnValue = 0;
				Log.log(2, xorChars("") + this + xorChars("") + fieldName
				+ xorChars("") + dispId);
			}
		}
		writer.beginStruct(xorChars(""));
		writer.writeUnsignedInt(1L, xorChars(""),xorChars("")); // Max receive count
		writer.writeUnsignedInt(dispId,xorChars(""),xorChars("")); // rgDispId 
		writer.writeUnsignedInt(returnValue,xorChars(""),xorChars("")); // Return value
		writer.endStruct();
	}

	/**
	 * Decodes dispId and flags, then the positional variants and by-ref index map. It reads the
	 * by-ref variant arguments, which replace entries in params, moves them into place with
	 * restoreVariants, and calls performIDispatchInvoke. The result and surviving by-ref values go
	 * out through writeResult; an AutomationException is reported through writeResult, with by-ref
	 * values echoed only when a system property matches a fixed string.
	 */
	private void handleInvoke(PacketReader reader, PacketWriter writer)
	throws IOException
    {
        Variant[] variants = null;
        AutomationException exception;
        try
        {
            reader.beginStruct(xorChars(""));
            int dispId = reader.readInt(xorChars(""),xorChars(""));
            reader.readUuid(xorChars(""),xorChars(""));
            reader.readUnsignedInt(xorChars(""),xorChars(""));
			final long flags = reader.readUnsignedInt(xorChars(""),xorChars(""));
			
	        // A one-element array, so readVariants can hand back the count of changed variants for
	        // readIndices.
	        int[] varChangeCount = new int[] {0};
	        
            Variant[] params = readVariants(reader, flags, varChangeCount);
	        
            int[] byRefMap = readIndices(reader, varChangeCount[0]);

            int args = (int) reader.readUnsignedInt(xorChars(""),xorChars(""));
            int[] varMap = new int[args];
			
            variants = readVariantArgs(reader, params, varMap);
            
            restoreVariants(params, byRefMap, flags);

            Variant result = performIDispatchInvoke(dispId, flags, params);
            // Drop by-ref values whose parameter slot is empty after the call
            for (int i = 0; i < args; i++)
            {
                // params is indexed in reverse wire order: with 3 params and varMap[i] = 0 this
                // checks params[2].
                if (params[params.length - varMap[i] - 1] == null)
                    variants[i] = null;
            }
            // Marshal return values
            writeResult(writer, null, result, variants);
            return;
        }
        catch (AutomationException e)
        {
            exception = e;
        }
	    catch (Throwable e)
	    {
			Log.logError(Messages.translate(Messages.UNEXPECTED_ERROR_AT_STAGE, Integer.toString(-1), e));
			e.printStackTrace();
			throw new RpcStatusException(2147614719L);
	    }
		String mode = System.getProperties().getProperty(xorChars(""));
		if (xorChars("").equals(mode))
            writeResult(writer, exception, null, variants);
        else
            writeResult(writer, exception, null, null);
    }

    /**
     * Skips count-sized 4-byte pointer placeholders, then reads the bodies into descending
     * indices, so the first variant on the wire lands at the last slot. Each body starts on an
     * 8-byte boundary. The trailing alignment is 4 bytes when alignmentPadding(8) reports at least
     * 4, else 8.
     */
    private Variant[] readVariants(PacketReader reader, long flags, int[] varChangeCount)
    throws IOException
    {
        reader.beginStruct(xorChars(""));
        reader.readUnsignedInt(xorChars(""),xorChars(""));
        reader.readUnsignedInt(xorChars(""),xorChars(""));
        int variantCount = (int) reader.readUnsignedInt(xorChars(""),xorChars(""));
        
        Variant[] variants = new Variant[variantCount];

        varChangeCount[0] = (int) reader.readUnsignedInt(xorChars(""),xorChars(""));
        reader.readUnsignedInt(xorChars(""),xorChars(""));
        for (int i = 0 ; i < variantCount ; ++i)
        {
            reader.readFixedString(4, xorChars(""));
        }

        for (int i = variantCount - 1 ; i >= 0 ; --i)
        {
            reader.align(8);
            variants[i] = new Variant(xorChars("") + i);
            variants[i].read(reader);
        }
        if (reader.alignmentPadding(8) >= 4)
        {
            reader.align(4);
        }
        else
        {
            reader.align(8);
        }
        reader.endStruct();
        return variants;
    }

    /**
     * Returns null for zero indices, which restoreVariants treats as nothing to move; otherwise it
     * skips one leading unsigned int before the entries.
     */
    int[] readIndices(PacketReader reader, int numberOfIndices) throws IOException
    {
        int[] result = null;
        if (numberOfIndices != 0)
        {
            result = new int[numberOfIndices];
            reader.readUnsignedInt(xorChars(""),xorChars(""));
            for (int i = 0 ; i < numberOfIndices ; i++)
            {
                result[i] = (int) reader.readUnsignedInt(xorChars(""),xorChars(""));
            }
        }
        return result;
    }

    /**
     * Clears every slot, then puts vTmp[length - 1 - i] at byRefMap[i], so slots not named in the
     * map end up null. For example, with 3 variants and map {1}, the result is [null, old[2],
     * null]. When flags has bit value 4 set and the map has one entry, that entry is forced to 0.
     */
    void restoreVariants(Variant[] variants, int[] byRefMap, long flags)
    {
        if (byRefMap == null)
            return;
        
        // Return output parameters to original positions
        Variant[] vTmp = new Variant[variants.length];
        for (int i = 0 ; i < variants.length ; i++)
        {
            vTmp[i] = variants[i];
            variants[i] = null;
        }
		if ((flags & 4L) != 0)
		{
		   if (byRefMap.length == 1)
			   byRefMap[0] = 0;
		}
        for (int i = 0 ; i < byRefMap.length ; i++)
        {
            variants[byRefMap[i]] = vTmp[variants.length - i - 1];
        }
    }

    /**
     * Fills varMap with the target positions. Each argument is then read into result[i] and into
     * variants at the reversed index; for example, 4 variants with varMap[i] = 1 puts it at index
     * 2.
     */
    private Variant[] readVariantArgs(PacketReader reader, Variant[] variants, int[] varMap)
    throws IOException
    {
        reader.readUnsignedInt(xorChars(""),xorChars("")); 
        int		varCount = varMap.length;

        for (int refNo = 0 ; refNo < varMap.length ; refNo++)
            varMap[refNo] = (int) reader.readUnsignedInt(xorChars(""),xorChars("") + refNo + "");
        
        reader.readUnsignedInt(xorChars(""),xorChars(""));
        
        // Skip the pointer entries that precede the variant data
        if (varCount > 0)
        {
        	// The first placeholder decides whether one extra 4-byte field must be skipped before
        	// the remaining varCount - 1 placeholders.
        	if (!reader.readFixedString(4, xorChars("")).equals(xorChars("")))
        		reader.readFixedString(4, xorChars(""));
        	for (int v = 1; v < varCount ; ++v)
        	    reader.readFixedString(4, xorChars(""));
        }
        
        Variant[] result = new Variant[varCount];
        for (int i = 0 ; i < varCount ; ++i)
        {
        	reader.align(8);
        	int index = (variants.length - varMap[i] - 1);
        	Variant variant = new Variant(xorChars("") + index);
        	result[i] = variant;
        	variants[index] = variant;
        	variant.read(reader);
        }
        return result;
    }
    
	/**
	 * The result variant is written, or an empty one when it is null. Next comes an exception-info
	 * struct; with no exception its code is 0 and its strings are null. Then come the by-ref array
	 * and the same code again as the return value.
	 */
	void writeResult(PacketWriter writer, AutomationException exception, Variant result, Variant[] variants)
	throws IOException
	{
		writer.beginStruct(xorChars(""));
		writer.writePointer(xorChars(""),xorChars(""));
		writer.writeUnsignedInt(1L, xorChars(""),xorChars(""));
		if (result == null)
		{
			Variant.writeEmpty(writer); // result variant
		}
		else
		{
		    result.write(writer);
		}
		writer.writeUnsignedInt(0L,xorChars(""),xorChars(""));
		writer.writePointer(xorChars(""),xorChars(""));
		long errorCode = 0;
		String source = null;
		String helpFile = null;
		String description = null;
		if (exception != null)
		{
		    errorCode = exception.getCode();
		    description = exception.getDescription();
		    source = exception.getSource();
			helpFile = xorChars("");
		}
		writer.beginStruct(xorChars(""));
		writer.writeShort(0,xorChars(""), xorChars(""));
		writer.writeShort(0,xorChars(""), xorChars(""));
		writer.writeUnsignedInt(0L, xorChars(""),xorChars(""));
		writer.writeUnsignedInt(0L, xorChars(""),xorChars(""));
		writer.writeUnsignedInt(errorCode, xorChars(""),xorChars(""));
		writer.writeConformantString(source,xorChars(""));
		writer.writeConformantString(description,xorChars(""));
		writer.writeConformantString(helpFile,xorChars(""));
		writer.endStruct();

        writer.writeUnsignedInt(0L, xorChars(""),xorChars(""));

        // Entries that are null, or are VT_DISPATCH or VT_UNKNOWN with no VARIANT, become 0
        // pointers and are skipped in the body loop. Both loops must apply the same test so that
        // pointers and bodies line up.
        if (variants != null && variants.length > 0)
        {
            writer.writeUnsignedInt(variants.length, xorChars(""),xorChars("")); // Array length
            for (int i = 0 ; i < variants.length ; i++)
                if (variants[i] != null && ((variants[i].getVT() != Variant.VT_DISPATCH || variants[i].getVARIANT() != null) && (variants[i].getVT() != Variant.VT_UNKNOWN || variants[i].getVARIANT() != null)))
                {
                    writer.writePointer(xorChars(""),xorChars(""));
                }
                else
                    writer.writeUnsignedInt(0L,xorChars(""),xorChars("")); // null
            writer.align(8);
            for (int i = 0 ; i < variants.length ; i++)
                if (variants[i] != null && ((variants[i].getVT() != Variant.VT_DISPATCH || variants[i].getVARIANT() != null) && (variants[i].getVT() != Variant.VT_UNKNOWN || variants[i].getVARIANT() != null)))
                    variants[i].write(writer);
        }
        else
            writer.writeUnsignedInt(0L, xorChars(""),xorChars(""));

		writer.writeUnsignedInt(errorCode, xorChars(""),xorChars("")); // Returned value
		writer.endStruct();
	}

	/**
	 * Drops one reference; releaseAll runs if this makes the count zero.
	 */
	void release()
	{
		releaseRefs(1);
	}

	/**
	 * Serialises l through a fresh PacketWriter and returns the written bytes.
	 */
	private byte[] encodeLong(long l) throws IOException
	{
		PacketWriter writer = new PacketWriter(true,null);
		writer.writeLongField(l,null,null);
		return writer.toByteArray();
	}

    /**
     * Clears target when the garbage collector finalises the handle.
     */
    protected void finalize()
    {
        target = null;
    }
	
	/**
	 * XORs each character with one of five keys chosen by its index modulo 5; for example, index 6
	 * uses key 127. Since XOR undoes itself, applying the method twice returns the input.
	 */
	private static String xorChars(String s)
	{
		char[] aStringLit = s.toCharArray();
		for (int i = 0, length = aStringLit.length ; i < length ; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 81;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 118;
					break;
				default:
					key = 52;
					break;
			}
			aStringLit[i]= (char) (aStringLit[i] ^ key);
		}
		return new String(aStringLit);
	}
}
