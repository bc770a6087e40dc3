package fs.error;

/**
 * A file operation that could not be done, with why (type) and the path it concerns.
 */
public class OperationException extends Exception {
    public enum ErrorType {
        ALREADY_EXIST
    }

    public final ErrorType type;
    public final String path;

    public OperationException(ErrorType type, String message, String path) {
        super(message);
        this.type = type;
        this.path = path;
    }
}
