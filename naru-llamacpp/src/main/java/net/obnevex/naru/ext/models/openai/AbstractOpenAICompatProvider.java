package net.obnevex.naru.ext.models.openai;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruModelCapabilities;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelProtocol;
import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.naru.api.model.NaruModelRegistration;
import net.obnevex.naru.api.model.NaruModelTimeouts;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NOptional;

/**
 * Base of the providers that speak the OpenAI chat-completions protocol
 * ({@link NaruModelProtocolOpenAICompat}). Provider settings are read as {@code <name>.<key>}.
 */
public abstract class AbstractOpenAICompatProvider implements NaruModelProvider {

    private final String name;

    protected AbstractOpenAICompatProvider(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    /** Root URL of the server, without trailing slash. */
    protected abstract String baseUrl(NaruSession session);

    protected abstract NaruModelCapabilities resolveCapabilities(String model, NaruSession session);

    protected abstract NaruModelProtocol createDefaultProtocol(NaruModelConfig model, NaruModelCapabilities capabilities, NaruSession session);

    @Override
    public NaruModelProtocol createProtocol(NaruModelConfig model, NaruSession session) {
        return createDefaultProtocol(model, resolveCapabilities(model.model(), session), session);
    }

    /** Id of the only wire protocol of these providers. */
    protected String defaultProtocol() {
        return "openai";
    }

    /** Base URL used for the given protocol: {@link #baseUrl} without trailing slashes. */
    protected String resolvedBaseUrl(NaruSession session, String protocol) {
        String u = baseUrl(session);
        return u == null ? null : u.trim().replaceAll("/+$", "");
    }

    /** Setting {@code <name>.<key>} of the session (or system property); empty when blank. */
    protected NOptional<String> configValue(String key, NaruSession session) {
        String v = NaruModelRegistration.envValue(session, name + "." + key);
        return NBlankable.isBlank(v) ? NOptional.ofNamedEmpty(name + "." + key) : NOptional.of(v.trim());
    }

    @Override
    public boolean isLocal(NaruSession session) {
        return NaruModelTimeouts.isLocalUrl(resolvedBaseUrl(session, defaultProtocol()));
    }

    protected NDuration defaultReadTimeout(NaruSession session) {
        return NaruModelTimeouts.defaultReadTimeout(isLocal(session), NaruModelTimeouts.hasDedicatedGpu());
    }
}
