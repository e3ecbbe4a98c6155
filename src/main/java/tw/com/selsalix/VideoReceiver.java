/*
 * Pulls a stream of JPEG frames from a camera over HTTP, hands each decoded Bitmap to a Handler,
 * and queries the camera's capabilities. connect opens GET /GetData.cgi with the site's
 * credentials and keeps the response stream. The caller then calls receive repeatedly; each call
 * advances a parser that first collects a 256-byte part header, takes its Content-Length, then
 * reads the rest of the image into the shared buffer and posts it once complete. terminate clears
 * bRunning, disconnect closes the stream and client, and getSystemInfo fetches and caches camera
 * Options, adding PTZ presets and GPIO data when supported.
 */
package tw.com.selsalix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import tw.com.selsalix.camera.Options;

public class VideoReceiver implements IReceiver
{	
	private static final String TAG = "VideoReceiver";
	protected DefaultHttpClient httpclient = null;
	protected HttpGet request = null;
	protected InputStream is = null;
	protected OutputStream os = null;
	/**
	 * Volatile so a terminate call from another thread is seen by receive; once false, receive
	 * returns 0 at once and the two-argument onError stays silent.
	 */
	protected volatile boolean bRunning = true;

	protected Handler eventHandler = null;   

	protected final boolean DEBUG = false;

	protected Camera mCamera = null;
    
	/**
	 * 153600 bytes, holding one part header plus one whole image; receive rejects any frame that
	 * would not fit after its header.
	 */
	final int BUF_SIZE = 640*240;
    protected byte[] buf = new byte[BUF_SIZE];
    
    final int FIRST_RECV_LEN = 256;
    /**
     * Parser state carried across receive calls: iFirstRecvLen counts header bytes still wanted,
     * iOffset is the write position in buf, iDataStart where the image begins, iDataLength the
     * image size (-1 while reading a header) and iWaitToRecv the image bytes still missing.
     */
    int iFirstRecvLen = FIRST_RECV_LEN;
    int iRecv = 0;
    int iOffset = 0;
    int iDataLength = 0;
    int iDataStart = 0;
    int iWaitToRecv = 0;
    
    public VideoReceiver(Camera camera)
    {    	
    	mCamera = camera;
    }
        
    /**
     * Unlike the two-argument form below, this one does not check bRunning, so it still sends
     * after terminate.
     */
    private void onError(int errCode)
    {
    	if( eventHandler!=null )
    	{
    		// Clears pending messages whose what is 0 before queuing the error message.
    		eventHandler.removeMessages(0);
    		Message m = eventHandler.obtainMessage(EventTypes.ERROR, 0, errCode);
    		eventHandler.sendMessage(m);
    	}
    }
    
    private void onError(int errCode,String msg)
    {
    	if( bRunning && eventHandler!=null )
    	{
    		eventHandler.removeMessages(0);
    		Message m = eventHandler.obtainMessage(EventTypes.ERROR, 0, errCode, msg);
    		eventHandler.sendMessage(m);
    	}
    }
    
