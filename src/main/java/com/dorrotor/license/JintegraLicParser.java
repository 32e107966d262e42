package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.m;
import net.n3.nanoxml.q;

class JintegraLicParser implements LicenseMarker
{
	protected JintegraLicParser()
	{
	}

	private void parseLicense(String path, InputStream is)
	{
		try
		{
			net.n3.nanoxml.g parser = q.a();
			parser.a(m.a(path,is));
			net.n3.nanoxml.e xmlRoot = (net.n3.nanoxml.e)parser.e();

			for (Enumeration e = xmlRoot.e(); e.hasMoreElements();)
			{
				net.n3.nanoxml.e child = (net.n3.nanoxml.e)e.nextElement();
				if (child.c().equals(decode("")))
				{
					licensee = child.o();
					initCrypto(licensee);
				}
				if (child.c().equals(decode("")))
				{
					licenseeKey = child.o();
					JintegraHelpers.register(licenseeKey);
				}
				if (child.c().equals(decode("")))
				{
					for (Enumeration gChilds = child.e(); gChilds.hasMoreElements();)
					{
						net.n3.nanoxml.e gChild = (net.n3.nanoxml.e)gChilds.nextElement();
						if (gChild.c().equals(decode("")))
							registerEntry(gChild.o(),gChild.e(decode(""),""));
						if (gChild.c().equals(decode("")))
							JintegraHelpers.serializedLicense = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(gChild.o())));
						if (gChild.c().equals(decode("")))
							parseProducts(gChild);
					}
				}
			}
		}
		catch(Exception ex)
		{
			JintegraHelpers.logError(ex);
			throw new LicenseException(decode(""));
		}
	}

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

	private void parseProducts(net.n3.nanoxml.e node)
	{
		try
		{
			SecureVector plist = new SecureVector();
			for (Enumeration products = node.e(); products.hasMoreElements();)
			{
				net.n3.nanoxml.e product = (net.n3.nanoxml.e)products.nextElement();
				if (product.c().equals(decode("")))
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
		key = crypto.decrypt(key);
		if (!value.equals(""))
			value = crypto.decrypt(value);
		ProviderEntry e = new ProviderEntry();
		int i = 1;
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

	private void readProductAttributes(net.n3.nanoxml.e product, JintegraProductSpecificLicenseImpl iPL)
	{
		String issued = product.e(decode(""),"");
		String product_key = product.e(decode(""),"");
		iPL.issued = issued;
		iPL.productKey = product_key;
	}

	private void readProductText(net.n3.nanoxml.e product, JintegraProductSpecificLicenseImpl iPL)
	{
		for (Enumeration pEl = product.e(); pEl.hasMoreElements();)
		{
			net.n3.nanoxml.e fChild = (net.n3.nanoxml.e)pEl.nextElement();
			if (fChild.c().equals(decode("")))
				iPL.setProductText(crypto.decrypt(fChild.o()));
		}
	}

	private void readProductFields(net.n3.nanoxml.e product, JintegraProductSpecificLicenseImpl iPL)
	{
		for (Enumeration pEl = product.e(); pEl.hasMoreElements();)
		{
			net.n3.nanoxml.e fChild = (net.n3.nanoxml.e)pEl.nextElement();
			if (fChild.c().equals(decode("")))
				iPL.primaryValue = crypto.decrypt(fChild.o());
			if (fChild.c().equals(decode("")))
				iPL.secondaryValue = crypto.decrypt(fChild.o());
		}
	}

	// Reverses the XOR scrambling applied to the embedded string constants
	private static String decode(String sstring)
	{
		char[] cstring = sstring.toCharArray();
		for(int i=0, l=cstring.length;i<l;i++)
		{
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
