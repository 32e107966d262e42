/*
 * Chains entries into buckets, hashing with identityHashCode and comparing keys with ==. put grows
 * the table before adding a key once count reaches three quarters of the length. elements walks
 * the bucket array through HashtableEnumerator.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A hash table keyed on object identity, since exported objects may
 * define equals as they like. Not synchronized: its users lock it.
 */
final class JHashtable {
  private HashEntry[] table = new HashEntry[101];
  private int count;

  private int indexOf(Object key, int length) {
    // Masking off the sign bit keeps the index non-negative for any identity hash.
    return (System.identityHashCode(key) & 0x7FFFFFFF) % length;
  }

  Object get(Object key) {
    for (HashEntry e = table[indexOf(key, table.length)]; e != null; e = e.next)
      if (e.key == key)
        return e.value;
    return null;
  }

  Object put(Object key, Object value) {
    int i = indexOf(key, table.length);
    for (HashEntry e = table[i]; e != null; e = e.next)
      if (e.key == key) {
        Object old = e.value;
        e.value = value;
        return old;
      }
    // With 101 buckets, 101 * 3 / 4 is 75, so the 76th new key triggers a rehash to 203 buckets.
    // The index is then recomputed for the new length.
    if (count >= table.length * 3 / 4) {
      rehash();
      i = indexOf(key, table.length);
    }
    table[i] = new HashEntry(key, value, table[i]);
    count++;
    return null;
  }

  Object remove(Object key) {
    int i = indexOf(key, table.length);
    for (HashEntry e = table[i], prev = null; e != null; prev = e, e = e.next)
      if (e.key == key) {
        if (prev == null)
          table[i] = e.next;
        else
          prev.next = e.next;
        count--;
        return e.value;
      }
    return null;
  }

  int size() {return count;}

  Enumeration elements() {
    return new HashtableEnumerator(table, false);
  }

  private void rehash() {
    HashEntry[] old = table;
    table = new HashEntry[old.length * 2 + 1];
    for (int i = 0; i < old.length; i++)
      for (HashEntry e = old[i], next; e != null; e = next) {
        // next is saved first because relinking e into its new bucket overwrites e.next.
        next = e.next;
        int j = indexOf(e.key, table.length);
        e.next = table[j];
        table[j] = e;
      }
  }
}
