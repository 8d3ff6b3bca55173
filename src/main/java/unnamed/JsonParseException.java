package unnamed;

/**
 * Raised when a server answer is not the JSON document that was expected.
 */
public class JsonParseException extends Exception {

    /**
     * @param cause the parser's error
     */
    public JsonParseException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message what was wrong
     */
    public JsonParseException(String message) {
        super(message);
    }
}
