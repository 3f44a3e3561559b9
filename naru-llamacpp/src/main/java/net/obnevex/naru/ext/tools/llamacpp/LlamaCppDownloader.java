/*
 * Streams one HTTP GET response into a local file, creating the parent directory first. Start,
 * progress and completion are reported through an optional logger, and a null logger turns all
 * reporting off. Read and write failures become a RuntimeException that carries the URL.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;

import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.net.NHttpClient;
import net.obnevex.nuts.net.NHttpRequest;
import net.obnevex.nuts.net.NHttpResponse;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;

/**
 * Streams a URL to a local file path, emitting a log line per ~5%
 * progress.
 */
public final class LlamaCppDownloader {

    private static final int BUFFER = 64 * 1024;

    private LlamaCppDownloader() {
    }

    public static void download(String url, NPath target, Consumer<NMsg> logger) {
        target.parent().mkdirs();
        if (logger != null) {
            logger.accept(NMsg.ofC("Downloading %s", NMsg.ofStyledPrimary1(url)));
        }
        NHttpClient http = NHttpClient.of().connectTimeout(NDuration.ofSeconds(60)).baseUri(url);
        NHttpRequest request = http.GET("").timeout(NDuration.ofMinutes(120)).header("User-Agent", "naru-llamacpp");
        NHttpResponse response = request.run().failFast();

        // Stays -1 when the content length cannot be read. In that case, as with a zero or
        // negative length, no progress lines are logged.
        long total = -1L;
        try {
            total = response.content().contentLength();
        } catch (Exception ignored) {
        }
        long done = 0L;
        int lastPercent = -1;

        byte[] buf = new byte[BUFFER];
        try (InputStream in = response.content().inputStream();
             OutputStream out = target.getOutputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                if (logger != null && total > 0) {
                    int percent = (int) (done * 100L / total);
                    // Logs only after at least five more percent. Starting from -1, the first line
                    // appears at 4% or later and the next at 9% or later. A large chunk that jumps
                    // from 4% to 20% produces a single line, for 20%.
                    if (percent >= lastPercent + 5) {
                        lastPercent = percent;
                        logger.accept(NMsg.ofC("  %s%% of %s",
                                NMsg.ofStyledNumber(String.valueOf(percent)),
                                NMsg.ofStyledPale(formatBytes(total))));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(NMsg.ofC("Download failed for %s: %s", url, e.getMessage()).toString(), e);
        }
        if (logger != null) {
            logger.accept(NMsg.ofC("  saved %s to %s",
                    NMsg.ofStyledNumber(formatBytes(done)),
                    NMsg.ofStyledPale(target.toString())));
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 or has reached TB, then prints one decimal.
     * For example, 1536 becomes 1.5 KB after one division and 1048576 becomes 1.0 MB. Values under
     * 1024 print as whole bytes, such as 512 B.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int u = -1;
        while (v >= 1024 && u < units.length - 1) {
            v /= 1024;
            u++;
        }
        return String.format("%.1f %s", v, units[u]);
    }
}
