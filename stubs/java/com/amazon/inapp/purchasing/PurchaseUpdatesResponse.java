// Stand-in for the Amazon In-App Purchasing SDK's answer to a purchase updates (receipts) request (see
// PurchasingManager).
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {

    /**
     * Only SUCCESSFUL here, unlike the SDK, whose status also has FAILED; PurchasingManager never
     * reports a failed update.
     */
    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL
    }

    private final String _requestId;
    private final PurchaseUpdatesRequestStatus _status;
    private final Set<Receipt> _receipts;
    private final String _userId;
    private final boolean _isMore;
    private final Offset _offset;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, String userId,
            boolean isMore, Offset offset) {
        _requestId = requestId;
        _status = status;
        _receipts = receipts;
        _userId = userId;
        _isMore = isMore;
        _offset = offset;
    }

    public String getRequestId() {
        return _requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return _status;
    }

    public Set<Receipt> getReceipts() {
        return _receipts;
    }

    public String getUserId() {
        return _userId;
    }

    public boolean isMore() {
        return _isMore;
    }

    public Offset getOffset() {
        return _offset;
    }
}
