package com.lantelio.jintegra;

/**
 * An entry of a JHashtable bucket.
 */
final class HashEntry {
  Object key;
  Object value;
  /**
   * The next entry in the same bucket, or null at the bucket's end.
   */
  HashEntry next;

  HashEntry(Object key, Object value, HashEntry next) {
    this.key = key;
    this.value = value;
    this.next = next;
  }
}
