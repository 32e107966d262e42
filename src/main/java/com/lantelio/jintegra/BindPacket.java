/*
 * A bind request that inherits its fields and body parsing from RequestHeader. writeHeader emits a
 * common header with packet type constant 6, zero flags and the given call id. writePacket writes
 * a fixed-shape auth trailer and records its measured size in authLength. The reading constructor
 * wraps RequestHeader.readBody in a section named by getSignature.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class BindPacket extends RequestHeader
{
  void writePacket(PacketWriter out)
    throws IOException
  {
    out.begin(decode(""));
    int i = out.getPosition();
    out.writeString(decode(""), decode(""));
    out.writeByte(0, decode(""), decode(""));
    out.writeUInt32(3L, decode(""), decode(""));
    // A 52-byte zero block with only byte 40 set to 23. Together with the byte and the UInt32
    // before it, the trailer has a fixed part of 1 + 4 + 52 = 57 bytes plus the string.
    byte[] arrayOfByte = new byte[52];
    arrayOfByte[40] = 23;
    out.writeBytes(arrayOfByte, 0, arrayOfByte.length, decode(""));
    out.end();
    // Counted from just before the string, so authLength covers the string and the 57 fixed bytes.
    this.authLength = (out.getPosition() - i);
  }

  String getSignature()
  {
    return decode("");
  }

  void writeHeader(PacketWriter out, long callId) throws IOException
  {
    IRpcCommonHeader constants = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    
    // Zero flags, and zero fragment and auth lengths through the three-argument constructor.
    new RpcHeader(constants.getValue(6), 0, callId).writeTo(out);
  }

  BindPacket(PacketReader in, RpcHeader header) throws IOException {
    in.begin(getSignature());
    readBody(in, header);
    in.end();
  }

  BindPacket(Uuid syntaxId, int syntaxVersion, RpcConnection connection) {
    super(syntaxId, syntaxVersion, connection, null);
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String s) {
    char ac[] = s.toCharArray();
    int length = ac.length;
    for(int i = 0; i < length; i++) {
	char c;
	// The key cycles with i % 5; index 5 wraps back to case 0 and uses '\033'.
	switch(i % 5) {
	  case 0: // '\0'
	    c = '\033';
	  break;

	  case 1: // '\001'
	    c = '1';
	  break;

	  case 2: // '\002'
	    c = '\005';
	  break;

	  case 3: // '\003'
	    c = 'x';
	  break;

	  default:
	    c = 'g';
	  break;
	}
	
	ac[i] = (char)(ac[i] ^ c);
    }
    
    return new String(ac);
  }
}
