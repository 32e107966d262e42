/*
 * Holds an authentication message. The parsing constructor reads one of type 3 from a PacketReader
 * into the domain, user name, workstation, and the LM and NT response bytes. write emits a request
 * header followed by an auth section whose body comes from the AuthBase. Each begin on the reader
 * or writer is matched by an end, which nests named sections. authLength is known only after write
 * has run.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class PduMessage implements RpcConstantsRequester {
  byte[] ntResponse;
  byte[] lmResponse;
  String domain;
  String userName;
  String workstation;
  AuthBase auth;
  long authContextId;
  int authLength;

  int getAuthLength()
  {
    return this.authLength;
  }

  /**
   * Outbound form. The credential fields stay null here and are filled only by the parsing
   * constructor.
   */
  PduMessage(AuthBase auth, long authContextId)
  {
    this.auth = auth;
    this.authContextId = authContextId;
  }

  PduMessage(PacketReader inputBuffer, RpcHeader a_rpcHeader)
    throws IOException
  {
    // Three nested sections are opened, here and at the next two begin calls, and the three end
    // calls at the bottom close them.
    inputBuffer.begin(decodeString(""));
    byte[] padding = new byte[4];
    inputBuffer.readBytes(padding, decodeString(""));
    inputBuffer.begin(decodeString(""));
    inputBuffer.readUnsignedByte(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedByte(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedByte(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedByte(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));
    inputBuffer.begin(decodeString(""));
    byte[] signature = new byte[8];
    inputBuffer.readBytes(signature, decodeString(""));
    long messageType = inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));
    // For any other type the error is logged and parsing stops, leaving every string and response
    // field null.
    if (messageType != 3L) {
      Log.logError(Messages.translate(Messages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(messageType)));
      return;
    }

    // Each field descriptor holds a length, a second length and an offset. Only the first length
    // is kept, apart from the domain offset tested below.
    int lmResponseLength = inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));
    int ntResponseLength = inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));
    int domainLength = inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    long domainOffset = inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));
    int userNameLength = inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));
    int workstationLength = inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
    inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));

    // An offset of 52 means the trailing length and flags fields are absent
    boolean shortHeader = domainOffset == 52L;
    int trailerLength = 0;
    long flags = 0L;
    boolean singleByteStrings = true;
    if (shortHeader) {
      Log.log(3, decodeString(""));
    } else {
      trailerLength = inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
      inputBuffer.readUnsignedShort(decodeString(""), decodeString(""));
      inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));
      flags = inputBuffer.readUnsignedInt(decodeString(""), decodeString(""));
      // Flag bit 1 selects two-byte characters. The short form has no flags and so always reads
      // single-byte strings.
      singleByteStrings = (flags & 1L) == 0L;
    }

    // When this flag bit is set, 8 bytes ahead of the payload are read and discarded.
    if ((flags & 0x2000000L) != 0L) {
      inputBuffer.readString(8, decodeString(""));
    }

    // Strings and responses are read in sequence (domain, user, workstation, LM, NT) rather than
    // located by their offsets, so they must arrive in that order. For two-byte strings the byte
    // length is halved: a domain length of 12 gives 6 characters.
    this.domain = (singleByteStrings ? inputBuffer.readString(domainLength, decodeString("")) : inputBuffer.readUnicodeString(decodeString(""), domainLength / 2));
    this.userName = (singleByteStrings ? inputBuffer.readString(userNameLength, decodeString("")) : inputBuffer.readUnicodeString(decodeString(""), userNameLength / 2));
    this.workstation = (singleByteStrings ? inputBuffer.readString(workstationLength, decodeString("")) : inputBuffer.readUnicodeString(decodeString(""), workstationLength / 2));

    this.lmResponse = new byte[lmResponseLength];
    inputBuffer.readBytes(this.lmResponse, decodeString(""));
    this.ntResponse = new byte[ntResponseLength];
    inputBuffer.readBytes(this.ntResponse, decodeString(""));
    if (!shortHeader) {
      // The trailer is read only to advance the reader past it; its bytes are not kept.
      byte[] trailer = new byte[trailerLength];
      inputBuffer.readBytes(trailer, decodeString(""));
    }

    inputBuffer.end();
    inputBuffer.end();
    inputBuffer.end();
  }

  final void write(PacketWriter a_outputStream)
    throws IOException
  {
    a_outputStream.begin(decodeString(""));
    IRpcCommonHeader constants = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    RpcHeader rpcHeader = new RpcHeader(constants.getValue(8), 0, 0L);
    rpcHeader.writeTo(a_outputStream);
    // Eight zero bytes come before the auth section.
    a_outputStream.writeBytes(new byte[8], 0, 8, decodeString(""));
    a_outputStream.begin(decodeString(""));
    // The four bytes 10, 2, 0, 0 and the context id form the fixed part of the auth section, ahead
    // of the body.
    a_outputStream.writeUnsignedByte(10, decodeString(""), decodeString(""));
    a_outputStream.writeUnsignedByte(2, decodeString(""), decodeString(""));
    a_outputStream.writeUnsignedByte(0, decodeString(""), decodeString(""));
    a_outputStream.writeUnsignedByte(0, decodeString(""), decodeString(""));
    a_outputStream.writeUnsignedInt(this.authContextId, decodeString(""), decodeString(""));
    // authLength counts only what writeBody adds: a start at position 40 and an end at 120 gives
    // 80.
    int contentIndex = a_outputStream.position();
    this.auth.writeBody(a_outputStream);
    this.authLength = (a_outputStream.position() - contentIndex);
    a_outputStream.end();
    a_outputStream.end();
  }

  /**
   * XOR decoder with its own five constants, chosen by index modulo 5.
   */
  private static String decodeString(String str) {
    char aChar;
    int aInt;
    char[] aChar1 = str.toCharArray();
    int length = aChar1.length;
    for (int i = 0; i < length; i++) {
      switch (i % 5)
      {
      case 0:
        aChar = aChar1[i];
        aInt = '%';
        break;
      case 1:
        aChar = aChar1[i];
        aInt = '8';
        break;
      case 2:
        aChar = aChar1[i];
        aInt = '\r';
        break;
      case 3:
        aChar = aChar1[i];
        aInt = '6';
        break;
      default:
        aChar = aChar1[i];
        aInt = 'l';
      }
      aChar1[i] = ((char)(aChar ^ aInt));
    }
    return new String(aChar1);
  }
}
