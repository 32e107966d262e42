/*
 * Holds COM-related constants: timeouts and a set of interface and class identifiers, each built
 * as a Uuid from a string passed through xorDecode. A static block fills uuidsToNames, which
 * nameOf and nameOfUuid read to turn an identifier into a readable label. The same block fills
 * iidsWeDontSupport, which isUnsupported checks. Both tables are ready once class initialisation
 * finishes, so callers need no setup call.
 */
package com.lantelio.jintegra;

import java.util.Hashtable;
import java.util.Vector;

// This class contains constants related to COM.
class ComConstants {
    // Timeout for orphans, in minutes.
    public static final int ORPHAN_TIMEOUT_MINUTES = 6;
    
    /**
     * This is the span of ORPHAN_TIMEOUT_MINUTES in milliseconds: 6 minutes × 60 s × 1000 ms =
     * 360000. The two values are written separately, so changing one means changing the other by
     * hand.
     */
    public static final long ORPHAN_TIMEOUT_MILLIS = 360000L;
    
    // Sleep interval between pongs.
    public static final long PONG_SLEEP_INTERVAL_MILLIS = 120000L;
    
    
    /**
     * Each identifier is decoded and parsed once, during class initialisation, and the resulting
     * Uuid instances are shared by every user of these static fields.
     */
    public static final Uuid IID_IDISPATCH = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IDISPATCH_EX = new Uuid(ComConstants.xorDecode(""));
    public static final Uuid IID_IUNKNOWN = new Uuid(ComConstants.xorDecode(""));
    
    // Error handler.
    public static final Uuid ERROR_HANDLER_CLSID = new Uuid(ComConstants.xorDecode(""));
    
    // Record handler.
    public static final Uuid RECORD_HANDLER_CLSID = new Uuid(ComConstants.xorDecode(""));
    public static final Uuid RECORD_HANDLER_CLSID2 = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid NULL_UUID = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid ERR_UUID1 = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid ERR_UUID2 = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid ERR_UUID3 = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IREM_UNKNOWN = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_ISUPPORT_ERROR_INFO = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IPROVIDE_CLASS_INFO = new Uuid(ComConstants.xorDecode(""));
    
    // Connection point.
    public static final Uuid IID_ICONNECTION_POINT_CONTAINER = new Uuid(ComConstants.xorDecode(""));
    
    // Connection point.
    public static final Uuid IID_ICONNECTION_POINT = new Uuid(ComConstants.xorDecode(""));
    
    // Used to procure a list of connections to a connection point.
    public static final Uuid IID_IENUM_CONNECTIONS = new Uuid(ComConstants.xorDecode(""));
    
    // ITypeInfo
    public static final Uuid IID_ITYPE_INFO = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_ISOMETHING = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_VB_COLLECTION = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IENUM_VARIANT = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IOXID_RESOLVER = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IREMOTE_ACTIVATION = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid ACTIVATOR_IPID = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IOBJECT_CONTEXT = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IGET_CONTEXT_PROPERTIES = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IENUM_NAMES = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_ISECURITY_PROPERTY = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IOBJECT_CONTROL = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IOBJECT_CONTEXT_ACTIVITY = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IMTS_EVENTS = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IMTS_EVENT_INFO = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IEVENT_MONIKER = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IMTS_LOCATER = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IPERSIST_PROPERTY_BAG = new Uuid(ComConstants.xorDecode(""));
    
    public static final Uuid IID_IPERSIST_STREAM_INIT = new Uuid(ComConstants.xorDecode(""));
    
    /**
     * Maps a Uuid to its display name. It is public and non-final, so other classes can add or
     * replace entries. Lookups rely on Uuid's equals and hashCode.
     */
    public static Hashtable uuidsToNames = new Hashtable();
    
    /**
     * Holds the identifiers that isUnsupported reports as unsupported; the static block below adds
     * four of them.
     */
    public static Vector iidsWeDontSupport = new Vector();
    
    // Returns the name of the named interface.
    static String nameOf(String uuid) {
        // Wraps the string in a new Uuid and delegates, so the string must be in a form the Uuid
        // constructor accepts.
        return nameOfUuid(new Uuid(uuid));
    }
    
    // Returns the name of the named interface.
    static String nameOfUuid(Uuid uuid) {
        // Hashtable.get throws NullPointerException for a null key, so uuid must not be null.
        Object object = uuidsToNames.get(uuid);
        // An unknown identifier falls back to the Uuid's own toString, so any non-null identifier
        // yields a string rather than null.
        return object == null ? uuid.toString() : object.toString();
    }
    
    // Returns true if the named interface is unsupported.
    static boolean isUnsupported(Uuid iid) {
        // Vector.contains compares each element with equals in turn, which is a linear scan over
        // the entries.
        return iidsWeDontSupport.contains(iid);
    }
    
    static {
        // Java runs static initialisers in textual order, so this block sees the Uuid fields above
        // already assigned. If the block were moved above them, it would pass null keys, and
        // Hashtable.put would throw.
        uuidsToNames.put(IID_IDISPATCH, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IDISPATCH_EX, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IUNKNOWN, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_ISUPPORT_ERROR_INFO, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IPROVIDE_CLASS_INFO, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_ICONNECTION_POINT_CONTAINER, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_ICONNECTION_POINT, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IENUM_CONNECTIONS, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_ITYPE_INFO, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_VB_COLLECTION, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IENUM_VARIANT, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IGET_CONTEXT_PROPERTIES, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IENUM_NAMES, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_ISECURITY_PROPERTY, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IOBJECT_CONTROL, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IOBJECT_CONTEXT_ACTIVITY, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IMTS_EVENTS, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IMTS_EVENT_INFO, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IEVENT_MONIKER, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IMTS_LOCATER, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IPERSIST_PROPERTY_BAG, ComConstants.xorDecode(""));
        uuidsToNames.put(IID_IPERSIST_STREAM_INIT, ComConstants.xorDecode(""));
        // Interfaces that are not supported.
        iidsWeDontSupport.addElement(IID_IPERSIST_PROPERTY_BAG);
        // Each of the four identifiers added here also has an entry in uuidsToNames, so nameOfUuid
        // can label it.
        iidsWeDontSupport.addElement(IID_IPERSIST_STREAM_INIT);
        iidsWeDontSupport.addElement(IID_IDISPATCH_EX);
        iidsWeDontSupport.addElement(IID_IPROVIDE_CLASS_INFO);
    }

    /**
     * Turns an encoded string into plain text by XOR-ing each character with a key chosen by its
     * position: 74, 14, 90, 122, 6, repeating every five characters. For example, index 7 gives 7
     * % 5 = 2, so that character uses key 90. XOR is its own inverse, so applying the method twice
     * returns the input.
     */
    private static String xorDecode(String bs) {
    	// toCharArray returns a fresh copy, so the caller's string is left untouched and the
    	// result has the same length.
    	char[] bz = bs.toCharArray();
    	int len = bz.length;
    	for (int i = 0; i < len; i++) {
    		// The XOR of a char with a key under 128 stays within the char range, so the cast back
    		// to char loses nothing.
    		bz[i] = (char) (bz[i] ^ (switch (i % 5) {
        		case 0 -> 74;
        		case 1 -> 14;
        		case 2 -> 90;
        		case 3 -> 122;
        		default -> 6;
    		}));
    	}
    	return new String(bz);
    }
}
