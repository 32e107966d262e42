package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
* Validates user credentials against an NT server using the NTLM protocol
* over the NetBios session service.
*/

public class NTLMAuthenticate
{
	/**
	* NTLM authentication identifies a machine using a 16 byte machine
	* identifier.
	*/

	private static final int NETBIOS_NAME_LENGTH = 16;

	/**
	* Identifier handed to this object from a shared counter.
	*/

	private short sessionId = 0;

	/**
	* Debugging output stream used to dump the packets being sent to
	* the server.
	*/

	PrintStream debugStream = null;

	/**
	* Once the socket connection is completed we save the socket here.
	*/

	private Socket socket;

	/**
	* Name of the server as reported in the negotiate response, if any.
	*/

	private String serverName;

	/**
	* Counter used to hand out session identifiers, starting from one.
	*/

	private static long sequenceCounter = 1;

	/**
	* Returns the server name read during negotiation, or null.
	*/

	String getServerName()
	{
		return serverName;
	}


	/**
	* Encodes a NetBios name. The name is limited to 16 characters and padded
	* to that length. Each character is split into two nibbles and every
	* nibble is written as a letter counting from 'A'.
	*/

	private byte[] encodeNetbiosName(String inputName)
	{
		if( inputName == null || inputName.length() == 0 )
		{
			throw new RuntimeException( Messages.translate( Messages.INVALID_NAME , inputName ) );
		}

		if( inputName.length() > NETBIOS_NAME_LENGTH )
			inputName = inputName.substring( 0 , NETBIOS_NAME_LENGTH );

		String name = inputName + decodeString( "" ).substring( 0 , NETBIOS_NAME_LENGTH - inputName.length() );

		byte[] buffer = new byte[2 * NETBIOS_NAME_LENGTH];

		int bufferPointer = 0;

		for( int namePointer = 0; namePointer < name.length(); namePointer++ )
		{
			byte temp = (byte)name.charAt( namePointer );

			int x = (temp & 0xF0) >> 4 & 0x000F;
			x += 'A';

			buffer[bufferPointer++] = (byte)( x & 0xFF );

			x = temp & 0x000F;
			x += 'A';

			buffer[bufferPointer++] = (byte)( 0x0FF & x );
		}

		return buffer;
	}

	/**
	* Writes the NBT session header with the given message type.
	*/

	void writeSessionHeader( PacketWriter ps , int type ) throws IOException
	{
		ps.setLittleEndian( true );
		ps.begin( decodeString( "" ) ); // session header

		ps.writeByte( type , decodeString( "" ) , decodeString( "" ) );
		ps.writeByte( 0 , decodeString( "" ) , decodeString( "" ) );
		ps.writeShort( 0 , decodeString( "" ) , decodeString( "" ) );
		ps.finish();
	}

	/**
	* All NBT requests must have a length field in the header. This method
	* sets the length field to the actual remaining bytes in the buffer.
	*/

	void setPacketLength( byte buffer[] )
	{
		PacketWriter.putShort( buffer , 2 , buffer.length - 4 , false );
	}

	/**
	* Writes the common request header carrying the given command and
	* field values.
	*/

	void writeSmbHeader( PacketWriter ps ,
	                                             int secondary_command ,
	                                             int flags2 ,
	                                             int max_buffer_size ,
	                                             int max_mpx_count ,
	                                             int process_id ,
	                                             int total_count )
		throws IOException
	{
		ps.setLittleEndian( true );
		ps.begin( decodeString( "" ) ); // packet header

		ps.writeByte( 0xFF , decodeString( "" ) , decodeString( "" ) );
		ps.writeRawString( decodeString( "" ) , decodeString( "" ) );
		ps.writeByte( secondary_command , decodeString( "" ) , decodeString( "" ) );
		ps.writeLongAsInt( 0L , decodeString( "" ) , decodeString( "" ) );

		ps.writeByte( total_count , decodeString( "" ) , decodeString( "" ) );
		ps.writeShort( 0 , decodeString( "" ) , decodeString( "" ) );
		ps.writeBytes( new byte[12] , 0 , 12 , decodeString( "" ) );
		ps.writeShort( flags2 , decodeString( "" ) , decodeString( "" ) );
		ps.writeShort( max_buffer_size , decodeString( "" ) , decodeString( "" ) );
		ps.writeShort( max_mpx_count , decodeString( "" ) , decodeString( "" ) );
		ps.writeShort( process_id , decodeString( "" ) , decodeString( "" ) );
		ps.finish();
	}

