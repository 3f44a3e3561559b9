// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.obnevex.nuts.time.NDuration;

public final class NHttpRequest {
    private static final Map<Long, HttpClient> CLIENTS = new ConcurrentHashMap<>();
    private final NHttpClient client;
    private final HttpRequest.Builder builder;
    private final String url;

    NHttpRequest(NHttpClient client, String method, String url) {
        this.client = client;
        this.url = url;
        this.builder = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
    }

    public NHttpRequest timeout(NDuration timeout) {
        builder.timeout(Duration.ofMillis(timeout.toMillis()));
        return this;
    }

    public NHttpRequest header(String name, String value) {
        builder.header(name, value);
        return this;
    }

    /** Sends the request. Small bodies with a known length are buffered, others stay streamed. */
    public NHttpResponse run() {
        long ct = client.connectTimeout == null ? -1 : client.connectTimeout.toMillis();
        HttpClient http = CLIENTS.computeIfAbsent(ct, k -> {
            HttpClient.Builder cb = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .version(HttpClient.Version.HTTP_1_1);
            return (k < 0 ? cb : cb.connectTimeout(Duration.ofMillis(k))).build();
        });
        HttpResponse.BodyHandler<InputStream> body = info -> {
            long len = info.headers().firstValueAsLong("Content-Length").orElse(-1L);
            return len >= 0 && len <= (1 << 20)
                    ? HttpResponse.BodySubscribers.mapping(HttpResponse.BodySubscribers.ofByteArray(), ByteArrayInputStream::new)
                    : HttpResponse.BodySubscribers.ofInputStream();
        };
        try {
            return new NHttpResponse(url, http.send(builder.build(), body));
        } catch (IOException e) {
            throw new UncheckedIOException(url + ": " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(url + ": interrupted", e);
        }
    }
}
