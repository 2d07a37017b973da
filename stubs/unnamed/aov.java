package unnamed;

/**
 * Stand-in for the Facebook SDK's FacebookCallback, under the name the project's code uses.
 */
public interface aov<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(aox error);
}
