package net.obnevex.naru.ext.models.llamacpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruCachingMode;
import net.obnevex.naru.api.model.NaruModelCapabilities;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelInfo;
import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.model.NaruModelProtocol;
import net.obnevex.naru.api.model.NaruModelPsResult;
import net.obnevex.naru.ext.models.NaruModelCapabilitiesImpl;
import net.obnevex.naru.ext.models.openai.AbstractOpenAICompatProvider;
import net.obnevex.naru.ext.models.openai.NaruModelProtocolOpenAICompat;
import net.obnevex.naru.ext.tools.llamacpp.LlamaCppModelInfo;
import net.obnevex.naru.ext.tools.llamacpp.LlamaCppPaths;
import net.obnevex.naru.ext.tools.llamacpp.LlamaCppService;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NLiteral;

/**
 * Provider for locally-installed llama.cpp models.
 *
 * <p>The wire call goes to the managed {@code llama-server} instance's
 * OpenAI-compatible chat-completions endpoint, so this provider extends
 * {@link AbstractOpenAICompatProvider} and reuses the OpenAI wire format
 * ({@link NaruModelProtocolOpenAICompat}).</p>
 *
 * <p>Prompt caching is reported as {@code AUTOMATIC_PREFIX}: no explicit cache
 * markers are required.
 *
 * <p>Config keys:
 * <pre>
 * chatPath      : chat path (default: derived from the base URL — v1/chat/completions or chat/completions)
 * contextLength : context window size in tokens (default: 32768)
 * </pre>
 */
public class NaruLlamaCppProvider extends AbstractOpenAICompatProvider {

    /** Local model files keyed by model id, refreshed by {@link #findModelIds}. */
    private final Map<String, LlamaCppModelInfo> localModels = new HashMap<>();

    public NaruLlamaCppProvider() {
        super("llamacpp");
    }

    @Override
    protected String baseUrl(NaruSession session) {
        return LlamaCppPaths.url(session);
    }

    @Override
    protected NaruModelCapabilities resolveCapabilities(String model, NaruSession session) {
        // The context length is read from the config knob (`contextLength`)
        // if set, else defaults to 32K.
        long contextLength = configValue("contextLength", session)
                .flatMap(x -> NLiteral.of(x).asLong())
                .orElse(32768L);
        return new NaruModelCapabilitiesImpl(false, true, false, false, contextLength,
                NaruCachingMode.AUTOMATIC_PREFIX);
    }

    @Override
    protected NaruModelProtocol createDefaultProtocol(NaruModelConfig model, NaruModelCapabilities capabilities, NaruSession session) {
        return new NaruModelProtocolOpenAICompat(this,
                model,
                name(),
                resolvedChatPathFor(session),
                capabilities,
                resolvedBaseUrl(session, defaultProtocol()),
                isLocal(session),
                defaultReadTimeout(session)
        );
    }

    /**
     * Picks the chat-completions path based on the configured base URL:
     *  - explicit override via config {@code chatPath} -> use it trimmed,
     *  - any URL ending in a versioned segment like {@code /v1}
     *    -> append just {@code chat/completions},
     *  - otherwise -> {@code v1/chat/completions}.
     */
    private String resolvedChatPathFor(NaruSession session) {
        String explicit = configValue("chatPath", session).orNull();
        if (!NBlankable.isBlank(explicit)) {
            return explicit.trim();
        }
        String base = resolvedBaseUrl(session, defaultProtocol());
        if (base != null && base.matches(".*/v\\d+$")) {
            return "chat/completions";
        }
        return "v1/chat/completions";
    }

    @Override
    public boolean isAvailable(NaruSession session) {
        return LlamaCppService.of().isRunning(session);
    }

    @Override
    public List<String> findModelIds(NaruSession session) {
        LlamaCppService svc = LlamaCppService.of();
        // Union with models reported by the running instance so that they are
        // addressable even when not part of the local catalog.
        LinkedHashSet<String> ids = new LinkedHashSet<>(svc.modelIds(session));
        localModels.clear();
        for (LlamaCppModelInfo m : svc.listModels(session)) {
            localModels.put(m.getId(), m);
        }
        if (svc.isRunning(session)) {
            for (NaruModelPsResult r : svc.listPs(session)) {
                ids.add(r.getModel().model());
            }
        }
        return new ArrayList<>(ids);
    }

    @Override
    public NaruModelInfo getModelInfo(String model, NaruModelCapabilities capabilities, NaruSession session) {
        LlamaCppModelInfo local = localModels.get(model);
        if (local != null) {
            // Best-effort quant extraction from filename
            Matcher matcher = Pattern.compile("(?i)(?:^|[-_.])((?:IQ|Q)[0-9]+_[A-Z0-9_]+|TQ[0-9]+_[A-Z0-9_]+|F16|BF16|F32)(?:[-_.]|$)").matcher(local.getFileName());
            String quant = matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) : null;
            return new NaruModelInfo(name(), model, capabilities, quant, local.getSizeBytes(), null, "GGUF");
        }
        return new NaruModelInfo(name(), model, capabilities);
    }

    @Override
    public boolean isSupportedInstallModel() {
        return true;
    }

    @Override
    public void installModel(NaruModelKey model, NaruSession session) {
        LlamaCppService.of().pullModel(model.model(), session, null);
    }

    @Override
    public boolean isSupportedUninstallModel() {
        return true;
    }

    @Override
    public void uninstallModel(NaruModelKey model, NaruSession session) {
        LlamaCppService.of().rmModel(model.model(), session, null);
    }

    @Override
    public boolean isSupportedPsModel() {
        return true;
    }

    @Override
    public List<NaruModelPsResult> psModel(NaruSession session) {
        return LlamaCppService.of().listPs(session);
    }
}
