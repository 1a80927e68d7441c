/*
 * Turns a purchase-preparation HTTP response into checkout links. parsePurchasePreparation checks
 * status and content type, reads the JSON document's links array, and picks a same-device link, a
 * cross-device link stored as the qr URL and a status link by relation and type. Hrefs resolve
 * against the acquisition URL and are kept only when HTTPS with a host; the status URL must also
 * share that URL's host and port. Each checkout link gets a deadline on the elapsedRealtime clock,
 * and PurchaseLinks answers per method whether a link exists and how close it is to expiring.
 */
package org.zenvovel.library.bookshelf;

import android.os.SystemClock;
import android.text.TextUtils;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.zenvovel.nativelib.network.NetworkRequests;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class PurchasePreparation {

    /**
     * Chooses which of the two URLs and expiries PurchaseLinks returns.
     */
    enum PurchaseMethod {
        browser,
        qr
    }

    /**
     * Upper bound on any computed lifetime and the fallback when a local estimate is out of range.
     */
    private static final long DEFAULT_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Largest local-clock delay accepted before falling back to the default.
     */
    private static final long MAX_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(10);

    static final class PurchaseLinks {
        final String browserUrl;
        final String qrUrl;
        final String statusUrl;
        final String credential;
        /**
         * Deadlines in SystemClock.elapsedRealtime() milliseconds, or 0 when the link is absent.
         */
        final long browserExpiry;
        final long qrExpiry;

        PurchaseLinks(String browserUrl, String qrUrl, String statusUrl,
                      String credential, long browserExpiry, long qrExpiry) {
            this.browserUrl = browserUrl;
            this.qrUrl = qrUrl;
            this.statusUrl = statusUrl;
            this.credential = credential;
            this.browserExpiry = browserExpiry;
            this.qrExpiry = qrExpiry;
        }

        long getExpiry(PurchaseMethod method) {
            return method == PurchaseMethod.browser ? browserExpiry : qrExpiry;
        }

        // True when the method has no link or its link expires within the given margin.
        boolean isValidFor(PurchaseMethod method, long extraValidity) {
            boolean hasUrl = hasUrl(method);
            // A deadline 240000 ms away with a 60000 ms margin gives false; one 30000 ms away
            // gives true.
            return !hasUrl || getExpiry(method) - SystemClock.elapsedRealtime() <= extraValidity;
        }

        boolean hasUrl(PurchaseMethod method) {
            // Null and empty URLs both count as missing.
            return !TextUtils.isEmpty(getUrl(method));
        }

        String getUrl(PurchaseMethod method) {
            return method == PurchaseMethod.browser ? browserUrl : qrUrl;
        }
    }

    /**
     * Either links for a purchasable item, or null links with alreadyOwned telling whether a plain
     * acquisition link was present.
     */
    static final class PurchaseResult {
        final PurchaseLinks links;
        final boolean alreadyOwned;

        PurchaseResult(PurchaseLinks links, boolean alreadyOwned) {
            this.links = links;
            this.alreadyOwned = alreadyOwned;
        }
    }

    private static int portOf(URI uri) {
        // A missing port counts as 443, so an explicit 443 and no port compare equal in
        // resolveSameHostUrl.
        return uri.getPort() >= 0 ? uri.getPort() : 443;
    }

    // Returns an elapsedRealtime() deadline, at most DEFAULT_EXPIRY_MILLIS from now.
    private static long getExpiryDelay(NetworkRequests.NetworkResponse response, JSONObject link)
        throws JSONException {
        JSONObject properties = link.optJSONObject("properties");
        // A missing or empty expiresAt fails the whole parse.
        if (properties == null || TextUtils.isEmpty(properties.optString("expiresAt"))) {
            throw new JSONException("Checkout link has no expiration time");
        }
        long expiresAt;
        try {
            expiresAt = Instant.parse(properties.getString("expiresAt")).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new JSONException("Checkout link has an invalid expiration time");
        }

        // The server's Date header is preferred, so the lifetime is measured against server time
        // rather than the device clock; an unparseable header is ignored.
        Long serverTimeOffset = null;
        String serverDate = response.getHeader("date");
        if (!TextUtils.isEmpty(serverDate)) {
            try {
                long serverTime = ZonedDateTime.parse(
                    serverDate,
                    DateTimeFormatter.RFC_1123_DATE_TIME
                ).toInstant().toEpochMilli();
                // An expiresAt 180000 ms after the header time gives an offset of 180000.
                serverTimeOffset = expiresAt - serverTime;
            } catch (DateTimeParseException ignored) {}
        }
        if (serverTimeOffset == null) {
            long localDelay = expiresAt - System.currentTimeMillis();
            // The local delay is accepted only between -5 and +10 minutes; a value 20 minutes
            // ahead becomes the 5-minute default.
            serverTimeOffset = localDelay < -DEFAULT_EXPIRY_MILLIS || localDelay > MAX_EXPIRY_MILLIS
                ? DEFAULT_EXPIRY_MILLIS
                : localDelay;
        }
        // Clamps to 0..5 minutes: a negative offset gives a deadline that is already due, and a
        // 10-minute offset is cut to 5.
        long delay = Math.max(0, Math.min(DEFAULT_EXPIRY_MILLIS, serverTimeOffset));
        return SystemClock.elapsedRealtime() + delay;
    }

    private static boolean contentTypeMatches(String contentType, String expected) {
        return expected.equals(normalizeMimeType(contentType));
    }

    /**
     * Drops parameters, trims and lowercases: "Application/JSON; charset=utf-8" becomes
     * "application/json"; null becomes an empty string, which matches no expected type.
     */
    private static String normalizeMimeType(String value) {
        if (value == null) {
            return "";
        }
        int paramStart = value.indexOf(';');
        if (paramStart >= 0) {
            value = value.substring(0, paramStart);
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Every rejection, whether status, content type, body or link content, surfaces as
     * JSONException.
     */
    static PurchaseResult parsePurchasePreparation(String acquisitionUrl,
                                                   NetworkRequests.NetworkResponse response)
        throws JSONException {
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK ||
            !contentTypeMatches(
                response.getHeader("content-type"),
                "application/opds-publication+json"
            )) {
            throw new JSONException("Unexpected purchase preparation response");
        }

        // The body is decoded as UTF-8 whatever charset the header names.
        JSONObject document = new JSONObject(new String(
            response.getBody(),
            StandardCharsets.UTF_8
        ));
        JSONArray links = document.optJSONArray("links");
        if (links == null) {
            throw new JSONException("Purchase publication has no links");
        }
        JSONObject sameDeviceLink = null;
        JSONObject crossDeviceLink = null;
        JSONObject statusLink = null;
        boolean acquisitionAvailable = false;
        // Non-object entries are skipped; when a relation repeats, the last matching link wins.
        for (int i = 0; i < links.length(); ++i) {
            JSONObject link = links.optJSONObject(i);
            if (link == null) {
                continue;
            }
            String relation = link.optString("rel");
            String type = normalizeMimeType(link.optString("type"));
            // The checkout and status relations also need a matching normalized type; the plain
            // acquisition relation counts with any type.
            if ("https://readino.com/opds/rel/action/purchase-same-device".equals(relation) &&
                "text/html".equals(type)) {
                sameDeviceLink = link;
            } else if ("http://opds-spec.org/acquisition/buy".equals(relation) &&
                "text/html".equals(type)) {
                crossDeviceLink = link;
            } else if ("https://readino.com/opds/rel/purchase-status".equals(relation) &&
                "application/vnd.readino.opds-purchase-status+json".equals(type)) {
                statusLink = link;
            } else if ("http://opds-spec.org/acquisition".equals(relation)) {
                acquisitionAvailable = true;
            }
        }
        // With neither checkout link the result carries no links, only whether a plain acquisition
        // link was seen, and no status link is required.
        if (sameDeviceLink == null && crossDeviceLink == null) {
            return new PurchaseResult(null, acquisitionAvailable);
        }
        // Once any checkout link exists, a status link is mandatory.
        if (statusLink == null) {
            throw new JSONException("Purchase publication has no status operation");
        }

        String browserUrl = sameDeviceLink != null
            ? resolveHttpsUrl(acquisitionUrl, sameDeviceLink.optString("href"))
            : "";
        String qrUrl = "";
        if (crossDeviceLink != null) {
            qrUrl = resolveHttpsUrl(acquisitionUrl, crossDeviceLink.optString("href"));
        }
        String statusUrl = resolveSameHostUrl(acquisitionUrl, statusLink.optString("href"));
        // A status link without properties gives an empty credential, which fails the check below.
        String credential = statusLink.optJSONObject("properties") != null
            ? statusLink.optJSONObject("properties")
            .optString("https://readino.com/opds/properties/purchase-status-credential")
            : "";
        // A present checkout link whose href did not resolve to HTTPS, a status URL on another
        // host or port, or an empty credential fails the parse.
        if ((sameDeviceLink != null && TextUtils.isEmpty(browserUrl)) ||
            (crossDeviceLink != null && TextUtils.isEmpty(qrUrl)) ||
            TextUtils.isEmpty(statusUrl) || TextUtils.isEmpty(credential)) {
            throw new JSONException("Purchase publication has an incomplete checkout operation");
        }
        PurchaseLinks result = new PurchaseLinks(
            browserUrl,
            qrUrl,
            statusUrl,
            credential,
            sameDeviceLink != null ? getExpiryDelay(response, sameDeviceLink) : 0,
            crossDeviceLink != null ? getExpiryDelay(response, crossDeviceLink) : 0
        );
        return new PurchaseResult(result, false);
    }

    /**
     * Keeps the HTTPS URL only when its host matches the base host case-insensitively and both
     * effective ports are equal; a relative href always shares the base host, while an absolute
     * href to another host or port gives an empty string.
     */
    private static String resolveSameHostUrl(String baseUrl, String href) {
        String resolved = resolveHttpsUrl(baseUrl, href);
        if (TextUtils.isEmpty(resolved)) {
            return "";
        }
        try {
            URI base = URI.create(baseUrl);
            URI target = URI.create(resolved);
            return base.getHost() != null && target.getHost() != null &&
                base.getHost().equalsIgnoreCase(target.getHost()) &&
                portOf(base) == portOf(target)
                ? resolved
                : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * An empty href, a non-HTTPS result, a missing host, or a malformed base or href all give an
     * empty string; relative hrefs resolve against the base and absolute ones replace it.
     */
    private static String resolveHttpsUrl(String baseUrl, String href) {
        if (TextUtils.isEmpty(href)) {
            return "";
        }
        try {
            URI resolved = URI.create(baseUrl).resolve(href);
            return "https".equalsIgnoreCase(resolved.getScheme()) &&
                !TextUtils.isEmpty(resolved.getHost())
                ? resolved.toString()
                : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
