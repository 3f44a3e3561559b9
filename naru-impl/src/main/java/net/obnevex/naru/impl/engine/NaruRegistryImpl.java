/*
 * Collects what a session can call: directives, tools, toolsets, tool tags, model providers and
 * session extensions. The constructor fills these once, built-ins first and then implementations
 * service-loaded through the workspace class loader, so under the first-wins rules a built-in name
 * shadows a loaded one. The directive and tool views are rebuilt on each call and re-apply the
 * workspace and session filters at that moment. The session reads toolsets() and extensions() to
 * open them at start and close them at stop.
 */
package net.obnevex.naru.impl.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruDirectiveCallContext;
import net.obnevex.naru.api.registry.NaruDirectiveProvider;
import net.obnevex.naru.api.registry.NaruRegistry;
import net.obnevex.naru.api.registry.NaruSessionExtension;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolTag;
import net.obnevex.naru.api.registry.NaruToolTagProvider;
import net.obnevex.naru.api.registry.NaruToolset;
import net.obnevex.naru.api.registry.NaruToolsetProvider;
import net.obnevex.naru.api.routine.NaruStmtResult;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.ext.NServiceLoader;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

/**
 * What a session loaded: the built-ins, then what the parts register under META-INF/services,
 * found through the workspace class loader. If that loader cannot be built (no profile), this
 * is logged and the session goes on with the built-ins.
 */
public class NaruRegistryImpl implements NaruRegistry {
    /**
     * The owning session, used at query time to reach the workspace and the session's own filters.
     */
    private final NaruSessionImpl session;
    /**
     * Keyed by name and by every alias, so one directive can sit under several keys; insertion
     * order is registration order.
     */
    private final Map<String, NaruDirective> directives = new LinkedHashMap<>();
    private final List<NaruTool> builtinTools = new ArrayList<>();
    private final List<NaruToolset> toolsets = new ArrayList<>();
    private final List<NaruToolTag> tags = new ArrayList<>();
    /**
     * Keyed by provider name; loading keeps the first provider of a name, while
     * registerModelProvider replaces one.
     */
    private final Map<String, NaruModelProvider> providers = new ConcurrentHashMap<>();
    private final List<NaruSessionExtension> extensions = new ArrayList<>();

    /**
     * session.workspace() must already be set here, which NaruSessionImpl ensures by creating the
     * registry as the last step of its own constructor.
     */
    NaruRegistryImpl(NaruSessionImpl session) {
        this.session = session;
        addDirective(new PrintDirective());
        NaruModelTurn.builtinDirectives().forEach(this::addDirective);
        builtinTools.addAll(NaruModelTurn.builtinTools());
        NaruWorkspaceImpl ws = session.workspace();
        // One failure anywhere aborts the rest of the loading, but what was added before it stays.
        // For example, a failing toolset provider leaves the loaded directives in place, while
        // tags, model providers and extensions are not loaded.
        try {
            ClassLoader cl = ws.classLoader().asClassLoader();
            for (NaruDirectiveProvider p : load(NaruDirectiveProvider.class, cl)) {
                p.directives().forEach(this::addDirective);
            }
            for (NaruToolsetProvider p : load(NaruToolsetProvider.class, cl)) {
                // Each supported type yields one toolset, created with a null config.
                for (String type : p.supportedTypes()) {
                    toolsets.add(p.createToolset(type, null));
                }
            }
            for (NaruToolTagProvider p : load(NaruToolTagProvider.class, cl)) {
                tags.addAll(p.tags());
            }
            for (NaruModelProvider p : load(NaruModelProvider.class, cl)) {
                // Among loaded providers the first of a name wins.
                providers.putIfAbsent(p.name(), p);
            }
            extensions.addAll(load(NaruSessionExtension.class, cl));
            // List.sort is stable, so extensions with equal order keep their load order; start and
            // stop walk them in this order.
            extensions.sort(Comparator.comparingInt(NaruSessionExtension::order));
        } catch (Exception | LinkageError | java.util.ServiceConfigurationError e) {
            ws.log(NaruLogMode.SCRIPT, NMsg.ofC("extensions unavailable, using the built-ins only: %s", e));
        }
    }

    private static <T> List<T> load(Class<T> type, ClassLoader cl) {
        return NServiceLoader.of(type, null, cl).loadAll(null);
    }

