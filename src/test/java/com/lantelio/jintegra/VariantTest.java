/*
 * Round-trips VARIANTs through an aligned writer and reader, checking both the type each Java
 * value is written as and that the value reads back equal. roundTrip places the variant between
 * two 32-bit fields, so any misalignment or over- or under-read shows in the trailing 0xCAFE
 * check. The tests cover scalars, a null BSTR, an empty variant, an error code, by-reference
 * values, and arrays of int, double, String and Object.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Date;
import org.junit.Test;

public class VariantTest
{
    // writes v after a 4-byte field, so that its own 8-alignment shows, and reads it back
    private static Variant roundTrip(Variant v) throws Exception
    {
        PacketWriter out = new PacketWriter(true, null);
        out.setAlignmentEnabled(true);
        // The leading 4 bytes put the variant at offset 4, so 8-alignment forces 4 bytes of
        // padding before it.
        out.writeUnsignedInt(1L, null, null);
        v.write(out);
        out.writeUnsignedInt(0xCAFEL, null, null);
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(out.toByteArray()), null);
        // The reader's alignment must match the writer's, or it would not skip the same padding.
        in.setAlignmentEnabled(true);
        in.readUnsignedInt(null, null);
        Variant back = new Variant("back");
        back.read(in);
        // The marker reads correctly only if the variant consumed exactly the bytes it wrote.
        assertEquals(0xCAFEL, in.readUnsignedInt(null, null));
        return back;
    }

    @Test
    public void javaValuesTravelAsTheirVariantTypes() throws Exception
    {
        // values and types are parallel arrays: a Long of 1 << 40 is expected as VT_I8 and Byte
        // 200 as VT_UI1.
        Object[] values = {Short.valueOf((short) -7), Integer.valueOf(123456), Float.valueOf(1.5f), Double.valueOf(-2.25),
            Long.valueOf(1L << 40), Boolean.TRUE, "t\u00e9xt", new BigDecimal("-12.345"), Byte.valueOf((byte) 200),
            new Date(1700000000000L)};
        int[] types = {Variant.VT_I2, Variant.VT_I4, Variant.VT_R4, Variant.VT_R8, Variant.VT_I8, Variant.VT_BOOL,
            Variant.VT_BSTR, Variant.VT_DECIMAL, Variant.VT_UI1, Variant.VT_DATE};
        for (int i = 0; i < values.length; i++) {
            // Declaring VT_VARIANT lets the concrete type be chosen from the Java value, which
            // back.getVT() then reports.
            Variant back = roundTrip(new Variant("v", Variant.VT_VARIANT, values[i]));
            assertEquals(types[i], back.getVT());
            assertEquals(values[i], back.getVARIANT());
        }
        // A null BSTR reads back as null, not as an empty string.
        assertNull(roundTrip(new Variant("v", Variant.VT_BSTR, null)).getVARIANT());
        // A variant given only a name is VT_EMPTY.
        assertEquals(Variant.VT_EMPTY, roundTrip(new Variant("v")).getVT());
        assertEquals(Long.valueOf(0x80020004L), roundTrip(new Variant("v", Variant.VT_ERROR, Long.valueOf(0x80020004L))).getVARIANT());
    }

    @Test
    public void byReferenceValuesAndSafeArraysReadBack() throws Exception
    {
        // With VT_BYREF, the value reads back as the plain value, without any reference wrapper.
        assertEquals(Integer.valueOf(42), roundTrip(new Variant("v", Variant.VT_BYREF | Variant.VT_VARIANT, Integer.valueOf(42))).getVARIANT());
        assertEquals("x", roundTrip(new Variant("v", Variant.VT_BYREF | Variant.VT_BSTR, "x")).getVARIANT());
        assertArrayEquals(new int[] {1, -2, 3}, (int[]) roundTrip(new Variant("v", Variant.VT_VARIANT, new int[] {1, -2, 3})).getVARIANT());
        // A delta of 0 demands exact double equality.
        assertArrayEquals(new double[] {0.5, 8}, (double[]) roundTrip(new Variant("v", Variant.VT_VARIANT, new double[] {0.5, 8})).getVARIANT(), 0);
        // Null elements inside String and Object arrays survive the round trip.
        assertArrayEquals(new String[] {"a", null, "bc"}, (String[]) roundTrip(new Variant("v", Variant.VT_VARIANT, new String[] {"a", null, "bc"})).getVARIANT());
        assertArrayEquals(new Object[] {"a", Integer.valueOf(1), null}, (Object[]) roundTrip(new Variant("v", Variant.VT_VARIANT, new Object[] {"a", Integer.valueOf(1), null})).getVARIANT());
    }
}
