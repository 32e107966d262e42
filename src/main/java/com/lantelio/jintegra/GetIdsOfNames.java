/*
 * Asks the remote side for the dispatch id of one name, with opnum 5. writeBody sends a null
 * interface id, a name count of one, the name as a null-terminated wide string with its lengths, a
 * second count of one and a locale id. readBody expects exactly one id followed by a status. On
 * any other count, or on a nonzero status, it logs, sets failed and returns without throwing, so
 * callers should check isFailed before trusting getId.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Rpc method to get method's DISPID.
 */
class GetIdsOfNames extends Rpc {
	public String name;
	public int id;	
	public boolean failed = false;
	
	boolean isFailed() { // Lookup did not succeed.
		return failed;
	}
	int getId() {
		return id;
	}
	void setId(int id) {
		this.id = id;
	}
	String getName() {
		return name;
	}
	GetIdsOfNames(String name) {
		this.name = name;
	}
	String getMethodName() {
		return decrypt("");
	}
	void writeBody(PacketWriter p) throws IOException
	{
		p.begin(decrypt(""));
		writeHeader(p);			
		p.writeUuid(ComConstants.NULL_UUID, decrypt(""));
		p.writeUnsigned(1, decrypt(""), decrypt(""));
		
		long offset = p.currentOffset();
		p.writeUnsigned(offset, decrypt(""), decrypt(""));
		String str = name;
		
		// Names are sent null-terminated.
		if(name.charAt(name.length() - 1) != '\0') str = name + '\0';
		// For "Foo" a terminator is appended, so str has length 4. That 4 is written as both the
		// maximum and the actual count, with an offset of 0 between them.
		offset = str.length();
		p.writeUnsigned(offset, decrypt(""), decrypt(""));		
		p.writeUnsigned(0, decrypt(""), decrypt(""));		
		offset = str.length();
		p.writeUnsigned(offset, decrypt(""), decrypt(""));	
		p.writeWideString(str, decrypt(""));
		offset = 1;
		p.writeUnsigned(offset, decrypt(""), decrypt(""));
		// LCID 0x0409 is the Windows locale id for English (United States).
		long lcid = 0x0409;
		p.writeUnsigned(lcid, decrypt(""), decrypt(""));	
		p.end();
	}
	void readBody(PacketReader p)
		throws IOException
	{
		p.begin(decrypt(""));
		readResponseHeader(p);
        long dispatchIdCount = p.readUnsigned(decrypt(""), decrypt(""));
		// Only one name was requested, so any other count is treated as failure and id keeps its
		// previous value.
		if(dispatchIdCount != 1){
            String translatedMessage = Messages.translate(Messages.RESPONSE_LENGTH_WAS_NOT_ONE,
														  name, Long.toString(dispatchIdCount)); 
						
			Log.logError(translatedMessage) ;

			failed = true;
			return;
		}
		id = p.readInt(decrypt(""), decrypt(""));
		long hresult = p.readUnsigned(decrypt(""), decrypt(""));
		if(hresult != 0) {
			String translatedMessage = Messages.translate(Messages.RESPONSE_STATUS_NOT_OK,
															  name, Long.toString(hresult)); 
			
			Log.logError(translatedMessage) ;
			
			failed = true;
			return;
		}
		Log.log(3, decrypt("") + name 
												 + decrypt("")
												 + id);
		return;		
	}
	int getOpnum() {
		return 5;
	}

	/**
	 * Decodes an XOR-masked string constant.
	 */
	private static String decrypt(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 87;
				break;
			case 2:
				key = 41;
				break;
			case 3:
				key = 37;
				break;
			default:
				key = 93;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars);
	}
}
