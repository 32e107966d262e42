/*
 * Command-line tool that lists, installs and removes one license entry inside jar files, and
 * rewrites line-based license text files. execute picks a command by comparing the first argument
 * with decoded command names, and each command acts on the jar named by a second argument or, when
 * there is none, on two fixed jars in turn. Installing checks hasLicenseEntry, then
 * addLicenseEntry writes a side copy of the jar with the license file first and every other entry
 * after it, and replaceJarFile copies that side copy back over the original and deletes it.
 * Removal takes the same copy-and-replace path without adding the license. Listing loads licenses
 * through JintegraLicenseManager and reads them back from Container. Many failure paths print to
 * standard error and end the process with System.exit(0).
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipException;

/**
 * Holds only the temporary directory path as instance state; every other value lives in locals of
 * the method that uses it.
 */
public class JintegraLicenseTool implements LicenseMarker{

/**
 * Set once in the constructor from a system property; extractJarEntry writes its extracted file
 * into this directory.
 */
protected String tempDirectory;
protected static final String headerLabel = "";
protected static final String usageLabel = "";
protected static final String errorLabel = "";
protected static final String productLabel = "";
protected static final String fileSuffixLabel = "";
protected static final String installLabel = "";
protected static final String removeLabel = "";
protected static final String promptLabel = "";
protected static final String serialLabel = "";
protected static final String expiryLabel = "";
protected static final String versionLabel = "";
protected static final String warningLabel = "";
protected static final String successLabel = "";
protected static final String failureLabel = "";
protected static final String entryNameLabel = "";
protected static final String manifestLabel = "";
protected static final String snippetLabel = "";
protected static final String tempSuffixLabel = "";
protected static final String fileMarkerLabel = "";
protected static final String keyLabel = "";
protected static final String dateLabel = "";
protected static final String ownerLabel = "";
protected static final String emptyLineLabel = ""; 
protected static final String endMarkerLabel = ""; 

protected JintegraLicenseTool()
{
// Reads a system property whose name comes from a decoded constant.
tempDirectory = System.getProperties().getProperty(decodeString(""));
}

/**
 * Runs the tool with the given command-line arguments.
 */
protected void run(String args[])
	{
	// Delegates to execute; any exception that escapes reaches the handler in main.
	execute(args);
	}

private void execute(String args[])
	{
	boolean commandMatches = false;

	// With no arguments only a usage message is printed, and no file is touched.
	if ((args.length == 0))
		{
		System.err.println(decodeString(""));
		return;
		}
	
	// Commands are matched with case-sensitive String.equals in a fixed order, and each matching
	// branch returns, so at most one command runs.
	commandMatches = (args[0].equals(decodeString("")));
	
	if (commandMatches)
		{
		printVersion();

		// With exactly two arguments only the named jar is checked; with one argument, or three or
		// more, the two default jars are checked in turn, and listing stops at the first jar that
		// lacks the entry.
		if (args.length == 2)
			{
			System.err.println(decodeString("") + args[1] + decodeString(""));
			
			// hasLicenseEntry also returns false when the jar cannot be opened, so an unreadable
			// jar ends the command here just like a jar without the entry.
			if (!hasLicenseEntry(args[1]))
				{
				System.err.println(decodeString("") + args[1] + "");
				System.err.println(decodeString(""));
				return;
				}
			}
		else
			{
			System.err.println(decodeString(""));			

			boolean licensed = false;
			licensed = hasLicenseEntry(decodeString(""));

			if (!licensed)	
				{
				System.err.println(decodeString(""));			
				System.err.println(decodeString(""));
				return;
				}			
		
			System.err.println(decodeString(""));
		
			licensed = hasLicenseEntry(decodeString(""));
	
			if (!licensed)	
				{
				System.err.println(decodeString(""));			
				System.err.println(decodeString(""));
				return;
				}			
			}
		
		try	
			{
			// load() must run before the Container lookup, since the license list is read back
			// from Container under a decoded key; a wrong stored type or a null result fails
			// inside this try and is handled below.
			JintegraLicenseManager licenseManager = new JintegraLicenseManager();

			licenseManager.load();
			SecureVector licenses = (SecureVector) Container.getValue(decodeString(""));

			System.err.println();

			System.err.println(decodeString(""));
			System.err.println(decodeString(""));
			
			// SecureVector's size and elementAt take the calling object as their first argument;
			// each element is cast to the product-specific license type before printing.
			for(int count = 0; count < licenses.size(this); count++)
				{
				JintegraProductSpecificLicenseImpl spLicense = (JintegraProductSpecificLicenseImpl) licenses.elementAt(this, count);
				printLicenseInfo(spLicense);
				System.err.println(decodeString(""));
				}

			}
		catch (Exception exception)	
			{
			// Any failure while loading or printing ends the process with exit status 0 after two
			// messages.
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));
			System.exit(0);
			}

