/*
 * Gathers the llama.cpp server's state and the installation info into one immutable snapshot,
 * which toElement renders as a nested object. The server state covers whether it runs, its url,
 * version, pid, response time, whether NARU started it, and the available and loaded model lists.
 * Both lists are copied with List.copyOf, so later changes to the caller's lists do not show here,
 * and the getters hand out unmodifiable lists.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import java.util.List;

import net.obnevex.naru.api.model.NaruModelPsResult;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;

/**
 * Snapshot of the llama.cpp server and installation, as built by {@link LlamaCppService#getStatus}.
 */
public class LlamaCppStatus {
    private final boolean running;
    private final String url;
    private final String version;
    private final boolean startedByNaru;
    private final long pid;
    private final long responseTimeMs;
    private final List<String> availableModels;
    private final List<NaruModelPsResult> loadedModels;
    private final LlamaCppInstallationInfo installation;

    public LlamaCppStatus(boolean running, String url, String version, boolean startedByNaru, long pid,
                          long responseTimeMs, List<String> availableModels, List<NaruModelPsResult> loadedModels,
                          LlamaCppInstallationInfo installation) {
        this.running = running;
        this.url = url;
        this.version = version;
        this.startedByNaru = startedByNaru;
        this.pid = pid;
        this.responseTimeMs = responseTimeMs;
        // List.copyOf throws NullPointerException on a null list or a null element, so callers
        // must pass empty lists rather than null.
        this.availableModels = List.copyOf(availableModels);
        this.loadedModels = List.copyOf(loadedModels);
        this.installation = installation;
    }

    public boolean isRunning() { return running; }
    public String getUrl() { return url; }
    public String getVersion() { return version; }
    public boolean isStartedByNaru() { return startedByNaru; }
    public long getPid() { return pid; }
    public long getResponseTimeMs() { return responseTimeMs; }
    public List<String> getAvailableModels() { return availableModels; }
    public List<NaruModelPsResult> getLoadedModels() { return loadedModels; }
    public LlamaCppInstallationInfo getInstallation() { return installation; }

    public NElement toElement() {
        NArrayElementBuilder available = NArrayElementBuilder.of();
        for (String m : availableModels) {
            available.add(NElement.ofString(m));
        }
        NArrayElementBuilder loaded = NArrayElementBuilder.of();
        // Only each loaded model's name is written; the size and sizeVram carried by
        // NaruModelPsResult are left out of the status element.
        for (NaruModelPsResult p : loadedModels) {
            loaded.add(NElement.ofString(p.getModel().model()));
        }
        return NObjectElementBuilder.of()
                .set("running", running)
                .set("url", url)
                .set("version", version)
                .set("startedByNaru", startedByNaru)
                .set("pid", pid)
                .set("responseTimeMs", responseTimeMs)
                .set("availableModels", available.build())
                .set("loadedModels", loaded.build())
                .set("installation", installation.toElement())
                .build();
    }
}
