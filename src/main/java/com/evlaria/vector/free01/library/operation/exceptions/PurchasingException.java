/*
 * Carries a purchasing failure with code PURCHASING_EXCEPTION and an alert message id, which is 0
 * when the one-argument constructor is used.
 */
package com.evlaria.vector.free01.library.operation.exceptions;

import com.evlaria.vector.free01.ViewerException;
import com.evlaria.vector.free01.ViewerExceptionCode;

public class PurchasingException extends ViewerException
{
    private static final long serialVersionUID = 1L;
    private final int _alertMessageId;

    public PurchasingException(String message)
    {
        this(message,0);
    }

    public PurchasingException(String message, int alertMessageId)
    {
        // A null message is replaced with default text, so callers may pass only an alert id.
        super(ViewerExceptionCode.PURCHASING_EXCEPTION, message != null ? message : "Unknown purchasing exception" );
        _alertMessageId = alertMessageId;
    }

    public int getAlertMessageId()
    {
        return _alertMessageId;
    }
}
