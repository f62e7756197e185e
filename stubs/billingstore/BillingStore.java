package billingstore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app store's in-app billing, which cannot be had here. A purchase is not paid:
 * it answers with no token, unless a test has marked that product paid.
 */
public final class BillingStore {
    private static final Set<String> paidProducts = ConcurrentHashMap.newKeySet();

    private BillingStore() {
    }

    /** For tests only: the store takes payment for this product from now on. */
    public static void setPaid(String productId) {
        paidProducts.add(productId);
    }

    /** Buys one of the product: the purchase's token, or null where the store took no payment. */
    public static String purchase(String productId) {
        return paidProducts.contains(productId) ? UUID.randomUUID().toString() : null;
    }
}
