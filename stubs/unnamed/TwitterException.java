package unnamed;

/**
 * Stand-in for Twitter Kit's TwitterException, under the name the project's code uses.
 */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