    /** The first directive of a name (or alias) wins. */
    private void addDirective(NaruDirective d) {
        // A later directive or alias never displaces an existing key. For example, a loaded
        // directive named "print" stays hidden behind the built-in one.
        directives.putIfAbsent(d.name(), d);
        for (String a : d.aliases()) {
            directives.putIfAbsent(a, d);
        }
    }

    @Override
    public Map<String, NaruDirective> directives() {
        Map<String, NaruDirective> out = new LinkedHashMap<>();
        // The result is a fresh map, so callers can change it without touching the registry. A
        // directive under several keys is tested once per key.
        directives.forEach((k, d) -> {
            if (test(session.workspace().directiveFilter(), d) && test(session.directiveFilter(), d)) out.put(k, d);
        });
        return out;
    }

    @Override
    public NOptional<NaruDirective> findDirective(String name) {
        // Lookup goes through the filtered view, so a filtered-out directive is not found even
        // though it is registered.
        return NOptional.ofNullable(name == null ? null : directives().get(name));
    }

    @Override
    public NOptional<NaruModelProvider> provider(String name) {
        return NOptional.ofNullable(name == null ? null : providers.get(name));
    }

    @Override
    public void registerModelProvider(NaruModelProvider provider) {
        // Replaces any provider already under this name, including a service-loaded one.
        providers.put(provider.name(), provider);
    }

    @Override
    public <T> NOptional<T> extension(String name, Class<T> type) {
        for (NaruSessionExtension e : extensions) {
            // The first extension in order-sorted sequence matching both name and type wins. A
            // null name matches nothing, because equals(null) is false.
            if (e.name().equals(name) && type.isInstance(e)) return NOptional.of(type.cast(e));
        }
        return NOptional.ofNamedEmpty("extension " + name);
    }

    /** Tags that pass the workspace and session tag filters. */
    public Set<String> activeTagNames() {
        Set<String> out = new LinkedHashSet<>();
        for (NaruToolTag t : tags) {
            if (tagActive(t)) out.add(t.name());
        }
        return out;
    }

    private boolean tagActive(NaruToolTag t) {
        return test(session.workspace().tagFilter(), t) && test(session.tagFilter(), t);
    }

    /**
     * Tools offered to the model: the built-ins and the toolsets' tools (first of a name wins)
     * that pass the workspace and session tool filters; a non-essential tool carrying a tag the
     * tag filters switch off is dropped.
     */
    public List<NaruTool> tools() {
        // The names of the tags that fail either tag filter; tools are matched against these names
        // as strings.
        Set<String> off = new LinkedHashSet<>();
        for (NaruToolTag t : tags) {
            if (!tagActive(t)) off.add(t.name());
        }
        Map<String, NaruTool> all = new LinkedHashMap<>();
        // Built-ins go in first, so a toolset tool with a built-in's name is dropped, and between
        // toolsets the earlier one wins.
        builtinTools.forEach(t -> all.putIfAbsent(t.name(), t));
        for (NaruToolset ts : toolsets) {
            ts.tools().forEach(t -> all.putIfAbsent(t.name(), t));
        }
        List<NaruTool> out = new ArrayList<>();
        for (NaruTool t : all.values()) {
            // For example, a tool tagged a and b with tag a switched off is dropped unless it is
            // essential. A tag name no registered tag carries is never in off, so it never drops a
            // tool.
            if (test(session.workspace().toolFilter(), t) && test(session.toolFilter(), t)
                    && (t.isEssential() || t.tags().stream().noneMatch(off::contains))) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Returns the live list, not a copy.
     */
    List<NaruToolset> toolsets() {
        return toolsets;
    }

    List<NaruSessionExtension> extensions() {
        return extensions;
    }

    private static <T> boolean test(Predicate<T> filter, T value) {
        // A null filter accepts everything.
        return filter == null || filter.test(value);
    }

    /** Built-in {@code /print <text>}: prints the text, which is also its value. */
    private static class PrintDirective implements NaruDirective {
        @Override
        public String name() {
            return "print";
        }

        @Override
        public String getDescription() {
            return "prints its text";
        }

        @Override
        public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
            // Every remaining argument's image is joined with single spaces. With no arguments,
            // the printed text and the value are both an empty string.
            List<String> words = new ArrayList<>();
            while (cmdLine.hasNext()) {
                words.add(cmdLine.next().get().image());
            }
            String text = String.join(" ", words);
            context.task().log(NaruLogMode.SCRIPT, NMsg.ofC("%s", text));
            return NaruStmtResult.ofSuccess(text);
        }
    }
}
