/*
 * Declares the calls a receiver offers: set-up and tear-down, connect, disconnect, receive, a
 * system-info request, termination and an event Handler.
 */
package tw.com.selsalix;

import android.os.Handler;

public interface IReceiver {

    void init();

    void destroy();

    int connect();

    int disconnect();

    int receive();

    int getSystemInfo();

    void setEventHandler(Handler eventHandler);

    void terminate();
}
