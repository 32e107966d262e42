package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.util.Date;
import java.util.GregorianCalendar;

/*
 * This class performs the basic transformations for creating and verifying a
 * license key.
 */
public class LicenseKey {
    private String key = null;        // Generated key
    private String passphrase = null; // Needed to generate/verify
    
    // Fields contained within the key.
    private String serialNumber = null; // Content
    private Date date = null;           // Date encoded in the key
    private int nonce = -1;             // Random
    
    // Constants
    private static final String EMPTY_STRING = "";
    
    /*
     * Create a LicenseKey from the String provided.
     */
    public LicenseKey(String key, String passphrase) throws Exception {
        this.key = key;
        
        this.passphrase = passphrase;
        
        if(this.verify()) {
            this.parse();
        }
    }
    
    /*
     * Create a new key.
     */
    public LicenseKey() {        
    }
    
    /*
     * Create a LicenseKey based on the serial number and passphrase supplied
     * (used a to generate/verify the key) using the current date and a nonce
     * generated using Math.random().
     */
    public static LicenseKey create(String serialNumber, String passphrase) throws Exception {        
        return create(serialNumber, new Date(), passphrase);
    }
    
    /* 
     * Create a LicenseKey based on the serial number, date and passphrase 
     * supplied (used a to generate/verify the key) using a nonce generated 
     * using Math.random().
     */
    public static LicenseKey create(String serialNumber, Date date, String passphrase) throws Exception {
        byte[] bytes = new byte[13];
        
        int index = 0;
        
        /** 1) 7 characters of serial number packed into 5 bytes */
        
        // Allow lowercase characters.
        serialNumber = serialNumber.toUpperCase();
        
        byte[] serial = serialNumber.getBytes();
        
        for(int i = 0; i < serialNumber.length(); i++) {
            // Characters outside A-Z are replaced with '_', except for spaces,
            // which are kept and packed as 0x1A.
            if(serial[i] < 'A') { 
                if(serial[i] != ' ') {
                    serial[i] = '_';
                }
            }
            
            if(serial[i] > 'Z') {
                serial[i] = '_';
            }
        }
        
        serialNumber = new String(serial);
        
        // Give the serial number a 7 character minimum so that 7 characters
        // can always be packed.
        if(serialNumber.length() < 7) {
            String tempSerialNumber = serialNumber;
             
            for(int i = 0; i < 7 - serialNumber.length(); i++) {
                tempSerialNumber = tempSerialNumber + " ";
            }
            
            serialNumber = tempSerialNumber;    
        }  
        
        byte[] packed = new byte[5];
        
        pack(serialNumber, packed, 7);
        
        for(int i = 0; i < packed.length; i++) {            
            bytes[index++] = packed[i];
        }
        
        
        /** 2) 13 bits of random data */
        
        // Generate a random number and place it into the next 13 bits.
        // --------
        // 0      7
        // --------
        // xxxx xxxx
        // --------
        //  8  5
        // -------|
        // RRRR RRRR
        //  RRRRR
        // ------- |
        // 12     0

        int rand = (int)(Math.random() * 100000) % 0x2000;
        bytes[index - 1] |= (byte)(rand >> 8);
        bytes[index++] = (byte)rand;
        
        
        /** 3) 3 bytes of date in minutes since epoch */
        
        // Add the date in minutes since the epoch (day 0 of January 2000, 00:00:00)
        GregorianCalendar epoch = new GregorianCalendar(2000, 0, 0, 0, 0, 0);
        
        int minutes = (int)((date.getTime() - epoch.getTime().getTime()) / 1000 / 60);
        
        for(int i = 0; i < 3; i++) {
            bytes[index++] = (byte)(minutes >> (2 - i) * 8);
        }
        
        
        /** 4) 4 bytes of a digest of the first 9 bytes */
        
        i sha1 = new i();
        
        sha1.d(bytes, 0, 9);
        
        // Copy in the first 32 bits of the digest
        for(int i = 0; i < 4; i++) {
            bytes[index++] = sha1.d()[i];
        }
        
        
        /** Encrypt the data using the passphrase */        
        byte[] data = new byte[13];
        
        f des = new f(passphrase);
        
        des.c(bytes, 0, data, 0, 13);

        return new LicenseKey(encode(data), passphrase);
    }
    
