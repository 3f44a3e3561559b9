// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.net;

import net.obnevex.nuts.time.NDuration;

/** HTTP client over java.net.http; follows redirects. */
public final class NHttpClient {
    NDuration connectTimeout;
    private String baseUri = "";

    public static NHttpClient of() {
        return new NHttpClient();
    }

    public NHttpClient connectTimeout(NDuration timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    public NHttpClient baseUri(String baseUri) {
        this.baseUri = baseUri == null ? "" : baseUri;
        return this;
    }

    /** An empty path requests the base URI itself; otherwise the path is joined with a single '/'. */
    public NHttpRequest GET(String path) {
        String url = baseUri;
        if (path != null && !path.isEmpty()) {
            url = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url)
                    + "/" + (path.startsWith("/") ? path.substring(1) : path);
        }
        return new NHttpRequest(this, "GET", url);
    }
}
