/*
 * Lets a user enter a company, contact email and 32-hex-digit license code, checks the code
 * against a digest of the first two, and writes license lines to a stream. isLicenseValid always
 * reads the AWT text fields, which buildUi creates once and seeds from the three serializable
 * strings, so the fields work before the frame is shown. Only a successful check copies the
 * entered values into those strings and sets licenseBytes, which writeLicense then feeds into a
 * second digest. Load and Save move the strings to and from disk through Java serialization of the
 * whole object.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.io.Serializable;

/**
	Shows a simple dialog for entering license information.
*/
class LicenseDialog implements Serializable, ActionListener, TextListener { 

	// This class is Serializable in order to allow saving license information
	// to disk. The defaults are empty (not null) strings.
	
	String company = "";
	/**
	 * Like company, written to disk when the object is saved and used to seed its text field in
	 * buildUi.
	 */
	String contactEmail = "";
	String licenseCode = "";
	
    /**
     * Remembered between file dialogs so Save and Load reopen where the user last picked a file;
     * null until the first choice.
     */
    transient String lastDirectory;
    transient String lastFileName;
    
	transient Button loadButton;
	transient Button saveButton;
	transient Button closeButton;
	transient Frame frame;
    transient TextField emailField;
    transient TextField companyField;
	transient TextField codeField;

	/**
	 * The 16 digest bytes from the last successful isLicenseValid; transient, so a deserialized
	 * copy has none until it validates again.
	 */
	transient byte[] licenseBytes;

   
  	/**
  	 * Runs on every edit in any of the three fields, so Save is enabled only while the current
  	 * text passes the check.
  	 */
  	public void textValueChanged(TextEvent e){
  		saveButton.setEnabled(isLicenseValid());
  	}

	boolean isLicenseValid() {
		// Creates the text fields if needed, so this works even when the dialog was never shown,
		// for example from writeLicense.
		buildUi();
		String licensedTo = companyField.getText().trim();
		String emailAddress = emailField.getText().trim();
		String code = codeField.getText().trim();
		
	 	// Checks lengths only; a 32-character code with non-hex characters reaches the loop below,
	 	// where Integer.valueOf throws NumberFormatException.
	 	if (licensedTo.length() == 0 || emailAddress.length() == 0 || code.length() != 32)
			return false;

		StringBuffer licenseInfo = new StringBuffer(decrypt(""));
		licenseInfo.append(licensedTo);
		licenseInfo.append(decrypt("")).append(emailAddress).append(decrypt(""));
		
		byte[] bytes = licenseInfo.toString().getBytes();
		
		// overwrite the trailing five bytes before hashing
	    bytes[bytes.length - 4] = 'e';
	    // These five writes replace the last five bytes, in order from the fifth-to-last, with x,
	    // e, n, u and !, so whatever the final separator adds there is not hashed.
	    bytes[bytes.length - 2] = 'u';
	    bytes[bytes.length - 5] = 'x';
	    bytes[bytes.length - 3] = 'n';
	    bytes[bytes.length - 1] = '!';
		
		DigestEngine md5 = new DigestEngine();
		md5.reset();
		md5.update(bytes, bytes.length);
		
		byte[] hexCoded = md5.digest();
		
		// the code holds 16 bytes as 32 hex digits
		for (int i = 0; i < 16; i++) {
			// Each pair of hex digits is parsed as 0 to 255 and narrowed to a signed byte to match
			// the digest, e.g. "ff" gives 255 and then -1.
			byte byteFromCode = Integer.valueOf(code.substring(i * 2, i * 2 + 2), 16).byteValue();
			if (hexCoded[i] != byteFromCode)
				return false;
		}
		
		// Stored values change only on success, so an invalid edit leaves the last valid license
		// in place.
		company = licensedTo;
		contactEmail = emailAddress;
		licenseCode = code;
		licenseBytes = hexCoded;
		return true;
	}
	
    /** Callback invoked when user clicks one of the dialog's buttons. */
    
