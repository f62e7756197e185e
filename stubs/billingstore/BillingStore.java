package billingstore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app store's in-app billing, which cannot be had here. A purchase is not paid:
 * it answers with no token, unless a test has marked that product paid. The seller's server
 * checks a token with it once.
 */
public final class BillingStore {
    private static final Set<String> paidProducts = ConcurrentHashMap.newKeySet();
    /** The product of each purchase's token, until the seller has used it. */
    private static final Map<String, String> purchases = new ConcurrentHashMap<>();

    private BillingStore() {
    }

    /** For tests only: the store takes payment for this product from now on. */
    public static void setPaid(String productId) {
        paidProducts.add(productId);
    }

    /** Buys one of the product: the purchase's token, or null where the store took no payment. */
    public static String purchase(String productId) {
        if (!paidProducts.contains(productId)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        purchases.put(token, productId);
        return token;
    }

    /** For the seller's server: whether the token is of a purchase of that product, which it then uses up. */
    public static boolean consume(String token, String productId) {
        return productId.equals(purchases.remove(token));
    }
}
