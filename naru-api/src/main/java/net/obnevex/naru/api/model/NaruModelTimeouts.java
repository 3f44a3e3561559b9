/*
 * Chooses read timeouts for model calls and resolves timeout overrides from task configuration.
 * Defaults depend on whether the model endpoint is local and whether a GPU is present. isLocalUrl
 * decides locality from a URL's host alone. findScoped looks up a duration first under a key
 * scoped to the model's family, derived from the leading letters of the model name, and then under
 * the general key, so a family-specific setting overrides the general one.
 */
package net.obnevex.naru.api.model;

import java.util.List;

import net.obnevex.naru.api.agent.NaruTaskConfig;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.platform.NEnv;
import net.obnevex.nuts.platform.NGpuDevice;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NOptional;

public final class NaruModelTimeouts {

    /**
     * Remote endpoints get the shortest read timeout, GPU-backed local ones a longer one, and
     * CPU-only local ones the longest.
     */
    public static final long REMOTE_READ_TIMEOUT_SECONDS = 120L;
    public static final long LOCAL_GPU_READ_TIMEOUT_SECONDS = 300L;
    public static final long LOCAL_CPU_READ_TIMEOUT_SECONDS = 600L;

    public static final NDuration REMOTE_READ_TIMEOUT = NDuration.ofSeconds(REMOTE_READ_TIMEOUT_SECONDS);
    public static final NDuration LOCAL_GPU_READ_TIMEOUT = NDuration.ofSeconds(LOCAL_GPU_READ_TIMEOUT_SECONDS);
    public static final NDuration LOCAL_CPU_READ_TIMEOUT = NDuration.ofSeconds(LOCAL_CPU_READ_TIMEOUT_SECONDS);

    /**
     * Full keys for the general read, connect and overall timeouts; findScoped builds the same
     * "model." + suffix form and also checks a family-scoped form.
     */
    public static final String KEY_READ_TIMEOUT = "model.readTimeout";
    public static final String KEY_CONNECT_TIMEOUT = "model.connectTimeout";
    public static final String KEY_TIMEOUT = "model.timeout";

    private NaruModelTimeouts() {
    }

    /**
     * For example, (true, false) gives 600 seconds, (true, true) gives 300, and any remote call
     * gives 120 whatever the GPU flag is.
     */
    public static NDuration defaultReadTimeout(boolean local, boolean dedicatedGpu) {
        if (!local) {
            return REMOTE_READ_TIMEOUT;
        }
        return dedicatedGpu ? LOCAL_GPU_READ_TIMEOUT : LOCAL_CPU_READ_TIMEOUT;
    }

    /**
     * Any GPU the environment reports counts. A null list, an empty list or any Throwable raised
     * while probing gives false.
     */
    public static boolean hasDedicatedGpu() {
        try {
            List<NGpuDevice> gpus = NEnv.of().gpus();
            return gpus != null && !gpus.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isLocalUrl(String url) {
        if (NBlankable.isBlank(url)) {
            return false;
        }
        try {
            String rest = url.trim();
            int scheme = rest.indexOf("://");
            if (scheme >= 0) {
                rest = rest.substring(scheme + 3);
            }
            int slash = rest.indexOf('/');
            // An '@' counts as user-info only when it comes before the first '/', so an '@' inside
            // the path is left in place.
            int at = rest.lastIndexOf('@');
            if (at >= 0 && (slash < 0 || at < slash)) {
                rest = rest.substring(at + 1);
            }
            String host;
            // Bracketed IPv6 hosts are unwrapped, so "[::1]:8080" gives host "::1". If there is no
            // closing bracket, or the brackets are empty, the whole remaining text is used as the
            // host.
            if (rest.startsWith("[")) {
                int close = rest.indexOf(']');
                host = close > 1 ? rest.substring(1, close) : rest;
            } else {
                // The host ends at the first '/', ':', '?' or '#', or runs to the end of the text
                // if none appears.
                int end = rest.length();
                for (int i = 0; i < rest.length(); i++) {
                    char c = rest.charAt(i);
                    if (c == '/' || c == ':' || c == '?' || c == '#') {
                        end = i;
                        break;
                    }
                }
                host = rest.substring(0, end);
            }
            host = host.trim().toLowerCase();
            return "localhost".equals(host)
                    || "127.0.0.1".equals(host)
                    || "::1".equals(host)
                    || "0.0.0.0".equals(host);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Takes the leading run of letters in lowercase, stopping at the first non-letter. For
     * example, "Foo7b-chat" gives "foo". A blank name, or one that starts with a non-letter, gives
     * null.
     */
    public static String modelFamily(String model) {
        if (NBlankable.isBlank(model)) {
            return null;
        }
        String m = model.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.length(); i++) {
            char c = m.charAt(i);
            if (!Character.isLetter(c)) {
                break;
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * For example, with model "foo7b" and suffix "readTimeout", it tries "model.foo.readTimeout"
     * and then "model.readTimeout". A null task or null suffix gives empty; a null model skips the
     * family step.
     */
    public static NOptional<NDuration> findScoped(NaruTask task, NaruModelConfig model, String suffix) {
        if (task == null || suffix == null) {
            return NOptional.ofEmpty();
        }
        String family = model == null ? null : modelFamily(model.model());
        if (family != null) {
            NOptional<NDuration> byFamily = findDuration(task, "model." + family + "." + suffix);
            if (byFamily.isPresent()) {
                return byFamily;
            }
        }
        return findDuration(task, "model." + suffix);
    }

    /**
     * The value is rendered as text and then parsed as a duration, so an entry that is present but
     * unparseable presumably yields an empty result.
     */
    private static NOptional<NDuration> findDuration(NaruTask task, String key) {
        return NaruTaskConfig.find(task, key).flatMap(x -> NDuration.of(NaruTaskConfig.toText(x)));
    }
}
