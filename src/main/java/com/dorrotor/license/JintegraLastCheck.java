/*
 * A Runnable that posts the license key and the local host name and address to a server over HTTP,
 * then closes the response. Every failure is ignored.
 */
package com.dorrotor.license;

class JintegraLastCheck
{
/**
 * Performs the server based check: posts the license key and the local
 * host name and address to a server.
 */
static class IntChk implements Runnable
{
	String licenseKey;
	private final ObjectLicenseChecker owner;

	IntChk(ObjectLicenseChecker instance)
	{
		this.owner = instance;
		// Starts empty and is package-visible, so run sends whatever it holds when it executes.
		licenseKey = "";
	}

	public void run()
	{
		try
		{
			java.net.URLConnection connection = new java.net.URL(decode("")).
				openConnection();
			java.net.HttpURLConnection http = (java.net.HttpURLConnection) connection;

			java.net.InetAddress local = java.net.InetAddress.getLocalHost();
			String hostName = local.getHostName();
			String hostAddress = local.getHostAddress();

			// Method and headers must be set before getOutputStream, which connects and then
			// rejects further header changes.
			http.setDoOutput(true);
			http.setDoInput(true);
			http.setRequestMethod(decode(""));
			http.setRequestProperty(decode(""), decode(""));
			http.setRequestProperty(decode(""), decode(""));

			java.io.OutputStream os = connection.getOutputStream();
			java.io.OutputStreamWriter kw = new java.io.OutputStreamWriter(os);
			kw.write(decode("")+licenseKey+ decode("")+
				decode("")+hostAddress+decode("")+
				decode("")+hostName+decode("")+
				decode("")+decode("")+
				decode(""));
			kw.flush();
			kw.close();
			// Requesting the input stream completes the exchange; the response body is closed
			// unread.
			http.getInputStream().close();
		}
		catch (Throwable t)
		{
			// ignore
		}
	}

	/**
	 * Same XOR scheme as the helpers, with key values 113, 25, 35, 84 and 127.
	 */
	private static String decode(String ec)
	{
		char[] pe = ec.toCharArray();
		for (int op = 0, lp = pe.length; op < lp; op++)
			pe[op] = (char) (pe[op] ^ (op % 5 == 0? 113:op % 5 == 1?25:op % 5 == 2?35:op % 5 == 3?84:127));
		return new String(pe);
	}
}
}