		return;
		}

	// This command and the next only print two fixed messages and return.
	commandMatches = (args[0].equals(decodeString("")));
	
	if (commandMatches)
		{
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		return;
		}

	commandMatches = (args[0].equals(decodeString("")));
	
	if (commandMatches)
		{
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		return;
		}
		
	// The last two commands sit inside one try, so exceptions from installing or removing reach
	// the shared handler that prints the message and the stack trace.
	commandMatches = (args[0].equals(decodeString("")));	
	
try		
	{
	if (commandMatches)
		{
		printVersion();
		System.err.println(decodeString(""));

		// Two arguments install into the named jar only; otherwise both default jars are done in
		// order, and if the first already holds the entry, installLicense exits before the second
		// is reached.
		if (args.length == 2)
			{
			System.err.println(decodeString("") + args[1] + decodeString(""));
			installLicense(args[1]);
			// Runs only after installLicense returns normally; it deletes a file located by name,
			// if one is found.
			deleteTempFile();		
			System.err.println(decodeString(""));
			return;
			}
		else
			System.err.println(decodeString(""));		
	
		String jarFileName = decodeString("");
	
		installLicense(jarFileName);
		System.err.println(decodeString(""));

		jarFileName = decodeString("");

		installLicense(jarFileName);			
		deleteTempFile();					
		System.err.println(decodeString(""));
		return;
		}
	
	commandMatches = (args[0].equals(decodeString("")));
	
	if (commandMatches)
		{
		printVersion();
		System.err.println(decodeString(""));
	
		// Mirrors the install branch, but removal does not check first that the entry exists and
		// deletes no temporary file afterwards.
		if (args.length == 2)
			{
			System.err.println(decodeString("") + args[1] + decodeString(""));
			removeLicenseEntry(args[1]);
			return;
			}
		else
			System.err.println(decodeString(""));		
	
		String jarFileName = decodeString("");

		removeLicenseEntry(jarFileName);
				
		System.err.println(decodeString(""));

		jarFileName = decodeString("");

		removeLicenseEntry(jarFileName);
		return;
		}
	
	// An unrecognised command is echoed with a hint, and no files are changed.
	System.err.println(decodeString("") + args[0]);
	System.err.println(decodeString(""));
	}

catch (Exception exception)
	{
	// getMessage can return null, in which case the text "null" is appended.
	System.err.println(decodeString("") + exception.getMessage());	
	exception.printStackTrace();
	}
}

/**
 * Prints one license's fields; the issue date is stored as text holding milliseconds since the
 * epoch.
 */