	/**
	* Store the length fields into the provided byte array.
	*/

	void writeBlobFields( byte outBuffer[] , int paramLen , int dataLen )
	{
		// Buffer format is prefix then parameter blob and then data blob.

		if( paramLen != 0 )
		{
			outBuffer[36] = (byte)( paramLen & 0x00FF );
		}

		if( dataLen != 0 )
		{
			PacketWriter.putShort( outBuffer , 37 + paramLen * 2 , dataLen , true );
		}
	}

	/**
	* Connects to the NetBios session service of the given server and sends
	* a session request using the local machine name as the calling name.
	*/

	public NTLMAuthenticate( String nbtServerName )
		throws UnknownHostException,
		IOException
	{
		Log.log( 3 , decodeString( "" ) + nbtServerName + decodeString( "" ) );

		socket = new Socket( nbtServerName , 139 );

		PacketWriter os = new PacketWriter( false , debugStream );

		os.begin( decodeString( "" ) );
		writeSessionHeader( os , 0x81 );

		byte[] buffer = encodeNetbiosName( decodeString( "" ) );

		os.writeByte( 32 , decodeString( "" ) , decodeString( "" ) );
		os.writeBytes( buffer , 0 , buffer.length , decodeString( "" ) );
		os.writeByte( 0 , decodeString( "" ) , decodeString( "" ) );

		Log.log( 3 , decodeString( "" ) );

		String hostName = AuthInfo.getLocalName();

		buffer = encodeNetbiosName( hostName );

		os.writeByte( 32 , decodeString( "" ) , decodeString( "" ) );
		os.writeBytes( buffer , 0 , buffer.length , decodeString( "" ) + hostName + "" );
		os.writeByte( 0 , decodeString( "" ) , decodeString( "" ) );

		Log.log( 3 , decodeString( "" ) + hostName );

		os.finish();

		buffer = os.toByteArray2();

		setPacketLength( buffer );

		if( debugStream != null )
		{
			NDRStream.dump( buffer , buffer.length , debugStream );
		}

		socket.getOutputStream().write( buffer );

		PacketReader ds = new PacketReader( false , socket.getInputStream() , debugStream );

		ds.begin( decodeString( "" ) );
		ds.begin( decodeString( "" ) );

		int messageType = ds.readByte( decodeString( "" ) , decodeString( "" ) );
		ds.readByte( decodeString( "" ) , decodeString( "" ) );

		ds.readShort( decodeString( "" ) , decodeString( "" ) );
		ds.finish();
		ds.finish();

		if( ( messageType & 0xFF ) != 0x82 )
		{
			throw new IOException( Messages.translate( Messages.NBT_SESSION_REQUEST_FAILED , Integer.toString( messageType ) ) );
		}

		synchronized( NTLMAuthenticate.class )
		{
			sessionId = (short)( sequenceCounter++ );
		}
	}

	/**
	* Connects to the NetBios session service of the given server and sends
	* a session request using the given calling name, or the local machine
	* name when none is given.
	*/

	public NTLMAuthenticate( String host , String nbtName )
		throws UnknownHostException,
		IOException
	{
		Log.log( 3 , decodeString( "" ) + nbtName + decodeString( "" ) );

		socket = new Socket( nbtName , 139 );

		PacketWriter os = new PacketWriter( false , debugStream );

		os.begin( decodeString( "" ) );
		writeSessionHeader( os , 0x81 );

		byte[] buffer = encodeNetbiosName( decodeString( "" ) );

		os.writeByte( 32 , decodeString( "" ) , decodeString( "" ) );
		os.writeBytes( buffer , 0 , buffer.length , decodeString( "" ) );
		os.writeByte( 0 , decodeString( "" ) , decodeString( "" ) );

		Log.log( 3 , decodeString( "" ) );

		String hostname = host;
		if( hostname != null )
		{
			if( Dispatch.flowFlag )
			{
				hostname = AuthInfo.getLocalName();
			}
		}
		else
			hostname = AuthInfo.getLocalName();

		buffer = encodeNetbiosName( hostname );

		os.writeByte( 32 , decodeString( "" ) , decodeString( "" ) );
		os.writeBytes( buffer , 0 , buffer.length , decodeString( "" ) + hostname + "" );
		os.writeByte( 0 , decodeString( "" ) , decodeString( "" ) );

		Log.log( 3 , decodeString( "" ) + hostname );

		os.finish();
		buffer = os.toByteArray2();

		setPacketLength( buffer );

		if( debugStream != null )
		{
			NDRStream.dump( buffer , buffer.length , debugStream );
		}

		socket.getOutputStream().write( buffer );

		PacketReader ds = new PacketReader( false , socket.getInputStream() , debugStream );

		ds.begin( decodeString( "" ) );
		ds.begin( decodeString( "" ) );

		int messageType = ds.readByte( decodeString( "" ) , decodeString( "" ) );
		ds.readByte( decodeString( "" ) , decodeString( "" ) );

		ds.readShort( decodeString( "" ) , decodeString( "" ) );
		ds.finish();
		ds.finish();

		if( ( messageType & 0xFF ) != 0x82 )
		{
			throw new IOException( Messages.translate( Messages.NBT_SESSION_REQUEST_FAILED , Integer.toString( messageType ) ) );
		}

		synchronized( NTLMAuthenticate.class )
		{
			sessionId = (short)( sequenceCounter++ );
		}
	}

