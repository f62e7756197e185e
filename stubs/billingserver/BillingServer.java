package billingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import billingstore.BillingStore;
import sipswitch.SipSwitch;

/**
 * Stand-in for the operator's billing server, over HTTP at 127.0.0.1, on the accounts (password,
 * balance, currency) of the SIP switch stand-in. It hands out single-use nonces and checks
 * password = MD5(nonce + user + password) on the second request of each exchange.
 * <ul>
 * <li>api/addFundAPI.jsp (form POST): a card recharge (cardNo, cardPin; a voucher has no PIN) or a
 * balance transfer (pinNoToRecharge, transferAmount) or an in-app purchase (purchaseToken,
 * productId), which the store stand-in must have sold; statusCode=118 when done. A card or voucher
 * pays only once a test has marked it paid, then once: otherwise 120; 119 for one it does not
 * know; 108 for a wrong password.</li>
 * <li>api/rechargeHistoryAPI.jsp, api/rechargeHistoryAPINew.jsp and api/packageHistoryAPI.jsp: the
 * recharges and package purchases it recorded, in the formats the app reads.</li>
 * <li>api/checkRate.jsp: a country's rates as code,name,rate records.</li>
 * <li>api/packageAPI.jsp: the packages on sale and each account's subscriptions, in JSON after a
 * JSON nonce; the auto-renew flag and the subscription summary as text. Buying a package pays only
 * for an account a test has set paying, and then takes the price from its balance.</li>
 * <li>api/referralAPI.jsp: confirms an invite a user shared (actionType=ConfirmInvite) after a
 * nonce, and counts the confirmed invites per referrer.</li>
 * <li>api/v2/pinPermanentDeleteAPI.jsp: deletes the account for good, in JSON: a request with no
 * nonce gets status 106 and a nonce (an empty one for an account it does not know), a stale nonce
 * or a wrong password 108 and a new nonce, and the delete status 0.</li>
 * </ul>
 */
public class BillingServer implements Closeable {
    private final HttpServer server;
    private final SipSwitch accounts;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    /** Each card's or voucher's PIN ("" for a voucher) and amount, and the ones a test made paid. */
    private final Map<String, String[]> cards = new ConcurrentHashMap<>();
    private final Set<String> paidCards = ConcurrentHashMap.newKeySet();
    /** Each user's recharges as {amount, time, gateway, description}, and package purchases. */
    private final Map<String, List<String[]>> recharges = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> packages = new ConcurrentHashMap<>();
    private final Map<String, List<String>> rates = new ConcurrentHashMap<>();
    /** Packages on sale by id, as {name, minutes, price, validity days}, and what each user bought. */
    private final Map<String, String[]> offers = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> subscriptions = new ConcurrentHashMap<>();
    private final Set<String> payingAccounts = ConcurrentHashMap.newKeySet();
    private final Map<String, String> autoRenew = new ConcurrentHashMap<>();
    private final Map<String, Integer> confirmedInvites = new ConcurrentHashMap<>();
    private final List<String> queries = new CopyOnWriteArrayList<>();

