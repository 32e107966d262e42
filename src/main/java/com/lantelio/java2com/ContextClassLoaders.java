package com.lantelio.java2com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
	Reflective access to the context class loader of the current thread.
*/
class ContextClassLoaders {
	private static Method getContextMethod;
	private static Method setContextMethod;
	static Class threadClass;
	static Class classLoaderClass;
	
	static {
		try {
			getContextMethod = (threadClass == null ? 
				(threadClass = loadClass(decrypt(""))) : 
				threadClass).getMethod(decrypt(""), (Class[])null);
			
			final Class[] setParams = { 
				classLoaderClass == null 
				? 
				(classLoaderClass = loadClass(decrypt(""))) 
				: 
				classLoaderClass };
			setContextMethod = (threadClass == null ? 
				(threadClass = loadClass(decrypt(""))) 
				: 
				threadClass)
				.getMethod(decrypt(""), setParams);
		}
		catch (Exception e) {
		}
	}

	/**
		Sets the context class loader of the current thread.
	
		@param cl class loader (or null)
	*/
	public static void setContextClassLoader(ClassLoader cl) {
		if (setContextMethod == null){
			return;
		}
		else {
			try {
				setContextMethod.invoke(Thread.currentThread(), new Object[] { cl });
			}
			catch (IllegalAccessException exc) {
			}
			catch (InvocationTargetException exc) {
			}
		}
	}

	/**
		Gets the context class loader of the current thread.
	
		@return class loader or null 
	*/
	public static ClassLoader getContextClassLoader() {
		if (getContextMethod == null)
			return null;
		try {
			return (ClassLoader)getContextMethod.invoke(
				Thread.currentThread(), (Object[])null);
		}
		catch (IllegalAccessException exc) {
		}
		catch (InvocationTargetException exc) {
		}
		return null;
	}
	
	/** Gets the availability of context class loader methods. */
	
	public static boolean isContextLoaderAvailable() {
		return getContextMethod != null && setContextMethod != null;
	}
  	
  	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
  	}
  	
    private static String decrypt(String s) {
    	char[] chars = s.toCharArray();
    	for (int i = 0, length = chars.length; i < length; i++) {
			char c = chars[i];
			int unipleChar;
			switch (i % 5) {
				case 0:
					unipleChar = 'H';
					break;
				case 1:
					unipleChar = 'y';
					break;
				case 2:
					unipleChar = '6';
					break;
				case 3:
					unipleChar = 'D';
					break;
				default:
					unipleChar = '`';
			}
			
			chars[i] = (char)(c ^ unipleChar);
    	}
    	
    	return new String(chars);
    }
}