	public void actionPerformed(ActionEvent e){

		if (e.getSource() == closeButton){
			frame.setVisible(false);
		}
		else
			if (e.getSource() == saveButton){
				//save license information to file

				FileDialog fd = new FileDialog(frame, Messages.SAVE_LICENSE_DIALOG_TITLE, FileDialog.SAVE);
		         
				fd.setDirectory(lastDirectory);
				fd.setFile(lastFileName);
					    		    
				// The file dialog blocks here until the user picks a file or cancels; a null file
				// name means cancel.
				fd.show();

				if (fd.getFile() == null) return;
					    
				lastDirectory = fd.getDirectory();
				lastFileName = fd.getFile();

				try {
					File loadFile = new File(fd.getDirectory(), fd.getFile());
					ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(loadFile));
					// Only the non-transient strings are saved; the UI, remembered paths and
					// licenseBytes are left out.
					out.writeObject(this);
					out.close();
				}
				catch (IOException ex) {
				}
			}
			else
				if (e.getSource() == loadButton){
					//load a license file
					FileDialog fd = new FileDialog(frame, Messages.LOAD_LICENSE_DIALOG_TITLE, FileDialog.LOAD);
		         
					fd.setDirectory(lastDirectory);
					fd.setFile(lastFileName);
					    		    
					fd.show();

					if (fd.getFile() == null) return;
					    
					lastDirectory = fd.getDirectory();
					lastFileName = fd.getFile();
					
					try {
						File loadFile = new File(lastDirectory, lastFileName);
						// The stream below accepts only this class and String; any other class in
						// the file raises InvalidClassException, which the catch ignores, leaving
						// the fields as they were.
						final String licenseClassName = LicenseDialog.this.getClass().getName();
						ObjectInputStream in = new ObjectInputStream(new FileInputStream(loadFile)) {
							protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								String name = desc.getName();
								if (!name.equals(licenseClassName) && !name.equals("java.lang.String"))
									throw new InvalidClassException(name);
								return super.resolveClass(desc);
							}
						};
						LicenseDialog temp = (LicenseDialog)in.readObject();
						in.close();
						
						// retrieve data from file and set the dialog fields
						company      = temp.company;
						contactEmail = temp.contactEmail;
						licenseCode  = temp.licenseCode;

                        companyField.setText(company);
                        emailField.setText(temp.contactEmail);
				        codeField.setText(temp.licenseCode);
					}
					catch (Exception ex){
					}
				}
	}
	
	void writeLicense(PrintStream out, String clazzName) throws IOException {
		try {
			// Revalidates from the text fields, which also refreshes licenseBytes needed for the
			// second digest below.
			if (!isLicenseValid()) {
				out.println(decrypt(""));
				out.println(decrypt(""));
				out.println(decrypt(""));
				return;
			}
			
			StringBuffer str  = new StringBuffer(decrypt(""));
			str.append(company).append(decrypt(""));
			
			out.println(str);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			str.setLength(0);
			str.append(decrypt("")).append(company).append(decrypt("")).append(clazzName).append(decrypt(""));

			byte[] bytes = str.toString().getBytes();
			
			// The first byte of the prefix is replaced by 7 before hashing, so the string's own
			// first character never enters the digest.
			bytes[0] = 0x07;
			
			DigestEngine md5 = new DigestEngine();
			md5.reset();
			md5.update(bytes, bytes.length);
			// Mixes in the 16 bytes of the validated license digest after the company and
			// class-name text.
			md5.update(licenseBytes, 16);
			
			bytes = md5.digest();
			out.print(decrypt(""));
			for (int i = 0; i < bytes.length; i++) {
				// Each byte prints as a signed decimal, e.g. 0xff as -1, followed by the separator
				// string.
				out.print(bytes[i] + decrypt(""));
			}
			out.println(decrypt(""));
			out.print(decrypt(""));
			for (int i = 0; i < licenseBytes.length; i++) {
				out.print(licenseBytes[i] + decrypt(""));
			}
			out.println(decrypt(""));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void buildUi(){
		// Runs once: after the first call the buttons exist and later calls return at once.
		if (loadButton != null)
			return;
		loadButton = new Button(Messages.LOAD);
		saveButton = new Button(Messages.SAVE);
		closeButton = new Button(Messages.CLOSE);
		
		frame       = new Frame       (Messages.LICENSE_INFORMATION);
		// Fields start from the stored strings, which default to empty text rather than null.
		emailField   = new TextField   (contactEmail, 40);
		companyField = new TextField   (company, 40);
		codeField    = new TextField   (licenseCode, 40);

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;

		frame.setLayout(gbl);
		frame.add(new Label(Messages.COMPANY));
		frame.add(companyField);
		gbl.setConstraints (companyField, gbc);
		frame.add(new Label(Messages.CONTACT_EMAIL));
		frame.add(emailField);
		gbl.setConstraints (emailField, gbc);

		frame.add(new Label(Messages.LICENSE_CODE));
		frame.add(codeField);
		gbl.setConstraints (codeField, gbc);
		
		Container buttonPanel = new Panel();
		buttonPanel.add(loadButton, decrypt(""));
		buttonPanel.add(saveButton, decrypt(""));
		buttonPanel.add(closeButton, decrypt(""));
		frame.add(buttonPanel);
		gbl.setConstraints (buttonPanel, gbc);
		
		frame.pack();

		loadButton.addActionListener(this);
		saveButton.addActionListener(this);
		closeButton.addActionListener(this);
		emailField.addTextListener(this);
		companyField.addTextListener(this);
		codeField.addTextListener(this);
		
	}
	
    void show(){
    	buildUi();
    	// Save is enabled only if the stored license already checks out.
    	saveButton.setEnabled(isLicenseValid());
        frame.setVisible(true);
    }

    private static String decrypt(String s) {
    	char[] chars = s.toCharArray();
    	for (int i = 0, length = chars.length; i < length; i++) {
			char c = chars[i];
			int unipleChar;
			switch (i % 5) {
				case 0:
					unipleChar = 'u';
					break;
				case 1:
					unipleChar = 'f';
					break;
				case 2:
					unipleChar = '+';
					break;
				case 3:
					unipleChar = '&';
					break;
				default:
					unipleChar = 11;
			}
			
			chars[i] = (char)(c ^ unipleChar);
    	}
    	
    	return new String(chars);
    }
}
