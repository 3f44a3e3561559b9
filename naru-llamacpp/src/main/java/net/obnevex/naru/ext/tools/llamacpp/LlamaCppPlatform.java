package net.obnevex.naru.ext.tools.llamacpp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.net.NHttpClient;
import net.obnevex.nuts.net.NHttpRequest;
import net.obnevex.nuts.net.NHttpResponse;
import net.obnevex.nuts.platform.NArchFamily;
import net.obnevex.nuts.platform.NEnv;
import net.obnevex.nuts.platform.NOsFamily;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NBlankable;

/**
 * Platform resolution for the prebuilt llama.cpp binaries published on GitHub.
 *
 * <p>Releases are named {@code llama-<tag>-bin-<os>-<arch>.(zip|tar.gz)} for CPU builds, with
 * backend-specific archives such as {@code llama-<tag>-bin-win-cuda-...} or
 * {@code llama-<tag>-bin-ubuntu-vulkan-...}. CUDA builds may be accompanied by a companion
 * {@code cudart-...} archive.
 */
public final class LlamaCppPlatform {

    public static final String GITHUB_REPO = "ggml-org/llama.cpp";
    public static final String RELEASES_URL = "https://api.github.com/repos/" + GITHUB_REPO + "/releases";

    private LlamaCppPlatform() {
    }

    /** OS token used in released asset names: {@code win}, {@code ubuntu} or {@code macos}. */
    public static String osKey() {
        NOsFamily os = NEnv.of().osFamily();
        if (os.isWindow()) {
            return "win";
        }
        if (os.isMacOs()) {
            return "macos";
        }
        // Every OS other than Windows and macOS is mapped to the Linux ("ubuntu") builds.
        return "ubuntu";
    }

    /** Architecture token used in released asset names: {@code x64} or {@code arm64}. */
    public static String archKey() {
        NArchFamily arch = NEnv.of().archFamily();
        // Every non-ARM architecture is mapped to x64.
        return arch.isArm() ? "arm64" : "x64";
    }

    /** {@code true} when the platform asset is a zip archive (otherwise a tar.gz). */
    public static boolean isZip() {
        return NEnv.of().osFamily().isWindow();
    }

    static String assetSuffix() {
        return isZip() ? ".zip" : ".tar.gz";
    }

    /**
     * Resolve the main llama.cpp release asset for the current platform and the configured backend.
     * Returns {@code null} when no suitable asset is found.
     *
     * @param session current session, providing the {@code llamacpp.*} configuration
     * @param logger  optional progress logger, may be {@code null}
     */
    public static LlamaCppRelease resolve(NaruSession session, Consumer<NMsg> logger) {
        String os = osKey();
        String arch = archKey();
        String backend = LlamaCppPaths.backend(session);
        String pinned = LlamaCppPaths.releaseTag(session);
        String suffix = assetSuffix();
        // This template is used only in the progress message. Matching is done by matchesMain.
        String expected = "llama-<tag>-bin-" + osTokenPattern(os) + "-" + arch + suffix;
        if (logger != null) {
            logger.accept(NMsg.ofC("Resolving llama.cpp release for %s/%s (backend: %s, asset: %s)",
                    NMsg.ofStyledPrimary1(os), NMsg.ofStyledPrimary2(arch),
                    NMsg.ofStyledPrimary3(backend), NMsg.ofStyledPale(expected)));
        }
        NElement root;
        try {
            root = fetchReleases(LlamaCppPaths.releasesUrl(session), pinned);
        } catch (Exception e) {
            // Network and parse failures are logged and turned into a null result, not thrown.
            if (logger != null) {
                logger.accept(NMsg.ofC("Unable to reach GitHub releases API: %s", e.getMessage()).asError());
            }
            return null;
        }
        if (root == null) {
            return null;
        }
        List<NObjectElement> releases = new ArrayList<>();
        // A pinned tag returns a single release object, while the latest query returns an array. A
        // shape mismatch leaves the list empty and ends in the not-found message.
        if (pinned != null) {
            if (root.isAnyObject()) {
                releases.add(root.asObject().get());
            }
        } else {
            if (root.isAnyArray()) {
                NArrayElement arr = root.asArray().get();
                for (NElement el : arr) {
                    el.asObject().ifPresent(releases::add);
                }
            }
        }
        // Releases are tried in the order returned. The first one with a matching asset wins, so
        // releases lacking this build are skipped.
        for (NObjectElement release : releases) {
            String tagName = release.getStringValue("tag_name").orNull();
            if (NBlankable.isBlank(tagName)) {
                continue;
            }
            // The tag is compared exactly, case included, against the trimmed pinned value.
            if (pinned != null && !pinned.equals(tagName)) {
                continue;
            }
            NArrayElement assetsArr = release.getArray("assets").orNull();
            if (assetsArr == null) {
                continue;
            }
            List<String> names = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            for (NElement assetEl : assetsArr) {
                // A name and a URL are added for every object asset, even when null, so the two
                // lists stay index-aligned.
                assetEl.asObject().ifPresent(a -> {
                    names.add(a.getStringValue("name").orNull());
                    urls.add(a.getStringValue("browser_download_url").orNull());
                });
            }
            // find the main build asset first
            int idx = -1;
            for (int i = 0; i < names.size(); i++) {
                if (matchesMain(names.get(i), tagName, os, backend, arch)) {
                    idx = i;
                    break;
                }
            }
            if (idx < 0) {
                continue;
            }
            String mainName = names.get(idx);
            String mainUrl = urls.get(idx);
            String cudartName = null;
            String cudartUrl = null;
            if ("cuda".equals(backend)) {
                // A missing cudart archive is not fatal. The release is returned without it.
                int ci = findCudart(names, urls, mainName, arch);
                if (ci >= 0) {
                    cudartName = names.get(ci);
                    cudartUrl = urls.get(ci);
                }
            }
            return new LlamaCppRelease(tagName, mainName, mainUrl, cudartName, cudartUrl);
        }
        if (logger != null) {
            logger.accept(NMsg.ofC("No llama.cpp asset found for %s/%s backend '%s'%s",
                    os, arch, backend, pinned == null ? " in the recent releases" : (" in release " + pinned)).asError());
        }
        return null;
    }