	/**
	* This method is the first of two stages of communication with the remote
	* NT server. It sends a negotiate request and returns the 8 byte challenge
	* from the response. If the response also carries the server name, it is
	* stored away.
	*/

	byte[] negotiate() throws IOException
	{
		boolean tmpOn = Dispatch.flowFlag;

		PacketWriter os = new PacketWriter( false , debugStream );

		os.begin( decodeString( "" ) );
		writeSessionHeader( os , 0 );

		writeSmbHeader( os , 0x72 , 0 , 0 , 0 , 1537 , 0 );

		os.writeByte( 0 , decodeString( "" ) , decodeString( "" ) ); // word count ( no params )
		os.writeShort( 12 , decodeString( "" ) , decodeString( "" ) ); // byte count
		os.writeRawString( decodeString( "" ) , decodeString( "" ) );

		os.finish();

		byte[] buffer = os.toByteArray2();

		setPacketLength( buffer );

		if( debugStream != null )
		{
			NDRStream.dump( buffer , buffer.length , debugStream );
		}

		socket.getOutputStream().write( buffer );
		socket.getOutputStream().flush();

		PacketReader ds = new PacketReader( false , socket.getInputStream() , debugStream );

		ds.begin( decodeString( "" ) );
		ds.begin( decodeString( "" ) );

		int messageType = ds.readByte( decodeString( "" ) , decodeString( "" ) );
		ds.readByte( decodeString( "" ) , decodeString( "" ) );

		ds.readShort( decodeString( "" ) , decodeString( "" ) );
		ds.finish(); // not read anything else

		if( messageType != 0 )
			throw new IOException( Messages.translate( Messages.NEGOTIATE_REQUEST_FAILED , messageType ) );

		// Read the header from the server

		ds.setLittleEndian( true );
		int status_class = ds.readByte( decodeString( "" ) , decodeString( "" ) );
		String status_text = ds.readFixedString( 3 , decodeString( "" ) );

		if( status_class == -1 && status_text.equals( decodeString( "" ) ) )
		{
			// Skip the fields up to the byte count

			ds.readByte( decodeString( "" ) , decodeString( "" ) );
			ds.readUnsignedInt( decodeString( "" ) , decodeString( "" ) );
			ds.readByte( decodeString( "" ) , decodeString( "" ) );
			ds.readShort( decodeString( "" ) , decodeString( "" ) );
			byte[] array = new byte[12];
			ds.readBytes( array , decodeString( "" ) );
			ds.readShort( decodeString( "" ) , decodeString( "" ) );
			ds.readShort( decodeString( "" ) , decodeString( "" ) );
			ds.readShort( decodeString( "" ) , decodeString( "" ) );
			ds.readShort( decodeString( "" ) , decodeString( "" ) );
			ds.readByte( decodeString( "" ) , decodeString( "" ) );
			ds.readShort( decodeString( "" ) , decodeString( "" ) );
			ds.readByte( decodeString( "" ) , decodeString( "" ) );
			ds.readShort( decodeString( "" ) , decodeString( "" ) );

			ds.readShort( decodeString( "" ) , decodeString( "" ) );

			ds.readInt( decodeString( "" ) , decodeString( "" ) );
			ds.readInt( decodeString( "" ) , decodeString( "" ) );

			ds.readInt( decodeString( "" ) , decodeString( "" ) );
			ds.readInt( decodeString( "" ) , decodeString( "" ) );
			ds.readInt( decodeString( "" ) , decodeString( "" ) );
			ds.readInt( decodeString( "" ) , decodeString( "" ) );

			ds.readShort( decodeString( "" ) , decodeString( "" ) );
			ds.readByte( decodeString( "" ) , decodeString( "" ) );

			short byteCount = ds.readShort( decodeString( "" ) , decodeString( "" ) );

			int stopIndex = ds.position() + byteCount;

			byte[] bytes = new byte[8];

			ds.readBytes( bytes , decodeString( "" ) );

			if( byteCount > 8 )
			{
				serverName = ds.readZeroTerminatedWideString( decodeString( "" ) );
			}

			ds.readBytes( new byte[stopIndex - ds.position()] , decodeString( "" ) );

			ds.finish();
			if( Log.flowCounter != 0 )
			{
				Dispatch.flowFlag = !tmpOn;
			}

			return bytes;
		}

		throw new IOException( Messages.translate( Messages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST , Integer.toString( status_class ) , status_text ) );
	}

