/*
 * Builds an outgoing NDR-style packet in memory: each writer appends fields in the stream's byte
 * order to an internal ByteArrayOutputStream and advances the inherited position counter. The
 * fixed-size writers call writePadding first, so 2-, 4- and 8-byte values land on their boundaries
 * when alignment is enabled. Composite writers (decimal, conformant string, date, UUID) are
 * assembled from these primitives, and many methods are aliases that route to the same three or
 * four writers. When tracing is on, most writers report each field through trace. Referent ids
 * come from a counter shared by every instance, and copies start with an empty buffer but the same
 * settings.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/*package*/ final class PacketWriter extends NDRStream
{
	// bytes written so far
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Static, so every PacketWriter draws referent ids from this one sequence; read and updated
	 * only under lock.
	 */
	static long referentCounter = 1L;
	
	/**
	 * Guards referentCounter across threads; instance locks would not help because the counter is
	 * static.
	 */
	static Object lock = new Object();

	byte[] toByteArray2()
	{
		// ByteArrayOutputStream.toByteArray returns a fresh copy, so later writes do not change
		// arrays already handed out.
		return buffer.toByteArray();
	}

	byte[] toByteArray() { return toByteArray2(); }

	// returns the next if possible, otherwise resets it.
	long nextReferentId()
	{
		// The wrap check runs before the increment, so ids go 1, 2, …, 65534 and then back to 1;
		// 65535 itself is never returned.
		synchronized (lock) 
		{
			if (referentCounter == 65535L) 
				referentCounter = 1L;
			return referentCounter++;
		}
	}

	// a unique pointer's referent id
	final void writePointer(String msg, String msg2) throws IOException { writeLongAsInt(nextReferentId(), msg, msg2); }

	PacketWriter createSubStream(boolean objectCopy) { return copyStreamFlagged(objectCopy); }

	/**
	 * Counts every byte written through this stream plus any starting offset set by setOffset, not
	 * the buffer's size.
	 */
	long currentOffset() { return position; }

	// counts from offset without writing, as after a request header
	void setOffset(int offset) { position = offset; }

	/**
	 * The copy gets its own empty buffer and keeps the byte order, log stream and alignment
	 * setting, so nested data can be built separately and appended later.
	 */
	PacketWriter copyStream()
	{
		PacketWriter newStream = new PacketWriter(littleEndian, logStream);
		newStream.alignmentEnabled = alignmentEnabled;
		return newStream;
	}

	PacketWriter copyStreamFlagged(boolean objectCopy)
	{
		// Only an object copy also shares the context reference; a plain copy leaves it unset.
		if (!objectCopy) return copyStream();
		PacketWriter newStream = copyStream();
		newStream.context = context;
		return newStream;
	}

	PacketWriter(boolean littleEndian, PrintStream stream)
	{
		super(littleEndian, stream);
	}

	final void writePadding(int size) throws IOException
	{
		// With alignment off, no padding is ever written, so fields follow each other with no
		// gaps.
		if (!alignmentEnabled) 	return;
		// The padding length comes from paddingFor; the zero bytes go through writeBytes, so
		// position stays in step with the buffer.
		int count = paddingFor(size);
		if (count > 0)
		{
			byte[] padding = new byte[count];
			writeBytes(padding, 0, padding.length, decryptString("") + size + decryptString(""));
		}
	}

	final void flush() throws IOException
	{
		buffer.flush();
	}

	/**
	 * Writes into a caller-owned array at offset rather than to the stream, so position is
	 * untouched; l selects low byte first, otherwise high byte first.
	 */
	static void putShort(byte[] ba, int offset, int i, boolean l)
	{
		if (l)
		{
			ba[offset] = (byte)((i >>> 0) & 0xFF);
			ba[offset + 1] = (byte)((i >>> 8) & 0xFF);
			if (!Dispatch.controlFlag)
				return;
		}
		ba[offset] = (byte)((i >>> 8) & 0xFF);
		ba[offset + 1] = (byte)((i >>> 0) & 0xFF);
	}

	final void writeBytes(byte[] b, int off, int len, String msg) throws IOException
	{
		buffer.write(b, off, len);
		// Every buffered byte must be counted here, or later padding would be computed from a
		// wrong position.
		position += len;

		if (tracing && msg != null)
		{
			byte[] tmp = new byte[len];
			// Only the written slice is copied for the trace, since off and len may cover part of
			// a larger array.
			System.arraycopy(b, off, tmp, 0, len);
			trace(decryptString(""), msg, tmp);
		}
	}

	final void writeRawString(String s, String msg) throws IOException
	{
		// String.getBytes uses the platform default charset, and no length prefix or alignment is
		// added, so the reader must know the length by other means.
		byte[] buf = s.getBytes();
		buffer.write(buf, 0, buf.length);
		position += buf.length;
		if (tracing)
		{
			trace(decryptString(""), msg + "" + buf.length + "", s);
		}
	}

	final void writeBoolean(boolean b) throws IOException
	{
		// A single byte, 1 or 0, with no padding and no trace.
		buffer.write(b ? 1 : 0);
		position ++;
	}

	/**
	 * Writes all 8 bytes with no padding and no trace; writeAlignedLong is the variant that aligns
	 * first.
	 */
	final void writeLong(long i) throws IOException
	{
		final OutputStream buffer = this.buffer;

		if (littleEndian)
		{
			buffer.write(((int)(i >>> 0)) & 0xFF);
			buffer.write(((int)(i >>> 8)) & 0xFF);
			buffer.write(((int)(i >>> 16)) & 0xFF);
			buffer.write(((int)(i >>> 24)) & 0xFF);
			buffer.write(((int)(i >>> 32)) & 0xFF);
			buffer.write(((int)(i >>> 40)) & 0xFF);
			buffer.write(((int)(i >>> 48)) & 0xFF);
			buffer.write(((int) (i >>> 56)) & 0xFF );
			// With Dispatch.controlFlag clear, a little-endian stream stops here after writing low
			// byte first.
			if (!Dispatch.controlFlag)
			{
				position += 8;
				return;
			}
		}
		buffer.write(((int) (i >>> 56)) & 0xFF );
		buffer.write(((int)(i >>> 48)) & 0xFF);
		buffer.write(((int)(i >>> 40)) & 0xFF);
		buffer.write(((int)(i >>> 32)) & 0xFF);
		buffer.write(((int)(i >>> 24)) & 0xFF);
		buffer.write(((int)(i >>> 16)) & 0xFF);
		buffer.write(((int)(i >>> 8)) & 0xFF);
		buffer.write(((int)(i >>> 0)) & 0xFF);
		position += 8;
	}

	final void writeAlignedLong(long i) throws IOException
	{
		writePadding(8);
		writeLong(i);
	}

	// COM DECIMAL: wReserved, scale, sign, then the 96-bit magnitude
	final void writeDecimal(BigDecimal decimal, String msg) throws IOException
	{
		beginTrace(decryptString("") + msg);
		// Aligns the 16-byte DECIMAL to 8, so its 8-byte tail written below needs no extra
		// padding.
		if (alignmentEnabled) writePadding(8);
		// the scale of a DECIMAL is 0 to 28
		if (decimal.scale() < 0 || decimal.scale() > 28)
			decimal = decimal.setScale(Math.max(0, Math.min(28, decimal.scale())), RoundingMode.HALF_EVEN);
		writeShort(14, decryptString(""), decryptString("")); // wReserved
		writeByte(decimal.scale(), decryptString(""), decryptString(""));
		if (decimal.signum() < 0) // negative
		{
			writeByte(0x80, decryptString(""), decryptString("")); // sign
			if (Dispatch.controlFlag) writeByte(0, decryptString(""), decryptString("")); // sign
		}
		else writeByte(0, decryptString(""), decryptString("")); // sign

		decimal.toBigInteger();
		// movePointRight by the scale yields the integer magnitude, e.g. 1.5 with scale 1 gives
		// 15; abs drops the sign, which is already in the sign byte.
		byte[] tmpbytes = decimal.movePointRight(decimal.scale()).toBigInteger().abs().toByteArray();
		// toByteArray is two's complement, so a full 96-bit magnitude whose top bit is set comes
		// back as 13 bytes with a leading zero; anything larger cannot fit in 12 bytes.
		if (tmpbytes.length > 12 && (tmpbytes.length != 13 || tmpbytes[0] != 0))
			throw new NumberFormatException(Messages.translate(Messages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, decimal, Integer.toString(tmpbytes.length)));

		byte[] bytes = tmpbytes, out;
		int offset = 0;
		// Skips that sign byte; for zero, toByteArray gives a single 0 and nothing is copied,
		// leaving all 12 bytes zero.
		if (bytes[0] == 0)
		{
			offset = 1;
		}
		out = new byte[12];
		// Right-aligns the big-endian magnitude in 12 bytes: 15 becomes eleven zeros and 0x0F.
		System.arraycopy(bytes, offset, out, 12 - (bytes.length - offset), bytes.length - offset);
		// Bytes 0–3 are the most significant 32 bits; bytes 4–11 form the lower 64 bits. For 15,
		// the first value is 0 and the second is 15.
		long low = PacketReader.decodeUInt32(false, out, 0);
		long high = (PacketReader.decodeUInt32(false, out, 4) << 32) | PacketReader.decodeUInt32(false, out, 8);

		// The high 32 bits go first as a 4-byte field, then the low 64 bits as an 8-byte field;
		// after the 2+1+1 header they fall at offsets 4 and 8, so no padding is needed.
		writeLongAsInt(low, decryptString(""), decryptString(""));
		writeAlignedLongField(high, decryptString(""), decryptString(""));
		endTrace();
	}

	final void writeInt(int i, String msg, String msg2) throws IOException
	{
		final OutputStream buffer = this.buffer;
		// Padding comes before the value, so the trace and the byte order cover only the 4 value
		// bytes.
		writePadding(4);

		if (littleEndian)
		{
			buffer.write(i >>> 0 & 0xFF);
			buffer.write(i >>> 8 & 0xFF);
			buffer.write(i >>> 16 & 0xFF);
			buffer.write(i >>> 24 & 0xFF);
			if (!Dispatch.controlFlag)
			{
				position += 4;
				if (tracing)
				{
					trace(msg, msg2, i);
				}
				return;
			}
		}
		buffer.write(i >>> 24 & 0xFF);
		buffer.write(i >>> 16 & 0xFF);
		buffer.write(i >>> 8 & 0xFF);
		buffer.write(i >>> 0 & 0xFF);
		position += 4;

		if (tracing)
		{
			trace(msg, msg2, i);
		}
	}
	
	final void writeShort(int i, String msg, String msg2) throws IOException
	{
		final OutputStream buffer = this.buffer;
		// Same pattern as writeInt, but aligned to 2 and writing only the low 16 bits of i.
		writePadding(2);

		if (littleEndian)
		{
			buffer.write(i >>> 0 & 0xFF);
			buffer.write(i >>> 8 & 0xFF);
			if (!Dispatch.controlFlag)
			{
				position += 2;
				if (tracing)
				{
					trace(msg, msg2, i);
				}
				return;
			}
		}
		buffer.write(i >>> 8 & 0xFF);
		buffer.write(i >>> 0 & 0xFF);
		position += 2;

		if (tracing)
		{
			trace(msg, msg2, i);
		}
	}

	final void writeByte(int b, String msg, String msg2) throws IOException
	{
		// OutputStream.write keeps only the low 8 bits of b, so 0x180 writes 0x80; single bytes
		// are never padded.
		buffer.write(b);
		position ++;
		if (tracing)
		{
			trace(msg, msg2, b);
		}
	}

	/**
	 * Writes the low 32 bits of a long, so values above Integer.MAX_VALUE pass as unsigned; -1
	 * writes FF FF FF FF.
	 */
	final void writeLongAsInt(long i, String msg, String msg2) throws IOException
	{
		final OutputStream buffer = this.buffer;
		writePadding(4);

		if (littleEndian)
		{
			buffer.write((int)(i >>> 0 & 0xFFL));
			buffer.write((int)(i >>> 8 & 0xFFL));
			buffer.write((int)(i >>> 16 & 0xFFL));
			buffer.write((int)(i >>> 24 & 0xFFL));
			if (!Dispatch.controlFlag)
			{
				position += 4;
				if (tracing)
				{
					trace(msg, msg2, i);
				}
				return;
			}
		}
		buffer.write((int)(i >>> 24 & 0xFFL));
		buffer.write((int)(i >>> 16 & 0xFFL));
		buffer.write((int)(i >>> 8 & 0xFFL));
		buffer.write((int)(i >>> 0 & 0xFFL));
		position += 4;

		if (tracing)
		{
			trace(msg, msg2, i);
		}
	}

	/**
	 * Unlike writeAlignedLongField, this writes 8 bytes at the current position without padding.
	 */
	final void writeLongField(long i, String msg, String msg2) throws IOException
	{
		final OutputStream buffer = this.buffer;

		if (littleEndian)
		{
			buffer.write((int)(i >>> 0 & 0xFFL));
			buffer.write((int)(i >>> 8 & 0xFFL));
			buffer.write((int)(i >>> 16 & 0xFFL));
			buffer.write((int)(i >>> 24 & 0xFFL));
			buffer.write((int)(i >>> 32 & 0xFFL));
			buffer.write((int)(i >>> 40 & 0xFFL));
			buffer.write((int)(i >>> 48 & 0xFFL));
			buffer.write((int)(i >>> 56 & 0xFFL));
			if (!Dispatch.controlFlag)
			{
				position += 8;
				if (tracing)
				{
					trace(msg, msg2, i);
				}
				return;
			}
		}
		buffer.write((int)(i >>> 56 & 0xFFL));
		buffer.write((int)(i >>> 48 & 0xFFL));
		buffer.write((int)(i >>> 40 & 0xFFL));
		buffer.write((int)(i >>> 32 & 0xFFL));
		buffer.write((int)(i >>> 24 & 0xFFL));
		buffer.write((int)(i >>> 16 & 0xFFL));
		buffer.write((int)(i >>> 8 & 0xFFL));
		buffer.write((int)(i >>> 0 & 0xFFL));
		position += 8;

		if (tracing)
		{
			trace(msg, msg2, i);
		}
	}

	final void writeAlignedLongField(long i, String msg, String msg2) throws IOException
	{
		writePadding(8);
		writeLongField(i, msg, msg2);
	}

	// the names the callers use for the NDR types
	final void writeUnsignedInt(long i, String msg, String msg2) throws IOException { writeLongAsInt(i, msg, msg2); }
	final void writeUnsignedShort(int i, String msg, String msg2) throws IOException { writeShort(i, msg, msg2); }
	final void writeUnsignedByte(int b, String msg, String msg2) throws IOException { writeByte(b, msg, msg2); }

	/**
	 * Each alias here adds no behaviour; changing the target writer changes every caller's wire
	 * format.
	 */
	final void writeUInt32(long i, String msg, String msg2) throws IOException { writeLongAsInt(i, msg, msg2); }
	final void writeUnsigned(long i, String msg, String msg2) throws IOException { writeLongAsInt(i, msg, msg2); }
	final void writeUnsignedLong(long i, String msg, String msg2) throws IOException { writeLongAsInt(i, msg, msg2); }
	final void writeUInt16(int i, String msg, String msg2) throws IOException { writeShort(i, msg, msg2); }
	final void writeUInt8(int b, String msg, String msg2) throws IOException { writeByte(b, msg, msg2); }
	/**
	 * A hyper is 8-aligned, unlike writeLong and writeLongField, which never pad.
	 */
	final void writeHyper(long i, String msg, String msg2) throws IOException { writeAlignedLongField(i, msg, msg2); }
	final void writeString(String s, String msg) throws IOException { writeRawString(s, msg); }
	/**
	 * align and alignTo are identical and also respect the alignment flag.
	 */
	final void align(int size) throws IOException { writePadding(size); }
	final void alignTo(int size) throws IOException { writePadding(size); }

	final void writeWord(int i, String msg, String msg2) throws IOException
	{
		writeShort(i, msg, msg2);
	}

	final void writeOctet(int b, String msg, String msg2) throws IOException
	{
		writeByte(b, msg, msg2);
	}

	final void writeFloat(float i, String msg, String msg2) throws IOException
	{
		// The IEEE 754 bits go out as a 4-aligned int, in the same byte order as integers.
		writeInt(Float.floatToIntBits(i), msg, msg2);
	}

	final void writeDouble(double i, String msg, String msg2) throws IOException
	{
		writeAlignedLongField(Double.doubleToLongBits(i), msg, msg2);
	}

	/**
	 * Same bytes as writeShort but with no trace, so a string's characters do not flood the trace
	 * one by one.
	 */
	final void writeShortRaw(int i) throws IOException
	{
		final OutputStream buffer = this.buffer;
		writePadding(2);

		if (littleEndian)
		{
			buffer.write(i >>> 0 & 0xFF);
			buffer.write(i >>> 8 & 0xFF);
			if (!Dispatch.controlFlag)
			{
				position += 2;
				return;
			}
		}
		buffer.write(i >>> 8 & 0xFF);
		buffer.write(i >>> 0 & 0xFF);
		position += 2;
	}

	// writes each char as a 16-bit unit
	final void writeWideString(String s, String msg) throws IOException
	{
		// With Dispatch.controlFlag clear, the loop writes each char through writeShortRaw, traces
		// once for the whole string and returns; no length or terminator is added.
		final boolean flag = Dispatch.controlFlag;
		final int strlen = s.length();
		int i = 0;
		boolean checkBound = !flag;

		for (;;)
		{
			int value;
			if (checkBound)
			{
				if (i < strlen)
				{
					checkBound = false;
					continue;
				}
				value = tracing ? 1 : 0;
				if (!flag)
				{
					if (value != 0)
					{
						trace(decryptString(""), msg, s);
					}
					return;
				}
			}
			else
			{
				value = s.charAt(i);
			}
			writeShortRaw(value);
			i ++;
			checkBound = true;
		}
	}

	// writes a 16-bit length followed by the modified UTF-8 bytes
	final void writeUtf8(String s) throws IOException
	{
		// With Dispatch.controlFlag clear, the loop first counts the encoded length, then writes a
		// 2-byte big-endian length regardless of littleEndian, followed by the bytes.
		final boolean flag = Dispatch.controlFlag;
		final OutputStream out = this.buffer;
		final int strlen = s.length();
		int utflen = 0;
		int i = 0;
		boolean checkBound = !flag;

		for (;;)
		{
			int value;
			if (checkBound)
			{
				if (i < strlen)
				{
					checkBound = false;
					continue;
				}
				value = utflen;
				if (!flag)
				{
					// The prefix holds only 16 bits, so an encoding longer than 65535 bytes is
					// rejected before anything is written.
					if (value > 65535)
						throw new UTFDataFormatException();

					out.write(utflen >>> 8 & 0xFF);
					out.write(utflen >>> 0 & 0xFF);

					for (int j = 0; j < strlen; j ++)
					{
						char c2 = s.charAt(j);
						written:
						{
							// Char 0 falls outside this range and takes the 2-byte form below, as
							// in modified UTF-8.
							if ((c2 >= 0x0001) && (c2 <= 0x007F)) 
							{
								out.write(c2);
								if (!flag) break written;
							}
							if (c2 > 0x07FF)
							{
								out.write(0xE0 | ((c2 >> 12) & 0x0F));
								out.write(0x80 | ((c2 >>  6) & 0x3F));
								out.write(0x80 | ((c2 >>  0) & 0x3F));
								position += 2;			// 2 extra bytes

								if (flag)
								{
									out.write(0xC0 | ((c2 >>  6) & 0x1F));
									out.write(0x80 | ((c2 >>  0) & 0x3F));
									position++;		// 1 extra byte
								}
							}
							else
							{
								out.write(0xC0 | ((c2 >>  6) & 0x1F));
								out.write(0x80 | ((c2 >>  0) & 0x3F));
								position ++;		// 1 extra byte
							}
						}
					}
					// strlen counts one byte per char, and the +2 covers the length prefix; the
					// multi-byte branches add their extras. For "aé€", 2 + 3 + 1 + 2 gives 8.
					position += strlen + 2;
					return;
				}
			}
			else
			{
				value = s.charAt(i);
			}
			counted:
			{
				// Counts 1 byte for 0x0001–0x007F, 3 above 0x07FF, and 2 otherwise; for "aé€" this
				// gives 1 + 2 + 3 = 6.
				if ((value >= 0x0001) && (value <= 0x007F))
				{
					utflen++;
					if (!flag) break counted;
				}
				if (value > 0x07FF)
				{
					utflen += 3;
					if (flag) utflen += 2;
				}
				else
					utflen += 2;
			}
			i ++;
			checkBound = true;
		}
	}

	void writeUuid(Uuid uuid, String msg) throws IOException
	{
		// The Uuid writes its own fields through this stream, so they go through the same padding
		// and position bookkeeping.
		uuid.writeTo(this);
		if (tracing)
		{
			trace(decryptString(""), msg, uuid.toString());
		}
	}

	final void writeConformantString(String s, String msg) throws IOException
	{
		beginTrace(decryptString("") + msg);
		if (s != null)
		{
			// For a non-null s, the three 4-byte counts are length, length × 2 and length again,
			// then the chars; "ab" gives 2, 4, 2 followed by 4 bytes.
			writeLongAsInt(s.length(), decryptString(""), decryptString(""));
			writeLongAsInt(s.length() * 2, decryptString(""), decryptString(""));
			writeLongAsInt(s.length(), decryptString(""), decryptString(""));
			writeWideString(s, decryptString(""));
			if (!Dispatch.controlFlag)
			{
				endTrace();
				return;
			}
		}
		// A null string is written as 0, FFFFFFFF, 0 and no characters.
		writeLongAsInt(0, decryptString(""), decryptString(""));
		writeLongAsInt(-1, decryptString(""), decryptString(""));
		writeLongAsInt(0, decryptString(""), decryptString(""));
		writeWideString("", decryptString(""));
		endTrace();
	}

	final void writeDate(Date date, String msg) throws IOException
	{
		// The date is converted by javaDateToComDate and written as an 8-aligned double; null
		// labels skip the per-field trace, and the whole date is traced once below.
		writeDouble(NDRStream.javaDateToComDate(date), null, null);

		trace(decryptString(""), msg, date + "");
	}

	/**
	 * XORs each char with one of five fixed values chosen by index modulo 5; the input is left
	 * alone because toCharArray copies it.
	 */
	private static String decryptString(String t)
	{
		final char[] chars = t.toCharArray();
		for (int i = 0, len = chars.length; i < len; i ++)
		{
			int b = i % 5, b2 = 0x50;
			switch(b)
			{
			case 0:
				b2 = 0x7B;
				break;
			case 1:
				b2 = 0x23;
				break;
			case 2:
				b2 = 0x06;
				break;
			case 3:
				b2 = 0x5D;
				break;
			default:
			}
			chars[i] = (char) (chars[i] ^ b2);
		}
		return new String(chars);
	}
}
