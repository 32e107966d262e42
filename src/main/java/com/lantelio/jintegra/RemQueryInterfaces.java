/*
 * Sends a single count after the standard header and parses a reply holding up to that many
 * interface results. readBody reads a size, then that many pairs of unsigned longs, keeping the
 * second of each pair. It then reads that many object references and two trailing unsigned longs.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A remote QueryInterface...
 */
class RemQueryInterfaces extends Rpc {

	int count;

	/**
	 * Perform the QueryInterface
	 * 
	 * @param count
	 *            the count sent with the request.
	 */
	RemQueryInterfaces(int count) throws IOException {
		this.count = count;
	}

	String getMethodName() {
		return decode("");
	}

	void writeBody(PacketWriter out) throws IOException {
		out.beginStruct(decode(""));
		writeHeader(out);

		out.writeUnsignedLong(count, decode(""), decode(""));
		out.endStruct();
	}

	void readBody(PacketReader in) throws IOException {
		in.beginStruct(decode(""));
		readResponseHeader(in);
		in.readUnsignedLong(decode(""), decode(""));
		in.readUnsignedLong(decode(""), decode(""));
		long size = in.readUnsignedLong(decode(""), decode(""));
		// Rejects a size above the requested count before the arrays are allocated. With a count
		// of 2, a reply that claims 5 raises an IOException instead of sizing the arrays from the
		// stream.
		if (size < 0 || size > count) {
			throw new IOException("Unexpected number of interfaces in response: " + size);
		}
		long ppuCnt[] = new long[(int) size];
		StdObjRef refs[] = new StdObjRef[(int) size];

		for (int i = 0; i < size; i++) {
			in.readUnsignedLong(decode(""), decode(""));
			ppuCnt[i] = in
					.readUnsignedLong(decode(""), decode(""));
		}

		// References are read only after every count pair, which matches a reply laid out with all
		// counts first and all references second.
		for (int i = 0; i < size; i++) {

			// Read each returned object reference
			refs[i] = new StdObjRef(false, false, in);
		}

		in.readUnsignedLong(decode(""), decode(""));
		in.readUnsignedLong(decode(""), decode(""));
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
				key = 100;
				break;
			case 1:
				key = 63;
				break;
			case 2:
				key = 18;
				break;
			case 3:
				key = 53;
				break;
			default:
				key = 47;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
