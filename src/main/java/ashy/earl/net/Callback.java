package ashy.earl.net;

/**
 * Receives the final result of an api request: the result, or the error when it failed.
 */
public interface Callback<Result, Error> {
    void onResult(Result result, Error error);
}
