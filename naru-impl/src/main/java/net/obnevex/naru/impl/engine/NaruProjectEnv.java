package net.obnevex.naru.impl.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obnevex.naru.api.agent.NaruEnv;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NOptional;

/**
 * Project env: the key/values of the shared file, overridden by those of the local file (both
 * TSON objects, read once; absent or unreadable files count as empty). Scalars are kept as text.
 */
public class NaruProjectEnv implements NaruEnv {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public NaruProjectEnv(NPath sharedFile, NPath localFile) {
        readObject(sharedFile).forEach((k, v) -> values.put(k, scalar(v)));
        readObject(localFile).forEach((k, v) -> values.put(k, scalar(v)));
    }

    public NOptional<Object> get(String key) {
        return key == null ? NOptional.ofEmpty() : NOptional.ofNullable(values.get(key));
    }

    private static Object scalar(NElement e) {
        if (e == null || e.isNull()) return null;
        return e.isAnyObject() || e.isAnyArray() ? e : e.asStringValue().orElse(e.toString());
    }

    /** The pairs of a TSON object file, in file order; empty when absent or unreadable. */
    private static Map<String, NElement> readObject(NPath file) {
        Map<String, NElement> out = new LinkedHashMap<>();
        if (file == null || !file.isRegularFile()) return out;
        try {
            NElement root = NElementReader.ofTson().read(file);
            for (NElement c : root.asObject().get().children()) {
                c.asPair().ifPresent(p -> out.put(p.key().asStringValue().orElse(p.key().toString()), p.value()));
            }
        } catch (Exception e) {
            // an unreadable file counts as empty
        }
        return out;
    }
}
