/*
 * Carries a numeric error code alongside an optional message and turns that code into localized
 * text for display. Callers construct it with one of the code constants. getDescription then
 * yields what went wrong and getSuggestion yields what the user could do, both looked up through
 * Settings.getLanguageString.
 */
package unnamed;

public final class CodedException extends java.lang.Exception {

    /**
     * Starts as UNSPECIFIED_ERROR, but both constructors overwrite it with the code they are
     * given.
     */
    public int code = 100;
    public static final int UNSPECIFIED_ERROR = 100;
    public static final int IMAGE_BUILD_ERROR = 110;
    public static final int CANCELED = 300;
    public static final int CONNECTION_LOST = 310;
    public static final int INVALID_DATA = 400;
    public static final int UNSUPPORTED_VERSION = 410;
    public static final int UNKNOWN_NAME = 420;
    public static final int UNKNOWN_ACTION = 430;
    public static final int INVALID_RESPONSE = 510;
    public static final int COULD_NOT_CONNECT = 600;
    public static final int SKIN_NOT_INSTALLED = 700;
    public static final int DOWNLOAD_CANCELLED = 800;
    public static final int INVALID_FILE = 810;
    public static final int UNSUPPORTED_DESCRIPTOR = 811;
    public static final int NOT_ENOUGH_MEMORY = 812;
    public static final int FILE_ERROR = 900;
    public static final int NOT_ENOUGH_SPACE = 1012;
    public static final int DATA_REJECTED = 221;
    public static final int REQUEST_FAILED = 220;
    public static final int FILE_NOT_FOUND = 270;
    public static final int NO_HTTP = 222;
    public static final int UNKNOWN_FORMAT = 260;
    public static final int NORMAL_CLOSING = 105;
    public static final int PROTOCOL_ERROR = 230;

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Leaves the message null, so getMessage returns null here, including where getDescription
     * passes it to fillParam.
     */
    public CodedException(int code) {
        this(code, null);
    }

    /**
     * Only REQUEST_FAILED, DATA_REJECTED and NOT_ENOUGH_MEMORY insert the exception message into
     * their language string; every other code gets one generic string. The code is always appended
     * in brackets, so code 400 yields the generic text followed by " [400]".
     */
    public final String getDescription() {
        String result = "";
        String codeStr;

        codeStr = " [" + code + "]";

        switch (code) {
            case REQUEST_FAILED:
                result = Settings.fillParam(Settings.getLanguageString(56),
                        getMessage());
                break;
            case DATA_REJECTED:
                result = Settings.fillParam(Settings.getLanguageString(54),
                        getMessage());
                break;
            case NOT_ENOUGH_MEMORY:
                result = Settings.fillParam(Settings.getLanguageString(53),
                        getMessage());
                break;
            default:
                result = Settings.getLanguageString(51);
        }
        result = result + codeStr;
        return result;
    }

    public final String getSuggestion() {
        String result = null;

        switch (code) {
            // The literal codes 210, 320, 330 and 401 have no named constant in this class; they
            // get the same string as the default branch.
            case 210:
            case REQUEST_FAILED:
            case DATA_REJECTED:
            case NO_HTTP:
            case UNKNOWN_FORMAT:
            case CANCELED:
            case CONNECTION_LOST:
            case 320:
            case 330:
            case INVALID_DATA:
            case 401:
            case UNSUPPORTED_VERSION:
            case UNKNOWN_NAME:
            case UNKNOWN_ACTION:
            case INVALID_RESPONSE:
            case COULD_NOT_CONNECT:
            case FILE_ERROR:
                result = Settings.getLanguageString(47);
                break;
            case PROTOCOL_ERROR:
                result = Settings.getLanguageString(49);
                break;
            case NOT_ENOUGH_MEMORY:
                result = Settings.getLanguageString(53);
                break;
            // Builds the path-specific text first, then prefixes it with the same string used for
            // NOT_ENOUGH_MEMORY, separated by a space. The path is whatever MaxDownloader reports
            // as its current file.
            case NOT_ENOUGH_SPACE:
                result = Settings.fillParam(Settings.getLanguageString(122),
                        MaxDownloader.getCurrentFilePath());
                result = Settings.getLanguageString(53) + " " + result;
                break;
            case SKIN_NOT_INSTALLED:
                result = Settings.getLanguageString(45);
                break;
            case UNSPECIFIED_ERROR:
            case IMAGE_BUILD_ERROR:
            case FILE_NOT_FOUND:
                result = Settings.getLanguageString(48);
                break;
            // Leaves result null, so for this code callers receive null and must cope with having
            // no suggestion.
            case NORMAL_CLOSING:
                // no suggestion
                break;
            case DOWNLOAD_CANCELLED:
                result = Settings.getLanguageString(22);
                break;
            case INVALID_FILE:
            case UNSUPPORTED_DESCRIPTOR:
                result = Settings.getLanguageString(48);
                break;
            default:
                result = Settings.getLanguageString(47);
        }
        return result;
    }
}
