package unnamed;

/**
 * Stand-in for the Facebook SDK's FacebookException, under the name the project's code uses.
 */
public class aox extends RuntimeException {
    public aox(String message) {
        super(message);
    }
}
