package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

/**
* Universally Unique Identifier representation
* This class models DCE/COM UUIDs. It provides NDR encoding and decoding,
* as well as string conversion.
* @see com.lantelio.jintegra.PacketReader
* @see com.lantelio.jintegra.PacketWriter
*/
public final class Uuid {
  private int hash;

  private long timeLow;
  private int  timeMid;
  private int  timeHiAndVersion;
  private int  clockSeqHiAndReserved;
  private int  clockSeqLow;
  private int  node[] = null;
  private static int [] localNode=new int[6];
  private static String localNodeHex;
  private static Object counterLock=new Object();
  private static int counter=0; // 14-bit counter


  byte bytes[];
  static boolean legacyFormat;
  private String cachedString = null;

private static int parseHex(String hex, int begin, int end)
{
  return Integer.parseInt(hex.substring(begin,end),16);
}
  /** Constructor for instantiating a previously-saved UUID.
  * @param uuid A string representation of a Uuid
  */
  public Uuid(String uuid)
  {
    cachedString=uuid.toLowerCase().intern();
    hash=cachedString.hashCode();
  }

  /** Internal constructor that decodes an NDR-encoded UUID.
  * @param in The stream to decode on input
  */
  Uuid(PacketReader in)
  throws IOException
  {
    timeLow=in.readUnsignedInt(null,null);
    timeMid=in.readUnsignedShort(null,null);
    timeHiAndVersion=in.readUnsignedShort(null,null);
    clockSeqHiAndReserved=in.readUnsignedByte(null,null);
    clockSeqLow=in.readUnsignedByte(null,null);
    byte data[]=new byte[6];
    in.readBytes(data,null);
    ByteArrayInputStream nodeBytes=new ByteArrayInputStream(data);
    node=new int[6];
    int i=0;
    for (;i<node.length;i++) node[i]=nodeBytes.read();
    hash=toString().hashCode();
  }

  /** Internal constructor that reads a UUID from a data stream.
  * @param in The stream to decode on input
  */
  Uuid(DataInputStream in)
    throws IOException
  {
    timeLow=in.readInt() & 0xFFFFFFFFL;
    timeMid=in.readUnsignedShort();
    timeHiAndVersion=in.readUnsignedShort();
    clockSeqHiAndReserved=in.readUnsignedByte();
    clockSeqLow=in.readUnsignedByte();
    node=new int[6];
    for (int i=0;i<node.length;i++) node[i]=in.read();
    hash=toString().hashCode();
  }

  static byte[] bytesOf(String string)
  throws IOException
  {
    return (new Uuid(string)).getBytes();
  }

  byte[] getBytes()
  throws IOException
  {
    if (bytes==null) {
      PacketWriter nos=new PacketWriter(true,null);
      writeTo(nos);
      bytes= nos.toByteArray();
    }
    return bytes;
  }

