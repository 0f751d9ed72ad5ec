// Stand-in for Amazon's in-app purchasing SDK, a billing service: the answer to a purchase
// updates request, one page of receipts.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final Set<Receipt> receipts;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(Set<Receipt> receipts, Offset offset, boolean more) {
        this.receipts = receipts;
        this.offset = offset;
        this.more = more;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        // Always SUCCESSFUL here; the Amazon SDK can answer FAILED.
        return PurchaseUpdatesRequestStatus.SUCCESSFUL;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return more;
    }
}