private void printLicenseInfo(JintegraProductSpecificLicenseImpl spLicense)
	{
	System.err.println(decodeString("") + spLicense.productName);
	System.err.println(decodeString("") + spLicense.vendor);
	System.err.println(decodeString("") + Version.getVersion());
	System.err.println(decodeString("") + spLicense.productVersion);
	System.err.println(decodeString("") + spLicense.licensee);
	System.err.println(decodeString("") + spLicense.licenseDetails.licenseType);
	// Only for the license type equal to this decoded constant is instanceCount printed and passed
	// to isExpired as a number of days.
	if (spLicense.licenseDetails.licenseType.equals(decodeString("")))
		{
		System.err.println(decodeString("") + spLicense.instanceCount + decodeString(""));

		if (isExpired(spLicense.licenseDetails.issueDate, spLicense.instanceCount))	
			System.err.println(decodeString(""));
		}

	// Unlike isExpired, this parse is not guarded, so a non-numeric issue date throws
	// NumberFormatException here, which the listing catch in execute handles.
	Date issueDate = new Date(Long.parseLong(spLicense.licenseDetails.issueDate));
	System.err.println(decodeString("") + DateFormat.getDateInstance(DateFormat.LONG).format(issueDate));
	return;
	}


private void printVersion()
	{
	System.err.println(decodeString("") + Version.getVersion() + decodeString(""));
	return;
	}

/**
 * Compares the seconds elapsed since the issue date with days converted to seconds. For days = 30
 * the limit is 2,592,000 s; an issue date 31 days back gives about 2,678,400 s, so the result is
 * true.
 */
private boolean isExpired(String date, int days)
	{
	try
		{
		Date datethen = (Date) new Date(Long.parseLong(date));

		long diffseconds = (new Date().getTime() - datethen.getTime()) / 1000;

		// The product is evaluated in int before widening to long, so it equals the exact limit
		// only while days is at most 24855.
		long daysinseconds = days * 24 * 60 * 60;

		// Strictly greater, so a license exactly at its limit still counts as not expired.
		if (diffseconds > daysinseconds)
			return true;
		}
	catch (NumberFormatException exception)
		{
		// An issue date that does not parse is treated as expired.
		return true;
		}
	
	return false;
	}

/**
 * Entry point; the many System.exit calls end the process directly, without passing through this
 * catch.
 */
public static void main(String argv[])
	{
	try
		{
		JintegraLicenseTool licenseInstaller = new JintegraLicenseTool();
		licenseInstaller.run(argv);
		licenseInstaller = null;
		}
	catch(Exception e)
		{
		System.err.println(decodeString(""));
		System.err.println(decodeString("") + e.getMessage());
		e.printStackTrace();
		}
	}
	
/**
 * Rewrites a text file in a located directory, dropping the block that starts at the line equal to
 * productId and ends at the end-marker line. For input A, productId, B, END, C the output is A, C.
 * If the end marker never follows, every line after the match is dropped.
 */
private void removeLicenseLine(String productName) throws FileNotFoundException, IOException
	{
	String libDir = JintegraHelpers.findDirectory(decodeString(""));
	
	if (null == libDir) 
		{
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		System.exit(0);
		}
		
	// The match is against the whole line, built from a prefix, the product name and a suffix, so
	// a partial or padded line does not match.
	String productId = new StringBuffer().append(decodeString("")).append(productName).append("").append(decodeString("")).toString();
	
	File input = new File(libDir + JintegraHelpers.fileSeparator + decodeString(""));
	
	FileInputStream fi = new FileInputStream(input);
	BufferedInputStream bufi = new BufferedInputStream(fi);
	BufferedReader reader = new BufferedReader(new InputStreamReader(bufi));
	
	File tempFile = new File(libDir + JintegraHelpers.fileSeparator + decodeString(""));
	
	// The temporary file is recreated empty so content left from an earlier run cannot end up in
	// the output.
	if (tempFile.exists())
		tempFile.delete();		
		
	tempFile.createNewFile();
	
	FileOutputStream fo= new FileOutputStream(tempFile);
	BufferedOutputStream bufo= new BufferedOutputStream(fo);
	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bufo));
	
	String line = null;
	boolean removeLine = true;
	boolean isFound = false;
	
	/* copy every line except the block from the product entry up to the end marker */
	
	while((line = reader.readLine()) != null)
		{
		if (line.equals(productId)) 
			{
			isFound = true;
			removeLine = false;
			}
						
		// The block's first line is skipped because removeLine is already false; the end-marker
		// line is also skipped, because removeLine turns true only after the write check.
		if (removeLine) 
			{
			line = line + "\n";	
			writer.write(line,0,line.length());			
			}
		if (!removeLine)
			{
			removeLine = line.equals(decodeString(""));
			}		
		}	

	writer.flush();
	
	// Every stream is closed before the original is deleted and the temporary file is renamed into
	// its place.
	reader.close();
	bufi.close();
	fi.close();
	fi = null;
	bufi = null;
	reader = null;
	
	fo.close();
	bufo.close();
	writer.close();
	fo = null;
	bufo = null;
	writer = null;
	System.gc();
	
	// The original is deleted first so the rename can take its name.
	input.delete();
	tempFile.renameTo(input);
	
	// When the product is missing, the file has still been rewritten with identical content, and
	// the process then exits.
	if (isFound) 
		System.err.println(decodeString("") + productName +decodeString("")); 
	else
		{
		System.err.println(decodeString("") + productName + decodeString(""));
		System.err.println(decodeString(""));
		System.exit(0);
		}
	}

