/*
 * Exception that carries an integer error code, 0 by default, which is set through the
 * two-argument constructor, the setter, or copied from a wrapped cause.
 */
package ru.bribelia.android.global.exceptions;

public class BribeliaApiException extends Exception {

    private static final long serialVersionUID = -5868566429458995160L;

    private int errorCode = 0;
    
    public BribeliaApiException() {
    }
    
    public BribeliaApiException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }
    
    public BribeliaApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        
        // Подцепляем ошибку из ApiException:
        if (throwable.getClass() == BribeliaApiException.class) {
            // getClass() is compared exactly, so the code is copied only from a cause of this very
            // class, not from a subclass; the cause must not be null, as its class is read.
            this.errorCode = ((BribeliaApiException)throwable).getErrorCode();
        }
    }

    public BribeliaApiException(Throwable throwable) {
        super(throwable);
    }

    /**
     * @return the errorCode
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the errorCode to set
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

}
