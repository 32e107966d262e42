package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

/**
 * State shared by the NDR streams, PacketReader and PacketWriter: byte
 * order, position (the basis of NDR alignment), whether to align, and the
 * trace of the fields read or written, nested in blocks by begin and end.
 * Blocks and traces put nothing on the wire.
 */
abstract class NDRStream
{
	static PrintStream defaultLogStream;

	boolean littleEndian;
	// bytes read or written so far
	int position;
	// apply NDR alignment to the fields
	boolean alignmentEnabled;
	boolean tracing;
	PrintStream logStream;
	// state handed on to the streams made from this one
	Object context;
	private int depth;

	NDRStream(boolean littleEndian, PrintStream logStream)
	{
		this.littleEndian = littleEndian;
		this.logStream = logStream;
		// Tracing is on exactly when a log stream is given.
		tracing = logStream != null;
	}

	final int getPosition() { return position; }
	final void setAligned(boolean aligned) { alignmentEnabled = aligned; }

	// bytes needed to reach the next multiple of size
	final int paddingFor(int size)
	{
		int remainder = position % size;
		// E.g. position 13 and size 4 leave remainder 1, so 3 bytes. size must be positive.
		return remainder == 0 ? 0 : size - remainder;
	}

	final void begin(String label)
	{
		if (tracing) logStream.println(indent() + label);
		// Depth grows even without tracing, so the indents stay right if tracing is turned on
		// inside a block.
		depth++;
	}

	final void end()
	{
		// Extra ends are ignored, so depth never goes below zero.
		if (depth > 0) depth--;
	}

	final void traceBegin(String label) { begin(label); }
	final void traceEnd() { end(); }
	final void beginTrace(String label) { begin(label); }
	final void endTrace() { end(); }

	// the names the callers use for blocks, position and alignment
	final void beginStruct(String label) { begin(label); }
	final void endStruct() { end(); }
	final void startBlock(String label) { begin(label); }
	final void endBlock() { end(); }
	final void finish() { end(); }
	final int position() { return position; }
	final void setAlignmentEnabled(boolean aligned) { setAligned(aligned); }
	final void setPadded(boolean aligned) { setAligned(aligned); }
	// NTLMAuthenticate: the SMB header after the big-endian NBT header is little-endian
	final void setLittleEndian(boolean littleEndian) { this.littleEndian = littleEndian; }

	final void trace(String prefix, String label, String value)
	{
		if (tracing) logStream.println(indent() + position + ' ' + prefix + label + ' ' + value);
	}

	final void trace(String prefix, String label, long value)
	{
		if (tracing) trace(prefix, label, value + " 0x" + Long.toHexString(value));
	}

	final void trace(String prefix, String label, byte[] value)
	{
		if (tracing)
		{
			trace(prefix, label, "");
			dump(value, value.length, logStream);
		}
	}

	final void trace(byte[] bytes) { dump(bytes); }

	final void dump(byte[] bytes)
	{
		if (tracing) dump(bytes, bytes.length, logStream);
	}

	// hex dump, 16 bytes a line
	static void dump(byte[] bytes, int length, PrintStream out)
	{
		if (out == null) return;
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < length; i++)
		{
			// ORing in 0x100 and dropping the first digit always gives two hex digits, e.g. 0x0A
			// becomes "0a".
			line.append(Integer.toHexString(0x100 | bytes[i] & 0xFF).substring(1)).append(' ');
			// A line ends after every 16th byte and after the last byte, so a short final line is
			// still printed.
			if (i % 16 == 15 || i == length - 1)
			{
				out.println(line);
				line.setLength(0);
			}
		}
	}

	private String indent()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < depth; i++) sb.append("  ");
		return sb.toString();
	}

	// COM DECIMAL: the 96-bit magnitude hi32:lo64 over 10^scale; sign 0x80 is negative
	static BigDecimal toBigDecimal(int scale, int sign, long hi32, long lo64)
	{
		// lo64 is read as unsigned, so its top bit counts as 2^63 and not as a sign; e.g. hi32 1
		// with lo64 0 is 2^64.
		BigInteger magnitude = BigInteger.valueOf(hi32).shiftLeft(64).add(new BigInteger(Long.toUnsignedString(lo64)));
		// Only the low 8 bits of scale are used.
		BigDecimal value = new BigDecimal(magnitude, scale & 0xFF);
		return (sign & 0x80) != 0 ? value.negate() : value;
	}

	// OLE DATE: days since 1899-12-30, local time
	private static final long OLE_EPOCH_MILLIS = -2209161600000L;

	static Date comDateToJavaDate(double date)
	{
		// Days, including their fraction, become milliseconds rounded to the nearest one; e.g. 1.5
		// is 129600000 ms past the epoch.
		long millis = Math.round(date * 86400000.0) + OLE_EPOCH_MILLIS;
		// The OLE value is local time, so the zone offset at that instant is subtracted to get
		// UTC.
		return new Date(millis - TimeZone.getDefault().getOffset(millis));
	}

	static double javaDateToComDate(Date date)
	{
		long millis = date.getTime();
		// The inverse: the local offset is added back before the days are counted.
		return (millis + TimeZone.getDefault().getOffset(millis) - OLE_EPOCH_MILLIS) / 86400000.0;
	}
}
