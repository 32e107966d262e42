/*
 * Keeps, for each thread, a bound transaction UUID, and for each UUID, the list of causality ids
 * currently open under it. enterCausality and leaveCausality add and remove ids around an
 * operation, and bindUuid and clearCurrentUuid attach and detach the calling thread's UUID.
 * hasCausalityId asks whether an id is open for the current thread. Both tables are static and
 * shared by all threads, and every method that changes them is synchronized on the class.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

final class CausalityTracker
{
  /**
   * Keyed by the Thread object. An entry stays until clearCurrentUuid runs on that same thread.
   */
  private static Hashtable uuidByThread;
  private static Hashtable causalityIds;

  static void dumpState(PrintStream a_out)
  {
    a_out.println(decodeString("") + uuidByThread.size());
    a_out.println(decodeString("") + causalityIds.size());
  }

  static synchronized Uuid enterCausality(long a_id, String a_opDescription)
  {
    // An id of 0 is never recorded: the caller gets a fresh UUID, and the matching leaveCausality
    // does nothing.
    if (a_id == 0L) {
      return new Uuid();
    }
    Thread runningThread = Thread.currentThread();
    Uuid transactionUuid = (Uuid)uuidByThread.get(runningThread);
    // Only bindUuid writes the thread table, so this branch registers the id under a new UUID and
    // returns it without binding it to the thread.
    if (transactionUuid == null) {
      transactionUuid = new Uuid();
      Vector causalityIdSet = new Vector();
      causalityIdSet.addElement(new Long(a_id));
      causalityIds.put(transactionUuid, causalityIdSet);
      Log.log(3, new StringBuffer().append(decodeString("")).append(transactionUuid).append(decodeString("")).append(runningThread).append(decodeString("")).append(a_id).append(decodeString("")).append(a_opDescription).toString());
      return transactionUuid;
    }

    Vector causalityIdSet = (Vector)causalityIds.get(transactionUuid);
    // The list may have been removed when its last id was left, so it is created again.
    if (causalityIdSet == null) {
      causalityIdSet = new Vector();
      causalityIds.put(transactionUuid, causalityIdSet);
    }
    // Duplicates are kept: entering id 5 twice gives [5, 5], and it takes two leaves to empty the
    // list.
    causalityIdSet.addElement(new Long(a_id));
    Log.log(3, new StringBuffer().append(decodeString("")).append(transactionUuid).append(decodeString("")).append(runningThread).append(decodeString("")).append(a_id).append(decodeString("")).append(causalityIdSet.size()).append(decodeString("")).append(a_opDescription).toString());

    return transactionUuid;
  }

  static synchronized void leaveCausality(long a_id, String a_opDescription, Uuid a_transactionUuid)
  {
    if (a_id == 0L) {
      return;
    }
    Vector causalityIdSet = (Vector)causalityIds.get(a_transactionUuid);
    if (causalityIdSet == null)
    {
      Log.logError(Messages.translate(Messages.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO, Long.toString(a_id), a_opDescription));
    }
    else
    {
      // removeElement drops only the first Long that is equal by value. When the list empties, the
      // UUID's entry is removed so the table does not keep growing.
      causalityIdSet.removeElement(new Long(a_id));
      if (causalityIdSet.size() == 0) {
        causalityIds.remove(a_transactionUuid);
      }
    }
    Log.log(3, new StringBuffer().append(decodeString("")).append(a_transactionUuid).append(decodeString("")).append(Thread.currentThread()).append(decodeString("")).append(a_id).append(decodeString("")).append(causalityIdSet == null ? 0 : causalityIdSet.size()).append(decodeString("")).append(a_opDescription).toString());
  }

  /**
   * Not synchronized on the class; the Hashtable lookup is synchronized on its own.
   */
  static Uuid currentUuid()
  {
    return (Uuid)uuidByThread.get(Thread.currentThread());
  }

  static synchronized boolean hasCausalityId(Long a_id)
  {
    Uuid transactionUuid = (Uuid)uuidByThread.get(Thread.currentThread());
    if (transactionUuid == null) {
      return false;
    }
    Vector causalityIdSet = (Vector)causalityIds.get(transactionUuid);
    return (causalityIdSet != null) && (causalityIdSet.contains(a_id));
  }

  static synchronized void bindUuid(Uuid a_uuid)
  {
    uuidByThread.put(Thread.currentThread(), a_uuid);
    Log.log(3, new StringBuffer().append(decodeString("")).append(a_uuid).append(decodeString("")).append(Thread.currentThread()).toString());
  }

  static synchronized void clearCurrentUuid()
  {
    // Only the thread binding is removed; any id list stored under that UUID stays.
    uuidByThread.remove(Thread.currentThread());
    Log.log(3, new StringBuffer().append(decodeString("")).append(Thread.currentThread()).toString());
  }

  /**
   * Same index-modulo-5 XOR mapping as the other decoders, with its own five constants; it is its
   * own inverse.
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
        aInt = 'j';
        break;
      case 1:
        aChar = aChar1[i];
        aInt = 'p';
        break;
      case 2:
        aChar = aChar1[i];
        aInt = 'H';
        break;
      case 3:
        aChar = aChar1[i];
        aInt = 'm';
        break;
      default:
        aChar = aChar1[i];
        aInt = '^';
      }
      aChar1[i] = ((char)(aChar ^ aInt));
    }
    return new String(aChar1);
  }

  /**
   * Runs at class load, so both tables exist before any static method is called.
   */
  static
  {
    uuidByThread = new Hashtable();

    causalityIds = new Hashtable();
  }
}
