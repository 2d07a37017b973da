package unnamed;

/**
 * Stand-in for Twitter Kit's Result, under the name the project's code uses.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
