// Stand-in for the Amazon In-App Purchasing SDK's answer to a purchase request (see PurchasingManager).
package com.amazon.inapp.purchasing;

/**
 * Returns constructor arguments unchanged; PurchasingManager builds it with null receipt and user
 * ID.
 */
public class PurchaseResponse {

    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String _requestId;
    private final PurchaseRequestStatus _status;
    private final Receipt _receipt;
    private final String _userId;

    PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt, String userId) {
        _requestId = requestId;
        _status = status;
        _receipt = receipt;
        _userId = userId;
    }

    public String getRequestId() {
        return _requestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return _status;
    }

    public Receipt getReceipt() {
        return _receipt;
    }

    public String getUserId() {
        return _userId;
    }
}
