package unnamed;

/**
 * Stand-in for Twitter Kit's DefaultLogger, under the name the project's code uses (Twitter Kit's
 * own logging; nothing is logged here).
 */
public class DefaultLogger {
    public DefaultLogger(int logLevel) {
    }
}
