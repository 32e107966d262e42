package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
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
            assertEquals(16, bytes.length);
            assertEquals(uuid, readerOf(littleEndian, bytes).readUuid(null, null));
        }
    }

    @Test
    public void alignedStructureReadsBackAtItsOffsets() throws Exception
    {
        PacketWriter out = new PacketWriter(true, null);
        out.setAlignmentEnabled(true);
        out.beginStruct(null);
        out.writeUnsignedByte(0x11, null, null);       // offset 0
        out.writeUnsignedInt(0x22334455L, null, null); // 4
        out.writeUnsignedShort(0x6677, null, null);    // 8
        out.writeHyper(0x0102030405060708L, null, null); // 16
        out.endStruct();
        byte[] bytes = out.toByteArray();
        assertEquals(24, bytes.length);
        assertArrayEquals(new byte[] {0x55, 0x44, 0x33, 0x22}, java.util.Arrays.copyOfRange(bytes, 4, 8));
        assertEquals(8, bytes[16]);

        PacketReader in = readerOf(true, bytes);
        in.setAligned(true);
        assertEquals(0x11, in.readUnsignedByte(null, null));
        assertEquals(0x22334455L, in.readUnsignedLong(null, null));
        assertEquals(0x6677, in.readUInt16(null, null));
        assertEquals(0x0102030405060708L, in.readHyper(null, null));
        assertEquals(24, in.position());
    }
}