/* one product block read from the snippet file */
class ProdSnippetInfo
	{
	/**
	 * Marks a block already written over its matching name line, so the end-marker pass does not
	 * write it again.
	 */
	boolean     written;
	/**
	 * Each stored line is the read line with a decoded prefix put in front of it.
	 */
	String      nameLine,secondLine,thirdLine,fourthLine,endLine;
	}

/**
 * Works in two phases. First it parses the snippet file into blocks closed by an end-marker line.
 * Then it copies the output file to a temporary file, putting matching snippet blocks in place of
 * old ones or adding blocks that have no match, and finally swaps the temporary file in.
 */
private void updateSnippets() throws FileNotFoundException, IOException
	{	
	String libDir = JintegraHelpers.findDirectory(decodeString(""));
	
	if (null == libDir) 
		{
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		System.exit(0);
		}	

	final int NAME_LINE = 3;

	Vector  products = new Vector();     
    ProdSnippetInfo curprod = null;     
	File input = new File(libDir + JintegraHelpers.fileSeparator + decodeString(""));	
	// Stays true unless some line carries the name prefix; if it is still true after parsing, the
	// process exits without touching the output file.
	boolean buildnameleft = false;
	
	if (!input.exists())	
		{
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		System.exit(0);
		}
		
	FileInputStream fi = new FileInputStream(input);
	BufferedInputStream bufi = new BufferedInputStream(fi);
	BufferedReader reader = new BufferedReader(new InputStreamReader(bufi));
	
	String line = null;
	String license_entry = null;
    int     line_number = 1;
    buildnameleft = true;
    curprod = new ProdSnippetInfo();
    
	while((line = reader.readLine()) != null)
		{
		if (NAME_LINE == line_number)
			{
			license_entry = line;
			}
		
		// The prefixes are tested separately on every line, so a later match overwrites an earlier
		// field in the same block. Lines after the last end marker never form a stored block.
		if (startsWith(decodeString(""), line))
			{
			curprod.nameLine = decodeString("") + line;			
			buildnameleft = false;
			}

		if (startsWith(decodeString(""), line))
			{
			curprod.secondLine = decodeString("") + line;
			}

		if (startsWith(decodeString(""), line))
			{
			curprod.thirdLine = decodeString("") + line;
			}

		if (startsWith(decodeString(""), line))
			{
			curprod.fourthLine = decodeString("") + line;
			}

		// The end marker closes the current block and starts a new one; a block missing some
		// prefixed lines keeps null in those fields.
		if (line.equals(decodeString("")))
			{
			curprod.endLine = decodeString("") + line;
			products.addElement (curprod);
			curprod = new ProdSnippetInfo();
			}			
		line_number++;
		}

	if (buildnameleft)
		{
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));		
		System.exit(0);
		}

	String outDir = JintegraHelpers.findDirectory(decodeString(""));
	
	if (null == outDir) 
		{
		System.err.println(decodeString(""));
		System.err.println(decodeString(""));
		System.exit(0);
		}	
	
	File outInput = new File(outDir + JintegraHelpers.fileSeparator + decodeString(""));
	FileInputStream outFi = new FileInputStream(outInput);
	BufferedInputStream outBufi = new BufferedInputStream(outFi);
	BufferedReader outReader = new BufferedReader(new InputStreamReader(outBufi));
	
	File tempFile = new File(outDir + JintegraHelpers.fileSeparator + decodeString(""));
	
	if (tempFile.exists())
		tempFile.delete();			
		
	tempFile.createNewFile();
	
	FileOutputStream fo= new FileOutputStream(tempFile);
	BufferedOutputStream bufo= new BufferedOutputStream(fo);
	BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(bufo));
	
	line = null;
	boolean remove_blank = true;
	boolean isFound = false;
	line_number = 1;
		
	while((line = outReader.readLine()) != null)
		{
		/* line 9 of the output file has to match line 3 of the snippet file */

		if ((9 == line_number) && !line.equals(license_entry))
			{				
       		System.err.println(decodeString(""));							
    		System.err.println (decodeString(""));
			System.err.println (decodeString(""));			
			System.err.println (decodeString(""));
			System.err.println (decodeString(""));
			
			writer.flush();			
			fo.close();
			bufo.close();
			writer.close();
			
			fo= null;
			bufo = null;
			writer = null;
			System.gc();			
			tempFile.delete();

			System.exit(0);			
			}

		// Every stored block whose nameLine equals this line is written in its place, and
		// remove_blank turns false so the old block's lines, through its end marker, are skipped.
		if (startsWith(decodeString(""), line))
			{
			String license_entry_packaged = line;
						
			for (int loopcount = 0; loopcount < products.size(); loopcount++)
				{
				ProdSnippetInfo prod = (ProdSnippetInfo) products.elementAt(loopcount);
				
				if (prod.nameLine.equals(license_entry_packaged))
					{
					isFound = true;
					remove_blank = false;

					// A newline is appended to the stored fields themselves, so writing the same
					// block again would carry an extra newline.
					prod.nameLine = prod.nameLine + "\n";	
					prod.secondLine = prod.secondLine + "\n";	
					prod.thirdLine = prod.thirdLine + "\n";	
					prod.fourthLine = prod.fourthLine + "\n";	
					prod.endLine = prod.endLine + "\n";	
					writer.write(prod.nameLine,0,prod.nameLine.length());							
					writer.write(prod.secondLine,0,prod.secondLine.length());							
					writer.write(prod.thirdLine,0,prod.thirdLine.length());							
					writer.write(prod.fourthLine,0,prod.fourthLine.length());							
					writer.write(prod.endLine,0,prod.endLine.length());							
					prod.written = true;
					}
				}				
			}

		// Only while no name line has matched yet, each end-marker line first emits every block
		// not yet written, ahead of the marker itself; written is not set on this path.
		if (line.equals(decodeString("")))
			{
			if (!isFound)
				{			
				for (int loopcount = 0; loopcount < products.size(); loopcount++)
					{
					ProdSnippetInfo prod = (ProdSnippetInfo) products.elementAt(loopcount);
					if (!prod.written) 
						{
						prod.nameLine = prod.nameLine + "\n";	
						prod.secondLine = prod.secondLine + "\n";	
						prod.thirdLine = prod.thirdLine + "\n";	
						prod.fourthLine = prod.fourthLine + "\n";	
						prod.endLine = prod.endLine + "\n";	
						writer.write(prod.nameLine,0,prod.nameLine.length());							
						writer.write(prod.secondLine,0,prod.secondLine.length());							
						writer.write(prod.thirdLine,0,prod.thirdLine.length());							
						writer.write(prod.fourthLine,0,prod.fourthLine.length());							
						writer.write(prod.endLine,0,prod.endLine.length());
						}
					}
				}
			}

		if (remove_blank)
			{
			line = line + "\n";	
			writer.write(line,0,line.length());
			}

		// Once the skip has started, it ends on the end-marker line, which is itself not written.
		if (!remove_blank)
			{
			remove_blank = line.equals(decodeString(""));
			}		
		line_number++;
		}

	// Both readers and the writer are closed before the output file is deleted and the temporary
	// file is renamed over it.
	writer.flush();

	outReader.close();
	outBufi.close();
	outFi.close();

	fo.close();
	bufo.close();
	writer.close();

	reader.close();
	bufi.close();
	fi.close();

	outReader = null;
	outBufi = null;
	outFi = null;
	fo = null;
	bufo = null;
	writer = null;
	reader = null;
	bufi = null;
	fi = null;
	System.gc();

	outInput.delete();
	tempFile.renameTo(outInput);
	}