	@Override
	public void init()
	{
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void setEventHandler(Handler handler)
	{
		eventHandler = handler;
	}
	
	@Override
	public void terminate()
	{
		bRunning = false;
	}
	
	@Override
	public int connect()
	{
		int iResult = ErrorCodes.ERR_GENERAL;
		try
		{
			HttpParams httpParams = new BasicHttpParams();
	        // Twenty-second limits on connecting and on each socket read, so a stalled camera
	        // surfaces in receive as an InterruptedIOException.
	        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
	        HttpConnectionParams.setSoTimeout(httpParams, 20000);
	        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
	        HttpConnectionParams.setTcpNoDelay(httpParams, true);
	        HttpClientParams.setRedirecting(httpParams, true);
	        
	        httpclient = new DefaultHttpClient(httpParams);
	        // The account and password are offered for any host and port, including redirect
	        // targets.
	        httpclient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
	                new UsernamePasswordCredentials(mCamera.getSiteInfo().getAccount(),
	                		mCamera.getSiteInfo().getPassword()));
	        // With port 80, channel 1 and resolution "VGA" the URL ends in
	        // :80/GetData.cgi?Codec=jpeg&CH=1&Size=vga.
	        StringBuilder sb = new StringBuilder();
	        sb.append("http://");
	        sb.append(mCamera.getSiteInfo().getIp());
	        sb.append(":");
	        sb.append(mCamera.getSiteInfo().getPort());
	        sb.append("/GetData.cgi?Codec=jpeg&CH=");
	        sb.append(mCamera.getProfile().getChannel());
	        sb.append("&Size=");
	        sb.append(mCamera.getProfile().getResolution().toLowerCase());
	        
	        request = new HttpGet(sb.toString());
	        Log.i(TAG, sb.toString());
	        
	        HttpResponse response = httpclient.execute(request);
	        HttpEntity entity = response.getEntity();
	        Log.i(TAG, "StatusCode=" + response.getStatusLine().getStatusCode());
	        
	        // Only a 200 response keeps the stream; when connect fails, is stays null and a later
	        // receive ends in the ERR_NULL_POINTER branch.
	        if( response.getStatusLine().getStatusCode()==HttpStatus.SC_OK )
	        {
		        is = entity.getContent();
		        iResult = ErrorCodes.ERR_NONE;
	        }
	        else
	        {	        	
	        	switch(response.getStatusLine().getStatusCode())
	        	{
		        	case HttpStatus.SC_UNAUTHORIZED:
		        	{
		        		iResult = ErrorCodes.HTTP_UNAUTHORIZED;
		        		onError(iResult,null);
		        	}
		        	break;
		        	case HttpStatus.SC_NOT_FOUND:
		        	{
		        		iResult = ErrorCodes.HTTP_NOT_FOUND;
		        		onError(iResult);
		        	}
		        	break;
		        	// Other statuses report HTTP_ERROR with the response body as text, but the
		        	// returned code stays ERR_GENERAL.
		        	default:
		        	{
		        		onError(ErrorCodes.HTTP_ERROR, EntityUtils.toString(entity));
		        	}
	        	}
	        }
		}
		catch(Exception ex)
        {
       		Log.e(TAG, ex.toString());
       		onError(ErrorCodes.ERR_GENERAL,ex.getMessage());
        }
		
		// Parser state is reset whether or not the connection succeeded, so each new connection
		// starts with a fresh header read.
		iDataLength = -1;
		iWaitToRecv = -1;
		iOffset = 0;
		iFirstRecvLen = FIRST_RECV_LEN;
		return iResult;
	}
 
	@Override
	public int disconnect()
	{
		// Each resource is closed in its own try so one failure does not keep the others open; a
		// field is set to null only after its close succeeds.
		if( null!=is )
		{
			try
			{
				is.close();
				is=null;
			}
			catch(Exception ex)
	        {
	       		Log.e(TAG, ex.toString());
	        }
		}
		
		if( null!=os )
		{
			try
			{
				
				os.close();
				os=null;
				
			}
			catch(Exception ex)
	        {
	       		Log.e(TAG, ex.toString());
	        }
		}
		
		if( null!=httpclient )
		{
			try
			{
				httpclient.getConnectionManager().shutdown();
				httpclient = null;
			}
			catch(Exception ex)
	        {
	       		Log.e(TAG, ex.toString());
	        }
		}
		
		
		return 0;
	}
	
	protected void post(byte[] buf, int pos, int len)
	{
		try
    	{
    		// Decodes the image region recorded in iDataStart and iDataLength; bytes that fail to
    		// decode give a null Bitmap, which is still sent.
    		Bitmap img = BitmapFactory.decodeByteArray(buf, iDataStart ,iDataLength);
    		if( eventHandler!=null )
    		{
    			eventHandler.removeMessages(0);
    			Message msg = eventHandler.obtainMessage(EventTypes.DATA, img);
    			eventHandler.sendMessage(msg);
    		}
    	}
    	catch(Exception ex)
        {
       		Log.e(TAG, ex.toString());
        }
	}
	
