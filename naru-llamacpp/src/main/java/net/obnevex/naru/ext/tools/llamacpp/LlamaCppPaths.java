package net.obnevex.naru.ext.tools.llamacpp;

import java.net.URI;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruModelRegistration;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.platform.NEnv;
import net.obnevex.nuts.util.NBlankable;

/**
 * Resolved configuration for the managed llama.cpp installation.
 *
 * <p>Values are read through {@link NaruModelRegistration#envValue}.
 *
 * <p>Available keys:
 * <ul>
 *   <li>{@code llamacpp.url} — server URL (default {@code http://127.0.0.1:8080}),</li>
 *   <li>{@code llamacpp.host} / {@code llamacpp.port} — host / port used when starting a server,</li>
 *   <li>{@code llamacpp.home} — managed install home (default {@code <user-home>/.naru/llama.cpp}),</li>
 *   <li>{@code llamacpp.backend} — {@code cpu}, {@code cuda}, {@code vulkan}, {@code rocm}, {@code sycl}, {@code openvino},</li>
 *   <li>{@code llamacpp.releaseTag} / {@code llamacpp.tag} — pinned release tag (default: latest),</li>
 *   <li>{@code llamacpp.model} — default model (HuggingFace id or GGUF URL),</li>
 *   <li>{@code llamacpp.modelsDir} — directory where downloaded models are stored,</li>
 *   <li>{@code llamacpp.releasesUrl} — release list URL of the prebuilt binaries,</li>
 *   <li>{@code llamacpp.hfUrl} — HuggingFace base URL for model downloads.</li>
 * </ul>
 */
public final class LlamaCppPaths {

    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8080;

    private LlamaCppPaths() {
    }

    public static String config(NaruSession session, String key) {
        return NaruModelRegistration.envValue(session, key);
    }

    /** Base URL of the llama.cpp server (no trailing slash). */
    public static String url(NaruSession session) {
        // Without an explicit URL, the host and port are resolved with their own fallbacks.
        String u = config(session, "llamacpp.url");
        if (NBlankable.isBlank(u)) {
            u = "http://" + host(session) + ":" + port(session);
        }
        return u.replaceAll("/+$", "");
    }

    public static String host(NaruSession session) {
        // The order of precedence is llamacpp.host, then the host part of llamacpp.url, then
        // 127.0.0.1.
        String h = config(session, "llamacpp.host");
        if (!NBlankable.isBlank(h)) {
            return h.trim();
        }
        String u = config(session, "llamacpp.url");
        if (!NBlankable.isBlank(u)) {
            try {
                String host = URI.create(u.trim()).getHost();
                return NBlankable.isBlank(host) ? DEFAULT_HOST : host;
            } catch (Exception ignored) {
                return DEFAULT_HOST;
            }
        }
        return DEFAULT_HOST;
    }

    public static int port(NaruSession session) {
        String p = config(session, "llamacpp.port");
        if (!NBlankable.isBlank(p)) {
            try {
                // A non-numeric llamacpp.port is ignored, and the URL's port is tried next.
                return Integer.parseInt(p.trim());
            } catch (Exception ignored) {
                // fall through
            }
        }
        String u = config(session, "llamacpp.url");
        if (!NBlankable.isBlank(u)) {
            try {
                int pp = URI.create(u.trim()).getPort();
                return pp > 0 ? pp : DEFAULT_PORT;
            } catch (Exception ignored) {
                return DEFAULT_PORT;
            }
        }
        return DEFAULT_PORT;
    }

    /** Managed installation home. */
    public static NPath home(NaruSession session) {
        String h = config(session, "llamacpp.home");
        if (NBlankable.isBlank(h)) {
            return NPath.ofUserHome().resolve(".naru").resolve("llama.cpp");
        }
        return NPath.of(h.trim());
    }

    /** Directory holding the downloaded binaries. */
    public static NPath binDir(NaruSession session) {
        return home(session).resolve("bin");
    }

    /** Directory where models are stored. */
    public static NPath modelsDir(NaruSession session) {
        String m = config(session, "llamacpp.modelsDir");
        if (NBlankable.isBlank(m)) {
            // When llamacpp.modelsDir is unset, models follow home. An explicit value is used
            // independently of home.
            return home(session).resolve("models");
        }
        return NPath.of(m.trim());
    }

    /** File name of the llama-server binary on the current platform. */
    public static String serverExecutableName() {
        return NEnv.of().osFamily().isWindow() ? "llama-server.exe" : "llama-server";
    }

    /** Full path of the llama-server binary. */
    public static NPath serverExecutable(NaruSession session) {
        return binDir(session).resolve(serverExecutableName());
    }

    /** Configured backend, defaulting to {@code cpu}. */
    public static String backend(NaruSession session) {
        String b = config(session, "llamacpp.backend");
        // The result is trimmed and lower-cased, so "CUDA " matches the "cuda" case in
        // LlamaCppPlatform.
        return NBlankable.isBlank(b) ? "cpu" : b.trim().toLowerCase();
    }

    /** Pinned release tag, or {@code null} to use the latest release. */
    public static String releaseTag(NaruSession session) {
        String t = config(session, "llamacpp.releaseTag");
        // llamacpp.releaseTag wins, and llamacpp.tag is read only when it is blank.
        if (NBlankable.isBlank(t)) {
            t = config(session, "llamacpp.tag");
        }
        return NBlankable.isBlank(t) ? null : t.trim();
    }

    /** Default model specification, or {@code null} when unset. */
    public static String defaultModel(NaruSession session) {
        String m = config(session, "llamacpp.model");
        return NBlankable.isBlank(m) ? null : m.trim();
    }

    /** Release list URL (default {@link LlamaCppPlatform#RELEASES_URL}, no trailing slash). */
    public static String releasesUrl(NaruSession session) {
        return baseUrl(session, "llamacpp.releasesUrl", LlamaCppPlatform.RELEASES_URL);
    }

    /** HuggingFace base URL (default {@link LlamaCppModelResolver#HF_URL}, no trailing slash). */
    public static String hfUrl(NaruSession session) {
        return baseUrl(session, "llamacpp.hfUrl", LlamaCppModelResolver.HF_URL);
    }

    private static String baseUrl(NaruSession session, String key, String defaultUrl) {
        String u = config(session, key);
        return NBlankable.isBlank(u) ? defaultUrl : u.trim().replaceAll("/+$", "");
    }
}
