/*
 * Fires an HttpSender GET to the given URL on a thread started in the constructor, which returns
 * without waiting.
 */
package tw.com.selsalix;

import tw.com.selsalix.camera.Camera;

public class AsyncSender extends HttpSender {

	private String sUrl = "";
	
	public AsyncSender( final Camera c, final String sUrl ) {
		super( c );
		
		this.sUrl = sUrl;
		
		Thread getter = new Thread() {
			@Override
			public void run() {
				Get(AsyncSender.this.sUrl);
			}
		};
		getter.start();
	}
}
