package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A remote AddRef...
 */
class RemAddRef extends Rpc {

	/** The IPID */
	Uuid ipid;

	/** The number of references to add */
	int addCount;

	/**
	 * Perform the AddRef
	 * 
	 * @param ipid
	 *            The entity to have the reference added to.
	 * @param addCount
	 *            how many
	 */
	RemAddRef(Uuid ipid, int addCount) {
		this.ipid = ipid;
		this.addCount = addCount;
	}

	String getMethodName() {
		return decode("");
	}

	void writeBody(PacketWriter out) throws IOException {
		out.beginStruct(decode(""));
		writeHeader(out);

		out.writeUnsignedShort(1, decode(""), decode(""));
		out.writeUnsignedLong(1L, decode(""), decode(""));
		out.beginStruct(decode(""));

		Log.log(3, decode("")
				+ addCount
				+ decode("") + ipid);
		out.writeUuid(ipid, decode(""));
		out.writeUnsignedLong(addCount, decode(""), decode(""));
		out.writeUnsignedLong(0L, decode(""), decode(""));
		out.endStruct();

		out.endStruct();
	}

	void readBody(PacketReader in) throws IOException {
		in.beginStruct(decode(""));
		readResponseHeader(in);
		in.readUnsignedLong(decode(""), decode(""));
		in.beginStruct(decode(""));

		// Check return
		long resp = in.readUnsignedLong(decode(""), decode(""));
		if (resp != 0) {
			Log.logError(com.lantelio.jintegra.Messages.translate(
					com.lantelio.jintegra.Messages.ERROR_ATTEMPTING_TO_REM_ADD_REF,
					Long.toString(resp)));
			throw new AutomationException(resp);
		}
		in.endStruct();
		in.endStruct();
	}

	int getOpnum() {
		return 4;
	}

	/** Decodes a string constant by XOR with a repeating five-value key. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 46;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 58;
				break;
			case 3:
				key = 58;
				break;
			default:
				key = 51;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