	@Override
	public int receive()
	{
		// Returns the bytes read in this call, 0 when stopped, or an ErrorCodes value on failure.
		iRecv = 0;
		
		if( !bRunning )
		{
			return iRecv;
		}
		
		try
		{
			String sTemp;
			// Header phase: iDataLength stays -1 until a Content-Length has been parsed.
			if(bRunning && iDataLength<=0)
			{
				if( bRunning && iFirstRecvLen > 0 )
				{
					// Reads at most the header bytes still wanted, so several calls may be needed
					// to collect all 256.
					iRecv = is.read(buf, iOffset, iFirstRecvLen);
					
					if( iRecv < 0 )
					{
						// End of stream before any header byte means no data; after a partial
						// header, the text read so far goes with the error.
						if( iOffset==0 )
						{
							iRecv = ErrorCodes.HTTP_NO_INPUT_DATA;
							onError(iRecv,null);
						}
						else
						{
							iRecv = ErrorCodes.HTTP_INVALID_DATA;
							sTemp = new String(buf,0,iOffset);		
							
							onError(iRecv,sTemp.trim());
						}
						return iRecv;
					}
					
					iOffset += iRecv;
					iFirstRecvLen -= iRecv;
				}
				
				// The header is parsed only once all 256 bytes are in buf, and those bytes may
				// already include the start of the image.
				if(bRunning && iFirstRecvLen == 0)
				{
					sTemp = new String(buf, 0, iOffset);
					if( sTemp.indexOf("Content-Type: image/jpeg;")<0)
					{
						iRecv = ErrorCodes.ERR_DATA_NOT_JPEG_IMAGE;
						onError(iRecv,null);
					}
					else
					{		
							
						// Content-Length is taken as the text between its label and the blank line
						// ending the header, so it must be the last header line; iEnd then moves
						// past the four-byte blank line to the first image byte.
						int iStart = sTemp.indexOf("Content-Length: ");
						int iEnd= sTemp.indexOf("\r\n\r\n");
					
						if( iStart>-1 )
						{
							iStart += "Content-Length: ".length();
							if( iEnd>iStart )
							{
								sTemp = sTemp.substring(iStart, iEnd);
								sTemp = sTemp.trim();								
																
								try
								{
									iDataLength = Integer.parseInt(sTemp);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
									Log.i(TAG,"iStart="+iStart);
									Log.i(TAG,"iEnd="+iEnd);
									iDataLength = -1;
									onError(ErrorCodes.ERR_DATA_INVALID_IMAGE_SIZE,sTemp);
								}
								
								iEnd += 4;
							}
						}
						else
						{
							onError(ErrorCodes.ERR_DATA_INVALID_IMAGE_LENGTH,null);
						}
						
						// Rejects a length larger than the buffer space after the header or
						// shorter than the image bytes already read with it. With the blank line
						// ending at index 104, lengths below 152 or above 153496 fail.
						if( iDataLength>0 && ( iDataLength > buf.length - iEnd || iDataLength < FIRST_RECV_LEN - iEnd ) )
						{
							onError(ErrorCodes.ERR_DATA_INVALID_IMAGE_SIZE,sTemp);
							iDataLength = -1;
						}
						
						if( iDataLength>0 )
						{
							iOffset = FIRST_RECV_LEN;
							iDataStart = iEnd;
							// Image bytes already in buf count toward the length: with iEnd 104
							// and Content-Length 5000, 152 bytes are present and iWaitToRecv
							// becomes 4848. iFirstRecvLen is refilled for the next header.
							iWaitToRecv = iDataLength - (iOffset - iDataStart);
							iFirstRecvLen = FIRST_RECV_LEN;
						}
						else
						{
							iRecv = ErrorCodes.HTTP_INVALID_DATA_LENGTH;//Content-Length not found.
						}
					}
				}
			}
			
			if(bRunning && iWaitToRecv>0)
			{
				// Appends right after the bytes already held, so the image stays contiguous from
				// iDataStart; a short read leaves the rest for later calls.
				iRecv = is.read(buf, iOffset, iWaitToRecv);
				
				if( iRecv>=0 )
				{
					iOffset += iRecv;
					iWaitToRecv -= iRecv;
				}
				else
				{
					iRecv = ErrorCodes.HTTP_STREAM_CLOSED;
					onError(iRecv,null);
					return iRecv;
				}
				
				if( iWaitToRecv==0 )
				{
					// Posts only when the region starts with the JPEG start-of-image marker and
					// ends with the end-of-image marker; otherwise the frame is dropped without an
					// error. Either way the state resets so the next call reads a new header.
					if( buf[iDataStart]==(byte)0xFF && buf[iDataStart+1]==(byte)0xD8 && buf[iOffset-2]==(byte)0xFF && buf[iOffset-1]==(byte)0xD9)		
					{
						post(buf, iDataStart, iDataLength);
					}
					iDataLength = -1;
					iWaitToRecv = -1;
					iOffset=0;
				}
			}									
		}
		catch( ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
			// Each failure maps to an ErrorCodes value that is returned and also reported through
			// onError, which stays silent once terminate has run.
			iRecv = ErrorCodes.ERR_ARRAY_INDEX_OUT_OF_BOUNDS;
			onError(iRecv,ex.getMessage());
		}
		catch( NullPointerException ex)
		{
			ex.printStackTrace();
			iRecv = ErrorCodes.ERR_NULL_POINTER;
			onError(iRecv,ex.getMessage());
		}
		catch( IOException ex)
		{
			ex.printStackTrace();
			
			// A read timeout set in connect arrives here, since socket timeouts are
			// InterruptedIOExceptions.
			if( ex instanceof InterruptedIOException )
			{
				iRecv = ErrorCodes.HTTP_INTERRUPTED_IO; // The request is interrupted.
			}
			else
			{
				iRecv = ErrorCodes.HTTP_IO_ERROR; // Read video error.
			}
			
			onError(iRecv,ex.getMessage());
			
			
		}
       	catch(Exception ex)
        {
       		ex.printStackTrace();
       		Log.e(TAG,ex.toString());
       		
       		if( ex instanceof InterruptedException )
       		{
       			iRecv = ErrorCodes.HTTP_INTERRUPTED;//This request is interrupted.
       			onError(iRecv,ex.getMessage());
       		}
       		else
       		{
				iRecv = ErrorCodes.ERR_GENERAL;
				onError(iRecv,ex.getMessage());
       		}
        }
		
		return iRecv;
	}
	
	
	/**
	 * Queries GetGPIO.cgi for the profile channel and reads Output1, Output2 and so on up to the
	 * first missing key, at most 99. Each value becomes true only when it is "1", ignoring case;
	 * setGpio is skipped when the request fails or no key is found.
	 */
	private void getGPIO(Options options)
	{
		HttpSender sender = new HttpSender(this.mCamera);
		StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(mCamera.getSiteInfo().getIp());
        sb.append(":");
        sb.append(mCamera.getSiteInfo().getPort());
        sb.append("/GetGPIO.cgi?CH=");
        sb.append(mCamera.getProfile().getChannel());
        Log.i(TAG,sb.toString());
        int iResult = sender.Get(sb.toString());
        if( ErrorCodes.isSuccess(iResult) )
		{
			String sResult = sender.getContext();
			Log.i(TAG,sResult);
			Map<String, String> map = parseParameters(sResult);
			if( map==null )
			{
			}
			else
			{				
				List<String> list = new ArrayList<String>();
				
				for(int i=1;i<100;i++)
				{
					
					String sKey = "Output" + i;
					String sTemp = map.get(sKey);
					if( sTemp==null )
					{
						break;
					}
					else
					{
						list.add(sTemp);
					}
				}
				
				if( list.size()>0 )
				{
					boolean[] ba = new boolean[list.size()];
					
					for(int i=0;i<list.size();i++)
					{
						ba[i] = "1".equalsIgnoreCase(list.get(i));
					}
					
					options.setGpio(ba);
				}
			}
		}
	}
	
	
	/**
	 * Reads keys GPIO1 to GPIOn from the bundled file, where n is its entry count; a key outside
	 * that numbering is never read and a gap yields an empty label.
	 */
	private void getCustomerGPIO(Options options)
	{
		
		Properties propGPIO = new Properties();
		propGPIO.load("/res/GPIO.txt","UTF-8");
		String sTmp = null;
		int iLen  = propGPIO.size();
		if( iLen>=1 )
		{
			String[] items = new String[iLen];
			for(int i=0;i<iLen;i++)
			{
				sTmp = "GPIO"+(i+1);
				items[i] = propGPIO.getProperty(sTmp, "");
			}
			options.setGpioCustomer(items);
		}
		
		
		
	}
	/**
	 * Preset names come from keys PName01 to PName99, zero-padded below 10, read in order up to
	 * the first missing one; e.g. PName01 and PName02 present with PName03 absent give two
	 * presets.
	 */
	private void getPreset(Options options)
	{
		HttpSender sender = new HttpSender(this.mCamera);
		StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(mCamera.getSiteInfo().getIp());
        sb.append(":");
        sb.append(mCamera.getSiteInfo().getPort());
        sb.append("/GetPTZ.cgi?CH=");
        sb.append(mCamera.getProfile().getChannel());
        Log.i(TAG,sb.toString());
        int iResult = sender.Get(sb.toString());
        if( ErrorCodes.isSuccess(iResult) )
		{
			String sResult = sender.getContext();
			Log.i(TAG,sResult);
			Map<String, String> map = parseParameters(sResult);
			if( map==null )
			{
			}
			else
			{
				List<String> list = new ArrayList<String>();
			
				for(int i=1;i<100;i++)
				{
					String sKey = "PName";
					if( i<10 )
					{
						sKey += "0" + i;	
					}
					else
					{
						sKey += i;
					}
					
					String sTemp = map.get(sKey);
					if( sTemp==null )
					{
						break;
					}
					else
					{
						list.add(sTemp);
					}
				}
					
				if( list.size()>0 )
				{
					String[] items = new String[list.size()];
					list.toArray(items);
					options.setPreset(items);
				}
			}
		}	
	}	
	
