package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class MarshallerTest
{
    /**
     * The public int fields are the record's members, and both are written and read back.
     */
    public static class Point
    {
        public int x;
        public int y;
    }

    // a vtable call's arguments as the client writes them and the server reads them:
    // a structure of a user-defined type (TKIND_RECORD) has no pointer id
    @Test
    public void recordArgumentReadsBack() throws Exception
    {
        // There are three Params but only two argument classes in the MemberDesc, and r has no
        // entry in args.
        Param[] params = {new Param("p", 29, 2, 1, Point.class, null), new Param("n", 3, 2, 8, null, null),
            new Param("r", 24, 16, 8, null, null)};
        MemberDesc md = new MemberDesc("m", new Class[] {Point.class, int.class}, params);
        Point p = new Point();
        p.x = 3;
        // A negative y checks that the sign survives the round trip.
        p.y = -4;
        Marshaller client = new Marshaller(md);
        client.args = new Object[] {p, Integer.valueOf(7)};
        client.setUuid(new Uuid());
        client.setVersion(5, 7);
        byte[] request = client.buildRequest().toByteArray();

        // the arguments follow the 32 bytes of ORPCTHIS, at offset 72
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(request, 32, request.length - 32), null);
        in.setAligned(true);
        Object[] args = new Marshaller(md).readArgs(in);
        assertEquals(3, ((Point) args[0]).x);
        assertEquals(-4, ((Point) args[0]).y);
        assertEquals(Integer.valueOf(7), args[1]);
    }
}
