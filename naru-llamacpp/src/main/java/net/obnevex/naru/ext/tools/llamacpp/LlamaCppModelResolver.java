/*
 * Turns a model specification into a download plan of file names and URLs. A direct http(s) URL is
 * parsed locally; anything else is split into a HuggingFace repository, an optional quantisation
 * and an optional file name, and the repository's file list is then fetched from the HuggingFace
 * model API. One .gguf file is picked from that list by explicit name, by requested quantisation
 * or by the fixed preference order. If the picked name follows the shard pattern, every shard is
 * listed in order and the plan's main name becomes the first shard. All members are static and
 * keep no state.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.net.NHttpClient;
import net.obnevex.nuts.net.NHttpRequest;
import net.obnevex.nuts.net.NHttpResponse;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * Resolves a model specification (HuggingFace identifier or direct GGUF URL) into
 * a {@link LlamaCppDownloadPlan}.
 *
 * <p>Supported HuggingFace forms:
 * <ul>
 *   <li>{@code owner/repo} — picks a quantisation automatically,</li>
 *   <li>{@code owner/repo:Q4_K_M} — selects a specific quantisation,</li>
 *   <li>{@code hf.co/owner/repo} — same as {@code owner/repo},</li>
 *   <li>{@code owner/repo/file.gguf} — selects an explicit file.</li>
 * </ul>
 * <p>Direct GGUF URLs are handled verbatim.
 * <p>Multi-shard models (files named {@code name-NNNNN-of-MMMMM.gguf}) are resolved to the full
 * ordered set of shard downloads.
 */
public final class LlamaCppModelResolver {

    /**
     * Default HuggingFace base, written without a trailing slash because URLs are built by
     * appending "/" and a path to it.
     */
    public static final String HF_URL = "https://huggingface.co";

    /** Order in which quantisations are preferred when no explicit quantisation is requested. */
    private static final List<String> PREFERRED_QUANTS = List.of(
            "Q4_K_M", "Q4_K_S", "Q5_K_M", "Q5_K_S", "Q6_K", "Q8_0", "Q4_0", "Q3_K_M", "Q3_K_S",
            "F16", "FP16", "BF16");

    /**
     * Groups are base name, shard index and shard total, each index exactly five digits;
     * "m-00002-of-00003.gguf" gives base "m" and total "00003".
     */
    private static final Pattern SHARD = Pattern.compile("^(.*)-(\\d{5})-of-(\\d{5})\\.gguf$", Pattern.CASE_INSENSITIVE);

    private LlamaCppModelResolver() {
    }

    /**
     * Resolve a model specification into a download plan, using the network only for HuggingFace
     * repository inspection.
     *
     * @param spec the user-supplied model specification
     * @param hf   HuggingFace base URL ({@link #HF_URL} by default)
     * @return the resolved download plan
     */
    public static LlamaCppDownloadPlan resolve(String spec, String hf) {
        // Null or blank input is rejected before trimming, so the trim below never sees null.
        if (NBlankable.isBlank(spec)) {
            throw new NIllegalArgumentException(NMsg.ofC("missing model specification"));
        }
        String s = spec.trim();
        if (s.startsWith("http://") || s.startsWith("https://")) {
            return resolveUrl(s);
        }
        // strip an hf.co/ prefix
        String rest = s;
        if (rest.startsWith("hf.co/")) {
            rest = rest.substring("hf.co/".length());
        }
        // optional :quant suffix
        String quant = null;
        // The last colon is used, and the suffix counts as a quantisation only when it is
        // non-empty and has no slash. "owner/repo:Q4_K_M" gives quant "Q4_K_M" and rest
        // "owner/repo", while "owner/repo:" keeps its colon inside the repo name.
        int colon = rest.lastIndexOf(':');
        if (colon >= 0) {
            String after = rest.substring(colon + 1);
            if (!after.isEmpty() && !after.contains("/") && !after.contains("\\")) {
                quant = after;
                rest = rest.substring(0, colon);
            }
        }
        // Slashes are stripped after the quantisation is removed, so "/owner/repo/:Q8_0" still
        // yields "owner/repo".
        rest = rest.replaceAll("^/+", "").replaceAll("/+$", "");
        // optional explicit file
        String file = null;
        String repo;
        // For "a/b/x.gguf" the split at the last slash gives repo "a/b" and file "x.gguf";
        // "a/x.gguf" gives repo "a", which the slash check below rejects.
        if (rest.toLowerCase(Locale.ROOT).endsWith(".gguf")) {
            int slash = rest.lastIndexOf('/');
            if (slash < 0) {
                throw new NIllegalArgumentException(NMsg.ofC("invalid model specification '%s'", spec));
            }
            file = rest.substring(slash + 1);
            repo = rest.substring(0, slash);
        } else {
            repo = rest;
        }
        // At least one slash is required, which enforces the owner/repo shape.
        if (repo.isEmpty() || !repo.contains("/")) {
            throw new NIllegalArgumentException(NMsg.ofC(
                    "invalid model specification '%s': expected <owner>/<repo>[:quant], hf.co/<repo>, or a .gguf URL", spec));
        }
        return resolveHf(hf, repo, quant, file);
    }

