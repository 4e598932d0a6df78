/*
 * Carries an IabResult as a checked exception; every constructor ends in the result-and-cause one,
 * which takes the exception message from the result.
 */
package jp.dorravel.lib.payment.v3;

/**
 * A billing failure, carrying its IabResult.
 */
public class IabException extends Exception {

    private final IabResult mResult;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        // A null result fails here with NullPointerException before the field is set.
        super(result.getMessage(), cause);
        mResult = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return mResult;
    }
}