	/**
	* Terminate a connection with the remote server. Shutdown the socket.
	*/

	synchronized void close()
	{
		if( socket != null )
		{
			try
			{
				socket.close();
			}
			catch( IOException ex )
			{
			}

			socket = null;
		}
	}

	/**
	* Now we have the encrypted password we send the entire response to
	* the remote server. This is the final stage of the authentication
	* process; the result tells whether the server accepted the response.
	* The socket is closed when this method returns.
	*/

	synchronized boolean checkResponse( String domain , String user , byte[] ntPasswordResponse , byte[] lmPasswordResponse )
		throws IOException
	{
		try
		{
			PacketWriter os = new PacketWriter( false , debugStream );

			os.begin( decodeString( "" ) );
			writeSessionHeader( os , 0 );

			writeSmbHeader( os , 0x73 , 0 , 0 , 0 , 1537 , 16 );
			os.writeByte( 16 - 3 , decodeString( "" ) , decodeString( "" ) );

			os.begin( decodeString( "" ) );
			os.writeByte( 0xFF , decodeString( "" ) , decodeString( "" ) );
			os.writeByte( 0 , decodeString( "" ) , decodeString( "" ) );
			os.writeShort( 144 , decodeString( "" ) , decodeString( "" ) );
			os.writeShort( 2920 , decodeString( "" ) , decodeString( "" ) );
			os.writeShort( 50 , decodeString( "" ) , decodeString( "" ) );
			os.writeShort( 1 , decodeString( "" ) , decodeString( "" ) );
			os.writeInt( 0 , decodeString( "" ) , decodeString( "" ) );

			// Tell the server what to expect

			os.writeShort( ntPasswordResponse.length , decodeString( "" ) , decodeString( "" ) );
			os.writeShort( lmPasswordResponse.length , decodeString( "" ) , decodeString( "" ) );

			os.writeInt( 0 , decodeString( "" ) , decodeString( "" ) );
			os.writeInt( 1 << 0 | 1 << 2 , decodeString( "" ) , decodeString( "" ) );

			os.finish();
			os.writeShort( 0 , decodeString( "" ) , decodeString( "" ) );

			// Remember where the data blob starts.

			int password_pos = os.position();

			os.begin( decodeString( "" ) );

			os.writeBytes( lmPasswordResponse , 0 , lmPasswordResponse.length , decodeString( "" ) );

			os.writeBytes( ntPasswordResponse , 0 , ntPasswordResponse.length , decodeString( "" ) );

			os.writeRawString( user + "" , decodeString( "" ) );
			String cdomain = domain == null || domain.length() == 0 ? "" : domain;

			os.writeRawString( cdomain + "" , decodeString( "" ) );

			os.writeRawString( decodeString( "" ) , decodeString( "" ) );
			os.writeRawString( decodeString( "" ) , decodeString( "" ) );
			os.finish();
			os.finish();

			byte[] buffer = os.toByteArray2();

			writeBlobFields( buffer , 13 , buffer.length - password_pos );

			setPacketLength( buffer );

			if( debugStream != null )
			{
				NDRStream.dump( buffer , buffer.length , debugStream );
			}

			socket.getOutputStream().write( buffer );
			socket.getOutputStream().flush();

			PacketReader ds = new PacketReader( false , socket.getInputStream() , debugStream );

			ds.begin( decodeString( "" ) );
			ds.begin( decodeString( "" ) );

			ds.readByte( decodeString( "" ) , decodeString( "" ) );
			ds.readByte( decodeString( "" ) , decodeString( "" ) );

			ds.readShort( decodeString( "" ) , decodeString( "" ) );
			ds.finish(); // not read anything else

			int status_class = ds.readByte( decodeString( "" ) , decodeString( "" ) );
			String status_text = ds.readFixedString( 3 , decodeString( "" ) );

			if( status_class != -1 || ! status_text.equals( decodeString( "" ) ) )
			{
				throw new IOException( Messages.translate( Messages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST , Integer.toString( status_class ) , status_text ) );
			}

			ds.readByte( decodeString( "" ) , decodeString( "" ) );

			long status = ds.readUnsignedInt( decodeString( "" ) , decodeString( "" ) );
			return status == 0;

		}
		finally
		{
			socket.close();
			socket = null;
		}

	}