/**
 * Argument order is prefix then line. It returns false when the line is not longer than the
 * prefix, so with prefix "ab" the line "ab" gives false and "abc" gives true, unlike
 * String.startsWith.
 */
private boolean startsWith(String checkstring, String checkline)
	{
	if (checkstring.length() >= checkline.length())
		return false;
	
	String linestart = checkline.substring(0, checkstring.length());
		
	if (linestart.equals(checkstring))
		return true;

	return false;
	}
	
/**
 * Copies one named entry of the located jar into a file under tempDirectory in 1024-byte chunks;
 * it exits if the jar is not found or the entry is absent.
 */
private void extractJarEntry(String fileName) throws Exception
	{	
	try{	
		String libDir2 = JintegraHelpers.findFile(fileName);
		if (null == libDir2) 
			{
	    	System.err.println(decodeString("") +  fileName +  decodeString(""));
			System.err.println(decodeString("") +  fileName +  decodeString(""));
			System.err.println(decodeString(""));								
			System.err.println(decodeString(""));
			System.exit(0);
			}
			
		File exciting = new File(libDir2);
		JarFile excitingJar = new JarFile(exciting);
		JarEntry entry1 = excitingJar.getJarEntry(decodeString(""));				
		
		if (entry1 == null)			
			{
	    	System.err.println(decodeString("") +  fileName);
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));
			System.exit(0);
			}
		
		File file = new File (tempDirectory + JintegraHelpers.fileSeparator + decodeString(""));
		FileOutputStream fo = new FileOutputStream(file);
		InputStream input = excitingJar.getInputStream (entry1);

		// copy the entry data from the input to the output
		byte[] data = new byte [1024];
		int bytesRead;

		while ( (bytesRead = input.read (data)) != -1)
			{
			fo.write (data, 0, bytesRead);
			}

		excitingJar.close();
		excitingJar = null;
		input.close();
		input = null;
		fo.flush();
		fo.close();
		fo = null;		
		}
	catch(Exception e)
		{
		// Rethrows unchanged, so callers see the original exception type.
		throw e;
		}
	}

