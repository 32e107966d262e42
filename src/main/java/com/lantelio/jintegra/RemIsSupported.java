package com.lantelio.jintegra;

import java.io.IOException;

/**
 * This class extends Rpc to provide the 'IsSupported' operation.
 * 
 */
class RemIsSupported extends Rpc {

	/** The interface id */
	Uuid interfaceId;

	/** flag indicating interface is supported */
	boolean supported;

	boolean getSupported() {
		return supported;
	}

	RemIsSupported(Uuid interfaceId) {
		this.interfaceId = interfaceId;
	}

	String getMethodName() {
		return decode("");
	}

	void writeBody(PacketWriter out) throws IOException {
		out.beginStruct(decode(""));
		writeHeader(out);

		out.writeUuid(interfaceId, decode(""));
		out.endStruct();
	}

	void readBody(PacketReader in) throws IOException {
		in.beginStruct(decode(""));
		readResponseHeader(in);

		// Check return
		supported = (in.readUnsignedLong(decode(""), decode("")) == 0);
		in.endStruct();
	}

	int getOpnum() {
		return 3;
	}

	/** Decodes a string constant by XOR with a repeating five-value key. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 88;
				break;
			case 1:
				key = 88;
				break;
			case 2:
				key = 42;
				break;
			case 3:
				key = 36;
				break;
			default:
				key = 34;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
