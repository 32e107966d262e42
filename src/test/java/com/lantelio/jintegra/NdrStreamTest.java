/*
 * Round-trip tests for the NDR packet writer and reader, covering UUIDs in both byte orders,
 * decimals, characters and strings, and an aligned structure whose byte offsets are checked. One
 * test sets Uuid's private static counter by reflection to show that two counters give two
 * different clock-sequence groups. readerOf wraps a byte array in a PacketReader with the chosen
 * byte order.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import org.junit.Test;

public class NdrStreamTest
{
    private static PacketReader readerOf(boolean littleEndian, byte[] bytes)
    {
        return new PacketReader(littleEndian, new ByteArrayInputStream(bytes), null);
    }

    @Test
    public void newUuidReadsBackInBothByteOrders() throws Exception
    {
        Uuid uuid = new Uuid();
        for (boolean littleEndian : new boolean[] {true, false}) {
            PacketWriter out = new PacketWriter(littleEndian, null);
            out.writeUuid(uuid, null);
            byte[] bytes = out.toByteArray();
            // A UUID takes 16 bytes whatever the byte order.
            assertEquals(16, bytes.length);
            assertEquals(uuid, readerOf(littleEndian, bytes).readUuid(null, null));
        }
    }

    // the clock sequence carries the whole 14-bit counter
    @Test
    public void countersApartInTheirHighBitsMakeOtherUuids() throws Exception
    {
        Field counter = Uuid.class.getDeclaredField("counter");
        counter.setAccessible(true);
        // 0x0001 and 0x1001 differ only in bit 12, so the two UUIDs differ only if that bit
        // reaches the clock sequence.
        counter.setInt(null, 0x0001);
        String first = new Uuid().toString();
        counter.setInt(null, 0x1001);
        String second = new Uuid().toString();
        // In the canonical text form 8-4-4-4-12, characters 19 to 22 are the fourth group, the
        // clock sequence.
        assertNotEquals(first.substring(19, 23), second.substring(19, 23));
    }

    // a UUID from a data stream (big-endian) is the one that an NDR stream reads
    @Test
    public void uuidFromADataStreamMatchesTheNdrOne() throws Exception
    {
        byte[] bytes = new byte[16];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (0x80 + 7 * i);
        assertEquals(readerOf(false, bytes).readUuid(null, null), new Uuid(new DataInputStream(new ByteArrayInputStream(bytes))));
    }

    @Test
    public void decimalWithANegativeScaleReadsBack() throws Exception
    {
        PacketWriter out = new PacketWriter(true, null);
        // "1.5E+3" has unscaled value 15 and scale -1.
        out.writeDecimal(new BigDecimal("1.5E+3"), null);
        // compareTo is used because BigDecimal.equals also compares scale, so 1500 would not equal
        // 1.5E+3.
        assertEquals(0, new BigDecimal(1500).compareTo(readerOf(true, out.toByteArray()).readDecimal(null)));
    }

    @Test(timeout = 5000)
    public void charsStringsAndSkipsStopAtTheData() throws Exception
    {
        // Layout: bytes 0 and 1 are 'A' as a little-endian char, bytes 2 to 4 hold "ab" and its
        // terminator, 5 to 7 are padding, and 8 to 11 hold 0x11223344.
        PacketReader in = readerOf(true, new byte[] {0x41, 0x00, 'a', 'b', 0, 0, 0, 0, 0x44, 0x33, 0x22, 0x11});
        assertEquals('A', in.readChar());
        // With alignment on, the unsigned int is read at offset 8: the reader stands at 5 after
        // the terminator and skips to the next multiple of 4.
        in.setAligned(true);
        assertEquals("ab", in.readNullTerminatedString(null));
        assertEquals(0x11223344L, in.readUnsignedInt(null, null));
        try {
            // Without a terminator before the end of the data, the read must end in EOFException
            // rather than loop or return a partial string.
            readerOf(true, new byte[] {'a'}).readNullTerminatedString(null);
            fail();
        } catch (EOFException e) {
        }
        // skipBytes returns the count actually skipped: 2 of the 5 asked for.
        assertEquals(2, readerOf(true, new byte[2]).skipBytes(5));
    }

    @Test
    public void alignedStructureReadsBackAtItsOffsets() throws Exception
    {
        PacketWriter out = new PacketWriter(true, null);
        // With alignment on, each primitive starts at a multiple of its own size, so the commented
        // offsets follow from the sizes alone.
        out.setAlignmentEnabled(true);
        out.beginStruct(null);
        out.writeUnsignedByte(0x11, null, null);       // offset 0
        out.writeUnsignedInt(0x22334455L, null, null); // 4
        // The short ends at 10, so six padding bytes put the hyper at 16, and the struct ends at
        // 24.
        out.writeUnsignedShort(0x6677, null, null);    // 8
        out.writeHyper(0x0102030405060708L, null, null); // 16
        out.endStruct();
        byte[] bytes = out.toByteArray();
        assertEquals(24, bytes.length);
        // Little-endian puts the lowest byte of 0x22334455 first, at offset 4.
        assertArrayEquals(new byte[] {0x55, 0x44, 0x33, 0x22}, java.util.Arrays.copyOfRange(bytes, 4, 8));
        // The hyper's lowest byte, 0x08, lands at its offset, 16.
        assertEquals(8, bytes[16]);

        PacketReader in = readerOf(true, bytes);
        in.setAligned(true);
        assertEquals(0x11, in.readUnsignedByte(null, null));
        // The 32-bit field is read back with readUnsignedLong and the 16-bit one with readUInt16,
        // and the reader must apply the same padding as the writer.
        assertEquals(0x22334455L, in.readUnsignedLong(null, null));
        assertEquals(0x6677, in.readUInt16(null, null));
        assertEquals(0x0102030405060708L, in.readHyper(null, null));
        // Position 24 shows the reader consumed exactly the writer's padding, including the six
        // bytes before the hyper.
        assertEquals(24, in.position());
    }
}