    /*
     * This method is called to verify if the key is valid and to extract the 
     * fields contained within.
     * 
     * Verification of the key is done using a digest included in the key
     * (see the public create method above).  An IllegalArgumentException is
     * thrown if the verification fails.
     */
    private void parse() throws Exception {
        if(!this.verify()) {
            throw new IllegalArgumentException(xorString(EMPTY_STRING) + key + xorString(EMPTY_STRING));
        }
                
        byte[] data = new byte[13];

        // Decrypt the data after performing base32 decoding.
        f des = new f(passphrase);
        
        des.d(decode(key), 0, data, 0, 13);

        int index = 0;
               
        /** 1) Read in the first 5 bytes (7 packed characters) */        
        byte[] packed = new byte[5];

        for(int i = 0; i < packed.length; i++) {
            packed[i] = data[index++];
        }
        
        // Clear off the 5 LSBs
        packed[4] &= 0xE0;
        
        serialNumber = unpack(packed, 7);
        
        /** 2) 13 bits of random data */
        
        nonce = ((data[4] << 8) & 0x1FFF) | (data[5] & 0xFF);
        
        
        /** 3) 3 more bytes of minutes since the epoch */
        
        int minutes = 0;
        
        for(int i = 0; i < 3; i++) {
            minutes |= (int)((int)(data[6 + i] & 0xFF) << (2 - i) * 8);
        }
        
        // Convert the number of minutes back to a date
        GregorianCalendar epoch = new GregorianCalendar(2000, 0, 0, 0, 0, 0);
        
        long time = epoch.getTime().getTime() + ((long)minutes * 60 * 1000);
        
        date = new Date(time);
    }
    
    /**
     * This method is used to verify the checksum included in the key.
     * 
     * @returns True if and only if the key is verified.
     */
    public boolean verify() throws Exception {
        byte[] data = new byte[13];

        byte[] input = decode(key);

        // Decrypt the input
        f des = new f(passphrase);
        
        des.d(input, 0, data, 0, 13);

        /** Retrieve the checksum and compare */
        int checksum = 0;
        
        for(int i = 0; i < 4; i++) {
            checksum |= (data[9 + i] & 0xFF) << (3 - i) * 8;
        }
        
        // Generate a new checksum to compare
        i md5 = new i();
        
        md5.d(data, 0, 9);
        
        // Read in the first 32 bits of the digest
        int verify = 0;
        
        for(int i = 0; i < 4; i++) {
            verify |= (int)((int)(md5.d()[i] & 0xFF) << (3 - i) * 8);
        }
        
        return verify == checksum;
    }
    
    /*
     * Packs the first <base> characters (A-Z and space) into 5 bits each.
     */
    private static int pack(String data, byte[] bytes, int base) {
        // Bit position counter.
        int bitPosition = 0;
        
        byte[] bytesDataIn = data.getBytes();

        for(int i = 0; i < base; i++) {
            byte current;
            
            // Spaces are counted as 0x1A
            if(bytesDataIn[i] == ' ') {
                current = 0x1A;
            }
            else {
                // Letters map to 0-25.
                current = (byte)(bytesDataIn[i] - 'A');
            }

            if((bitPosition % 8) <= 3) {
                bytes[bitPosition / 8] |= (current << (3 - (bitPosition % 8)));
            }
            else { // bitPosition % 8 is 4 to 7, so the character spans two bytes
                bytes[bitPosition / 8] |= (current >> ((bitPosition % 8) - 3));
                bytes[(bitPosition / 8) + 1] = (byte)(current << (11 - (bitPosition % 8)));
            }

            bitPosition += 5; // 5 bits per character
        }
        
        return bitPosition % 8;
    }
    
