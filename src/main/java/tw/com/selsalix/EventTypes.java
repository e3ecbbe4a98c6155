package tw.com.selsalix;

/**
 * This class defines the basic event types for an event. If new events
 * are registered, new types should be defined in this class.
 */
public class EventTypes {

    /** Clients who interested of the actions (play, stop, pause, seek, etc) might pick up this type */
    public static final int ACTION = 1;

    /** Clients who interested of the data (image, audio) might pick up this type */
    public static final int DATA = 2;

    /** Clients who interested of the error might pick up this type (e.g. Error message on UI) */
    public static final int ERROR = 3;
}
