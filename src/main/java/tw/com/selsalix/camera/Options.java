/*
 * Holds what a camera can do: resolution and channel choices as parallel name/value arrays,
 * feature flags, and preset and GPIO data. Channel lists are rebuilt from a count string, and
 * index lookups fall back to the first entry or a fixed default, so callers can query before any
 * setup. Audio support is derived from the audio channel list rather than stored as a flag.
 */
package tw.com.selsalix.camera;

import java.io.Serializable;

public class Options implements Serializable {
	private static final long serialVersionUID = 1L;

	private String[] mResolutionNames	= null;
	private String[] mResolutionValues	= null;
	
	private String[] mVideoChannelNames		= null;
	private String[] mVideoChannelValues	= null;
	
	private String[] mAudioChannelNames		= null;
	private String[] mAudioChannelValues	= null;

	private boolean bSupportPTZ		= false;
	private boolean bSupportGPIO	= false;
	private boolean bSupport2WayAudio = false;
	private boolean bInit			= false;
	
	private String[]  mPreset		= null;
	private boolean[] mGpio			= null;
	private String[] mCustomerGpio	= null;

	
	public Options() {
		// Index i of the names labels index i of the values, which getResolution relies on when
		// mapping a chosen index.
		mResolutionNames = new String[] {"QCIF", "CIF", "VGA", "D1"};
		mResolutionValues = new String[] {"qcif", "cif", "vga", "d1"};
	}
	
	public String[] getResolutionNames() {
		return mResolutionNames;
	}
	
	// out-of-range indexes fall back to the first entry
	public String getResolution( int i ) {
		if ( null == mResolutionValues ) return "qcif";
		return ( i > -1 && i < mResolutionValues.length )
			? mResolutionValues[ i ]
			: mResolutionValues[ 0 ];
	}
	
	public void setVideoChannels( String sCHs ) {
		// Clearing first means an unparsable, zero or negative count leaves no channels instead of
		// keeping the previous list.
		mVideoChannelNames = null;
		mVideoChannelValues = null;

		int iCH = 0;
		try {
			// A non-numeric or null string throws, is printed, and leaves iCH at 0, so "abc"
			// yields no channels while "3" yields names and values "1", "2", "3".
			iCH = Integer.parseInt( sCHs );
		}
		catch(Exception ex) { ex.printStackTrace(); }
		
		if ( iCH <= 0 ) return;
		
		mVideoChannelNames = new String[ iCH ];
		mVideoChannelValues = new String[ iCH ];

		for ( int i=0; i<iCH; i++ ) {
			mVideoChannelNames[ i ] = String.valueOf( i + 1 );
			mVideoChannelValues[ i ] = String.valueOf( i + 1 );
		}
		
	}
	
	/**
	 * Follows the same rules as setVideoChannels, and the list it builds also decides
	 * isSupportAudio.
	 */
	public void setAudioChannels( String sCHs ) {
		mAudioChannelNames = null;
		mAudioChannelValues = null;

		int iCH = 0;
		try {
			iCH = Integer.parseInt( sCHs );
		} catch( Exception ex ) { ex.printStackTrace(); }
		
		if ( iCH <= 0 ) return;
		
		mAudioChannelNames = new String[ iCH ];
		mAudioChannelValues = new String[ iCH ];

		for ( int i=0; i<iCH; i++ ) {
			mAudioChannelNames[ i ] = String.valueOf( i + 1 );
			mAudioChannelValues[ i ] = String.valueOf( i + 1 );
		}
		
	}
	
	public String getAudioChannel( int i ) {
		// With no audio channels the fallback is "0", whereas the video fallback is "1"; with two
		// channels, index 5 returns "1", the first entry.
		if ( null == mAudioChannelValues ) return "0";
		return ( i > -1 && i < mAudioChannelValues.length )
				? mAudioChannelValues[ i ]
				: mAudioChannelValues[ 0 ];
	}
	
	public String getVideoChannel( int i ) {
		if ( null == mVideoChannelValues ) return "1";
		return ( i > -1 && i < mVideoChannelValues.length )
				? mVideoChannelValues[ i ]
				: mVideoChannelValues[ 0 ];
	}

	public String[] getVideoChannelNames() {
		return mVideoChannelNames;
	}

	public boolean isSupportPTZ() {
		return bSupportPTZ;
	}
	
	public void setSupportPTZ( boolean bSupportPTZ ) {
		this.bSupportPTZ = bSupportPTZ;
	}
	
	public boolean isSupportGPIO() {
		return bSupportGPIO;
	}
	
	public void setSupportGPIO( boolean bSupportGPIO ) {
		this.bSupportGPIO = bSupportGPIO;
	}
	
	public boolean isSupportAudio() {
		// True only after setAudioChannels received a positive count.
		if ( null == mAudioChannelNames ) return false;
		return mAudioChannelNames.length > 0;
	}
	
	public void setSupport2WayAudio( boolean b2way ) {
		this.bSupport2WayAudio = b2way;
	}
	
	public boolean isSupport2WayAudio() {
		return bSupport2WayAudio;
	}
	
	public void setInit( boolean init ) {
		this.bInit = init;
	}
	
	public boolean isInit() {
		return bInit;
	}
	
	public void setPreset( String[] value ) {
		// The array is kept by reference, so later changes made by the caller show through
		// getPreset.
		mPreset = value;
	}
	
	public String[] getPreset() {
		return mPreset;
	}
	
	public void setGpio( boolean[] value ) {
		mGpio = value;
	}
	
	public boolean[] getGpio() {
		return mGpio;
	}
	
	public void setGpioCustomer( String[] value ) {
		mCustomerGpio = value;
	}
	
	public String[] getGpioCustomer() {
		return mCustomerGpio;
	}
}
