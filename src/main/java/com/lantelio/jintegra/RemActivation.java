/*
 * Builds the request that asks for an object of a COM class id through one interface id, and reads
 * the reply into an OXID, an IPID, optional instance info, a version pair and an object reference.
 * writeBody picks between two request layouts using a static verbose flag. readBody fills the
 * fields that the getters return, so those getters only hold reply values after a reply has been
 * read.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Request activation/instantiation of the specified object/CLSID. Obtain an
 * Active Object with the provided IID
 */
class RemActivation extends Rpc {

	/** The COM class id */
	private Uuid clsid;

	/** Interface requested */
	private Uuid iid;

	/** OXID */
	private long oxid;

	/** Marshaller Objref */
	private StdObjRef objRef;

	/** Instance Info */
	private InstanceInfo instanceInfo;

	/** Assigned IPID */
	private Uuid ipid;

	/**
	 * Read once when the class loads, so a later change to the setting does not switch the layout
	 * that writeBody uses.
	 */
	private static boolean verbose = Settings.isVerbose();

	int versionMajor;

	int versionMinor;

	long getOxid() {
		return oxid;
	}

	Uuid getIpid() {
		return ipid;
	}

	StdObjRef getObjRef() {
		return objRef;
	}

	InstanceInfo getInstanceInfo() {
		return instanceInfo;
	}

	RemActivation(Uuid clsid, Uuid iid) {
		this.clsid = clsid;
		this.iid = iid;
	}

	String getMethodName() {
		return decode("");
	}

	/**
	 * Used only when verbose is set: each pair of zero values is wrapped in its own struct, and
	 * the final 1 and 7 go into a struct after the unsigned short 1, where writeBody writes these
	 * values flat.
	 */
	void writeActivation(PacketWriter out) throws IOException {

		out.beginStruct(decode(""));
		writeHeader(out);

		// Class ID
		out.writeUuid(clsid, decode(""));

		out.beginStruct(decode(""));
		out.writeUnsignedLong(0L, decode(""), decode(""));
		out.writeUnsignedLong(0L, decode(""), decode(""));
		out.endStruct();

		out.beginStruct(decode(""));
		out.writeUnsignedLong(0L, decode(""), decode(""));
		out.writeUnsignedLong(0L, decode(""), decode(""));
		out.endStruct();

		// Authentication level, 1 when there is no current authentication
		AuthBase ab = AuthBase.current();
		out.writeUnsignedLong((ab == null) ? 1 : ab.getLevel(), decode(""),
				decode(""));

		out.writeUnsignedLong(-1L, decode(""), decode(""));

		out.writeUnsignedLong(1L, decode(""), decode(""));

		// Requested interface
		out.writeUuid(iid, decode(""));

		out.writeUnsignedShort(1, decode(""), decode(""));
		out.beginStruct(decode(""));

		out.writeUnsignedLong(1L, decode(""), decode(""));
		out.writeUnsignedShort(7, decode(""), decode(""));

		out.endStruct();
	}

	void writeBody(PacketWriter out) throws IOException {

		// With verbose set, the request is written by writeActivation after a log line, and the
		// flat layout below is skipped.
		if (verbose) {
			Log.log(3, decode(""));
			writeActivation(out);
			return;
		}

		out.beginStruct(decode(""));
		writeHeader(out);

		out.writeUuid(clsid, decode(""));

		out.writeUnsignedLong(0L, decode(""), decode(""));
		out.writeUnsignedLong(0L, decode(""), decode(""));

		AuthBase ab = AuthBase.current();
		// Level 1 is written when the current authentication is a NullAuth, and any other instance
		// supplies its own getLevel().
		out.writeUnsignedLong(
			(ab instanceof NullAuth) ? 1 : ab
					.getLevel(), decode(""), decode(""));

		out.writeUnsignedLong(0L, decode(""), decode(""));
		out.writeUnsignedLong(1L, decode(""), decode(""));
		out.writeUnsignedLong(out.nextReferentId(), decode(""), decode(""));
		out.writeUnsignedLong(1L, decode(""), decode(""));
		out.writeUuid(iid, decode(""));
		out.writeUnsignedShort(1, decode(""), decode(""));
		out.writeUnsignedLong(1L, decode(""), decode(""));
		out.writeUnsignedLong(7L, decode(""), decode(""));
		out.endStruct();

	}

	/**
	 * Fields are assigned in wire order, so when the result code is nonzero the oxid, ipid,
	 * instance info and versions are already set, while objRef keeps its earlier value.
	 */
	void readBody(PacketReader in) throws IOException, AutomationException {
		in.beginStruct(decode(""));
		readResponseHeader(in);

		oxid = in.readHyper(decode(""), decode(""));

		// A nonzero value means instance info follows: one more unsigned long is skipped and an
		// InstanceInfo is parsed from the stream. On zero, instanceInfo is left as it was.
		if (in.readUnsignedLong(decode(""), decode("")) != 0) {
			in.readUnsignedLong(decode(""), decode(""));
			instanceInfo = new InstanceInfo(in);
		}

		ipid = in.readUuid(decode(""), decode(""));

		in.readUnsignedLong(decode(""), decode(""));

		in.beginStruct(decode(""));
		versionMajor = in.readUnsignedShort(decode(""), decode(""));
		versionMinor = in.readUnsignedShort(decode(""), decode(""));
		Log.log(3, decode("") + versionMajor + "" + versionMinor);
		in.endStruct();

		long hresult = in.readUnsignedLong(decode(""), decode(""));

		// The code is checked only after the version struct has been read, so a failing reply
		// consumes those fields first, and the exception carries the nonzero code.
		if (hresult != 0) {
			throw new AutomationException(hresult);
		}

		in.readUnsignedLong(decode(""), decode(""));

		in.readUnsignedLong(decode(""), decode(""));

		objRef = new StdObjRef(false, in);

		in.readUnsignedLong(decode(""), decode(""));

		in.readUnsignedLong(decode(""), decode(""));

		in.endStruct();

	}

	int getOpnum() {
		return 0;
	}

	/** Decodes a string constant by XOR with a repeating five-value key. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Character i is XORed with key i % 5, so the sixth character reuses the first key,
			// and applying decode twice returns the input.
			switch (i % 5) {
			case 0:
				key = 27;
				break;
			case 1:
				key = 91;
				break;
			case 2:
				key = 78;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 30;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