    /**
     * Unpacks len characters of 5 bits each into a String (0-25 become A-Z,
     * 26 becomes a space).
     */
    private static String unpack(byte[] bytes, int len) {
        byte[] unpacked = new byte[len];

        int bitPosition = 0;

        for(int i = 0; i < unpacked.length; i++) {
            int current = 0;
            
            if((bitPosition % 8) <= 3) {
                // 0x1F = 00011111
                // The character lies within a single byte: shift it down by
                // <3 - <bit position>> and keep the low 5 bits.
                current = (bytes[bitPosition / 8] >>> (3 - (bitPosition % 8))) & 0x1F;
            }
            else{ // bitPosition % 8 is 4 to 7, so the character spans two bytes
                // 0xFF = 11111111;
                // Take the low bits of this byte and the high bits of the next
                // one (0 past the end of the array).
                current = (int)((int)(bytes[bitPosition / 8] & (0xFF >>> (bitPosition % 8))) << 
                        ((bitPosition % 8) - 3) | (int)(((bitPosition / 8) + 1 >= bytes.length ? 0 : bytes[(bitPosition / 8) + 1] & 0xFF) >>> 
                        (11 - (bitPosition % 8))));
            }
            
            unpacked[i] = (byte)(current + 'A');
            
            // Any spaces should be converted to 0x20 (' ')
            if(unpacked[i] == 'Z' + 1) {
                unpacked[i] = ' ';
            }
            
            bitPosition += 5;
        }

        return new String(unpacked);
    }
    
    public String toString() {
        return key;
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }
    
    public int getNonce() {
        return nonce;
    }
    
    public Date getDate() {
        return date;
    }
    
    // Decodes the XOR-obfuscated string constants.
    private static String xorString(String base) {
        char[] chars = base.toCharArray();
        int len = chars.length;

        for(int i = 0; i < len; i++) {
            int offset = 0;
            switch (i % 5) {
                case 0:
                    offset = 36;
                    break;
                case 1:
                    offset = 114;
                    break;
                case 2:
                    offset = 47;
                    break;
                case 3:
                    offset = 8;
                    break;
                case 4:
                    offset = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ offset);
        }
        
        return new String(chars);
    }

    // Simple base32 encoding
    private static String encode(byte[] data) {
        StringBuffer encoded = new StringBuffer((data.length * 8 + 4) / 5);

        int i = 0;
        int carry = 0;

        while(i < data.length) {
            // Position 1:
            // AAAA
            // xxxx xxxx
            int decoded = data[i++] & 0xFF;

            encoded.append(xorString(EMPTY_STRING).charAt(decoded >> 3));

            carry = (decoded & 7) << 2;

            if(i >= data.length) {
                encoded.append(xorString(EMPTY_STRING).charAt(carry));
                break;
            }


            // Position 2:
            //  AA BBB
            // xxxx xxxx
            decoded = data[i++] & 0xFF;

            encoded.append(xorString(EMPTY_STRING).charAt(carry | (decoded >> 6)));
            encoded.append(xorString(EMPTY_STRING).charAt((decoded >> 1) & 0x1F));

            carry = (decoded & 1) << 4;

            if(i >= data.length) {
                encoded.append(xorString(EMPTY_STRING).charAt(carry));
                break;
            }

            // Position 3:
            //   B CCCC
            // xxxx xxxx
            decoded = data[i++] & 0xFF;

            encoded.append(xorString(EMPTY_STRING).charAt(carry | decoded >> 4));

            carry = (decoded & 0xF) << 1;

            if(i >= data.length) {
                encoded.append(xorString(EMPTY_STRING).charAt(carry));
                break;
            }

            // Position 4:
            //        CD DDDE
            // xxxx xxxx
        
            decoded = data[i++] & 0xFF;

            encoded.append(xorString(EMPTY_STRING).charAt(carry | (decoded >> 7)));
            encoded.append(xorString(EMPTY_STRING).charAt((decoded >> 2) & 0x1F));

            carry = (decoded & 3) << 3;

            if(i >= data.length) {
                encoded.append(xorString(EMPTY_STRING).charAt(carry));
                break;
            }

        // Position 5:
        //           EEEE
        // xxxx xxxx
        
            decoded = data[i++] & 0xFF;

            encoded.append(xorString(EMPTY_STRING).charAt(carry | (decoded >> 5)));
            encoded.append(xorString(EMPTY_STRING).charAt(decoded & 0x1F));
        }
        
        return encoded.toString();
    }


