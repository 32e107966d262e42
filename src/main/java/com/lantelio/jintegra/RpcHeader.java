package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

final class RpcHeader
  implements RpcPacket
{
  private int packetType;
  private int flags;
  private int fragLength = 72;
  private int authLength;
  private long callId;
  private static final int AUTH_LENGTH_OFFSET = 10;
  private static final int FLAGS_INDEX = 3;
  private static final int FRAG_LENGTH_OFFSET = 8;
  private static final int FRAG_FLAGS_INDEX = 4;
  private static final int CALL_ID_OFFSET = 12;
  private byte[] padding = new byte[0];

  boolean isFlagSet()
  {
    IRpcCommonHeader irpccommonheader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    return (this.flags & irpccommonheader.getValue(27)) == irpccommonheader.getValue(27);
  }

  static boolean isLastFragment(byte[] paramArrayOfByte) throws IOException
  {
    return (paramArrayOfByte[3] & ((IRpcCommonHeader)InternalInstanciator.getObj(new FragmentFlagHeader())).getValue(27)) != 0;
  }

  static boolean hasAuthVerifier(byte[] paramArrayOfByte) {
    if (paramArrayOfByte.length < 4) {
      int i = 1;
    }
    return (paramArrayOfByte[4] & 0xF0) != 0;
  }

  static byte readPacketType(byte[] paramArrayOfByte) throws IOException {
    return paramArrayOfByte[2];
  }

  static int readFragLength(byte[] paramArrayOfByte, boolean paramBoolean) throws IOException
  {
    ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramArrayOfByte, 8, 2);
    return new PacketReader(paramBoolean, localByteArrayInputStream, null).readShort(null, null);
  }

  static long readCallId(byte[] paramArrayOfByte, boolean paramBoolean) throws IOException
  {
    return PacketReader.decodeUInt32(paramBoolean, paramArrayOfByte, 12);
  }

  static boolean hasPendingFlag(byte[] paramArrayOfByte) throws IOException {
    IRpcCommonHeader localIRpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(new PendingFlagHeader());
    
    return (paramArrayOfByte[3] & localIRpcCommonHeader.getValue(25)) != 0;
  }

  static void writeFragLength(byte[] paramArrayOfByte, int paramInt1, int paramInt2, boolean paramBoolean) throws IOException
  {
    PacketWriter localNdrOutputStream = new PacketWriter(paramBoolean, null);
    localNdrOutputStream.writeShort(paramInt1, null, null);
    localNdrOutputStream.writeShort(paramInt2, null, null);
    byte[] arrayOfByte = localNdrOutputStream.toByteArray();
    System.arraycopy(arrayOfByte, 0, paramArrayOfByte, 8, 2);
    System.arraycopy(arrayOfByte, 2, paramArrayOfByte, 10, 2);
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

  RpcHeader(int paramInt1, int paramInt2, long paramLong) throws IOException {
    this(paramInt1, paramInt2, paramLong, 0, 0);
  }

  RpcHeader(int paramInt1, int paramInt2, long paramLong, int paramInt3) throws IOException
  {
    this(paramInt1, paramInt2, paramLong, paramInt3, 0);
  }

  RpcHeader(int paramInt1, int paramInt2, long paramLong, int paramInt3, int paramInt4) throws IOException
  {
    this.packetType = paramInt1;
    this.flags = paramInt2;
    this.fragLength = paramInt3;
    this.authLength = paramInt4;
    this.callId = paramLong;
  }

  final void writeTo(PacketWriter paramNdrOutputStream)
    throws IOException
  {
    paramNdrOutputStream.begin(decode(""));
    IRpcCommonHeader localIRpcCommonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    
    paramNdrOutputStream.writeByte(localIRpcCommonHeader.getValue(22), decode(""), decode(""));
    paramNdrOutputStream.writeByte(localIRpcCommonHeader.getValue(23), decode(""), decode(""));
    paramNdrOutputStream.writeByte(this.packetType, decode(""), decode(""));
    paramNdrOutputStream.writeByte(this.flags, decode(""), decode(""));
    paramNdrOutputStream.writeBytes(this.padding, 0, 4, decode(""));
    paramNdrOutputStream.writeShort(this.fragLength, decode(""), decode(""));
    paramNdrOutputStream.writeShort(this.authLength, decode(""), decode(""));
    
    if (this.packetType != localIRpcCommonHeader.getValue(8))
    {
      paramNdrOutputStream.writeUInt32(this.callId, decode(""), decode(""));
    }
    paramNdrOutputStream.end();
  }

  RpcHeader(PacketReader in) throws IOException {
    in.begin(decode(""));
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
