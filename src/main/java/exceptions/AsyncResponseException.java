package exceptions;

/**
 * Thrown by a command whose reply is not ready now: a screen or a later step sends it through
 * DastineServer.sendResponse, so the server sends nothing for the request itself.
 */
public class AsyncResponseException extends RuntimeException {
}
