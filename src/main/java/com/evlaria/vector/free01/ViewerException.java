/*
 * Abstract checked exception that carries a ViewerExceptionCode and a temporary flag, and every
 * constructor appends the code to the message text.
 */
package com.evlaria.vector.free01;

public abstract class ViewerException extends Exception {
    private static final long serialVersionUID = 1;
    /**
     * Public and mutable; it stays false unless one of the constructors that take temporary sets
     * it, or a caller assigns it later.
     */
    public boolean temporary = false;
    private final ViewerExceptionCode _errorCode;

    public ViewerException(ViewerExceptionCode errorCode, String str) {
        // The code is joined through the enum's default toString, which is its constant name, so
        // "Save failed" with NOT_FOUND becomes "Save failed (Code NOT_FOUND)" rather than showing
        // 1410.
        super(str + " (Code " + errorCode + ")");
        this._errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String str, Throwable th) {
        super(str + " (Code " + errorCode + ")", th);
        this._errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String str, Throwable th, boolean temporary) {
        super(str + " (Code " + errorCode + ")", th);
        this._errorCode = errorCode;
        this.temporary = temporary;
    }

    public ViewerException(ViewerExceptionCode errorCode, String str, boolean temporary) {
        super(str + " (Code " + errorCode + ")");
        this._errorCode = errorCode;
        this.temporary = temporary;
    }

    public ViewerExceptionCode getErrorCode() {
        return this._errorCode;
    }

    /**
     * Returns null here; a non-null message can only come from an override.
     */
    public String getUserFacingErrorMessage() {
        return null;
    }
}
