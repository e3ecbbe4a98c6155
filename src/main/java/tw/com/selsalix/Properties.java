package tw.com.selsalix;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * key=value pairs read from a class path file, such as the string tables under /lang/. A missing
 * file leaves the table as it was.
 */
public class Properties extends Hashtable<String, String> {
	private static final long serialVersionUID = 1L;

	public void load( String sPath, String sEncoding ) {
		InputStream inStream = getClass().getResourceAsStream( sPath );
		if ( inStream == null ) return;
		try {
			java.util.Properties prop = new java.util.Properties();
			prop.load( new InputStreamReader( inStream, sEncoding ) );
			for ( String sKey : prop.stringPropertyNames() ) {
				put( sKey, prop.getProperty( sKey ) );
			}
		} catch ( IOException ex ) {
			ex.printStackTrace();
		} finally {
			try { inStream.close(); } catch ( IOException ex ) { ex.printStackTrace(); }
		}
	}

	public String getProperty( String sKey ) {
		return get( sKey );
	}

	public String getProperty( String sKey, String sDefault ) {
		String sValue = get( sKey );
		return sValue == null ? sDefault : sValue;
	}
}