	/**
	 * Expects the body as key=value entries separated by "<br>". Only the text between the first
	 * and second '=' is kept as the value, a key without '=' maps to an empty string, later
	 * duplicates replace earlier ones, and a null body gives null.
	 */
	private Map<String, String> parseParameters(String sRaw)
	{
	    String[] items=null;
	   
	    if( sRaw==null )
	    {
	    }
	    else
	    {
			items = sRaw.split("<br>");
		    if( items==null )
		    {
		    	
		    }
		    else
		    {	    		  
		    	Map<String, String> map = new HashMap<String, String>();
		    	for(String sEntry:items)
		    	{
		    		String[] kv = sEntry.split("=");
		    		if( kv==null || kv.length<=0 )
		    		{
		    			continue;
		    		}
		    		String sKey = kv[0];
		    		String sValue = "";
		    		if( kv.length>1 )
		    		{
		    			sValue = kv[1];
		    		}
		    		map.put(sKey, sValue);
		    			
		    		Log.i(TAG, sKey + "=" + sValue );
		    	}
		    		
		    	if( map.size()==0 )
		    	{
		    		map = null;
		    	}
		    	return map;
		    }
	    }
	    
		return null;
	}
	
	@Override
	public int getSystemInfo()
	{
		int iResult = 0;
		// Options are cached on the camera, so only the first successful call contacts it; later
		// calls return SUCCESS without a request.
		if( null!=mCamera.getOptions() )
		{
			iResult = ErrorCodes.SUCCESS;
		}
		else
		{
			HttpSender sender = new HttpSender(this.mCamera);
			StringBuilder sb = new StringBuilder();
            sb.append("http://");
            sb.append(mCamera.getSiteInfo().getIp());
            sb.append(":");
            sb.append(mCamera.getSiteInfo().getPort());
            sb.append("/GetCameraType.cgi");
            Log.i(TAG,sb.toString());
            iResult = sender.Get(sb.toString());
            if( ErrorCodes.isSuccess(iResult) )
			{
				String sResult = sender.getContext();
				Log.i(TAG,sResult);
				Map<String, String> map = parseParameters(sResult);
				if( map==null )
				{
					iResult = ErrorCodes.ERR_NOT_SUPPORTED;
				}
				else
				{
					Options options = new Options();
					// Each capability is applied only when its key is present; an absent key
					// leaves that Options setting as constructed.
					String sTemp = map.get("Ptz");
					if( null!=sTemp )
					{
						options.setSupportPTZ("1".equals(sTemp));
					}
					sTemp = map.get("IO_OutputNum");
					if( null!=sTemp )
					{
						int iOutputs = 0;
						// A non-numeric output count is taken as 0, turning GPIO support off.
						try { iOutputs = Integer.parseInt(sTemp); } catch(Exception ex) { ex.printStackTrace(); }
						options.setSupportGPIO(iOutputs > 0);
					}
					
					sTemp = map.get("VideoNum");
					if( null!=sTemp )
					{
						options.setVideoChannels(sTemp);
					}
					
					sTemp = map.get("AudioNum");
					if( null!=sTemp )
					{
						options.setAudioChannels(sTemp);
					}
					
					sTemp = map.get("2-Way");
					if( null!=sTemp )
					{
						options.setSupport2WayAudio("1".equals(sTemp));
					}
					
					if( options.isSupportPTZ() )
					{
						getPreset(options);
					}
					
					if( options.isSupportGPIO() )
					{
						// Labels from the bundled file take precedence; the camera's own output
						// states are queried only when none were loaded.
						getCustomerGPIO(options);
						
						if( options.getGpioCustomer()==null  || options.getGpioCustomer().length<=0 )
						{
							getGPIO(options);
						}
					}
					
					// Stored even when the preset or GPIO queries failed, so those queries are not
					// repeated on later calls.
					mCamera.setOptions(options);
					iResult = ErrorCodes.ERR_NONE;
				}
			}
			else
			{
				// Prefers the response body as the error text and falls back to the sender's own
				// message.
				String sErrMsg = sender.getContext();
				if( sErrMsg==null )
				{
					sErrMsg = sender.getErrorMessage();
				}
				onError(iResult,sErrMsg);
			}
		}
		
		return iResult;
	}
}
