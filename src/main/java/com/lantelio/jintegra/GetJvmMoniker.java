/*
 * Produces a text moniker for a Jvm object reached at a given host and port. main and get build
 * the same bindings: a network-address binding from host and port, plus two security bindings.
 * Each then writes a standard IDispatch object reference with the no-ping flag, the local OXID,
 * Jvm.objectId and the activator IPID, and Base64-encodes the bytes behind a prefix. main also
 * prints surrounding text, copies a pasteable form to the system clipboard unless Settings
 * disables it, and then exits.
 */
package com.lantelio.jintegra;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;

/**
 * Generates a moniker that can be used to return a
 * Jvm instance.
 *
 */


public class GetJvmMoniker {
    
	public static void main(String[] args) throws Exception
	{ 
		// Exactly two arguments, host then port, are required. Otherwise a message is printed and
		// nothing is generated.
		if (args.length != 2) {
			System.out.println(Messages.HOST_NAME_AND_PORT_NUMBER_MISSING);
			return;
		}
		String host = args[0];
		// A non-numeric port throws NumberFormatException out of main.
		int port = new Integer(args[1]).intValue();
        
        InstanceInfo bindings = new InstanceInfo();
        bindings.addStringBinding(InstanceInfo.TAG_NETWORK_ADDRESS, 
                host + "" + port + "");
        bindings.addSecurityBinding(InstanceInfo.AUTHN_SERVICE_WINNT, 65535, "");
        bindings.addSecurityBinding(0, 0, "");
        
        PacketWriter objRef = new PacketWriter(true, null);
 
        StdObjRef.writeObjRef(objRef,
               ComConstants.IID_IDISPATCH, 
               StdObjRef.SORF_NOPING, 
               0L,
               ReplyDispatcher.localOxid, 
               Jvm.objectId,
               ComConstants.ACTIVATOR_IPID, 
               bindings);
                            
        byte[] bytes = objRef.toByteArray();
        
        String moniker = decrypt("") + Base64.encode(bytes) + "";
        String ret = decrypt("");
        ret += decrypt("") + host + decrypt("");
        ret += decrypt("") + port + decrypt("");
        ret += decrypt("");
        ret += decrypt("") + moniker + decrypt("");
        ret += decrypt("");
        ret += decrypt("");
        
		System.out.println(ret);
        String toPaste = decrypt("") + moniker + decrypt("");
        toPaste += decrypt("");
        
		// AWT clipboard access fails in headless environments, and this setting lets that step be
		// skipped.
		if (!Settings.isClipboardDisabled()) {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
														  new StringSelection(toPaste), null);
			System.out.println(decrypt(""));
			if (Dispatch.verbose) {
				System.out.println(decrypt(""));
			}
		} else {
			System.out.println(decrypt(""));
		}
		
		// System.exit ends the JVM even while non-daemon threads, such as any the AWT toolkit
		// started, are still running.
		System.exit(0);
	}
    
    /**
     * Returns a moniker to a Jvm instance on the
     * designated system.
     */
    
    public static String get( String host, int port) throws IOException
    {  
        // Same encoding as main, but it only returns the moniker: no printing, no clipboard use
        // and no exit.
        InstanceInfo bindings = new InstanceInfo();
        bindings.addStringBinding(InstanceInfo.TAG_NETWORK_ADDRESS, 
                host + "" + port + "");
        bindings.addSecurityBinding(InstanceInfo.AUTHN_SERVICE_WINNT, 65535, "");
        bindings.addSecurityBinding(0, 0, "");
        
        PacketWriter objRef = new PacketWriter(true, null);
 
        StdObjRef.writeObjRef(objRef,
               ComConstants.IID_IDISPATCH, 
               StdObjRef.SORF_NOPING, 
               0L,
               ReplyDispatcher.localOxid, 
               Jvm.objectId,
               ComConstants.ACTIVATOR_IPID, 
               bindings);
                            
        byte[] bytes = objRef.toByteArray();
        
        String ret = decrypt("") + Base64.encode(bytes) + "";
        
        return ret;
    }

	/**
	 * Decodes an XOR-masked string constant.
	 */
	private static String decrypt(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Applying the cyclic XOR twice restores the input. Index 6 falls on case 1 and uses
			// key 20.
			switch (i % 5) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 20;
				break;
			case 2:
				key = 19;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 122;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars);
	}
}