/**
 * Deletes up to two files located by name; a name that findFile cannot resolve is skipped.
 */
private void deleteTempFiles()
	{
	String filePath = JintegraHelpers.findFile(decodeString(""));
	if (null != filePath)
		{
		File file = new File(filePath);
		if (file.exists())
			{
			file.delete();
			}
		}

	filePath = JintegraHelpers.findFile(decodeString(""));
	if (null != filePath)
		{
		File file = new File(filePath);
		if (file.exists())
			{
			file.delete();
			}
		}	
	}	

private void deleteTempFile()
	{
	String filePath = JintegraHelpers.findFile(decodeString(""));
	if (null != filePath)
		{
		File file = new File(filePath);
		if (file.exists())
			{
			file.delete();
			}
		}
	}	
	
/**
 * Refuses with an exit if the jar already holds the entry, so one jar never receives a second
 * install.
 */
private void installLicense(String fileName) throws Exception
	{
	try 
		{
		if (hasLicenseEntry(fileName))
			{
			System.err.println(decodeString("") + fileName);
			System.err.println(decodeString(""));
			System.exit(0);
			}
		
		addLicenseEntry(fileName);
		}

	catch(ZipException zipException)
		{
		// hasLicenseEntry reports an unreadable jar as having no entry, so that case reaches here
		// through new JarFile in addLicenseEntry and is reported before being rethrown.
		System.err.print(decodeString("") + fileName + decodeString(""));
		System.err.println(decodeString(""));
		throw zipException;
		}
	
	catch(Exception exception)
		{
		throw exception;
		}
	}