    public BillingServer(int port, SipSwitch accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/addFundAPI.jsp", exchange -> handle(exchange, this::addFund));
        server.createContext("/api/rechargeHistoryAPI.jsp", exchange -> handle(exchange, this::rechargeHistory));
        server.createContext("/api/rechargeHistoryAPINew.jsp", exchange -> handle(exchange, this::paymentHistory));
        server.createContext("/api/packageHistoryAPI.jsp", exchange -> handle(exchange, this::packageHistory));
        server.createContext("/api/checkRate.jsp", exchange -> handle(exchange, this::checkRate));
        server.createContext("/api/packageAPI.jsp", exchange -> handle(exchange, this::packageApi));
        server.createContext("/api/referralAPI.jsp", exchange -> handle(exchange, this::referral));
        server.createContext("/api/v2/pinPermanentDeleteAPI.jsp", exchange -> handle(exchange, this::deletePin));
        server.start();
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A recharge card (or, with an empty PIN, a voucher) worth amount, not paid. */
    public void addCard(String number, String pin, String amount) {
        cards.put(number, new String[] {pin, amount});
    }

    /** For tests only: the card's payment goes through. */
    public void setPaid(String number) {
        paidCards.add(number);
    }

    /** A recharge of amount made at time, as the history lists it. */
    public void addRecharge(String user, String amount, long time) {
        record(user, amount, time, "CARD", "PAYG/recharge/" + time);
    }

    private void record(String user, String amount, long time, String gateway, String description) {
        recharges.computeIfAbsent(user, u -> new ArrayList<>()).add(new String[] {amount, String.valueOf(time), gateway, description});
    }

    /** For tests: each request's query string, in order. */
    public List<String> queries() {
        return queries;
    }

    public void addPackagePurchase(String user, String name, String minutes, long time) {
        packages.computeIfAbsent(user, u -> new ArrayList<>()).add(new String[] {name, user, minutes, String.valueOf(time)});
    }

    /** A package on sale; the name is "Name:minutes:rate" as the app splits it. */
    public void addOffer(String id, String name, String minutes, String price, String validityDays) {
        offers.put(id, new String[] {name, minutes, price, validityDays});
    }

    /** For tests only: the account pays for the packages it buys. */
    public void setPaying(String user) {
        payingAccounts.add(user);
    }

    public List<String[]> subscriptions(String user) {
        return subscriptions.getOrDefault(user, List.of());
    }

    public int confirmedInvites(String user) {
        return confirmedInvites.getOrDefault(user, 0);
    }

    public String autoRenew(String user) {
        return autoRenew.get(user);
    }

    /** A rate of calls to a country's destination; a null rate makes a record without one. */
    public void addRate(String country, String code, String destination, String rate) {
        rates.computeIfAbsent(country, c -> new ArrayList<>()).add(code + "," + destination + (rate == null ? "" : "," + rate));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, Function<Map<String, String>, String> handler) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        form.putAll(parse(exchange.getRequestURI().getRawQuery()));
        queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
        byte[] reply = handler.apply(form).getBytes(StandardCharsets.UTF_8);
        // Each reply ends its connection and says so, so no client sends on a connection being closed.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }

    private String newNonce() {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        return nonce;
    }

    /** 0 when the request carries a nonce handed out and the digest of the user's password, else 108 or 109. */
    private int check(Map<String, String> form) {
        String[] account = accounts.account(form.get("user"));
        if (account == null) {
            return 109;
        }
        String nonce = form.getOrDefault("nonce", "");
        boolean fresh = nonces.remove(nonce);
        return fresh && SipSwitch.md5Hex(nonce + form.get("user") + account[0]).equals(form.get("password")) ? 0 : 108;
    }

    /** The first request of an exchange names only the user: a nonce for one it knows, else 109. */
    private String firstStep(Map<String, String> form, String okCode) {
        if (accounts.account(form.get("user")) == null) {
            return "statusCode=109,nonce=";
        }
        return "statusCode=" + okCode + ",nonce=" + newNonce();
    }

    private String deletePin(Map<String, String> form) {
        if (form.getOrDefault("nonce", "").isEmpty()) {
            return "{\"status\":106,\"nonce\":\"" + (accounts.account(form.get("user")) == null ? "" : newNonce()) + "\"}";
        }
        int status = check(form);
        if (status != 0) {
            return "{\"status\":" + status + ",\"nonce\":\"" + newNonce() + "\"}";
        }
        accounts.removeAccount(form.get("user"));
        return "{\"status\":0,\"msg\":\"deleted\"}";
    }

    private String addFund(Map<String, String> form) {
        if (!form.containsKey("nonce")) {
            return accounts.account(form.get("user")) == null ? "statusCode=109" : "statusCode=110,nonce=" + newNonce();
        }
        int status = check(form);
        if (status != 0) {
            return "statusCode=" + status;
        }
        String user = form.get("user");
        if ("balanceTransfer".equals(form.get("type"))) {
            return "statusCode=" + transfer(user, form.get("pinNoToRecharge"), form.get("transferAmount"));
        }
        if ("inAppPurchase".equals(form.get("type"))) {
            return "statusCode=" + inAppPurchase(user, form.get("purchaseToken"), form.getOrDefault("productId", ""));
        }
        String number = form.get("cardNo");
        String[] card = number == null ? null : cards.get(number);
        if (card == null || !card[0].equals(form.getOrDefault("cardPin", ""))) {
            return "statusCode=119";
        }
        if (!paidCards.remove(number)) {
            return "statusCode=120";
        }
        cards.remove(number);
        credit(user, new BigDecimal(card[1]));
        record(user, card[1], System.currentTimeMillis(), card[0].isEmpty() ? "VOUCHER" : "CARD",
                "PAYG/recharge/" + number);
        return "statusCode=118";
    }

    private int transfer(String from, String to, String amountText) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText);
        } catch (RuntimeException e) {
            return 114;
        }
        String[] target = accounts.account(to);
        synchronized (accounts) {
            if (target == null || amount.signum() <= 0 || new BigDecimal(accounts.account(from)[1]).compareTo(amount) < 0) {
                return 120;
            }
            credit(from, amount.negate());
            credit(to, amount);
        }
        record(to, amountText, System.currentTimeMillis(), "TRANSFER", "PAYG/transfer/" + from);
        return 118;
    }

    /** Credits a purchase that the store took, once: the product "credit_5" is worth 5. */
    private int inAppPurchase(String user, String token, String productId) {
        if (token == null || !BillingStore.consume(token, productId)) {
            return 120;
        }
        String amount = productId.substring(productId.indexOf('_') + 1);
        credit(user, new BigDecimal(amount));
        record(user, amount, System.currentTimeMillis(), "IN-APP", "PAYG/inapp/" + productId);
        return 118;
    }

    private void credit(String user, BigDecimal amount) {
        synchronized (accounts) {
            String[] account = accounts.account(user);
            account[1] = new BigDecimal(account[1]).add(amount).toPlainString();
        }
    }

    private String rechargeHistory(Map<String, String> form) {
        if (form.getOrDefault("nonce", "").isEmpty()) {
            return firstStep(form, "110");
        }
        StringBuilder reply = new StringBuilder("status=" + check(form));
        for (String[] recharge : recharges.getOrDefault(form.get("user"), List.of())) {
            reply.append("<br/>").append(recharge[0]).append(',').append(recharge[1]);
        }
        return reply.toString();
    }

    private String packageHistory(Map<String, String> form) {
        if (form.getOrDefault("nonce", "").isEmpty()) {
            return firstStep(form, "106");
        }
        int status = check(form);
        StringBuilder reply = new StringBuilder("status=" + status + "<br/>description,unused,rechargedBy,unused,unused,minutes,time");
        if (status == 0) {
            for (String[] bought : packages.getOrDefault(form.get("user"), List.of())) {
                reply.append("<br/>").append(bought[0]).append(",,").append(bought[1]).append(",,,").append(bought[2]).append(',').append(bought[3]);
            }
        }
        return reply.toString();
    }

    private String paymentHistory(Map<String, String> form) {
        if (form.getOrDefault("nonce", "").isEmpty()) {
            String first = firstStep(form, "110");
            return "[{\"msg\":\"nonce\",\"statusCode\":\"" + first.substring(11, 14) + "\",\"nonce\":\""
                    + first.substring(first.indexOf("nonce=") + 6) + "\"}]";
        }
        int status = check(form);
        StringBuilder reply = new StringBuilder("[{\"msg\":\"history\",\"statusCode\":\"" + status + "\"}");
        if (status == 0) {
            for (String[] recharge : recharges.getOrDefault(form.get("user"), List.of())) {
                reply.append(",{\"amount\":\"").append(recharge[0]).append("\",\"time\":\"").append(recharge[1])
                        .append("\",\"gatewayType\":\"").append(recharge[2]).append("\",\"description\":\"").append(recharge[3]).append("\"}");
            }
        }
        return reply.append(']').toString();
    }

    private String packageApi(Map<String, String> form) {
        String type = form.getOrDefault("type", "");
        String user = form.get("user");
        if (type.isEmpty()) {
            return "{\"status\":\"110\",\"nonce\":\"" + newNonce() + "\"}";
        }
        if (type.equals("updateAutoRenewStatus") && form.getOrDefault("nonce", "").isEmpty()) {
            return "statusCode=110,nonce=" + newNonce();
        }
        int status = check(form);
        List<String[]> owned = subscriptions.getOrDefault(user, List.of());
        switch (type) {
            case "updateAutoRenewStatus":
                if (status == 0) {
                    autoRenew.put(user, form.get("autorenew"));
                }
                return "status=" + status + "<br/>autorenew";
            case "getSubscribedPackage":
                String summary = "status=" + status + "<br/>subscription";
                if (status == 0 && !owned.isEmpty()) {
                    String[] last = owned.get(owned.size() - 1);
                    summary += "<br/>" + last[1] + "," + last[3] + ",," + last[5] + "," + autoRenew.getOrDefault(user, "0") + "<br/>" + last[2] + " min";
                }
                return summary;
            case "getAvailablePackages":
                StringBuilder available = new StringBuilder("{\"status\":\"" + status + "\",\"response\":[");
                for (Map.Entry<String, String[]> offer : offers.entrySet()) {
                    String[] o = offer.getValue();
                    available.append(available.charAt(available.length() - 1) == '[' ? "" : ",").append("{\"groupName\":\"\",\"groupID\":\"1\",\"packageID\":\"")
                            .append(offer.getKey()).append("\",\"packageName\":\"").append(o[0]).append("\",\"packageMins\":\"").append(o[1])
                            .append("\",\"thumbnail\":\"\",\"totalPackageValue\":\"").append(o[2]).append("\",\"autoRenew\":\"0\",\"activationDate\":\"\",")
                            .append("\"deActivationDate\":\"\",\"validityPeriod\":\"").append(o[3]).append("\"}");
                }
                return available.append("]}").toString();
            case "getSubscribedPackages":
                StringBuilder mine = new StringBuilder("{\"status\":\"" + status + "\",\"response\":[");
                for (String[] bought : status == 0 ? owned : List.<String[]>of()) {
                    mine.append(mine.charAt(mine.length() - 1) == '[' ? "" : ",").append("{\"thumbnail\":\"\",\"groupID\":\"1\",\"packageID\":\"")
                            .append(bought[0]).append("\",\"unUsedMin\":\"").append(bought[2]).append("\",\"availableMins\":\"")
                            .append(bought[1]).append("\\n").append(bought[2]).append(" min\",\"packageType\":\"1\",\"packageMins\":\"").append(bought[2])
                            .append("\",\"packageValue\":\"").append(bought[3]).append("\",\"deActivationTime\":\"").append(bought[5])
                            .append("\",\"subtitle\":\"\",\"packageName\":\"").append(bought[1]).append("\",\"validity\":\"").append(bought[4])
                            .append("\",\"activationTime\":\"\",\"unUsedBalance\":\"0\"}");
                }
                return mine.append("]}").toString();
            case "subscribePackage":
                String[] offer = offers.get(form.getOrDefault("packageID", ""));
                if (status != 0 || offer == null) {
                    return "{\"status\":\"" + (status != 0 ? status : 114) + "\"}";
                }
                synchronized (accounts) {
                    BigDecimal price = new BigDecimal(offer[2]);
                    if (!payingAccounts.contains(user) || new BigDecimal(accounts.account(user)[1]).compareTo(price) < 0) {
                        return "{\"status\":\"120\"}";
                    }
                    credit(user, price.negate());
                }
                long until = System.currentTimeMillis() + Long.parseLong(offer[3]) * 86400000L;
                subscriptions.computeIfAbsent(user, u -> new ArrayList<>()).add(new String[] {form.get("packageID"), offer[0],
                        offer[1], offer[2], offer[3], String.valueOf(until)});
                packages.computeIfAbsent(user, u -> new ArrayList<>()).add(new String[] {offer[0].split(":")[0], user, offer[1],
                        String.valueOf(System.currentTimeMillis())});
                return "{\"status\":\"0\"}";
            default:
                return "{\"status\":\"114\"}";
        }
    }

    private String referral(Map<String, String> form) {
        if (form.getOrDefault("nonce", "").isEmpty()) {
            return "{nonce=\"" + newNonce() + "\"}";
        }
        int status = check(form);
        if (status == 0 && "ConfirmInvite".equals(form.get("actionType"))) {
            confirmedInvites.merge(form.get("user"), 1, Integer::sum);
        }
        return "{status=" + status + "}";
    }

    private String checkRate(Map<String, String> form) {
        return String.join("</br>", rates.getOrDefault(form.getOrDefault("country", ""), List.of()));
    }
}
