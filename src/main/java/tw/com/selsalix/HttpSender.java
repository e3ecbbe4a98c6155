/*
 * Performs one HTTP GET using the camera's account and password as credentials, and reports the
 * outcome as an ErrorCodes value. Get stores the response body in mContext and any exception
 * message in mErrMsg; getContext and getErrorMessage return these afterwards. Both are reset at
 * the start of each call, so read them before the next Get. Each call builds its own client and
 * shuts it down.
 */
package tw.com.selsalix;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import tw.com.selsalix.camera.Camera;

public class HttpSender {
    private Camera camera = null;

    // runtime variables
    private String mContext = "";
    /**
     * Like mContext, this starts as an empty string but is null after any Get call that does not
     * set it.
     */
    private String mErrMsg = "";

    public HttpSender(Camera camera) {
        this.camera = camera;
    }

    public String getContext() {
        return mContext;
    }

    /**
     * Get error message if any.
     *
     * @return Error message or null if none.
     */
    public String getErrorMessage() {
        return mErrMsg;
    }

    public int Get(String sUrl) {
        int iResult = ErrorCodes.ERR_GENERAL;
        mErrMsg = null;
        mContext = null;
        DefaultHttpClient httpClient = null;

        try {
            // Create session parameters with connection timeouts.
            HttpParams params = new BasicHttpParams();
            // These are five-second limits on connecting and on each read wait. When one expires,
            // the call fails with an IOException, which gives HTTP_IO_ERROR.
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpConnectionParams.setTcpNoDelay(params, true);

            // Enable redirects.
            HttpClientParams.setRedirecting(params, true);

            // Create HTTP client
            httpClient = new DefaultHttpClient(params);

            // Create Authentication Scope
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(AuthScope.ANY_HOST ,AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(
                            camera.getSiteInfo().getAccount(),
                            camera.getSiteInfo().getPassword()));

            // HTTP Get request
            HttpGet request = new HttpGet(sUrl);
            // The credentials set above match any host and port, so they are also offered to
            // redirect targets.
            HttpResponse httpResp = httpClient.execute(request);
            HttpEntity httpEntity = httpResp.getEntity();

            int iStatusCode = httpResp.getStatusLine().getStatusCode();

            // 200 gives ERR_NONE along with the body. 401 and 404 get their own codes and leave
            // mContext null. Any other status keeps ERR_GENERAL but still stores the body (a 500
            // error page, for example) for the caller to inspect.
            switch (iStatusCode) {
                case HttpStatus.SC_OK:
                    iResult = ErrorCodes.ERR_NONE;
                    mContext = EntityUtils.toString(httpEntity);
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    iResult = ErrorCodes.HTTP_UNAUTHORIZED;
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    iResult = ErrorCodes.HTTP_NOT_FOUND;
                    break;
                default:
                    // Retrieve the response as a String
                    mContext = EntityUtils.toString(httpEntity);
                    break;
            }
        } catch (org.apache.http.client.ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so its catch must come before
            // the IOException catch or it would never be reached.
            iResult = ErrorCodes.HTTP_PROTOCOL_EXCEPTION;
            mErrMsg = e.getMessage();
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            iResult = ErrorCodes.HTTP_ILLEGAL_ARGUMENT;
            mErrMsg = e.getMessage();
            e.printStackTrace();
        } catch (IOException e) {
            iResult = ErrorCodes.HTTP_IO_ERROR;
            mErrMsg = e.getMessage();
            e.printStackTrace();
        } catch (Exception ex) {
            iResult = ErrorCodes.ERR_GENERAL;
            mErrMsg = ex.getMessage();
            ex.printStackTrace();
        } finally {
            // Close connection
            httpClient.getConnectionManager().shutdown();
        }

        return (iResult);
    }
}
