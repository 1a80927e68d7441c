/*
 * Holds an origin string and a cover URL resolved against it, and round-trips both through an
 * opds-cover Android Uri's query parameters. Instances can only be built through create. It
 * returns null for null, empty or unparsable input, and for any base or result that is not http or
 * https with a host. fromUri passes its parameters back through create, so decoded values get the
 * same checks.
 */
package app.data;

import android.net.Uri;

import java.net.URI;

public final class OpdsCoverUri {

    public final String origin;
    public final String url;

    private OpdsCoverUri(String origin, String url) {
        this.origin = origin;
        this.url = url;
    }

    public static OpdsCoverUri create(String origin, String url) {
        if (origin == null || origin.isEmpty() || url == null || url.isEmpty()) {
            return null;
        }
        try {
            URI base = URI.create(origin);
            // A relative url resolves against origin's path and an absolute one is kept as is.
            // Only the resolved form is stored, so toUri followed by fromUri gives back the same
            // url.
            URI resolvedUrl = base.resolve(url);
            if (!isHttpUri(base) || !isHttpUri(resolvedUrl)) {
                return null;
            }
            return new OpdsCoverUri(origin, resolvedUrl.toString());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static OpdsCoverUri fromUri(Uri uri) {
        if (uri == null || !"opds-cover".equals(uri.getScheme()) || !uri.isHierarchical()) {
            return null;
        }
        return create(
            uri.getQueryParameter("origin"),
            uri.getQueryParameter("url")
        );
    }

    public Uri toUri() {
        return new Uri.Builder()
            .scheme("opds-cover")
            .authority("entry")
            .appendQueryParameter("origin", origin)
            .appendQueryParameter("url", url)
            .build();
    }

    private static boolean isHttpUri(URI uri) {
        return uri.getHost() != null &&
               ("https".equalsIgnoreCase(uri.getScheme()) ||
                "http".equalsIgnoreCase(uri.getScheme()));
    }
}
