/*
 * Encodes and decodes a short packet that carries a reject reason. writeTo emits a common header
 * with type constant 5, flags constant 26 and a fragment length of 20. It follows the header with
 * the reason, the same two constant bytes that open RpcHeader, and the value 5. The reading
 * constructor takes the reason and then tries to read two bytes and lastSeq, so a body that ends
 * right after the reason is also accepted.
 */
package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class ShutdownPacket implements RpcPacket
{
  long callId;
  int rejectReason;
  long lastSeq;

  void writeTo(PacketWriter out)
    throws IOException
  {
    out.begin(decode(""));

    IRpcCommonHeader constants = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    
    // The fragment length is the literal 20 and is not measured. authLength is 0 through the
    // four-argument constructor.
    new RpcHeader(constants.getValue(5), constants.getValue(26), this.callId, 20).writeTo(out);
    out.writeShort(this.rejectReason, decode(""), decode(""));
    out.writeByte(constants.getValue(22), decode(""), decode(""));
    out.writeByte(constants.getValue(23), decode(""), decode(""));
    out.writeUInt32(5L, decode(""), decode(""));

    out.end();
  }

  ShutdownPacket(RequestHeader request, int rejectReason) {
    // Stores the request's association group id, which writeTo places in the header's call id
    // slot.
    this.callId = request.getAssocGroupId();
    this.rejectReason = rejectReason;
  }

  ShutdownPacket(PacketReader inputbuffer) throws IOException {
    inputbuffer.begin(decode(""));
    this.rejectReason = inputbuffer.readShort(decode(""), decode(""));
    // An EOFException here is swallowed: lastSeq stays 0 and the section is still closed below.
    try {
      inputbuffer.readByte(decode(""), decode(""));
      inputbuffer.readByte(decode(""), decode(""));
      this.lastSeq = inputbuffer.readUInt32(decode(""), decode(""));
    }
    catch (EOFException localEOFException)
    {
    }
    inputbuffer.end();
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String s) {
    char ac[] = s.toCharArray();
    int length = ac.length;
    for(int i = 0; i < length; i++) {
	char c;
	// Five-char XOR key chosen by i % 5; index 3 uses 'z'.
	switch(i % 5) {
	  case 0: // '\0'
	    c = '\037';
	  break;

	  case 1: // '\001'
	    c = '\006';
	  break;

	  case 2: // '\002'
	    c = ';';
	  break;

	  case 3: // '\003'
	    c = 'z';
	  break;

	  default:
	    c = 'F';
	  break;
	}
	
	ac[i] = (char)(ac[i] ^ c);
    }
    
    return new String(ac);
  }
}
