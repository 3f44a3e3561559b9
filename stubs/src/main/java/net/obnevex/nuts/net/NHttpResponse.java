// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalStateException;

public final class NHttpResponse {
    private final String url;
    private final HttpResponse<InputStream> response;

    NHttpResponse(String url, HttpResponse<InputStream> response) {
        this.url = url;
        this.response = response;
    }

    public Status statusCode() {
        return new Status(response.statusCode());
    }

    /** Throws when the status is not 2xx. */
    public NHttpResponse failFast() {
        if (!statusCode().isOk()) {
            try {
                response.body().close();
            } catch (IOException ignored) {
            }
            throw new NIllegalStateException(NMsg.ofC("HTTP %s for %s", response.statusCode(), url));
        }
        return this;
    }

    public Content content() {
        return new Content();
    }

    public String contentAsString() {
        try (InputStream in = response.body()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class Status {
        private final int code;

        Status(int code) {
            this.code = code;
        }

        public boolean isOk() {
            return code >= 200 && code < 300;
        }
    }

    public final class Content {
        /** The Content-Length header, or -1 when absent. */
        public long contentLength() {
            return response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        }

        /** The streamed body; read it once. */
        public InputStream inputStream() {
            return response.body();
        }
    }
}
