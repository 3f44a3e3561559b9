/*
 * Groups eight llama.cpp tools into one toolset under an id supplied by the caller. The tool list
 * is built once per instance and shared read-only afterwards. Opening a session does nothing, and
 * closing hands shutdown to LlamaCppProcessManager.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolset;

public class NaruLlamaCppToolset implements NaruToolset {
    private final String id;
    private final List<NaruTool> tools;

    public NaruLlamaCppToolset(String id) {
        this.id = id;
        List<NaruTool> list = new ArrayList<>();
        list.add(new LlamaCppStatusTool());
        list.add(new LlamaCppListTool());
        list.add(new LlamaCppPsTool());
        list.add(new LlamaCppInstallTool());
        list.add(new LlamaCppPullTool());
        list.add(new LlamaCppStartTool());
        list.add(new LlamaCppStopTool());
        list.add(new LlamaCppRmTool());
        // The list order is the order callers see, and the wrapper rejects any change made through
        // tools().
        tools = Collections.unmodifiableList(list);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public List<NaruTool> tools() {
        return tools;
    }

    @Override
    public void open(NaruSession session) {
    }

    @Override
    public void close() {
        // This static call takes nothing from this instance, so what it stops does not depend on
        // which toolset is closed.
        LlamaCppProcessManager.stopIfStartedByNaru();
    }
}
