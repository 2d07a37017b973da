package unnamed;

/**
 * Stand-in for the Facebook SDK's FacebookAuthorizationException, under the name the project's
 * code uses: the login screen reported an error.
 */
public class aou extends aox {
    public aou(String message) {
        super(message);
    }
}
