package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

final class ShutdownPacket implements RpcPacket
{
  long timestamp;
  int opNum;
  long lastSeq;

  void writeTo(PacketWriter out)
    throws IOException
  {
    out.begin(decode(""));

    IRpcCommonHeader irpccommonheader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    
    new RpcHeader(irpccommonheader.getValue(5), irpccommonheader.getValue(26), this.timestamp, 20).writeTo(out);
    out.writeShort(this.opNum, decode(""), decode(""));
    out.writeByte(irpccommonheader.getValue(22), decode(""), decode(""));
    out.writeByte(irpccommonheader.getValue(23), decode(""), decode(""));
    out.writeUInt32(5L, decode(""), decode(""));

    out.end();
  }

  ShutdownPacket(RequestHeader requestheader, int i) {
    this.timestamp = requestheader.getAssocGroupId();
    this.opNum = i;
  }

  ShutdownPacket(PacketReader inputbuffer) throws IOException {
    inputbuffer.begin(decode(""));
    this.opNum = inputbuffer.readShort(decode(""), decode(""));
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