    // Release asset names use 'ubuntu' (not the generic family 'linux')
    private static String osTokenPattern(String os) {
        return "ubuntu".equals(os) ? "ubuntu" : os;
    }

    /**
     * {@code true} when {@code name} is the primary build asset for {@code tag} compatible with the
     * given {@code os}, {@code backend} and {@code arch}.
     */
    static boolean matchesMain(String name, String tag, String os, String backend, String arch) {
        if (name == null || !name.startsWith("llama-" + tag + "-bin-")) {
            return false;
        }
        // skip cudart and anything that is not the platform-specific build
        if (name.startsWith("cudart-")) {
            return false;
        }
        // Both the architecture and the archive type must match, e.g. "-x64.zip" on Windows.
        String suffix = "-" + arch + assetSuffix();
        if (!name.endsWith(suffix)) {
            return false;
        }
        if (!name.contains("-bin-" + os + "-")) {
            return false;
        }
        // "llama-<tag>-bin-<os>-<backend>-..." or, for CPU, "llama-<tag>-bin-<os>-..."
        switch (backend) {
            case "cpu" -> {
                // CPU assets: win -> 'win-cpu', linux/macos -> no backend token
                if ("win".equals(os)) {
                    // Windows CPU builds carry a "cpu" token.
                    return name.contains("-bin-win-cpu-");
                }
                // Linux and macOS CPU builds have no backend token, so only this exact name
                // matches. Any backend-tagged build is excluded.
                return name.equals("llama-" + tag + "-bin-" + os + "-" + arch + assetSuffix());
            }
            case "cuda" -> {
                return name.contains("-cuda-");
            }
            case "vulkan" -> {
                return name.contains("-vulkan-");
            }
            case "rocm" -> {
                return name.contains("-rocm-");
            }
            case "sycl" -> {
                return name.contains("-sycl-");
            }
            case "openvino" -> {
                return name.contains("-openvino-");
            }
            default -> {
                // An unknown backend matches nothing, so resolve logs "No llama.cpp asset found"
                // and returns null.
                return false;
            }
        }
    }

    /** Returns the index of the {@code cudart} companion archive, or {@code -1}. */
    static int findCudart(List<String> names, List<String> urls, String mainName, String arch) {
        // derive the cuda version from the main asset (e.g. "cuda-12.4")
        Matcher m = Pattern.compile("cuda-([0-9][0-9.]*)").matcher(mainName);
        // "llama-b1-bin-win-cuda-12.4-x64.zip" yields "12.4", and the cudart archive must then
        // contain "cuda-12.4". With no version, the first cudart archive with the right suffix is
        // taken.
        String ver = m.find() ? m.group(1) : null;
        String suffix = "-" + arch + assetSuffix();
        for (int i = 0; i < names.size(); i++) {
            String n = names.get(i);
            if (n == null || !n.startsWith("cudart-")) {
                continue;
            }
            if (ver != null && !n.contains("cuda-" + ver)) {
                continue;
            }
            if (!n.endsWith(suffix)) {
                continue;
            }
            return i;
        }
        return -1;
    }

    private static NElement fetchReleases(String releasesUrl, String pinned) {
        // Without a pin, only the 30 most recent releases are searched. A pin uses the tags
        // endpoint, which returns one release.
        String url = NBlankable.isBlank(pinned)
                ? releasesUrl + "?per_page=30"
                : (releasesUrl + "/tags/" + pinned.trim());
        NHttpClient http = NHttpClient.of().connectTimeout(NDuration.ofSeconds(30)).baseUri(url);
        NHttpRequest request = http.GET("")
                .timeout(NDuration.ofSeconds(60))
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "naru-llamacpp");
        NHttpResponse response = request.run().failFast();
        return NElementReader.ofJson().read(response.contentAsString());
    }
}