	/**
	* Validate that we have correctly dialed into the server and the machine
	* name, domain, user and password combination is correct.
	*/

	public static void validate( String host , String systemDomain , String userName , String password )
		throws IOException
	{
		NTLMAuthenticate authenticator = new NTLMAuthenticate( host );

		Log.log( 3 , decodeString( "" ) + systemDomain );
		Log.log( 3 , decodeString( "" ) + userName );

		byte[] challenge = authenticator.negotiate();

		AuthBase clientAuthentication = AuthBase.create( new AuthInfo( systemDomain , userName , password ) );

		if( clientAuthentication instanceof PureAuth )
		{
			PureAuth pureAuth = (PureAuth)clientAuthentication;

			if( ! authenticator.checkResponse( systemDomain , userName , pureAuth.ntResponseForChallenge( challenge ) , pureAuth.lmResponseForChallenge( challenge ) ) )
			{
				Log.log( 3 , decodeString( "" ) );
				throw new SecurityException( Messages.DOMAIN_USER_PASSWORD_INCORRECT );
			}

			Log.log( 3 , decodeString( "" ) );
		}
		else
		{
			Log.log( 3 , decodeString( "" ) );
			throw new RuntimeException( Messages.UNABLE_TO_ESTABLISH_PURE_AUTH );
		}
	}

	/**
	* Validate that we have correctly dialed into the server and the machine
	* name, domain, user and password combination is correct.
	*/

	public static void validate( String nbtName , String dcomServerName , String domain , String userName , String password )
		throws IOException
	{
		NTLMAuthenticate authenticator = new NTLMAuthenticate( nbtName , dcomServerName );

		Log.log( 3 , decodeString( "" ) + domain );
		Log.log( 3 , decodeString( "" ) + userName );

		byte[] challenge = authenticator.negotiate();

		AuthBase clientAuthentication = AuthBase.create( new AuthInfo( domain , userName , password ) );

		if( clientAuthentication instanceof PureAuth )
		{
			PureAuth pureAuth = (PureAuth)clientAuthentication;

			if( ! authenticator.checkResponse( domain , userName , pureAuth.ntResponseForChallenge( challenge ) , pureAuth.lmResponseForChallenge( challenge ) ) )
			{
				Log.log( 3 , decodeString( "" ) );
				throw new SecurityException( Messages.DOMAIN_USER_PASSWORD_INCORRECT );
			}

			Log.log( 3 , decodeString( "" ) );
		}
		else
		{
			Log.log( 3 , decodeString( "" ) );
			throw new RuntimeException( Messages.UNABLE_TO_ESTABLISH_PURE_AUTH );
		}
	}

	static Class cachedClass;

	static Class loadClass( String string )
	{
		try
		{
			return Class.forName( string );
		}
		catch( ClassNotFoundException ex )
		{
			throw new NoClassDefFoundError( ex.getMessage() );
		}
	}

	/**
	* Decodes a stored string by XOR-ing each character with a repeating
	* five value key.
	*/

	private static String decodeString( String s )
	{
		char[] chars = s.toCharArray();
		int length = chars.length;

		for( int i = 0; i < length; i++ )
		{
			int key;

			switch( i % 5 )
			{
				case 0:
					key = 75;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 9;
					break;
				default:
					key = 93;
					break;
			}

			chars[i] = (char)( chars[i] ^ key );
		}

		return new String( chars );
	}


}