/**
 * Returns true only if the file is located, opens as a jar and contains the named entry; any
 * exception gives false, while a missing file ends the process.
 */
private boolean hasLicenseEntry(String fileName)
	{
	try 
		{
		String libDir2 = JintegraHelpers.findFile(fileName);
		
		if (null == libDir2) 
			{
	    	System.err.println(decodeString("") +  fileName +  decodeString(""));
			System.err.println(decodeString("") +  fileName +  decodeString(""));
			System.exit(0);
			}
			
		File exciting = new File(libDir2);
		JarFile excitingJar = new JarFile(exciting);
		JarEntry entry1 = excitingJar.getJarEntry(decodeString(""));				
		
		if (entry1 == null)			
			{
			return false;
			}
		}
	catch(Exception e)
		{
		return false;
		}
	
	return true;
	}

/**
 * Builds the side copy at the jar path plus a decoded suffix: the license file is written first,
 * then every other entry with its original metadata.
 */
private void addLicenseEntry(String fileName) throws Exception
	{		
	try 
		{
		System.gc();
		String libDir2 = JintegraHelpers.findFile(fileName);
		
		if (null == libDir2) 
			{
	    	System.err.println(decodeString("") +  fileName +  decodeString(""));
			System.err.println(decodeString("") +  fileName +  decodeString(""));
			System.exit(0);
			}
			
		File exciting = new File(libDir2);
		File newJar = new File(libDir2 + decodeString(""));
		// The license file to embed is located by name as well; the process exits if it cannot be
		// found.
		String libDir = JintegraHelpers.findFile(decodeString(""));
		
		if (null == libDir) 
			{
			System.err.println(decodeString(""));
			System.err.println(decodeString(""));
			System.exit(0);
			}
			
        File license = new File(libDir);
		JarFile excitingJar = new JarFile(exciting);

		// Get the jar file manifest
		excitingJar.getManifest();

		JarOutputStream newJarStream = new JarOutputStream(new FileOutputStream(newJar));

		byte[] data = new byte [1024];
		int bytesRead;

		FileInputStream licenseInput = new FileInputStream(license);
		JarEntry ent1 = new JarEntry(decodeString(""));
		newJarStream.putNextEntry (ent1);

		while ( (bytesRead = licenseInput.read (data)) != -1)
			{
			newJarStream.write (data, 0, bytesRead);
			}

		licenseInput.close();

		for ( Enumeration e = excitingJar.entries(); e.hasMoreElements(); )
			{
			JarEntry entry = (JarEntry) e.nextElement();

			// The old license entry is skipped; without this, JarOutputStream would throw
			// ZipException on the duplicate name already written above.
			boolean entryfound = entry.getName().equals(decodeString(""));

			if (entryfound)	
				continue;

			InputStream entryInput = excitingJar.getInputStream (entry);

			// make a new entry for the output file
			newJarStream.putNextEntry (entry);

			// copy the entry data from the input to the output
			while ( (bytesRead = entryInput.read (data)) != -1)
				{
				newJarStream.write (data, 0, bytesRead);
				}
			}
	
		// The side copy must be closed, so that its data is complete, before replaceJarFile reads
		// it back.
		newJarStream.close();

		newJarStream = null;
		data = null;
		license = null;
		licenseInput = null;
		exciting = null;
		licenseInput = null;
		excitingJar.close();
		excitingJar = null;

		replaceJarFile(fileName);
		}
	catch(Exception e)
		{
		throw e;
		}
	}

