/*
 * Runs an IReceiver session on its own thread: init once, fetch system info, then connect, call
 * receive until it returns a negative code, disconnect and retry, and finally disconnect, destroy
 * the receiver and post ACTION_END. Each step is reported to the optional Handler as an
 * EventTypes.ACTION message whose arg2 carries the ACTION_* value. terminate may be called from
 * another thread and stops the loop at its next check.
 */
package tw.com.selsalix;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class Activator extends Thread {
	
	private static final String TAG = "Activator";
	
	public static final int ACTION_IDLE = 0;
	public static final int ACTION_CONNECT = 1;
	public static final int ACTION_CONNECTING = 2;
	public static final int ACTION_CONNECT_FAIL = 102;
	public static final int ACTION_DISCONNECT = 3;
	public static final int ACTION_RETRY = 4;
	public static final int ACTION_END = 6;
	public static final int ACTION_GET_INFO = 7;
	public static final int ACTION_GET_INFO_FAIL = 101;
	public static final int ACTION_CONNECTING_FAIL = 103;
	public static final int ACTION_ERROR = 100;
	
	private IReceiver receiver = null;
	/**
	 * Written by terminate on the caller's thread and read by the loop here, hence volatile.
	 */
	volatile boolean bRunning = false;
	/**
	 * Retries allowed after the first attempt; a successful connect resets the count to 0.
	 */
	private int iMaxRetry = 3;
	
	private Handler mEventHandler = null;
	
	public Activator( final IReceiver receiver ) {
		this.receiver = receiver;
		bRunning = false;
	}
	
	public boolean isTerminated() {
		return iAction == ACTION_END; 
	}
	
	public void setEventHandler( final Handler handler ) {
		mEventHandler = handler;
	}
	
	public void setRetry( final int iRetry ) {
		iMaxRetry = iRetry;
	}
	
	/**
	 * Clears the loop flag, stops the receiver's own loop and interrupts this thread; run then
	 * still finishes with disconnect, destroy and ACTION_END.
	 */
	public synchronized void terminate() {
		bRunning = false;
		receiver.terminate();
		interrupt();
	}
	
	/**
	 * Posts EventTypes.ACTION with arg1 = code and arg2 = action; pending what-0 messages are dropped
	 * first.
	 */
	private void onAction(int why, int code, int iAction, Object obj) {
		if (mEventHandler != null) {
			mEventHandler.removeMessages(0);
			Message m = mEventHandler.obtainMessage(EventTypes.ACTION, 0, why, obj);
			m.arg1 = code;
			m.arg2 = iAction;
			mEventHandler.sendMessage(m);
		}
	}
	
	private int iAction = ACTION_IDLE;
	/**
	 * Records the action for isTerminated, then posts it with this thread as obj.
	 */
	private void onAction( int a ) {
		iAction = a;
		onAction(1, 0, a, this);
	}
	
	@Override
	public void run() {
		Log.i(TAG, "run() start");
		if (receiver != null) {
			bRunning = true;
			int iRetry = 0;
			boolean bGotSystemInfo = false;
			receiver.init();
			while (bRunning) {
				
				if (iRetry == 0) {
					onAction( ACTION_CONNECT );
				} else {
					// Retry notice: action ACTION_RETRY with the count in obj; the iAction field
					// keeps its previous value.
					onAction( 1, 0, ACTION_RETRY, Integer.valueOf( iRetry ) );
				}
				
				int iResult = 100000;
				// System info is fetched only until it first succeeds; a failure ends the thread
				// with no retry.
				if (! bGotSystemInfo) {
					iResult = receiver.getSystemInfo();
					if (ErrorCodes.isSuccess(iResult)) {
						bGotSystemInfo = true;
						onAction( ACTION_GET_INFO );
					} else {
						bRunning = false;
					}
				}
				
				if (bRunning && bGotSystemInfo) {	
					iResult = receiver.connect();
					if (ErrorCodes.isSuccess( iResult )) {
						iRetry = 0;
						onAction( ACTION_CONNECTING );
						while (bRunning && (( iResult=receiver.receive() ) >= 0));
						// success or re-try
						if ( ErrorCodes.isError(iResult) ) {
							// Error codes above ErrorCodes.HTTP_RECONNECT end the thread; lower
							// ones fall through to the retry step.
							if ( iResult > ErrorCodes.HTTP_RECONNECT ) {
								bRunning = false;
							}
						}
					} else {
						bRunning = false;
					}
				}
				onAction( ACTION_DISCONNECT );
				receiver.disconnect();
				// Example with iMaxRetry 3 and repeated drops: iRetry goes 1, 2, 3, then the
				// fourth drop stops the loop, giving four connect attempts in all.
				if ( bRunning ) {
					if ( iRetry < iMaxRetry ) {
						iRetry ++;
					} else {
						bRunning = false;
					}
				}
            }
			receiver.disconnect();
			receiver.destroy();
			Log.i(TAG, "run() end");
			// Posted last, so isTerminated becomes true only after the receiver has been
			// destroyed.
			onAction( ACTION_END );
        }
	}
}
