/*
 * Holds one endpoint's string bindings (type tag plus text) and security bindings (authentication
 * service, authorization service, principal name) in fixed-capacity parallel arrays, and converts
 * them to and from the block layout of PacketReader and PacketWriter. The first network-address
 * binding read from a packet, or the latest one added, becomes the key, and equals and hashCode
 * use only that key. Each mutator clears the cached toString text. A cursor lets callers walk the
 * network addresses one at a time, starting again after resetCursor.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.Serializable;

final class InstanceInfo implements Serializable {

    static final int MAX_PORT_VALUE         = 0xffff;

    // String binding types
    static final int TAG_NETWORK_ADDRESS        = 7;
    static final int TAG_NCADG_IP_UDP      = 8;
    static final int TAG_NCACN_DNET_NSP    = 4;
    static final int TAG_NCACN_SPX         = 12;
    static final int TAG_NCACN_NB_IPX      = 13;
    static final int TAG_NCADG_IPX         = 14;
    static final int TAG_NCACN_NB_NB       = 18;
    static final int TAG_NCACN_HTTP        = 31;

    // Authentication service
    static final int AUTHN_SERVICE_WINNT   = 10;

    // Maximum bindings in either the string or security section
    private static final int MAX_BINDINGS = 255;

    /**
     * Set only from a TAG_NETWORK_ADDRESS binding, possibly with the port appended, so an instance
     * with no such binding keeps it null, and getPort, equals and hashCode need it to be non-null.
     */
    private String key;
    /**
     * Cleared by setPort and both add methods so that the next toString call rebuilds the text
     * from the current bindings.
     */
    private String cachedString = null;
    /**
     * Holds the index of the last binding returned, and -1 means before the first one; the reading
     * constructor sets it to the first network address, so that address is skipped unless
     * resetCursor is called first.
     */
    private int cursor = -1;

    /**
     * A value of -1 means no port is known; getPort then throws unless the key itself carries the
     * port.
     */
    private int port = -1;

    /**
     * Entries 0 to stringCount-1 of stringTypes and stringValues describe the same binding; the
     * slots after that keep type 0 and a null value.
     */
    private int      stringCount  = 0;
    private int[]    stringTypes  = new int[MAX_BINDINGS];
    private String[] stringValues = new String[MAX_BINDINGS];

    private int      securityCount  = 0;
    private int[]    authnServices  = new int[MAX_BINDINGS];
    private int[]    authzServices  = new int[MAX_BINDINGS];
    private String[] principalNames = new String[MAX_BINDINGS];


    /**
     * Builds the text once and returns the same String until a mutator clears cachedString.
     */
    public String toString() 
    {

      StringBuffer sb;
      if(cachedString != null)
        return cachedString;

      sb = new StringBuffer();
      sb.append(decrypt(""));
      for(int i = 0; i < stringCount; i++)
      {
        if(i != 0)
          sb.append(decrypt(""));

        //
        // Add the protocol sequence.
        //
        sb.append(decrypt(""));
        sb.append(Integer.toHexString(stringTypes[i]));

        sb.append(decrypt(""));
        sb.append(stringValues[i]);
        sb.append("");
      } 
      sb.append(decrypt(""));

      int secCount = securityCount;
      for(int i = 0; i < secCount; i++)
      {
        if(i != 0)
          sb.append(decrypt(""));

        sb.append(decrypt("")). append(Integer.toHexString(authnServices[i]));

        sb.append(decrypt("")). append(Integer.toHexString(authzServices[i]));

        sb.append(decrypt(""));

        sb.append(principalNames[i]);

        sb.append("");
      }
      sb.append("");

      cachedString = sb.toString();
      return cachedString;
    }

    /**
     * Compares keys only, so two instances with different security bindings can be equal; an
     * argument of another type makes the cast throw ClassCastException.
     */
    public boolean equals(Object obj)
    {
      InstanceInfo that = (InstanceInfo)obj;
      if(that == null)
          return false;

      return key.equals(that.key);
    }


    public int hashCode()
    {
      return key.hashCode();
    }


    void resetCursor()
    {
        cursor = -1;
    }


    /**
     * Scans the whole array capacity rather than stringCount, which is harmless because unused
     * slots hold type 0 and never match tag 7; returns null once the scan passes the end.
     */
    String nextNetworkAddress()
    {
        for(cursor++; cursor < stringValues.length; cursor++)
          {
            if(stringTypes[cursor] == TAG_NETWORK_ADDRESS)
              {
                String value = stringValues[cursor]; 
                int pos = value.indexOf("");
                if(pos == -1)
                    return value;
                else
                    return value.substring(0, pos);
              }
          }

        return null;
    }


    String getKey()
    {
        return key;
    }


    String getHost()
    {
        if (key == null)
            return null;

        int pos = key.indexOf("");
        if (pos == -1)
            return key;
        
        return key.substring(0, pos);
    }

    /**
     * The port is appended to the key only when the key does not already contain one, so calling
     * this twice does not append it a second time.
     */
    void setPort(int p)
    {
        port = p;
        cachedString = null;

        if (key == null)
            return;

        int pos = key.indexOf("");
        if(pos == -1 && port != -1)
            key += "" + port + "";
    }

    /**
     * Prefers the port embedded in the key and falls back to the port field.
     */
    int getPort()
    {
        int pos = key.indexOf("");
        if (pos == -1)
        {
            if(port == -1)
            {
              throw new RuntimeException(decrypt("") + this);    
            }
            else
            {
              return port;    
            }
        }
        else
        {
            int pos2 = key.indexOf("");
            return Integer.parseInt(key.substring(pos + 1, pos2));
        }
    }
 


    InstanceInfo()
    {
    }



    /**
     * No bounds check, so a 256th call indexes past MAX_BINDINGS and throws
     * ArrayIndexOutOfBoundsException.
     */
    void addSecurityBinding(int authnService, int authzService, String principalName)
    {
        authnServices[securityCount] = authnService;
        authzServices[securityCount] = authzService;
        principalNames[securityCount] = principalName;
        securityCount++;
        cachedString = null;
    }



    /**
     * Each network-address binding replaces the key, so here the last one added wins, whereas the
     * reading constructor keeps the first.
     */
    void addStringBinding(int type, String value)
    {
        if(type == TAG_NETWORK_ADDRESS)
          {
            key = value; 
            int pos = this.key.indexOf("");

            if(pos == -1 && port != -1)
                this.key += "" + port + "";
          }
        stringTypes[stringCount] = type;
        stringValues[stringCount] = value;
        stringCount++;
        cachedString = null;
    }



    /**
     * Counts two header words, then for each string binding its type word, its characters and a
     * terminator, and for each security binding two service words, its characters and a
     * terminator; for example, one binding "abc" and one principal "xy" give 4 + 5 + 5 = 14.
     */
    int getEncodedLength()
    {
        int len = 2;
        len += 2;
        for (int i = 0; i < stringCount; i++)
          {
            len += 1+stringValues[i].length()+1;
          }
        int secCount = securityCount;
        for (int i = 0; i < secCount; i++)
          {
            len += 2+principalNames[i].length()+1;
          }
        return  len;
    }

    /**
     * Adds one for the word that ends the string table, so a single binding "abc" gives 5 + 1 = 6.
     */
    private int getStringsLength()
    {
        int len = 0;
        for (int i = 0; i < stringCount; i++)
          {
            len += 1+stringValues[i].length()+1;
          }
        return  len + 1;
    }


 	/**
 	 * Reads the string and security bindings from a string array structure.
 	 * 
 	 * @param r The reader to read the data from.
 	 * @exception IOException if reading fails.
 	 */
    InstanceInfo(PacketReader r) throws IOException
    {
        r.startBlock(decrypt(""));
        int entryCount = r.readWord(decrypt(""), decrypt(""));
        int securityOffset = r.readWord(decrypt(""), decrypt(""));
        // Both header counts are doubled so they can be compared against reader positions, and
        // they give the end of the string table and the end of the whole array.
        int stringsEnd = r.getPosition()+securityOffset*2-3;
        int securityEnd    = r.getPosition()+entryCount*2-2;

        while(r.getPosition() < stringsEnd-2)
        {
            r.startBlock(decrypt(""));
            stringTypes[stringCount] = r.readWord(decrypt(""), decrypt(""));

            stringValues[stringCount] = r.readWideString(decrypt(""));

            if(stringTypes[stringCount] == TAG_NETWORK_ADDRESS && this.key == null)
            {
              //
              // Use the first network address as the key.
              //
              cursor = stringCount;
              key = stringValues[stringCount];
              int pos = this.key.indexOf("");
              if(pos == -1 && port != -1)
                  this.key += "" + port + "";

            }

            stringCount++;
            // Throws on reaching 255 entries, before any write past the array, so at most 254
            // string bindings are kept from a packet.
            if(stringCount == MAX_BINDINGS)
                throw new RuntimeException(Messages.TOO_MANY_STRING_BINDINGS);

            r.endBlock();
        }
        // Consumes the zero word that writeTo places between the string and security tables.
        r.readWord(decrypt(""), decrypt(""));
        while(r.getPosition() < securityEnd-2)
        {

            r.startBlock(decrypt(""));
            
            authnServices[securityCount] = r.readWord(decrypt(""), decrypt(""));
            authzServices[securityCount] = r.readWord(decrypt(""), decrypt(""));
            principalNames[securityCount] = r.readWideString(decrypt(""));

            securityCount++;
            if(securityCount == MAX_BINDINGS)
                throw new RuntimeException(Messages.TOO_MANY_SECURITY_BINDINGS);

            r.endBlock();
        }

        // Consumes the zero word that ends the security table.
        r.readWord(decrypt(""), decrypt(""));
        r.endBlock();
    }

    void writeTo(PacketWriter w) throws IOException
    {
        w.startBlock(decrypt(""));
        
        // With no string bindings, only a zero value is written and any security bindings are left
        // out.
        if (stringCount == 0) {
            // We don't have any bindings to send
            w.writeLongAsInt(0L, decrypt(""), decrypt(""));
            w.endBlock();
            return;
        }
        // The header gives the total length minus two, then the length of the string table, which
        // is what the reading constructor uses to find both table ends.
        w.writeWord(getEncodedLength()-2, decrypt(""), decrypt("") );
        w.writeWord(getStringsLength(), decrypt(""), decrypt(""));
        for (int i = 0; i < stringCount; i++)
          {
            w.startBlock(decrypt(""));
            w.writeWord(stringTypes[i], decrypt(""), decrypt(""));
            w.writeWideString(stringValues[i]+"", decrypt(""));
            w.endBlock();
          }
        //
        // End the string table.
        //
        w.writeWord(0, decrypt(""), decrypt(""));
        
        for (int i = 0; i < securityCount; i++)
          {
            w.startBlock(decrypt(""));
            w.writeWord(authnServices[i], decrypt(""), decrypt(""));
            w.writeWord(authzServices[i], decrypt(""), decrypt(""));
            w.writeWideString(principalNames[i]+"", decrypt(""));
            w.endBlock();
          }
        //
        // End the security table.
        //
        w.writeWord(0, decrypt(""), decrypt(""));
        
        w.endBlock();
   }


    /**
     * Decodes an obfuscated string by XOR with a five-character key.
     *
     * @param s String to decode
     *
     * @return  the decoded string
     */
    private static String decrypt(String s) {
        char c[] = s.toCharArray();
        for(int i=0, j=c.length; i<j; i++) {
            c[i] ^= new int[] { '.', 'x', '\'', ' ', '[', }[ i % 5 ];
        }
        return new String(c);
    }
}
