package exception;

/**
 * No gateway URL, nor any backup URL, gave an answer.
 */
public class NoResponseException extends RuntimeException {
}
