/*
 * Streams a camera's audio over HTTP and plays it: connect opens GetStream.cgi, each receive call
 * does one blocking read that advances a packet parser, and complete packets of data type 5 are
 * mu-law decoded and written to an 8 kHz mono 16-bit AudioTrack. init creates and starts the track
 * that post writes to; the caller, such as Activator, then loops on receive while it returns zero
 * or more, and ends with disconnect and destroy. Parser state lives in fields and carries over
 * between receive calls; failures are returned as ErrorCodes values and also sent to the handler
 * as EventTypes.ERROR messages.
 */
package tw.com.selsalix;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import tw.com.selsalix.camera.Camera;

public class AudioReceiver implements IReceiver {
	
	private static final String TAG = "AudioReceiver";

	/**
	 * Size of the fixed packet header that precedes every payload.
	 */
	private static final int FIRST_RECV_LEN = 20;
	/**
	 * Decoded frames are queued until more than this many are held, then all are written at once.
	 */
	private static final int FRAME_BUFFER = 10;
	
	protected DefaultHttpClient httpclient = null;
	protected HttpGet request = null;
	protected InputStream is = null;
	protected OutputStream os = null;
	
	/**
	 * Cleared by terminate; receive then returns 0 without reading.
	 */
	protected volatile boolean bRunning = true;
	
	protected Handler eventHandler = null;
	
	protected final boolean DEBUG = false;
	protected Camera mCamera = null;
	
	private List<short[]>	list = new ArrayList<short[]>();
	
	private final int BUF_SIZE = 1024;
	/**
	 * Holds one packet: header at bytes 0 to 19 and payload after it; the header check keeps the
	 * whole packet within BUF_SIZE.
	 */
	private byte[] buf = new byte[ BUF_SIZE ];
	
	/**
	 * Header bytes still to read; partial reads shrink it across receive calls.
	 */
	private int iFirstRecvLen = FIRST_RECV_LEN;
	private int iDataType = 0;
	/**
	 * Result of the current receive call: bytes read or an error code.
	 */
	private int iRecv = 0;
	/**
	 * Next write position in buf.
	 */
	private int iOffset = 0;
	/**
	 * Payload length from the header; -1 means the next read belongs to a header.
	 */
	private int iDataLength = 0;
	/**
	 * Offset in buf where the payload starts, taken from header byte 4.
	 */
	private int iDataStart = 0;
	/**
	 * Bytes of the current packet still to read; -1 or 0 skips the payload step.
	 */
	private int iWaitToRecv = 0;
	
	private AudioTrack	aAudio = null;
	
	public AudioReceiver( Camera c ) {
		mCamera = c;
	}
	
	/**
	 * Both overloads drop pending what-0 messages before sending and do nothing when no handler is
	 * set.
	 */
	private void onError( int errCode ) {
		if (eventHandler != null) {
			eventHandler.removeMessages( 0 );
			// Sends EventTypes.ERROR with arg2 = error code; the optional detail text goes in obj.
			Message m = eventHandler.obtainMessage( EventTypes.ERROR, 0, errCode );
			eventHandler.sendMessage(m);
		}
	}
	
	private void onError( int errCode, String extra ) {
		if (eventHandler != null) {
			eventHandler.removeMessages( 0 );
			Message m = eventHandler.obtainMessage( EventTypes.ERROR, 0, errCode, extra );
			eventHandler.sendMessage(m);
		}
	}
	
	@Override
	public void setEventHandler( Handler h ) {
		eventHandler = h;
	}
	
	@Override
	public void terminate() {
		bRunning = false;
	}
	
	@Override
	public int connect() {
		int iResult = ErrorCodes.ERR_GENERAL;
		
		try {
			
			HttpParams params = new BasicHttpParams();
			// 20 s limit for connecting and for each blocking read; a stalled read throws
			// SocketTimeoutException, an InterruptedIOException, which receive maps to
			// HTTP_INTERRUPTED_IO.
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpConnectionParams.setSocketBufferSize(params, (8 * 1024));
			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpClientParams.setRedirecting(params, true);
			
			httpclient = new DefaultHttpClient(params);
			// Account and password from the site info are offered for any host and port.
			httpclient.getCredentialsProvider().setCredentials( new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
					new UsernamePasswordCredentials( 
							mCamera.getSiteInfo().getAccount(), mCamera.getSiteInfo().getPassword()));
			
			StringBuilder sb = new StringBuilder();
			sb.append( "http://" );
			sb.append( mCamera.getSiteInfo().getIp() );
			sb.append( ":" );
			sb.append( mCamera.getSiteInfo().getPort() );
			sb.append( "/GetStream.cgi?" );
			
			sb.append( "Audio=0" );
			
			sb.append( "&CH=" );
			sb.append( mCamera.getProfile().getChannel() );
			
			request = new HttpGet(sb.toString());
			Log.i(TAG, sb.toString());
			
            HttpResponse response = httpclient.execute(request);
            HttpEntity entity = response.getEntity();
            
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            	is = entity.getContent(); // connection established.
            	iResult = ErrorCodes.ERR_NONE;
            	
            } else {
            	switch ( response.getStatusLine().getStatusCode() ) {
            	case HttpStatus.SC_NOT_FOUND:
            		iResult = ErrorCodes.HTTP_NOT_FOUND;
            		onError( iResult );
            		break;
            	case HttpStatus.SC_UNAUTHORIZED:
            		iResult = ErrorCodes.HTTP_UNAUTHORIZED;
            		onError( iResult, null );
            		break;
            	default:
            		// The response body text goes with HTTP_ERROR, but the returned code stays
            		// ERR_GENERAL.
            		onError( ErrorCodes.HTTP_ERROR, EntityUtils.toString( entity ) );
            		break;	
            	}
            }   
        } catch (Exception ex) {
        	Log.e(TAG, ex.toString());
        	iResult = ErrorCodes.ERR_GENERAL;
			onError( iResult, ex.getMessage() );
        }
        
