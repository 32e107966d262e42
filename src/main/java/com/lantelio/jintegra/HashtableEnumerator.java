package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
An enumeration over the entries of a hash table's bucket array.
*/
class HashtableEnumerator implements Enumeration {
    /**
     * <code>true</code> if this enumerator returns keys, false if it returns
     * values.
     */
    boolean returnKeys;
    int index;
    HashEntry[] table;
    HashEntry nextEntry;
    
    HashtableEnumerator(HashEntry table[], boolean keys) {
        this.table = table;
        this.returnKeys = keys;
        this.index = table.length;
    }
    
    public boolean hasMoreElements() {
        
        if (nextEntry != null) {
            return true;
        }
        
        while (index-- > 0) {
            
            if ((nextEntry = table[index]) != null) {
                return true;
            }
        }
        
        return false;
    }
    
    public Object nextElement() {
        
        if (nextEntry == null) {
            while ((index-- > 0)
                   && ((nextEntry = table[index]) == null));
        }
        
        if (nextEntry != null) {
            HashEntry e = nextEntry;
            nextEntry = e.next;
            return returnKeys ? e.key : e.value;
        }
        
        throw new NoSuchElementException(decrypt(""));
    }

    /**
     * Decodes an obfuscated string by XOR with a five-value key.
     *
     * @param s String to decode
     *
     * @return  the decoded string
     */
    private static String decrypt(String s) {
        char c[] = s.toCharArray();
        for(int i=0, j=c.length; i<j; i++) {
            c[i] ^= new int[] { 5, 23, 102, 30, 6, }[ i % 5 ];
        }
        return new String(c);
    }
}