    private static LlamaCppDownloadPlan resolveHf(String hf, String repo, String quant, String file) {
        NElement root;
        // Any failure while fetching or parsing, including an HTTP error raised by failFast, is
        // reported as an argument error that carries the underlying message.
        try {
            root = fetchHfModel(hf, repo);
        } catch (Exception e) {
            throw new NIllegalArgumentException(NMsg.ofC("cannot read HuggingFace repository '%s': %s",
                    repo, e.getMessage()));
        }
        List<String> siblings = new ArrayList<>();
        if (root != null && root.isAnyObject()) {
            // Each sibling object contributes its "rfilename"; non-object entries and entries
            // without that key are skipped.
            NArrayElement arr = root.asObject().get().getArray("siblings").orNull();
            if (arr != null) {
                for (NElement el : arr) {
                    el.asObject().ifPresent(o -> o.getStringValue("rfilename").ifPresent(siblings::add));
                }
            }
        }
        if (siblings.isEmpty()) {
            throw new NIllegalArgumentException(NMsg.ofC("HuggingFace repository '%s' exposes no files (is it gated or mistyped?)", repo));
        }
        List<String> ggufs = new ArrayList<>();
        for (String name : siblings) {
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".gguf")) {
                ggufs.add(name);
            }
        }
        if (ggufs.isEmpty()) {
            throw new NIllegalArgumentException(NMsg.ofC("HuggingFace repository '%s' contains no .gguf file", repo));
        }
        String main;
        // filename given verbatim
        if (!NBlankable.isBlank(file)) {
            main = null;
            for (String g : ggufs) {
                if (lastSegment(g).equalsIgnoreCase(file) || g.equalsIgnoreCase(file)) {
                    main = g;
                    break;
                }
            }
            if (main == null) {
                main = file;
            }
        } else {
            main = chooseMain(ggufs, quant, repo);
        }
        // With shards the plan lists every part, and its main name is the first part even if a
        // later shard was picked. For example "dir/m-00002-of-00003.gguf" gives main name
        // "m-00001-of-00003.gguf".
        List<String> parts = expandShards(ggufs, main);
        String mainName = lastSegment(main);
        List<LlamaCppDownloadPlan.FileEntry> files = new ArrayList<>();
        if (parts.size() > 1) {
            for (String p : parts) {
                files.add(new LlamaCppDownloadPlan.FileEntry(lastSegment(p), hfUrl(hf, repo, p)));
            }
            mainName = lastSegment(parts.get(0));
        } else {
            files.add(new LlamaCppDownloadPlan.FileEntry(mainName, hfUrl(hf, repo, main)));
        }
        return new LlamaCppDownloadPlan(mainName, files);
    }

    /**
     * Files whose name contains "mmproj" are left out unless that would leave nothing to choose
     * from.
     */
    private static String chooseMain(List<String> ggufs, String quant, String repo) {
        List<String> base = new ArrayList<>();
        for (String g : ggufs) {
            String n = g.toLowerCase(Locale.ROOT);
            if (!n.contains("mmproj")) {
                base.add(g);
            }
        }
        if (base.isEmpty()) {
            base = ggufs;
        }
        if (!NBlankable.isBlank(quant)) {
            String q = quant.toUpperCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            for (String g : base) {
                // Quant matching is a case-insensitive test for the quant at the start of a name
                // token, and the first file in sibling order wins. "q4_k" matches both Q4_K_M and
                // Q4_K_S files, "f16" matches F16 but not BF16.
                if (hasQuant(g, q)) {
                    matches.add(g);
                }
            }
            if (matches.isEmpty()) {
                throw new NIllegalArgumentException(NMsg.ofC(
                        "no '%s' quantisation in HuggingFace repository '%s' (available: %s)",
                        quant, repo, String.join(", ", availableQuants(base))));
            }
            return matches.get(0);
        }
        // Quantisation rank is the outer loop, so a Q4_K_M file anywhere in the list beats a Q8_0
        // file listed before it.
        for (String preferred : PREFERRED_QUANTS) {
            for (String g : base) {
                if (hasQuant(g, preferred)) {
                    return g;
                }
            }
        }
        // No known quantisation is present, so the first remaining file in sibling order is used.
        return base.get(0);
    }

    /** Whether the file name holds {@code quant} (upper case) where no letter or digit precedes it. */
    private static boolean hasQuant(String name, String quant) {
        // Only the last path segment is searched. In "model-BF16.gguf" with "F16", the only hit is
        // preceded by 'B', so the result is false.
        String upper = lastSegment(name).toUpperCase(Locale.ROOT);
        for (int at = upper.indexOf(quant); at >= 0; at = upper.indexOf(quant, at + 1)) {
            if (at == 0 || !Character.isLetterOrDigit(upper.charAt(at - 1))) {
                return true;
            }
        }
        return false;
    }

    private static List<String> availableQuants(List<String> names) {
        // The insertion-ordered set lists each recognised quantisation once, ordered by the first
        // file that shows it and then by preference order.
        LinkedHashSet<String> qs = new LinkedHashSet<>();
        for (String n : names) {
            for (String q : PREFERRED_QUANTS) {
                if (hasQuant(n, q)) {
                    qs.add(q);
                }
            }
        }
        if (qs.isEmpty()) {
            // When no file carries a known quantisation, the error message lists the file names
            // themselves.
            return names;
        }
        return new ArrayList<>(qs);
    }

    /** If {@code main} belongs to a multi-shard set, returns all shard file names in order. */
    static List<String> expandShards(List<String> available, String main) {
        List<String> one = new ArrayList<>();
        String seg = lastSegment(main);
        Matcher m = SHARD.matcher(seg);
        if (!m.matches()) {
            one.add(main);
            return one;
        }
        String base = m.group(1);
        String total = m.group(3);
        // Directory prefix including its trailing slash, or "" for a top-level file.
        String dir = main.substring(0, main.length() - seg.length());
        List<String> parts = new ArrayList<>();
        for (int i = 1; i <= Integer.parseInt(total); i++) {
            // The original total string is reused so the "-of-" part keeps its five-digit
            // spelling.
            String candidateSeg = base + "-" + String.format("%05d", i) + "-of-" + total + ".gguf";
            String candidate = dir + candidateSeg;
            boolean found = false;
            for (String a : available) {
                if (a.equalsIgnoreCase(candidate) || lastSegment(a).equalsIgnoreCase(candidateSeg)) {
                    parts.add(a);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // fall back on the expected path inside the same directory
                parts.add(candidate);
            }
        }
        return parts;
    }

    private static String hfUrl(String hf, String repo, String rfilename) {
        // The file name is appended unencoded; repo "a/b" and file "x.gguf" give
        // "<hf>/a/b/resolve/main/x.gguf?download=true".
        return hf + "/" + repo + "/resolve/main/" + rfilename + "?download=true";
    }

    private static NElement fetchHfModel(String hf, String repo) {
        String url = hf + "/api/models/" + repo;
        // The client's base URI is the full model endpoint, so GET("") requests it directly, with
        // 30 s to connect and 60 s for the request.
        NHttpClient http = NHttpClient.of().connectTimeout(NDuration.ofSeconds(30)).baseUri(url);
        NHttpRequest request = http.GET("")
                .timeout(NDuration.ofSeconds(60))
                .header("User-Agent", "naru-llamacpp");
        NHttpResponse response = request.run().failFast();
        return NElementReader.ofJson().read(response.contentAsString());
    }

    /**
     * The query is dropped only to find the file name. A single-file plan keeps the URL unchanged,
     * and shard URLs are rebuilt next to the given one with the same query appended.
     */
    private static LlamaCppDownloadPlan resolveUrl(String url) {
        // strip query for name detection
        String noQuery = url;
        int q = noQuery.indexOf('?');
        if (q >= 0) {
            noQuery = noQuery.substring(0, q);
        }
        int slash = noQuery.lastIndexOf('/');
        String fileName = slash >= 0 ? noQuery.substring(slash + 1) : noQuery;
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".gguf")) {
            throw new NIllegalArgumentException(NMsg.ofC(
                    "unsupported model URL '%s': expected a .gguf file", url));
        }
        List<LlamaCppDownloadPlan.FileEntry> files = new ArrayList<>();
        Matcher m = SHARD.matcher(fileName);
        // Any shard URL expands to the whole set from shard 1. For ".../m-00002-of-00002.gguf?x=1"
        // the entries are m-00001-of-00002.gguf and m-00002-of-00002.gguf, each URL ending in
        // "?x=1".
        if (m.matches()) {
            String base = m.group(1);
            String total = m.group(3);
            String prefix = noQuery.substring(0, noQuery.length() - fileName.length());
            for (int i = 1; i <= Integer.parseInt(total); i++) {
                String seg = base + "-" + String.format("%05d", i) + "-of-" + total + ".gguf";
                files.add(new LlamaCppDownloadPlan.FileEntry(seg, prefix + seg + suffixOf(url)));
            }
        } else {
            files.add(new LlamaCppDownloadPlan.FileEntry(fileName, url));
        }
        return new LlamaCppDownloadPlan(files.get(0).getFileName(), files);
    }

    /** Returns the query string (including leading {@code ?}) of {@code url}, empty when absent. */
    private static String suffixOf(String url) {
        // The first '?' starts the query, matching how resolveUrl cuts the name.
        int q = url.indexOf('?');
        return q >= 0 ? url.substring(q) : "";
    }

    private static String lastSegment(String path) {
        // Returns the text after the last '/', or the whole string when there is none.
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }
}
