package exception;

/**
 * An answer came back but could not be read as JSON.
 */
public class ParseFailureException extends RuntimeException {
}
