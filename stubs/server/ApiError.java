/* Part of the backend stand-in (see BackendServer): an error answer with its HTTP status. */
package server;

public class ApiError extends RuntimeException {
    final int status;

    public ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
