package com.evlaria.vector.free01.distribution;

import com.evlaria.vector.free01.model.vo.FolioDescriptor;

/**
 * The fulfillment server's answer to an entitlement check: the folio's descriptor (server version
 * and download size) and the nonce that the download-complete call must send back.
 */
public class EntitlementVerificationResponse {

    public final FolioDescriptor folioDescriptor;

    public final String downloadCompleteNonce;

    EntitlementVerificationResponse(FolioDescriptor folioDescriptor, String downloadCompleteNonce) {
        this.folioDescriptor = folioDescriptor;
        this.downloadCompleteNonce = downloadCompleteNonce;
    }
}
