/*
 * Tests NaruModelFilter: provider allow and deny lists, short-circuiting of and and or, negation,
 * and localOnly, which uses the isLocal answer of a provider registered in the task's session and
 * otherwise judges by the provider name.
 */
package net.obnevex.naru.api.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.Function;

import net.obnevex.naru.api.Doubles;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.registry.NaruRegistry;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.util.NOptional;
import org.junit.jupiter.api.Test;

class NaruModelFilterTest {

    static NaruModelKey key(String provider) {
        return new NaruModelKey(provider, "m");
    }

    @Test
    void providersAndCombinators() {
        // Names are trimmed and compared ignoring case, blank and null names are dropped, and a
        // null provider fails the allow list but passes the deny list.
        NaruModelFilter openai = NaruModelFilter.providers(" OpenAI ", "", null);
        assertTrue(openai.accept(key("openai"), null));
        assertTrue(openai.accept(key("OPENAI"), null));
        assertFalse(openai.accept(key("ollama"), null));
        assertFalse(openai.accept(key(null), null));
        assertTrue(NaruModelFilter.denyProviders("openai").accept(key(null), null));
        assertFalse(NaruModelFilter.denyProviders("openai").accept(key("openai"), null));

        // A filter that fails if called, proving that and stops on false and or stops on true.
        NaruModelFilter fails = (m, t) -> {
            throw new AssertionError("not short-circuited");
        };
        assertFalse(NaruModelFilter.denyAll().and(fails).accept(key("p"), null));
        assertTrue(NaruModelFilter.allowAll().or(fails).accept(key("p"), null));
        assertTrue(NaruModelFilter.of(k -> k.model().equals("m")).and(NaruModelFilter.denyAll().negate()).accept(key("p"), null));
    }

    @Test
    void localOnlyPrefersRegisteredProvider() {
        NaruModelProvider cloud = Doubles.of(NaruModelProvider.class, "isLocal", false);
        // The registry knows only ollama-cloud, as a provider that is not local.
        NaruRegistry registry = Doubles.of(NaruRegistry.class, "provider", (Function<Object[], Object>) a ->
                "ollama-cloud".equals(a[0]) ? NOptional.of(cloud) : NOptional.ofEmpty());
        NaruSession session = Doubles.of(NaruSession.class, "registry", registry);
        NaruTask task = Doubles.of(NaruTask.class, "session", session);
        NaruModelFilter local = NaruModelFilter.localOnly();

        // A registered provider's isLocal decides; without a task or a registered provider the
        // name decides, so Llama-CPP passes but llamacpp2 does not, and a null provider fails.
        assertFalse(local.accept(key("ollama-cloud"), task));
        assertTrue(local.accept(key("llamacpp"), task));
        assertTrue(local.accept(key("ollama-cloud"), null));
        assertTrue(local.accept(key("Llama-CPP"), null));
        assertFalse(local.accept(key("llamacpp2"), null));
        assertFalse(local.accept(key(null), task));
    }
}
