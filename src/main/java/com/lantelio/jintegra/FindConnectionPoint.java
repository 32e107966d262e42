/*
 * Builds and parses the remote call with opnum 4 that looks up a connection point by interface id.
 * writeBody writes the header and iid, and readBody reads the reply header, then a pointer and,
 * when that pointer is nonzero, the object reference kept in connectionPoint.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Rpc call to find a connection point.
 *
 */
class FindConnectionPoint extends Rpc {
	Uuid iid;
	StdObjRef connectionPoint;

public String getRIIDString() {
	return iid + "";
}
	StdObjRef getConnectionPoint() {
		return connectionPoint;
	}
	public void setConnectionPoint(StdObjRef connectionPoint) {
		this.connectionPoint = connectionPoint;
	}
	FindConnectionPoint(Uuid iid) {
		this.iid = iid;
	}
	String getMethodName() {
		return decrypt("");
	}
	void writeBody(PacketWriter p)
		throws IOException {
		p.begin(decrypt(""));
		writeHeader(p);
		Log.log(3, decrypt("") + iid);
		p.writeUuid(iid, decrypt(""));
		p.end();
	}
	void readBody(PacketReader p)
		throws IOException {
		p.begin(decrypt(""));
		readResponseHeader(p);
		p.begin(decrypt(""));
		long pointer = p.readUnsigned(decrypt(""), decrypt(""));
		// A zero pointer means no reference follows. The next value is read only for the log, and
		// if that read fails, hresult stays 0 before the throw.
		if (pointer == 0) {
			long hresult = 0;
			try {
				hresult = p.readUnsigned(decrypt(""), decrypt(""));
			} catch (IOException ioe) {}
			Log.logError(Messages.translate(Messages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT,
										Long.toString(hresult)));
			throw new RuntimeException(Messages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
		}
		connectionPoint = new StdObjRef(false, p);

		p.end();
		p.end();
	}
	int getOpnum() {
		return 4;
	}

	/**
	 * Decodes an XOR-masked string constant.
	 */
	private static String decrypt(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles every five characters, so index 7 falls on case 2 and uses key 79.
			switch (i % 5) {
			case 0:
				key = 122;
				break;
			case 1:
				key = 47;
				break;
			case 2:
				key = 79;
				break;
			case 3:
				key = 92;
				break;
			default:
				key = 72;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars);
	}
}
