package net.obnevex.naru.ext.models.llamacpp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruCachingMode;
import net.obnevex.naru.api.model.NaruModelCapabilities;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.model.NaruModelProtocol;
import net.obnevex.naru.api.model.NaruModelPsResult;
import net.obnevex.naru.ext.models.NaruModelCapabilitiesImpl;
import net.obnevex.naru.ext.models.openai.AbstractOpenAICompatProvider;
import net.obnevex.naru.ext.models.openai.NaruModelProtocolOpenAICompat;
import net.obnevex.naru.ext.tools.llamacpp.LlamaCppPaths;
import net.obnevex.naru.ext.tools.llamacpp.LlamaCppService;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NLiteral;

/**
 * NaruModelProvider for llama.cpp's llama-server.
 * Talks to the OpenAI-compatible chat completions endpoint.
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

    public NaruLlamaCppProvider() {
        super("llamacpp");
    }

    @Override
    protected String baseUrl(NaruSession session) {
        return LlamaCppPaths.url(session);
    }

    @Override
    protected NaruModelCapabilities resolveCapabilities(String modelName, NaruSession session) {
        // When contextLength is not configured, a 32768-token window is reported.
        long contextLength = configValue("contextLength", session).flatMap(x -> NLiteral.of(x).asLong()).orElse(32768L);
        return new NaruModelCapabilitiesImpl(
                false, true, false, false,
                contextLength,
                NaruCachingMode.AUTOMATIC_PREFIX);
    }

    @Override
    protected NaruModelProtocol createDefaultProtocol(NaruModelConfig model, NaruModelCapabilities capabilities, NaruSession session) {
        // The chat path is resolved per session, so a changed base URL or chatPath takes effect
        // without recreating the provider.
        final NaruModelProtocolOpenAICompat protocol = new NaruModelProtocolOpenAICompat(this, model, name(), resolvedChatPathFor(session),
                capabilities, resolvedBaseUrl(session, defaultProtocol()), isLocal(session), defaultReadTimeout(session));
        return protocol;
    }

    private String resolvedChatPathFor(NaruSession session) {
        String explicit = configValue("chatPath", session).orNull();
        // An explicit chatPath overrides the derived one; a blank value counts as unset, and
        // surrounding whitespace is trimmed.
        if (!NBlankable.isBlank(explicit)) {
            return explicit.trim();
        }
        String base = resolvedBaseUrl(session, defaultProtocol());
        if (base != null && base.matches(".*/v\\d+$")) {
            // Base URL already ends with versioned path — don't duplicate it.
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
        LlamaCppService service = LlamaCppService.of();
        // Installed ids come first in their original order, and running ids are appended only if
        // not already listed, so each id appears once.
        LinkedHashSet<String> ids = new LinkedHashSet<>(service.modelIds(session));
        // Running models are listed only while the server is up.
        if (service.isRunning(session)) {
            for (NaruModelPsResult r : service.listPs(session)) {
                ids.add(r.getModel().model());
            }
        }
        return new ArrayList<>(ids);
    }

    @Override
    public boolean isSupportedInstallModel() {
        return true;
    }

    @Override
    public void installModel(NaruModelKey key, NaruSession session) {
        LlamaCppService.of().pullModel(key.model(), session, null);
    }

    @Override
    public boolean isSupportedUninstallModel() {
        return true;
    }

    @Override
    public void uninstallModel(NaruModelKey key, NaruSession session) {
        LlamaCppService.of().rmModel(key.model(), session, null);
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
