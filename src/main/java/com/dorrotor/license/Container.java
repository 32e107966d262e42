package com.dorrotor.license;

import java.util.Hashtable;

/**
 * Container - the license values of this package, by name.
 */
class Container
{
	/**
	 * One table shared by the whole package; Hashtable rejects null keys and values.
	 */
	private static Hashtable values = new Hashtable();

	static void put(String key, Object value)
	{
		values.put(key, value);
	}

	static Object getValue(String key)
	{
		return values.get(key);
	}
}
