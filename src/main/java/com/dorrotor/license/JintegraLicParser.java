/*
 * Reads an XML license document from a stream with NanoXML and copies its decrypted contents into
 * shared license state. loadLicense gates a single parse through the static loaded flag, then
 * parseLicense walks the root's children. The licensee element sets up the crypto object, and
 * every later decrypt call depends on it. Provider entries, a serialized license and product
 * records are decrypted and handed to Container and JintegraHelpers.
 */
package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

class JintegraLicParser implements LicenseMarker
{
	protected JintegraLicParser()
	{
	}

	private void parseLicense(String path, InputStream is)
	{
		try
		{
			net.n3.nanoxml.IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
			IXMLReader reader = new StdXMLReader(is);
			reader.setSystemID(path);
			parser.setReader(reader);
			net.n3.nanoxml.IXMLElement xmlRoot = (net.n3.nanoxml.IXMLElement)parser.parse();

			for (Enumeration e = xmlRoot.enumerateChildren(); e.hasMoreElements();)
			{
				net.n3.nanoxml.IXMLElement child = (net.n3.nanoxml.IXMLElement)e.nextElement();
				// The licensee element must come before any element whose content is decrypted;
				// otherwise crypto is still null and the resulting exception becomes a
				// LicenseException.
				if (child.getName().equals(decode("")))
				{
					licensee = child.getContent();
					initCrypto(licensee);
				}
				if (child.getName().equals(decode("")))
				{
					licenseeKey = child.getContent();
					JintegraHelpers.register(licenseeKey);
				}
				if (child.getName().equals(decode("")))
				{
					// Grandchildren are matched by name one at a time, so their order only matters
					// relative to the licensee element.
					for (Enumeration gChilds = child.enumerateChildren(); gChilds.hasMoreElements();)
					{
						net.n3.nanoxml.IXMLElement gChild = (net.n3.nanoxml.IXMLElement)gChilds.nextElement();
						if (gChild.getName().equals(decode("")))
							registerEntry(gChild.getContent(),gChild.getAttribute(decode(""),""));
						if (gChild.getName().equals(decode("")))
							JintegraHelpers.serializedLicense = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(gChild.getContent())));
						if (gChild.getName().equals(decode("")))
							parseProducts(gChild);
					}
				}
			}
		}
		catch(Exception ex)
		{
			JintegraHelpers.logError(ex);
			// Any parse or decrypt failure is logged and then rethrown as an unchecked
			// LicenseException, so callers see a single exception type.
			throw new LicenseException(decode(""));
		}
	}

	/**
	 * The parse runs only while the static loaded flag is true. A successful parse clears it, so
	 * later calls return without reading the stream. If the parse throws, the flag stays true and
	 * a later call tries again.
	 */
	protected void loadLicense(String path, InputStream is)
	{
		try
		{
			if (loaded)
			{
				parseLicense(path,is);
				loaded = false;
			}
		}
		catch(Exception ex)
		{
			JintegraHelpers.logError(ex);
			throw new LicenseException(decode(""));
		}
	}

	private void parseProducts(net.n3.nanoxml.IXMLElement node)
	{
		try
		{
			// Each product copies the licensee and key fields, so both must already be parsed. The
			// list is stored only after every product succeeds.
			SecureVector plist = new SecureVector();
			for (Enumeration products = node.enumerateChildren(); products.hasMoreElements();)
			{
				net.n3.nanoxml.IXMLElement product = (net.n3.nanoxml.IXMLElement)products.nextElement();
				if (product.getName().equals(decode("")))
				{
					JintegraProductSpecificLicenseImpl iPL = new JintegraProductSpecificLicenseImpl();
					iPL.licensee = licensee;
					iPL.licenseeKey = licenseeKey;
					
					readProductAttributes(product, iPL);
					readProductText(product, iPL);
					readProductFields(product, iPL);
					plist.addElement(this, iPL);
				}
			}
			Container.put(decode(""),plist);
		}
		catch(Exception ex)
		{
			JintegraHelpers.logError(ex);
			throw new LicenseException(decode(""));
		}
	}

	private void registerEntry(String key, String value)
	{
		// An absent value attribute defaults to an empty value, which is kept as it is rather than
		// decrypted.
		key = crypto.decrypt(key);
		if (!value.equals(""))
			value = crypto.decrypt(value);
		ProviderEntry e = new ProviderEntry();
		int i = 1;
		// The first token becomes the provider and the second the name; any further tokens are
		// counted but ignored.
		for (StringTokenizer st = new StringTokenizer(key,""); st.hasMoreTokens(); i++)
		{
			String s = st.nextToken();
			if (i == 1)
				e.provider = s;
			if (i == 2)
				e.name = s;
		}
		e.value = value;
		Container.put(decode(""),e);
	}

	private void initCrypto(String licName)
	{
		// The cipher key is seven constants, then a separator, then the licensee name, so a
		// different licensee yields a different key.
		JintegraConstants con = new JintegraConstants();
		StringBuffer buf = new StringBuffer();
		buf.append(con.getConstant(decode(""),this));
		buf.append(con.getConstant(decode(""),this));
		buf.append(con.getConstant(decode(""),this));
		buf.append(con.getConstant(decode(""),this));
		buf.append(con.getConstant(decode(""),this));
		buf.append(con.getConstant(decode(""),this));
		buf.append(con.getConstant(decode(""),this));
		buf.append(decode(""));
		buf.append(licName);
		crypto = new JintegraCrypto(buf.toString());
	}

	private void readProductAttributes(net.n3.nanoxml.IXMLElement product, JintegraProductSpecificLicenseImpl iPL)
	{
		// Both attributes default to an empty string when absent.
		String issued = product.getAttribute(decode(""),"");
		String product_key = product.getAttribute(decode(""),"");
		iPL.productVersion = issued;
		iPL.productName = product_key;
	}

	private void readProductText(net.n3.nanoxml.IXMLElement product, JintegraProductSpecificLicenseImpl iPL)
	{
		for (Enumeration pEl = product.enumerateChildren(); pEl.hasMoreElements();)
		{
			net.n3.nanoxml.IXMLElement fChild = (net.n3.nanoxml.IXMLElement)pEl.nextElement();
			// Every matching child is decrypted and passed on in document order.
			if (fChild.getName().equals(decode("")))
				iPL.parseLicense(crypto.decrypt(fChild.getContent()));
		}
	}

	private void readProductFields(net.n3.nanoxml.IXMLElement product, JintegraProductSpecificLicenseImpl iPL)
	{
		for (Enumeration pEl = product.enumerateChildren(); pEl.hasMoreElements();)
		{
			net.n3.nanoxml.IXMLElement fChild = (net.n3.nanoxml.IXMLElement)pEl.nextElement();
			// If several children match, the last one's decrypted value overwrites the earlier
			// ones.
			if (fChild.getName().equals(decode("")))
				iPL.hostId = crypto.decrypt(fChild.getContent());
			if (fChild.getName().equals(decode("")))
				iPL.hostName = crypto.decrypt(fChild.getContent());
		}
	}

	// Reverses the XOR scrambling applied to the embedded string constants
	private static String decode(String sstring)
	{
		char[] cstring = sstring.toCharArray();
		for(int i=0, l=cstring.length;i<l;i++)
		{
			// The key cycles with period five: positions 0 to 4 use 23, 5, 88, 105 and 22. For
			// example, 'A' (65) at position 0 gives 65 XOR 23 = 86, 'V'. Applying decode twice
			// returns the input.
			int k = 22;
			switch(i%5)
			{
				case 0:k=23;break;
				case 1:k=5;break;
				case 2:k=88;break;
				case 3:k=105;break;
			}
			cstring[i]=(char)(cstring[i]^k);
		}
		return new String(cstring);
	}
	
	private JintegraCrypto crypto	= null;
	private String 	 		licensee	= "";
	private String 	 		licenseeKey = "";
	// true until the license has been parsed once
	private static boolean loaded 		= true;
}
