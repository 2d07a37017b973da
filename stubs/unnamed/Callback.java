package unnamed;

/**
 * Stand-in for Twitter Kit's Callback, under the name the project's code uses.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
