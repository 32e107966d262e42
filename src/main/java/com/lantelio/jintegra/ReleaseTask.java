package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask implements Executable {

	private ReleaseHandler target;
	private Uuid uuid = null;
	private long sequence;
	private int flags;
	static boolean shutdown = false;

	ReleaseTask(ReleaseHandler target, Uuid uuid, long sequence, int flags) {
		this.target = target;
		this.uuid = uuid;
		this.sequence = sequence;
		this.flags = flags;
	}

	static void setShutdown(boolean shutdown_) {shutdown = shutdown_;}

	public void execute() {
		try {
			synchronized (ReleaseTask.class) {
				if (shutdown)
					return;
				target.release(uuid, sequence, flags, true, null);
			}
		}
		catch (Exception e) {
			Log.log(Messages.translate(Messages.RELEASER_GOT_EXCEPTION, e, uuid));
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