  /** Default constructor that generates a new UUID from the current time and a counter */
  public Uuid()
  {
    // The current millisecond time fills the time fields and a 14-bit
    // counter fills the clock sequence fields.
    long now=System.currentTimeMillis();;
    int seq;
    synchronized(counterLock) {
      if (counter>=0x4000) counter=1;
      seq=counter++;
    }
    timeLow=(now & 0xFFFFFFFFL);
    timeMid=(int) (((now >>>32) & 0xFFFFl));
    timeHiAndVersion=(int) (((now >>>48) & 0xFFFl));
    timeHiAndVersion |=0x1000; // version 1 present
    clockSeqLow=seq &0xFF;
    clockSeqHiAndReserved=(seq >>> 8) & 0x3F;
    clockSeqHiAndReserved |=0x40; // marker bit
    node=localNode;
    hash=toString().hashCode();
  }
  private static String decodeString ( String codedString)
  {
    char[] chars= codedString.toCharArray ();
    int length= chars.length;
    for (int i= 0; i<length; i++) {
      char codedChar= chars[i];
      int xorValue;
      switch (i%5) {
        case     0:     xorValue  =  (int)0x4a;     break;
        case     1:     xorValue  =  (int)0x0b;     break;
        case     2:     xorValue  =  (int)0x7e;     break;
        case     3:     xorValue  =  (int)0x45;     break;
        default:     xorValue  =  (int)0x44;     break;
      }
      int normalValue= codedChar^xorValue;
      chars[i]= (char)normalValue;
    }
    return new String (chars);
  }
  static {
    byte[] bytes=null;
    try {
      bytes=InetAddress.getLocalHost().getAddress();
    } catch (Throwable t) {
      // we couldn't find the IP address, but we still need to generate a guid
      // without conflicting with another guid that we generate.
      Log.warning(Messages.translate(Messages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, t));
      bytes = new byte[6];
      new Random().nextBytes(bytes);
    }
      for (int i=0;i<bytes.length && i<6;i++)
    localNode[i]=bytes[i] & 0xFF;
    StringBuffer sb=new StringBuffer();
    for (int i=0;i<localNode.length;i++) {
      String s=localNode[i]<0x10?"":"";
      s+=Integer.toHexString(0xFF & localNode[i]);
      sb.append(s);
    }
    localNodeHex=sb.toString();
    legacyFormat=false;
    legacyFormat=Settings.useLegacyUuidFormat();
  }
  public String oldToString() {
    if (cachedString!=null) return cachedString;
    StringBuffer sb=new StringBuffer(36);
    StringBuffer tlow=new StringBuffer(Long.toHexString(timeLow));
    switch (tlow.length()) {
      case 0:
        break;
      case 1:
        tlow.insert(0,decodeString (""));
        break;
      case 2:
        tlow.insert(0,decodeString (""));
        break;
      case 3:
        tlow.insert(0,decodeString (""));
        break;
      case 4:
        tlow.insert(0,decodeString (""));
        break;
      case 5:
        tlow.insert(0,decodeString (""));
        break;
      case 6:
        tlow.insert(0,decodeString (""));
        break;
      case 7:
        tlow.insert(0,"");
        break;
    }
    sb.append(tlow+"");
    StringBuffer tmid=new StringBuffer(Integer.toHexString(timeMid));
    switch (tmid.length()) {
      case 0:
        break;
      case 1:
        tmid.insert(0,decodeString (""));
        break;
      case 2:
        tmid.insert(0,decodeString (""));
        break;
      case 3:
        tmid.insert(0,"");
        break;
    }
    sb.append(tmid+"");
    StringBuffer thi=new StringBuffer(Integer.toHexString(timeHiAndVersion));
    switch (thi.length()) {
      case 0:
        break;
      case 1:
        thi.insert(0,decodeString (""));
        break;
      case 2:
        thi.insert(0,decodeString (""));
        break;
      case 3:
        thi.insert(0,"");
        break;
    }
    sb.append(thi+"");
    StringBuffer ch=new StringBuffer(Integer.toHexString(clockSeqHiAndReserved));
    switch (ch.length()) {
      case 0:
        break;
      case 1:
        ch.insert(0,"");
        break;
    }
    sb.append(ch);
    StringBuffer cl=new StringBuffer(Integer.toHexString(clockSeqLow));
    switch (cl.length()) {
      case 0:
        break;
      case 1:
        cl.insert(0,"");
        break;
    }
    sb.append(cl+"");
    if (node==localNode) {
      sb.append(localNodeHex);
    } else {
      for (int i=0;i<node.length;i++) {
        String s=node[i]<0x10?"":"";
        s+=Integer.toHexString(0xFF & node[i]);
        sb.append(s);
      }
    }
    cachedString=(sb.toString()).intern(); // optimize comparisons
    return cachedString;
  }
  /** Returns this Uuid as a String */
  public String toString() {

    if (cachedString!=null) return cachedString;
    if (legacyFormat) return oldToString();

    char []ca2=new char[36];
    char []ca3=Long.toHexString(timeLow).toCharArray();
    System.arraycopy(ca3,0,ca2,8-ca3.length,ca3.length);

    char []ca4=Integer.toHexString(timeMid).toCharArray();
    System.arraycopy(ca4,0,ca2,13-ca4.length,ca4.length);

    char []ca5=Integer.toHexString(timeHiAndVersion).toCharArray();
    System.arraycopy(ca5,0,ca2,18-ca5.length,ca5.length);

    char []ca6=Integer.toHexString(clockSeqHiAndReserved).toCharArray();
    System.arraycopy(ca6,0,ca2,21-ca6.length,ca6.length);

    char []ca7=Integer.toHexString(clockSeqLow).toCharArray();
    System.arraycopy(ca7,0,ca2,23-ca7.length,ca7.length);

    if (node==localNode) {
      char []ca8=Uuid.localNodeHex.toCharArray();
      System.arraycopy(ca8,0,ca2,24,ca8.length);
    } else {
      StringBuffer sb=new StringBuffer();
      for (int i=0;i<node.length;i++) {
        String s=node[i]<0x10?"":"";
        s+=Integer.toHexString(0xFF & node[i]);
        sb.append(s);
      }
      char []ca8=sb.toString().toCharArray();
      System.arraycopy(ca8,0,ca2,24,ca8.length);
    }
    cachedString=new String(ca2).intern(); // optimize comparisons
    return cachedString;
  }

  /** Internal method that handles NDR encoding for UUIDs.
  * @param out The stream to encode on output.
  */
  final void writeTo(PacketWriter out)
  throws IOException
  {
    int i=0;
    if (node==null) {
      timeLow=Long.valueOf(cachedString.substring(0,8),16);
      timeMid=parseHex(cachedString,9,13);
      timeHiAndVersion=parseHex(cachedString,14,18);
      clockSeqHiAndReserved=parseHex(cachedString,19,21);
      clockSeqLow=parseHex(cachedString,21,23);
      node=new int[6];
      for (int j=0;j<node.length;j++) {
        node[j]=parseHex(cachedString,24+j*2,24+j*2+2);
      };
    }
    out.writeUnsignedInt(timeLow,null,null);
    out.writeUnsignedShort(timeMid,null,null);
    out.writeUnsignedShort(timeHiAndVersion,null,null);
    out.writeUnsignedByte(clockSeqHiAndReserved,null,null);
    out.writeUnsignedByte(clockSeqLow,null,null);
    for (;i<node.length;i++) out.writeUnsignedByte(node[i],null,null);
  }

  /** Hash code is strictly based on {@link #toString()} */
  public int hashCode()
  {
    return hash;
  }

  /** Compares this UUID, for equality, to another UUID.
  * Note that a string comparison is done, not a bitwise.
  * @param o The UUID to compare
  */
  public boolean equals(Object o)
  {
    return o instanceof Uuid && ((Uuid)o).cachedString==cachedString;
  }
}