/**
 * Resolves the original and the side copy by name, copies the side copy's bytes over the original
 * in place, then deletes the side copy.
 */
private void replaceJarFile(String fileName) throws Exception
	{
	try {	
		System.gc();
		String libDir2 = JintegraHelpers.findFile(fileName);
		String libDir3 = JintegraHelpers.findFile(fileName + decodeString(""));
	    FileInputStream input = new FileInputStream(libDir3);
		// Opening this stream truncates the original jar, so the jar holds valid content only once
		// the copy loop has finished.
		FileOutputStream fo = new FileOutputStream(libDir2);
		byte[] data = new byte [1024];
		int bytesRead;
		while ( (bytesRead = input.read (data)) != -1)
			{
			fo.write (data, 0, bytesRead);
			}

		input.close();
		input = null;
		fo.close();
		fo = null;
		data = null;
		System.gc();
		File fileDele = new File(libDir3);
		fileDele.delete();
		}
	catch(Exception e)
		{
		throw e;
		}		
	}

/**
 * Same copy-and-replace path as addLicenseEntry without the license file; a jar lacking the entry
 * is rewritten with the same entries.
 */
private void removeLicenseEntry(String fileName) throws Exception
	{
	try 
		{
		System.gc();
		String libDir2 = JintegraHelpers.findFile(fileName);
		
		if (null == libDir2) 
			{
	    	System.err.println(decodeString("") +  fileName + decodeString(""));
			System.err.println(decodeString("") +  fileName + decodeString(""));
			System.exit(0);
			}
			
		File exciting = new File(libDir2);			
		JarFile excitingJar = new JarFile(exciting);
		File newJar = new File(libDir2 + decodeString(""));
		excitingJar.getManifest();
		JarOutputStream newJarStream = new JarOutputStream(new FileOutputStream(newJar));
		byte[] data = new byte [1024];
		int bytesRead;

		for ( Enumeration e = excitingJar.entries(); e.hasMoreElements(); )
			{
			JarEntry entry = (JarEntry) e.nextElement();

			boolean entryfound = entry.getName().equals(decodeString(""));

			if (entryfound)	
				continue;

			InputStream entryInput = excitingJar.getInputStream (entry);

			// make a new entry for the output file
			newJarStream.putNextEntry (entry);

			// copy the entry data from the input to the output
			while ( (bytesRead = entryInput.read (data)) != -1)
				{
				newJarStream.write (data, 0, bytesRead);
				}
			}
	
		newJarStream.close();

		newJarStream = null;
		data = null;
		exciting = null;
		excitingJar.close();
		excitingJar = null;
		replaceJarFile(fileName);
		}
	catch(Exception e)
		{
		throw e;
		}
	}

	// XOR-decodes a scrambled string constant with a repeating five-value key
	
	private static String decodeString ( String encoded_string)  
		{  
		// Works on a copy of the characters, so the output has the same length as the input.
		final char[] char_array = encoded_string.toCharArray();  
		final int string_length = char_array.length;  
		
		for (int cnt = 0; cnt < string_length; cnt++)  
			{  
			final int char_idx = cnt;  
			final int key_idx = cnt % 5;  
			// The key index cycles 0 to 4, so position 7 uses key index 2. Because XOR undoes
			// itself, the same routine turns plain text into stored form and back.
			char_array[char_idx] = (char) (char_array[char_idx] ^ ((key_idx == 0) ? 15 : (key_idx == 1) ? 22 : (key_idx == 2) ? 77 : (key_idx == 3) ? 118 : 22));  
			}  
		
		// Builds a new String from the changed copy; the argument string is left as it was.
		return new String (char_array);  
		}

}
