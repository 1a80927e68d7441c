/*
 * Turns an OPDS publication response into checkout links for two channels, a same-origin status
 * endpoint with its credential, and per-link expiry deadlines. parsePurchaseResponse checks the
 * status code and media type, then scans links by rel and type. It resolves hrefs against the
 * final request URL, keeping only https results, and gets deadlines from parseExpiry. Deadlines
 * are on the SystemClock.elapsedRealtime clock, so callers can use CheckoutLinks.needsRefresh
 * without worrying about wall-clock changes.
 */
package org.zenvovel.library.bookshelf;

import android.os.SystemClock;
import android.text.TextUtils;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.zenvovel.nativelib.network.NetworkRequests;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class PurchaseLinks {
    /**
     * Five minutes; it caps every computed lifetime and is also the tolerance for a past expiry on
     * the local clock.
     */
    private static final long DEFAULT_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Used only to reject local-clock estimates longer than ten minutes.
     */
    private static final long MAX_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(10);

    /**
     * browser selects the same-device purchase link and qr selects the OPDS buy link.
     */
    enum PurchaseChannel {
        browser,
        qr
    }

    /**
     * An absent link has an empty URL and an expiry of 0, so needsRefresh is always true for it.
     */
    static final class CheckoutLinks {
        final String browserUrl;
        final String qrUrl;
        final String statusUrl;
        final String statusCredential;
        final long browserExpiry;
        final long qrExpiry;

        CheckoutLinks(String browserUrl, String qrUrl,
                String statusUrl, String statusCredential,
                long browserExpiry, long qrExpiry) {
            this.browserUrl = browserUrl;
            this.qrUrl = qrUrl;
            this.statusUrl = statusUrl;
            this.statusCredential = statusCredential;
            this.browserExpiry = browserExpiry;
            this.qrExpiry = qrExpiry;
        }

        String getUrl(PurchaseChannel channel) {
            return channel == PurchaseChannel.browser ? browserUrl : qrUrl;
        }

        long getExpiry(PurchaseChannel channel) {
            return channel == PurchaseChannel.browser ? browserExpiry : qrExpiry;
        }

        boolean hasUrl(PurchaseChannel channel) {
            return !TextUtils.isEmpty(getUrl(channel));
        }

        /**
         * For example, with expiry at now+60000 and a margin of 30000 the result is false; with a
         * margin of 60000 it is true.
         */
        boolean needsRefresh(PurchaseChannel channel, long marginMillis) {
            return !hasUrl(channel)
                    || getExpiry(channel) - SystemClock.elapsedRealtime() <= marginMillis;
        }
    }

    /**
     * purchase is null when the response has no checkout link; hasAcquisition is set only in that
     * case and is false whenever purchase is set.
     */
    static final class PurchaseResult {
        final CheckoutLinks purchase;
        final boolean hasAcquisition;

        PurchaseResult(CheckoutLinks purchase, boolean hasAcquisition) {
            this.purchase = purchase;
            this.hasAcquisition = hasAcquisition;
        }
    }

    /**
     * Throws JSONException for a non-200 status, the wrong media type, missing links, a missing
     * status link or credential, an unusable href, or a missing or invalid expiry.
     */
    static PurchaseResult parsePurchaseResponse(
            String finalUrl,
            NetworkRequests.NetworkResponse response) throws JSONException {
        // Parameters such as charset are dropped and case is ignored before comparing the content
        // type.
        if (response.getStatusCode() != 200
                || !sameMediaType(response.getHeader("content-type"),
                "application/opds-publication+json")) {
            throw new JSONException("Unexpected purchase preparation response");
        }

        JSONObject json =
                new JSONObject(new String(response.getBody(), StandardCharsets.UTF_8));
        JSONArray links = json.optJSONArray("links");
        if (links == null) {
            throw new JSONException("Purchase publication has no links");
        }

        JSONObject purchase = null;
        JSONObject oldBuy = null;
        JSONObject status = null;
        boolean hasAcquisition = false;

        // Later matching links overwrite earlier ones, so the last link of each kind wins;
        // non-object entries are skipped.
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link == null) {
                continue;
            }

            String rel = link.optString("rel");
            String type = normalizeMediaType(link.optString("type"));
            if ("https://readino.com/opds/rel/action/purchase-same-device".equals(rel)
                    && "text/html".equals(type)) {
                purchase = link;
            } else if ("http://opds-spec.org/acquisition/buy".equals(rel)
                    && "text/html".equals(type)) {
                oldBuy = link;
            } else if ("https://readino.com/opds/rel/purchase-status".equals(rel)
                    && "application/vnd.readino.opds-purchase-status+json".equals(type)) {
                status = link;
            } else if ("http://opds-spec.org/acquisition".equals(rel)) {
                hasAcquisition = true;
            }
        }

        // With no checkout link the status link is not required, and only the acquisition flag is
        // reported.
        if (purchase == null && oldBuy == null) {
            return new PurchaseResult(null, hasAcquisition);
        }
        if (status == null) {
            throw new JSONException("Purchase publication has no status operation");
        }

        String purchaseHref = purchase != null
                ? resolveHttpsUrl(finalUrl, purchase.optString("href"))
                : "";
        String oldBuyHref = oldBuy != null
                ? resolveHttpsUrl(finalUrl, oldBuy.optString("href"))
                : "";
        // The status URL must also share host and port with finalUrl, or it resolves to empty.
        String statusHref = resolveSameOriginUrl(finalUrl, status.optString("href"));
        JSONObject properties = status.optJSONObject("properties");
        String statusCredential = properties != null ? properties.optString(
                "https://readino.com/opds/properties/purchase-status-credential")
                : "";

        // A present link whose href failed to resolve, or a missing status URL or credential,
        // rejects the whole response; && binds tighter than ||.
        if (purchase != null && TextUtils.isEmpty(purchaseHref)
                || oldBuy != null && TextUtils.isEmpty(oldBuyHref)
                || TextUtils.isEmpty(statusHref)
                || TextUtils.isEmpty(statusCredential)) {
            throw new JSONException("Purchase publication has an incomplete checkout operation");
        }

        return new PurchaseResult(
                new CheckoutLinks(purchaseHref, oldBuyHref, statusHref, statusCredential,
                        purchase != null ? parseExpiry(response, purchase) : 0,
                        oldBuy != null ? parseExpiry(response, oldBuy) : 0),
                false);
    }

    /**
     * Converts the ISO-8601 expiresAt instant into an elapsedRealtime deadline. The server Date
     * header is preferred so device clock skew does not matter: expiresAt four minutes after Date
     * gives ttl 240000, and the deadline is now+240000. Without a usable Date header the local
     * clock is used, and a ttl outside [-300000, 600000] is replaced by 300000. The final clamp to
     * [0, 300000] turns a local ttl of -120000 into 0, so the link is already expired, and a
     * server-derived 600000 into 300000.
     */
    private static long parseExpiry(NetworkRequests.NetworkResponse response,
            JSONObject purchase) throws JSONException {
        JSONObject properties = purchase.optJSONObject("properties");
        if (properties == null
                || TextUtils.isEmpty(properties.optString("expiresAt"))) {
            throw new JSONException("Checkout link has no expiration time");
        }

        long expiresAt;
        try {
            expiresAt = Instant.parse(properties.getString("expiresAt")).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new JSONException("Checkout link has an invalid expiration time");
        }

        Long ttl = null;
        String date = response.getHeader("date");
        // An unparseable Date header leaves ttl null, so the local-clock path runs.
        if (!TextUtils.isEmpty(date)) {
            try {
                long serverNow = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME)
                        .toInstant()
                        .toEpochMilli();
                ttl = expiresAt - serverNow;
            } catch (DateTimeParseException ignored) {
            }
        }
        if (ttl == null) {
            ttl = expiresAt - System.currentTimeMillis();
            if (ttl < -DEFAULT_EXPIRY_MILLIS || ttl > MAX_EXPIRY_MILLIS) {
                ttl = DEFAULT_EXPIRY_MILLIS;
            }
        }
        return SystemClock.elapsedRealtime()
                + Math.max(0, Math.min(DEFAULT_EXPIRY_MILLIS, ttl));
    }

    private static String resolveHttpsUrl(String base, String href) {
        if (TextUtils.isEmpty(href)) {
            return "";
        }
        try {
            URI uri = URI.create(base).resolve(href);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && !TextUtils.isEmpty(uri.getHost())
                    ? uri.toString() : "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static String resolveSameOriginUrl(String base, String href) {
        String url = resolveHttpsUrl(base, href);
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            URI baseUri = URI.create(base);
            URI resolved = URI.create(url);
            return baseUri.getHost() != null
                    && resolved.getHost() != null
                    && baseUri.getHost().equalsIgnoreCase(resolved.getHost())
                    && getPortOrDefault(baseUri) == getPortOrDefault(resolved)
                    ? url : "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static int getPortOrDefault(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort() : 443;
    }

    private static boolean sameMediaType(String actual, String expected) {
        return expected.equals(normalizeMediaType(actual));
    }

    /**
     * For example, " Text/HTML; charset=utf-8" becomes "text/html", and null becomes "".
     */
    private static String normalizeMediaType(String value) {
        if (value == null) {
            return "";
        }
        int semicolon = value.indexOf(';');
        if (semicolon >= 0) {
            value = value.substring(0, semicolon);
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
