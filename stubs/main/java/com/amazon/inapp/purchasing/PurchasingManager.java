// Stand-in for Amazon's in-app purchasing SDK, a billing service. Each request is answered by a
// com.amazon.inapp.purchasing.NOTIFY broadcast that ResponseReceiver hands to the observer. It
// answers unpaid: a purchase fails and the user is entitled to nothing, unless a test's own call
// to payNextPurchase says otherwise.
package com.amazon.inapp.purchasing;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers each request at once from static state in this process, with no purchase screen and no
 * Appstore client or server, so the entitlements it grants last only as long as the process,
 * unlike Amazon's SDK.
 */
public class PurchasingManager {
    /** Receipts per page of purchase updates. */
    private static final int PAGE = 10;
    private static final List<String> entitled = new ArrayList<String>();
    private static final Map<String, Object> answers = new HashMap<String, Object>();
    private static BasePurchasingObserver observer;
    private static boolean payNext;

    /** For tests only: the next purchase is paid. */
    public static void payNextPurchase() {
        payNext = true;
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        answer(Boolean.FALSE);
    }

    public static String initiateGetUserIdRequest() {
        return answer(new GetUserIdResponse());
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = UUID.randomUUID().toString();
        PurchaseResponse.PurchaseRequestStatus status;
        if (entitled.contains(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else if (payNext) {
            payNext = false;
            entitled.add(sku);
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
        } else {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        }
        boolean owned = status != PurchaseResponse.PurchaseRequestStatus.FAILED;
        return answer(requestId, new PurchaseResponse(requestId, status, owned ? new Receipt(sku) : null));
    }

    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        LinkedHashSet<Receipt> receipts = new LinkedHashSet<Receipt>();
        int end = Math.min(offset.position + PAGE, entitled.size());
        for (int i = offset.position; i < end; ++i) {
            receipts.add(new Receipt(entitled.get(i)));
        }
        return answer(new PurchaseUpdatesResponse(receipts, new Offset(end), end < entitled.size()));
    }

    private static String answer(Object response) {
        return answer(UUID.randomUUID().toString(), response);
    }

    private static String answer(String requestId, Object response) {
        answers.put(requestId, response);
        observer.context.sendBroadcast(new Intent("com.amazon.inapp.purchasing.NOTIFY").putExtra("requestId", requestId));
        return requestId;
    }

    static void deliver(String requestId) {
        Object response = answers.remove(requestId);
        if (response instanceof Boolean) {
            observer.onSdkAvailable((Boolean)response);
        } else if (response instanceof GetUserIdResponse) {
            observer.onGetUserIdResponse((GetUserIdResponse)response);
        } else if (response instanceof PurchaseResponse) {
            observer.onPurchaseResponse((PurchaseResponse)response);
        } else if (response instanceof PurchaseUpdatesResponse) {
            observer.onPurchaseUpdatesResponse((PurchaseUpdatesResponse)response);
        }
    }
}
