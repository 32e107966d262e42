package com.lantelio.jintegra;

import java.io.IOException;

/**
 * This Rpc requests an object reference for the connection points of a remote
 * object.
 */
class RemConnPoints extends Rpc {

	/** The objRef */
	StdObjRef objRef;

	StdObjRef getObjRef() {
		return objRef;
	}

	String getMethodName() {
		return decode("");
	}

	void writeBody(PacketWriter out) throws IOException {
		out.beginStruct(decode(""));
		writeHeader(out);
		out.endStruct();
	}

	void readBody(PacketReader in) throws IOException {
		in.beginStruct(decode(""));
		readResponseHeader(in);
		in.beginStruct(decode(""));
		long cnt = in.readUnsignedLong(decode(""), decode(""));
		if (cnt == 0) {
			long hresult = 0;
			try {
				hresult = in
						.readUnsignedLong(decode(""), decode(""));
			} catch (IOException e) {
			}

			// No object returned. Log and throw
			Log.logError(com.lantelio.jintegra.Messages.translate(
					com.lantelio.jintegra.Messages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS,
					Long.toString(hresult)));
			throw new RuntimeException(Messages.NO_PPCP_IN_RESPONSE);
		}

		// Read the object
		objRef = new StdObjRef(false, in);
		in.endStruct();
		in.endStruct();
	}

	int getOpnum() {
		return 7;
	}

	/** Decodes a string constant by XOR with a repeating five-value key. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 69;
				break;
			case 1:
				key = 12;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 98;
				break;
			default:
				key = 17;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
