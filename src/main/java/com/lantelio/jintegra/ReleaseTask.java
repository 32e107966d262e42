/*
 * Runs one deferred release of a reference count as an Executable. execute passes the stored ipid,
 * oid and amount to the handler unless the class-wide shutdown flag is set, and logs any failure
 * rather than rethrowing it.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask implements Executable {

	private ReleaseHandler target;
	private Uuid ipid = null;
	private long oid;
	private int amount;
	static boolean shutdown = false;

	ReleaseTask(ReleaseHandler target, Uuid ipid, long oid, int amount) {
		this.target = target;
		this.ipid = ipid;
		this.oid = oid;
		this.amount = amount;
	}

	/**
	 * Once this is set true, every later execute returns before calling the handler, including
	 * tasks created earlier, since the flag is static.
	 */
	static void setShutdown(boolean shutdown_) {shutdown = shutdown_;}

	public void execute() {
		try {
			// Locking on the class runs releases from all tasks one at a time, and makes the
			// shutdown check and the release a single step.
			synchronized (ReleaseTask.class) {
				if (shutdown)
					return;
				target.release(ipid, oid, amount, true, null);
			}
		}
		catch (Exception e) {
			Log.log(Messages.translate(Messages.RELEASER_GOT_EXCEPTION, e, ipid));
		}
	}

	static Class lockClass;
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
  
	/**
	 * Gets the original of an encrypted string.
	 */
	private static java.lang.String decodeString(java.lang.String encoded) {
		final char chars[] = encoded.toCharArray();
		int length = chars.length;
		// XORs each character with one of five fixed keys chosen by position modulo 5, so
		// positions 0 and 5 share a key; applying it again to the result restores the input.
		for (int i = 0; i < length; i++) {
			final int index = i;
			char c = chars[index];
			int key;
			switch (i % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 100;
					break;
				case 2:
					key = 75;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 16;
					break;
			}
			chars[index] = (char) (c ^ key);
		}
		return new java.lang.String(chars);
	}
}
