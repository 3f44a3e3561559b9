package net.obnevex.naru.impl.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NOptional;

/**
 * Project registrations: the "toolsets" object of the shared file, overridden per toolset id by
 * the local file, e.g. {@code toolsets:{llamacpp:{...}}}; each entry is the config handed to
 * {@code NaruToolsetProvider.createToolset(id, config)}.
 */
public class NaruRegistrationStore {
    private final Map<String, NObjectElement> toolsets = new LinkedHashMap<>();

    public NaruRegistrationStore(NPath sharedFile, NPath localFile) {
        read(sharedFile);
        read(localFile);
    }

    private void read(NPath file) {
        NElement ts = NaruProjectEnv.readObject(file).get("toolsets");
        if (ts != null && ts.isAnyObject()) {
            for (NElement c : ts.asObject().get().children()) {
                c.asPair().ifPresent(p -> p.value().asObject()
                        .ifPresent(o -> toolsets.put(p.key().asStringValue().orElse(p.key().toString()), o)));
            }
        }
    }

    /** Config of the toolset with that id. */
    public NOptional<NObjectElement> toolset(String id) {
        return NOptional.ofNullable(toolsets.get(id));
    }
}
