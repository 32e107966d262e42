/*
 * Holds a set id, a sequence number and two lists of Long ids, one to add and one to release, and
 * writes them as a request body. readRefLists decodes the same layout from an incoming stream. The
 * add and del Vectors must hold only Long values, because writeBody casts each element. readBody
 * parses only a short reply of set id, version and status, and writeRelease writes a separate
 * record from setId and a count the caller gives.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Updates remote reference counts with a list of ids to add and a list of ids
 * to release.
 */
class RemRefCounts extends Rpc {

	/** The add Vector */
	Vector add;

	/** The del Vector */
	Vector del;

	/** the ping set id */
	long setId;

	public Vector getAdd() {
		return add;
	}

	public Vector getDel() {
		return del;
	}

	long getSetId() {
		return setId;
	}

	void setSetId(long i) {
		setId = i;
	}

	/** the sequence number */
	int sequenceNumber;

	/** version */
	int version;

	/** the status */
	long status;

	RemRefCounts(Vector add, Vector del, long setId, int sequenceNumber) {
		this.add = add;
		this.del = del;
		this.setId = setId;
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Starts with empty lists, a zero set id and a zero sequence number, ready for readRefLists to
	 * fill.
	 */
	RemRefCounts() {
		add = new Vector();
		del = new Vector();
	}

	String getMethodName() {
		return decode("");
	}

	/**
	 * Turns on alignment in the reader, replaces both lists with new Vectors and fills them using
	 * the counts from the header, so any ids held before are dropped.
	 */
	void readRefLists(PacketReader in) throws IOException {
		in.setAligned(true);
		in.beginStruct(decode(""));
		add = new Vector();
		del = new Vector();
		setId = in.readHyper(decode(""), decode(""));
		sequenceNumber = in.readUnsignedShort(decode(""), decode(""));
		// The counts are unsigned shorts, so each list read here holds at most 65535 ids. The two
		// unsigned longs after the counts, and the two after the add list, are read and discarded.
		int addCnt = in.readUnsignedShort(decode(""), decode(""));
		int delCnt = in.readUnsignedShort(decode(""), decode(""));
		in.readUnsignedLong(decode(""), decode(""));
		in.readUnsignedLong(decode(""), decode(""));
		in.beginStruct(decode(""));

		for (int i = 0; i < addCnt; i++) {
			add
					.addElement(new Long(
							in
									.readHyper(
											decode(""),
											decode(""))));
		}

		in.endStruct();
		in.readUnsignedLong(decode(""), decode(""));
		in.readUnsignedLong(decode(""), decode(""));
		in.beginStruct(decode(""));
		in.beginStruct(decode(""));

		for (int i = 0; i < delCnt; i++) {
			del
					.addElement(new Long(
							in
									.readHyper(
											decode(""),
											decode(""))));
		}

		in.endStruct();
		in.endStruct();
	}

	void writeBody(PacketWriter out) throws IOException {
		out.beginStruct(decode(""));
		out
				.writeHyper(setId, decode(""), decode(""));
		out.writeUnsignedShort(sequenceNumber, decode(""), decode(""));
		out.writeUnsignedShort(add.size(), decode(""), decode(""));
		out.writeUnsignedShort(del.size(), decode(""), decode(""));
		// Each list is preceded by a referent id from the writer and by its size as an unsigned
		// long, which repeats the size already written as an unsigned short. With 3 ids in add,
		// the value 3 appears twice.
		out.writeUnsignedLong(out.nextReferentId(), decode(""), decode(""));

		out.writeUnsignedLong(add.size(), decode(""), decode(""));

		out.beginStruct(decode(""));

		Enumeration e = add.elements();
		while (e.hasMoreElements()) {
			out.writeHyper(((Long) (e.nextElement())).longValue(),
					decode(""), decode(""));
		}

		out.endStruct();
		out.writeUnsignedLong(out.nextReferentId(), decode(""), decode(""));

		out.writeUnsignedLong(del.size(), decode(""), decode(""));

		out.beginStruct(decode(""));

		e = del.elements();
		while (e.hasMoreElements()) {
			out.writeHyper(((Long) (e.nextElement())).longValue(),
					decode(""), decode(""));
		}

		out.endStruct();
		out.endStruct();
	}

	/**
	 * Reads only the reply fields, and add and del are left untouched.
	 */
	void readBody(PacketReader in) throws IOException {
		in.beginStruct(decode(""));
		setId = in.readHyper(decode(""), decode(""));
		version = in.readUnsignedShort(decode(""), decode(""));
		status = in.readUnsignedLong(decode(""), decode(""));
		in.endStruct();
	}

	/**
	 * Writes setId, a zero unsigned short and the given count, without using the add or del lists.
	 */
	void writeRelease(PacketWriter out, long count) throws IOException {
		out.beginStruct(decode(""));
		out.writeHyper(setId, decode(""), decode(""));
		out.writeUnsignedShort(0, decode(""), decode(""));
		out.writeUnsignedLong(count, decode(""), decode(""));
		out.endStruct();
	}

	int getOpnum() {
		return 2;
	}

	/** Decodes a string constant by XOR with a repeating five-value key. */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 1;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 106;
				break;
			default:
				key = 98;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