    // Mapping from ascii code (offset by 50, i.e. starting at '2') to base32
    // value.  Letters of either case map to 0-25, '2' to '7' map to 26-31 and
    // -1 marks an invalid character.
    private final static byte[] decodeTable = {26, 27, 28, 29,
                                               30, 31, -1, -1,
                                               -1, -1, -1, -1,
                                               -1, -1, -1, 0,
                                               1, 2, 3, 4,
                                               5, 6, 7, 8,
                                               9, 10, 11, 12,
                                               13, 14, 15, 16, 
                                               17, 18, 19, 20, 
                                               21, 22, 23, 24, 
                                               25, -1, -1, -1, 
                                               -1, -1, -1, 0, 
                                               1, 2, 3, 4, 
                                               5, 6, 7, 8, 
                                               9, 10, 11, 12, 
                                               13, 14, 15, 16, 
                                               17, 18, 19, 20, 
                                               21, 22, 23, 24, 
                                               25};

    // Simple base32 decoding
    private static byte[] decode(String data) throws IllegalArgumentException {
        // Special handling of padding:
        switch (data.length() % 8) {
            // these lengths cannot be decoded
        case 1:
        case 3:
        case 6:
            throw new IllegalArgumentException(xorString(EMPTY_STRING));
        }
      
        byte[] decoded = new byte[data.length() * 5 / 8];
        
        int i = 0, d = 0;
        
        byte carry, temp;

        while(i < data.length()) {
        	// Position 1
            carry = (byte)(lookup(data.charAt(i++)) << 3);

            temp = lookup(data.charAt(i++));

            decoded[d++] = (byte)(carry | (temp >> 2));

            carry = (byte)((temp & 3) << 6);

            if(i >= data.length()) {
            	if(carry==0){
            		return decoded;
            	}else{
                    // Check for missing padding if trailing bits are not zero
                    throw new IllegalArgumentException(xorString(EMPTY_STRING));
            	}
            }

            // Position 2
            temp = lookup(data.charAt(i++));
        
            carry |= (byte)(temp << 1);

            temp = lookup(data.charAt(i++));
        
            decoded[d++] = (byte)(carry | (temp >> 4));

            carry = (byte)((temp & 0xF) << 4);

            if(i >= data.length()) {
            	//unless all carry bits are zero throw error
            	if(carry==0){
            		return decoded;
            	}else{
            		throw new IllegalArgumentException(xorString(EMPTY_STRING));
            	}
            }

            // Position 3
            temp = lookup(data.charAt(i++));

            decoded[d++] = (byte)(carry | (temp >> 1));
        
            carry = (byte)((temp & 1) << 7);

            if(i >= data.length()) {
            	//unless all carry bits are zero throw error
            	if(carry==0){
            		return decoded;
            	}else{
            		throw new IllegalArgumentException(xorString(EMPTY_STRING));
            	}
            }

            // Position 4
            temp = lookup(data.charAt(i++));
        
            carry |= (byte)(temp << 2);

            temp = lookup(data.charAt(i++));

            decoded[d++] = (byte)(carry | (temp >> 3));

            carry = (byte)((temp & 7) << 5);

            if(i >= data.length()) {
            	//unless all carry bits are zero throw error
            	if(carry==0){
            		return decoded;
            	}else{
            		throw new IllegalArgumentException(xorString(EMPTY_STRING));
            	}
            }
        
            // Position 5
            temp = lookup(data.charAt(i++));
        
            decoded[d++] = (byte)(carry | temp);
        }
        
        return decoded;
    }

    // Looks up the base32 value of a character, rejecting invalid characters.
    private static byte lookup(char c) {
        int index = c - 50;

        if(index < 0 || index >= decodeTable.length || decodeTable[index] == -1) {
            throw new IllegalArgumentException(xorString(EMPTY_STRING));
        }

        return decodeTable[index];
    }
}
