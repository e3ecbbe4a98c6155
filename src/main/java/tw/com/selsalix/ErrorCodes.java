/*
 * Integer result codes shared across the app, where the sign tells success from failure, plus a
 * lookup that turns a code into a localized message through CultureInfo. The codes are grouped
 * into negative ranges by area. getErrorMessage maps some of them to text keys and appends extra
 * detail when it is given.
 */
package tw.com.selsalix;

public class ErrorCodes {
    public static final int ERR_NONE = 0;
    public static final int ERR_GENERAL = -1;
    public static final int ERR_NOT_FOUND = -2;
    public static final int ERR_NOT_SUPPORTED = -3;

    public static final int SUCCESS = 1;

    /**
     * The test uses the sign only: ERR_NONE (0) and SUCCESS (1) both pass, and isError is its
     * exact complement.
     */
    public static boolean isSuccess(int errCode) {
        return (errCode >= 0);
    }

    public static boolean isError(int errCode) {
        return (errCode < 0);
    }

    // General Errors (-100 ~ -199)
    public static final int ERR_ARRAY_INDEX_OUT_OF_BOUNDS = -100;
    public static final int ERR_NULL_POINTER = -101;

    // Data related Errors (-500 ~ -599)
    public static final int ERR_DATA_NOT_JPEG_IMAGE = -500;
    public static final int ERR_DATA_BOUNDARY_NOT_MATCH = -501;
    public static final int ERR_DATA_UNSUPPORT_IMAGE_FORMAT = -510;
    public static final int ERR_DATA_INVALID_IMAGE_SIZE = -511;
    public static final int ERR_DATA_INVALID_IMAGE_LENGTH = -512;
    public static final int ERR_DATA_UNSUPPORT_AUDIO_FORMAT = -520;
    public static final int ERR_DATA_INVALID_AUDIO_SIZE = -521;
    public static final int ERR_DATA_INVALID_AUDIO_LENGTH = -522;
    
    // HTTP related Errors (-1000 ~ -1099)
    public static final int HTTP_ERROR = -1000;
    public static final int HTTP_UNAUTHORIZED = -1001;
    public static final int HTTP_NOT_FOUND = -1002;
    public static final int HTTP_IO_ERROR = -1003;
    public static final int HTTP_NO_INPUT_DATA = -1004;
    public static final int HTTP_INVALID_DATA = -1005;
    public static final int HTTP_CONNECTION_NOT_FOUND = -1006;
    public static final int HTTP_SECURITY = -1007;
    public static final int HTTP_ILLEGAL_ARGUMENT = -1008;
    public static final int HTTP_PROTOCOL_EXCEPTION = -1011;

    public static final int HTTP_RECONNECT = -1050;
    public static final int HTTP_INVALID_DATA_LENGTH = -1051;
    public static final int HTTP_STREAM_CLOSED = -1052;
    public static final int HTTP_INTERRUPTED = -1053;
    public static final int HTTP_INTERRUPTED_IO = -1054;
    
    /**
     * Get error message based on error code. This method should only be used
     * for UI display.
     *
     * @param errCode Error code
     * @param obj Optional object for more information
     * @return Error message, or null if the operation was interrupted.
     */
    public static String getErrorMessage(CultureInfo mCultureInfo, int errCode, Object obj) {
        StringBuffer sb = new StringBuffer();

        switch (errCode) {
            case ERR_ARRAY_INDEX_OUT_OF_BOUNDS:
                // The array-bounds code uses the buffer-overflow text key.
                sb.append(mCultureInfo.GetResString("err_buffer_overflow"));
                break;

            case ERR_DATA_NOT_JPEG_IMAGE:
                sb.append(mCultureInfo.GetResString("err_data_not_jpeg_image"));
                break;

            case ERR_DATA_UNSUPPORT_IMAGE_FORMAT:
                sb.append(mCultureInfo.GetResString("err_unsupport_image_format"));
                break;

            case ERR_DATA_INVALID_IMAGE_SIZE:
                sb.append(mCultureInfo.GetResString("err_invalid_image_size"));
                break;

            case ERR_DATA_INVALID_IMAGE_LENGTH:
                sb.append(mCultureInfo.GetResString("err_invalid_image_length"));
                break;

            case ERR_DATA_UNSUPPORT_AUDIO_FORMAT:
                sb.append(mCultureInfo.GetResString("err_unsupport_audio_format"));
                break;

            case ERR_DATA_INVALID_AUDIO_SIZE:
                sb.append(mCultureInfo.GetResString("err_invalid_audio_size"));
                break;

            case ERR_DATA_INVALID_AUDIO_LENGTH:
                sb.append(mCultureInfo.GetResString("err_invalid_audio_length"));
                break;

            case HTTP_UNAUTHORIZED:
                sb.append(mCultureInfo.GetResString("err_http_unauthorized"));
                break;

            case HTTP_IO_ERROR:
                sb.append(mCultureInfo.GetResString("err_io_error"));
                break;

            case HTTP_NO_INPUT_DATA:
                sb.append(mCultureInfo.GetResString("err_no_input_data"));
                break;

            case HTTP_INVALID_DATA:
                sb.append(mCultureInfo.GetResString("err_invalid_data"));
                break;

            case HTTP_CONNECTION_NOT_FOUND:
                sb.append(mCultureInfo.GetResString("err_http_connection_not_found"));
                break;

            case HTTP_SECURITY:
                sb.append(mCultureInfo.GetResString("err_http_security"));
                break;

            case HTTP_ILLEGAL_ARGUMENT:
                sb.append(mCultureInfo.GetResString("err_http_illegal_argument"));
                break;

            // An interruption yields null instead of text, so callers must check for null before
            // showing the result.
            case HTTP_INTERRUPTED:
                return null;

            // The interrupted-I/O code adds no text of its own: the result is empty, or a space
            // plus obj when obj is given.
            case HTTP_INTERRUPTED_IO:
                break;

            // default shares the ERR_GENERAL case, so every unmatched code gets the general
            // message.
            default:
            case ERR_GENERAL:
                sb.append(mCultureInfo.GetResString("err_general"));
                break;
        }

        if (obj != null) {
            sb.append(" ");
            sb.append(obj.toString());
        }

        return sb.toString();
    }
}
