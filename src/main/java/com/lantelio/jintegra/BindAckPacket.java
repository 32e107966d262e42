/*
 * Builds and parses the acknowledgement of a bind request. The outgoing constructor copies the
 * syntax, fragment sizes, call id, auth context and flags from the request header. writeTo then
 * emits the common header, fragment sizes, association group, secondary address and one
 * presentation result. When the request carried auth data it also adds a trailer whose length is
 * measured after writing. The reading constructor consumes the same layout, accepts only a single
 * accepted result, and hands any trailer to readAuth, which defers the body to the overridable
 * readBody.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

class BindAckPacket implements RpcPacket
{
  /**
   * Used only as the initial nonzero authLength when the request carried auth data. writeTo
   * replaces it with the measured trailer size.
   */
  private static final int FRAG_HEADER_LENGTH = 40;
  boolean authenticated = false;
  String secondaryAddress;
  Uuid transferSyntax;
  int transferSyntaxVersion;
  long authContextId;
  long assocGroupId;
  int maxXmitFrag;
  int maxRecvFrag;
  long callId;
  /**
   * A nonzero value is what makes writeTo append the auth trailer.
   */
  int authLength;
  long negotiatedFlags;
  String authToken;
  /**
   * Shared by all instances and used only when no challenge came from the authentication server.
   */
  static Random random = new SecureRandom();
  byte[] clientChallenge;
  /**
   * Read once when the class loads. A null value skips the server exchange in writeTo.
   */
  private static String authenticationServer = Settings.getAuthenticationServer();
  NTLMAuthenticate ntlmAuth;

  final int getAuthLength()
  {
    return this.authLength;
  }

  boolean isAuthenticated() {
    return this.authenticated;
  }

  long getAssocGroupId() {
    return this.assocGroupId;
  }

  long getAuthContextId() {
    return this.authContextId;
  }

  int getMaxXmitFrag() {
    return this.maxXmitFrag;
  }

  void writeTo(PacketWriter out) throws IOException {
    // Becomes 1 when the bit with value 4 is set in negotiatedFlags. This selects the longer
    // trailer layout below.
    int targetRequested = 0;
    out.begin(getHeaderName());
    IRpcCommonHeader constants = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    
    // The three-argument RpcHeader constructor writes zero fragment and auth lengths. This method
    // does not patch them.
    new RpcHeader(getPacketType(), constants.getValue(26), this.callId).writeTo(out);
    out.writeShort(this.maxXmitFrag, decode(""), decode(""));
    out.writeShort(this.maxRecvFrag, decode(""), decode(""));
    out.writeUInt32(this.assocGroupId, decode(""), decode(""));
    out.begin(decode(""));
    // The length is written before the characters, so a null secondaryAddress fails here with a
    // NullPointerException.
    out.writeShort(this.secondaryAddress.length(), decode(""), decode(""));
    out.writeString(this.secondaryAddress, decode(""));
    out.end();
    out.setAligned(true);

    // Pads past the variable-length address so the result list starts on a 4-byte boundary. The
    // reading constructor aligns at the same point.
    out.align(4);

    out.begin(decode(""));
    // Result count 1; the reading constructor rejects any other count.
    out.writeByte(1, decode(""), decode(""));
    out.writeByte(0, decode(""), decode(""));
    out.writeShort(0, decode(""), decode(""));
    out.begin(decode(""));
    // Result and reason 0. A reader that sees a nonzero result logs it and throws.
    out.writeShort(0, decode(""), decode(""));
    out.writeShort(0, decode(""), decode(""));
    out.begin(decode(""));
    out.writeUuid(this.transferSyntax, decode(""));
    out.writeUInt32(this.transferSyntaxVersion, decode(""), decode(""));

    out.end();
    out.end();
    out.end();
    if ((this.negotiatedFlags & 4L) != 0L) {
      targetRequested = 1;
    }

    if (this.authLength != 0)
    {
      // Any failure while talking to the authentication server is logged and swallowed. authToken
      // then stays empty and the random challenge below may be used.
      try {
        this.authToken = "";
        if (authenticationServer != null)
        {
          this.ntlmAuth = new NTLMAuthenticate(authenticationServer);

          this.clientChallenge = this.ntlmAuth.negotiate();

          this.authToken = this.ntlmAuth.getServerName();
        }
      } catch (Exception e) {
        Log.log(Messages.translate(Messages.INITIALIZING_AUTH_EXCEPTION, e));
      }

      out.begin(decode(""));
      out.writeByte(10, decode(""), decode(""));
      out.writeByte(2, decode(""), decode(""));

      out.writeByte(0, decode(""), decode(""));
      out.writeByte(0, decode(""), decode(""));
      out.writeUInt32(this.authContextId, decode(""), decode(""));

      // Marks where the measured trailer begins. The four single bytes and the context id written
      // just above are not counted in authLength.
      int authStart = out.getPosition();
      out.writeString(decode(""), decode(""));
      out.align(4);

      out.writeUInt32(2L, decode(""), decode(""));
      if (targetRequested != 0) {
        out.writeShort(this.authToken.length(), decode(""), decode(""));
        out.writeShort(this.authToken.length(), decode(""), decode(""));
        out.writeUInt32(48L, decode(""), decode(""));
        // Sets the 0x10000 bit and clears bit 0; for example, flags 0x5 become 0x10004.
        out.writeUInt32((this.negotiatedFlags | 0x10000L) & ~1L, decode(""), decode(""));
      }
      else
      {
        out.writeShort(0, decode(""), decode(""));
        out.writeShort(0, decode(""), decode(""));
        out.writeUInt32(40L, decode(""), decode(""));
        out.writeUInt32(this.negotiatedFlags, decode(""), decode(""));
      }

      // Reached when the server was not configured or negotiate did not return.
      if (this.clientChallenge == null) {
        this.clientChallenge = new byte[8];
        random.nextBytes(this.clientChallenge);
      }

      out.writeBytes(this.clientChallenge, 0, 8, decode(""));
      // Writes a new zero-filled 8-byte array as the second field. Because it also replaces
      // clientChallenge, the field holds zeros after writeTo rather than the challenge sent.
      this.clientChallenge = new byte[8];
      out.writeBytes(this.clientChallenge, 0, 8, decode(""));

      if (targetRequested != 0) {
        out.writeUInt32(0L, decode(""), decode(""));
        // For example, an authToken of length 6 writes 48 + 6 = 54 here.
        out.writeUInt32(48L + this.authToken.length(), decode(""), decode(""));
        out.writeString(this.authToken, decode(""));
      }

      out.end();
      // Replaces the constructor's placeholder with the real byte count. After the 4-byte
      // alignment, the layout without a target is 4+2+2+4+4+8+8 = 32 bytes.
      this.authLength = (out.getPosition() - authStart);
    }

    out.end();
  }

  int getPacketType() {
    return ((IRpcCommonHeader)InternalInstanciator.getObj(this)).getValue(4);
  }

  String getHeaderName() {
    return decode("");
  }

  /**
   * authLength stays 0 when the request had no auth data, and that suppresses the trailer in
   * writeTo.
   */
  BindAckPacket(RequestHeader header, long assocGroupId, String secondaryAddress) {
    this.transferSyntax = header.getSyntaxId();
    this.transferSyntaxVersion = header.getSyntaxVersion();
    this.maxXmitFrag = header.getMaxXmitFrag();
    this.maxRecvFrag = header.getMaxRecvFrag();
    this.callId = header.getCallId();
    this.assocGroupId = assocGroupId;
    this.secondaryAddress = secondaryAddress;
    this.authContextId = header.getAuthCtxId();
    this.negotiatedFlags = header.getNegotiateFlags();
    if (header.getAuthLengthValue() != 0)
      this.authLength = FRAG_HEADER_LENGTH;
  }

  BindAckPacket(PacketReader paramInputBuffer, RpcHeader paramRpcHeader, AuthBase paramAuthBase)
    throws IOException
  {
    paramInputBuffer.begin(getHeaderName());
    this.maxXmitFrag = paramInputBuffer.readShort(decode(""), decode(""));
    this.maxRecvFrag = paramInputBuffer.readShort(decode(""), decode(""));
    this.assocGroupId = paramInputBuffer.readUInt32(decode(""), decode(""));
    paramInputBuffer.begin(decode(""));
    int addressLength = paramInputBuffer.readShort(decode(""), decode(""));
    // The address is read only to advance past it, so secondaryAddress is left unset here. The
    // transfer syntax further down is also read and discarded.
    paramInputBuffer.readString(addressLength, decode(""));
    paramInputBuffer.end();
    paramInputBuffer.align(4);
    paramInputBuffer.begin(decode(""));

    int resultCount = paramInputBuffer.readByte(decode(""), decode(""));
    paramInputBuffer.readByte(decode(""), decode(""));
    paramInputBuffer.readShort(decode(""), decode(""));
    if (resultCount != 1) {
      // Unchecked, so it propagates out of the constructor without being declared.
      throw new RuntimeException(Messages.translate(Messages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT, Integer.toString(resultCount)));
    }

    paramInputBuffer.begin(decode(""));
    int result = paramInputBuffer.readShort(decode(""), decode(""));
    int reason = paramInputBuffer.readShort(decode(""), decode(""));
    if (result != 0) {
      Log.log(Messages.translate(Messages.EXPECTED_ACCEPTANCE_BUT_GOT, result, reason));

      throw new RuntimeException(Messages.translate(Messages.EXPECTED_ACCEPTANCE_BUT_GOT, result, reason));
    }

    paramInputBuffer.begin(decode(""));
    paramInputBuffer.readUuid(decode(""), decode(""));
    paramInputBuffer.readUInt32(decode(""), decode(""));

    paramInputBuffer.end();
    paramInputBuffer.end();
    paramInputBuffer.end();

    // Uses the common header's auth length, not a field of this packet. The outer end() that
    // follows closes the section opened with getHeaderName after any trailer.
    if (paramRpcHeader.getAuthLength() != 0)
      readAuth(paramInputBuffer, paramAuthBase);
    paramInputBuffer.end();
  }

  void readAuth(PacketReader in, AuthBase authbase) throws IOException
  {
    // Skips four single bytes and keeps only the context id before handing off to readBody.
    in.begin(decode(""));
    in.readByte(decode(""), decode(""));
    in.readByte(decode(""), decode(""));
    in.readByte(decode(""), decode(""));
    in.readByte(decode(""), decode(""));
    this.authContextId = in.readUInt32(decode(""), decode(""));
    readBody(in, authbase);

    in.end();
  }

  void readBody(PacketReader inputbuffer, AuthBase authbase) throws IOException {
    // Throws NullPointerException if authbase is null, unless a subclass overrides this method.
    authbase.read(inputbuffer);
  }

  // XOR-decodes an obfuscated string literal
  private static String decode(String s) {
    char ac[] = s.toCharArray();
    int length = ac.length;
    for(int i = 0; i < length; i++) {
	char c;
	// Same XOR pass as elsewhere but with its own five-char key. Index 9 gives 9 % 5 = 4, so that
	// char is XORed with 'm'.
	switch(i % 5) {
	  case 0: // '\0'
	    c = '_';
	  break;

	  case 1: // '\001'
	    c = 'N';
	  break;

	  case 2: // '\002'
	    c = '#';
	  break;

	  case 3: // '\003'
	    c = '1';
	  break;

	  default:
	    c = 'm';
	  break;
	}
	
	ac[i] = (char)(ac[i] ^ c);
    }
    
    return new String(ac);
  }
}