        // Parser state is reset whatever the outcome, so the first receive after a connect always
        // starts with a fresh header.
        iDataLength = -1;
		iWaitToRecv = -1;
		iOffset = 0;
		iFirstRecvLen = FIRST_RECV_LEN;
		
        return iResult;
	}
	
	@Override
	public int disconnect() {
		// Each resource is closed in its own try so one failure does not stop the rest; the stream
		// and client are nulled once closed, and 0 is always returned.
		if (is != null) {
			try {
				is.close();
				is = null;
			} catch ( Exception ex ) {
				Log.e(TAG, ex.toString());
			}
		}
        if (os != null) {
        	try {
        		os.close();
        		is = null;
        	} catch ( Exception ex ) {
        		Log.e(TAG, ex.toString());
			}
        }
        if (httpclient != null) {
        	try {
        		httpclient.getConnectionManager().shutdown();
        		httpclient = null;
        	} catch ( Exception ex ) {
        		Log.e(TAG, ex.toString());
			}
        }
        return 0;
	}
	
	/**
	 * Decodes the payload at iDataStart of iDataLength bytes, the same values receive passes in,
	 * and queues the samples.
	 */
	protected void post( final byte[] buf, final int pos, final int len ) {
		short[] raw = MuLawDecoder.decode(buf, iDataStart, iDataLength);
		list.add( raw );
		
		// play the buffered frames once more than FRAME_BUFFER are queued
		int iSize = list.size();
		// Playback starts on the eleventh queued frame; the whole queue is then written in order
		// and emptied. If init made no track, the write throws NullPointerException, which receive
		// reports as ERR_NULL_POINTER.
		if ( iSize > FRAME_BUFFER ) {
			while ( list.size() > 0 ) {
				short[] x = list.get( 0 );
				list.remove( 0 );
				aAudio.write(x, 0, x.length);
				x = null;
			}
		}
	}
	
	@Override
	public int receive() {
		// Returns the byte count of the last read, 0 or more, while a packet is in progress, or an
		// error code.
		iRecv = 0;
		
		if (!bRunning) {
			return iRecv;
		}
		
		try {
			/***
			 * 2 Read the packet header.
			 */
			if (bRunning && iDataLength <= 0) {
				//--------------------------------------------------
				if (bRunning && iFirstRecvLen > 0) {
					// Reads only the header bytes still missing, at iOffset, so a header split
					// over several reads is reassembled.
					iRecv = is.read(buf, iOffset, iFirstRecvLen); /* block */
					// socket read has problem.
					// close connection and try again.
					if (iRecv < 0) {
						// End of stream before any header byte gives HTTP_NO_INPUT_DATA; after
						// some bytes, the partial text is reported with HTTP_INVALID_DATA.
						if (iOffset == 0) {
							iRecv = ErrorCodes.HTTP_NO_INPUT_DATA;
							onError( iRecv, null );
						} else {
							iRecv = ErrorCodes.HTTP_INVALID_DATA;
							String x = new String( buf, 0, iOffset );
							onError( iRecv, x.trim() );
						}
					} else {
						iOffset += iRecv;
						iFirstRecvLen -= iRecv;
					}
				}
				if (bRunning && iFirstRecvLen == 0) {
					// get packet length
					if (buf[0] == '3' && buf[1] == '2' && buf[2] == '9' && buf[3] == '7') {
						// Bytes are signed, so an offset above 127 reads as negative and is
						// rejected below.
						int iEnd = buf[ 4 ]; // Packet End
						iDataType = buf[ 5 ];
						
						iDataLength = 0;
						// Example: bytes 12 to 14 of 0x40, 0x01, 0x00 give 320, halved to 160.
						iDataLength += ((int) (buf[14] & 0xFF)) << 16;
						iDataLength += ((int) (buf[13] & 0xFF)) << 8;
						iDataLength += ((int) (buf[12] & 0xFF)) << 0;
						// the length field is halved before use
						iDataLength >>= 1;
						iDataLength &= ((0xFF<<16)|(0xFF<<8)|(0xFF<<0)); // keep 24 bits
						
						/***
						 * information to remember
						 */
						iOffset = FIRST_RECV_LEN; // existing packet.
						iDataStart = iEnd; // padding may exist in some frame, the real frame data is ahead.
						// Padding between the header and iEnd is read too: with iEnd 24 and length
						// 160, 164 bytes are awaited, buf fills up to offset 184, and decoding
						// starts at 24.
						iWaitToRecv = iDataLength + (iEnd - iOffset);
						iFirstRecvLen = FIRST_RECV_LEN; // restore First Receive length.

						// Rejects a packet whose header plus awaited bytes would exceed 1024
						// before any payload is read.
						if (iEnd < 0 || BUF_SIZE < (iWaitToRecv + iOffset)) {
							iRecv = ErrorCodes.ERR_DATA_INVALID_AUDIO_SIZE;
							onError( iRecv, null );
							return iRecv;
						}
						// A zero or negative wait, for example length 0 with iEnd 20, is reported
						// as an invalid length.
						if (iWaitToRecv < 1) {
							iRecv = ErrorCodes.ERR_DATA_INVALID_AUDIO_LENGTH;
							onError( iRecv, null );
							return iRecv;
						}
					} else {
						// The format error is returned and no payload is read in this call.
						iRecv = ErrorCodes.ERR_DATA_UNSUPPORT_AUDIO_FORMAT;
						onError( iRecv, null );
					}
				}
			}
			/***
			 * 4 Read the payload.
			 */
			//---------------------------------------------------
			if (bRunning && iWaitToRecv > 0) {
				// receive data to buffer.
				iRecv = is.read(buf, iOffset, iWaitToRecv); /* block */
				// Partial payload reads accumulate; the packet completes only when iWaitToRecv
				// reaches 0, possibly over several calls.
				if (iRecv >= 0) {
					iOffset += iRecv;
					iWaitToRecv -= iRecv;
				} else {
					iRecv = ErrorCodes.HTTP_STREAM_CLOSED;
					onError( iRecv, null );
				}
				
				/***
				 * 5 A P P E N D I N G, decoding & playing audio
				 */
				if (iWaitToRecv == 0) {
					// Only data type 5 is decoded and played; other complete packets are dropped.
					if (iDataType == 5) {
						post( buf, iDataStart, iDataLength );
					}
					/***
					 * 6, get ready for the next loop.
					 */
					iDataLength = -1;
					iWaitToRecv = -1;
					iOffset = 0;
				}
			}
		} catch (ArrayIndexOutOfBoundsException aiob) {
			aiob.printStackTrace();
			iRecv = ErrorCodes.ERR_ARRAY_INDEX_OUT_OF_BOUNDS;
			onError( iRecv, aiob.getMessage() );
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			iRecv = ErrorCodes.ERR_NULL_POINTER;
			onError( iRecv, npe.getMessage() );
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// InterruptedIOException, which includes socket read timeouts, gets its own code;
			// other IO failures map to HTTP_IO_ERROR.
			if (ioe instanceof InterruptedIOException) {
				iRecv = ErrorCodes.HTTP_INTERRUPTED_IO;
			} else {
				iRecv = ErrorCodes.HTTP_IO_ERROR;
			}
			onError( iRecv, ioe.getMessage() );
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof InterruptedException) {
				iRecv = ErrorCodes.HTTP_INTERRUPTED;
				onError( iRecv, e.getMessage() );
			} else {
				iRecv = ErrorCodes.ERR_GENERAL;
				onError( iRecv, e.getMessage() );
			}
		}
		return iRecv;
	}
	
	@Override
	public void init() {
		// Releases any earlier track so a repeated init replaces it instead of keeping two.
		if ( aAudio != null ) {
			aAudio.release();
			aAudio = null;
		}
		
		int iSampleRate = 8000;
		int iChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO; 
		int iEncoding = AudioFormat.ENCODING_PCM_16BIT;
		// The minimum buffer for 8 kHz mono 16-bit PCM is used; if this query or the constructor
		// fails, aAudio stays null and nothing plays.
		int iSize = AudioTrack.getMinBufferSize( iSampleRate, iChannel, iEncoding);
		
		if (iSize != AudioTrack.ERROR_BAD_VALUE && iSize != AudioTrack.ERROR) {
			try {
				aAudio = new AudioTrack( AudioManager.STREAM_MUSIC, iSampleRate, iChannel, 
						iEncoding, iSize, AudioTrack.MODE_STREAM);
			} catch ( IllegalArgumentException iae ) {
				iae.printStackTrace();
			}
			if (aAudio != null) {
				// Stream mode: the track plays whatever post writes from here on.
				aAudio.play();
			}
		}
	}
	
	@Override
	public void destroy() {
		if (aAudio != null) {
			aAudio.release();
			aAudio = null;
		}
	}
	
	@Override
	public int getSystemInfo() {
		// No request is made; this always succeeds.
		return ErrorCodes.SUCCESS;
	}
}
