// Stand-in for the Amazon In-App Purchasing SDK (v1), which cannot be had here: no Amazon store is
// installed. Only the members the app calls. Like the SDK, it answers each request a moment later (the
// store's round trip), on its own thread, through the registered observer: every requested SKU is
// listed as an ENTITLED item at a flat price, every purchase FAILS and there are no receipts, so
// nothing is ever paid for.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class PurchasingManager {

    static final String PRICE = "$1.99";

    private static final long ROUND_TRIP_MS = 50;

    static volatile PurchasingObserver _observer;

    private static final AtomicLong _requestCount = new AtomicLong();

    private static final ScheduledExecutorService _responder = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PurchasingManager");
            thread.setDaemon(true);
            return thread;
        }
    });

    private PurchasingManager() {
    }

    public static void registerObserver(PurchasingObserver observer) {
        _observer = observer;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = newRequestId();
        final Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            items.put(sku, new Item(sku, Item.ItemType.ENTITLED, PRICE, sku, ""));
        }
        _responder.schedule(new Runnable() {
            @Override
            public void run() {
                _observer.onItemDataResponse(new ItemDataResponse(requestId,
                        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items, Collections.<String>emptySet()));
            }
        }, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        final String requestId = newRequestId();
        _responder.schedule(new Runnable() {
            @Override
            public void run() {
                _observer.onPurchaseResponse(new PurchaseResponse(requestId,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, null, null));
            }
        }, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = newRequestId();
        _responder.schedule(new Runnable() {
            @Override
            public void run() {
                _observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        Collections.<Receipt>emptySet(), null, false, offset));
            }
        }, ROUND_TRIP_MS, TimeUnit.MILLISECONDS);
        return requestId;
    }

    private static String newRequestId() {
        return "request-" + _requestCount.incrementAndGet();
    }
}
