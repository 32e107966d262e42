/*
 * Encodes and decodes the common header at the start of each PDU in this package. Static helpers
 * read fields straight from a raw PDU byte array at fixed offsets: flags at index 3, data
 * representation at 4, fragment length at 8, auth length at 10 and call id at 12. writeTo emits
 * two constant bytes, type, flags, four padding bytes and both lengths, then the call id unless
 * the type is constant 8. The reading constructor has no such exception and always reads a call
 * id.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class RpcHeader
  implements RpcPacket
{
  private int packetType;
  private int flags;
  /**
   * Every constructor assigns fragLength, so this 72 is replaced before any getter can see it.
   */
  private int fragLength = 72;
  private int authLength;
  private long callId;
  private static final int AUTH_LENGTH_OFFSET = 10;
  private static final int FLAGS_INDEX = 3;
  private static final int FRAG_LENGTH_OFFSET = 8;
  private static final int DATA_REP_INDEX = 4;
  private static final int CALL_ID_OFFSET = 12;
  /**
   * Written as four zero bytes. The reading constructor fills it with the incoming bytes.
   */
  private byte[] padding = new byte[4];

  boolean hasObjectUuid()
  {
    IRpcCommonHeader constants = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    // Requires every bit of constant 27 to be set. The static overload below accepts any one of
    // those bits.
    return (this.flags & constants.getValue(27)) == constants.getValue(27);
  }

  static boolean hasObjectUuid(byte[] pdu) throws IOException
  {
    return (pdu[FLAGS_INDEX] & ((IRpcCommonHeader)InternalInstanciator.getObj(new FragmentFlagHeader())).getValue(27)) != 0;
  }

  static boolean isLittleEndian(byte[] pdu) {
    // Any nonzero high nibble means little endian; for example 0x10 gives true and 0x00 gives
    // false.
    return (pdu[DATA_REP_INDEX] & 0xF0) != 0;
  }

  static byte readPacketType(byte[] pdu) throws IOException {
    // The third byte, matching where writeTo puts packetType.
    return pdu[2];
  }

  static int readFragLength(byte[] pdu, boolean littleEndian) throws IOException
  {
    ByteArrayInputStream in = new ByteArrayInputStream(pdu, FRAG_LENGTH_OFFSET, 2);
    // Decodes the two bytes at offset 8 in the byte order the caller has already taken from the
    // PDU.
    return new PacketReader(littleEndian, in, null).readShort(null, null);
  }

  static long readCallId(byte[] pdu, boolean littleEndian) throws IOException
  {
    return PacketReader.decodeUInt32(littleEndian, pdu, CALL_ID_OFFSET);
  }

  static boolean isLastFragment(byte[] pdu) throws IOException {
    IRpcCommonHeader constants = (IRpcCommonHeader)InternalInstanciator.getObj(new PendingFlagHeader());
    
    // Tests the flags byte against constant 25 without parsing the whole header.
    return (pdu[FLAGS_INDEX] & constants.getValue(25)) != 0;
  }

  /**
   * Patches both lengths into an already encoded PDU, which must be at least 12 bytes long. Both
   * shorts are encoded in the PDU's byte order before copying.
   */
  static void writeFragLength(byte[] pdu, int fragLength, int authLength, boolean littleEndian) throws IOException
  {
    PacketWriter out = new PacketWriter(littleEndian, null);
    out.writeShort(fragLength, null, null);
    out.writeShort(authLength, null, null);
    byte[] lengths = out.toByteArray();
    // The first two encoded bytes go to offset 8 and the next two to offset 10.
    System.arraycopy(lengths, 0, pdu, FRAG_LENGTH_OFFSET, 2);
    System.arraycopy(lengths, 2, pdu, AUTH_LENGTH_OFFSET, 2);
  }

  int getFragLength()
  {
    return this.fragLength;
  }

  int getAuthLength()
  {
    return this.authLength;
  }

  int getPacketType()
  {
    return this.packetType;
  }

  long getCallId()
  {
    return this.callId;
  }

  RpcHeader(int packetType, int flags, long callId) throws IOException {
    this(packetType, flags, callId, 0, 0);
  }

  RpcHeader(int packetType, int flags, long callId, int fragLength) throws IOException
  {
    this(packetType, flags, callId, fragLength, 0);
  }

  RpcHeader(int packetType, int flags, long callId, int fragLength, int authLength) throws IOException
  {
    this.packetType = packetType;
    this.flags = flags;
    this.fragLength = fragLength;
    this.authLength = authLength;
    this.callId = callId;
  }

  final void writeTo(PacketWriter out)
    throws IOException
  {
    out.begin(decode(""));
    IRpcCommonHeader constants = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    
    out.writeByte(constants.getValue(22), decode(""), decode(""));
    out.writeByte(constants.getValue(23), decode(""), decode(""));
    out.writeByte(this.packetType, decode(""), decode(""));
    out.writeByte(this.flags, decode(""), decode(""));
    out.writeBytes(this.padding, 0, 4, decode(""));
    out.writeShort(this.fragLength, decode(""), decode(""));
    out.writeShort(this.authLength, decode(""), decode(""));
    
    // Packet type constant 8 omits the call id, giving a 12-byte header instead of 1+1+1+1+4+2+2+4
    // = 16.
    if (this.packetType != constants.getValue(8))
    {
      out.writeUInt32(this.callId, decode(""), decode(""));
    }
    out.end();
  }

  RpcHeader(PacketReader in) throws IOException {
    in.begin(decode(""));
    // The two leading constant bytes are skipped rather than checked.
    in.readByte(decode(""), decode(""));
    in.readByte(decode(""), decode(""));
    this.packetType = in.readByte(decode(""), decode(""));
    this.flags = in.readByte(decode(""), decode(""));

    in.readBytes(this.padding, decode(""));
    this.fragLength = in.readShort(decode(""), decode(""));
    this.authLength = in.readShort(decode(""), decode(""));
    this.callId = in.readUInt32(decode(""), decode(""));
    in.end();
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String s) {
    char ac[] = s.toCharArray();
    int length = ac.length;
    for(int i = 0; i < length; i++) {
	char c;
	switch(i % 5) {
	  case 0: // '\0'
	    c = 'c';
	  break;

	  case 1: // '\001'
	    c = 'm';
	  break;

	  case 2: // '\002'
	    c = '`';
	  break;

	  case 3: // '\003'
	    c = '\032';
	  break;

	  default:
	    c = '\016';
	  break;
	}
	
	ac[i] = (char)(ac[i] ^ c);
    }
    
    return new String(ac);
  }
}
