/*
 * A bind acknowledgement that keeps BindAckPacket's encoding and decoding but takes its packet
 * type from constant 7 and has its own header name. When a trailer is present, decoding reads only
 * the trailer's fixed fields and context id.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class AuthBindAckPacket extends BindAckPacket
{
  int getPacketType() {
    return ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(7);
  }

  String getHeaderName() {
    return decode2("");
  }

  AuthBindAckPacket(BindPacket request, long assocGroupId, String secondaryAddress) {
    super(request, assocGroupId, secondaryAddress);
  }

  /**
   * Passes a null AuthBase upward, which works only because readBody below never touches it.
   */
  AuthBindAckPacket(PacketReader in, RpcHeader header) throws IOException {
    super(in, header, null);
  }

  /**
   * Left empty so that readAuth consumes the four leading bytes and the context id and then stops,
   * instead of calling authbase.read.
   */
  void readBody(PacketReader paramInputBuffer, AuthBase authbase)
    throws IOException
  {
  }

  // XOR-decodes an obfuscated string literal
  private static String decode2(String s) {
    char ac[] = s.toCharArray();
    int length = ac.length;
    for(int i = 0; i < length; i++) {
	char c;
	// The XOR key repeats every five chars and is picked by i % 5. For example, index 7 gives 7 %
	// 5 = 2, so that char is XORed with '\026'. Applying the same pass twice restores the input.
	switch(i % 5) {
	  case 0: // '\0'
	    c = 'a';
	  break;

	  case 1: // '\001'
	    c = 'h';
	  break;

	  case 2: // '\002'
	    c = '\026';
	  break;

	  case 3: // '\003'
	    c = '1';
	  break;

	  default:
	    c = '\037';
	  break;
	}
	
	ac[i] = (char)(ac[i] ^ c);
    }
    
    return new String(ac);
  }
}
