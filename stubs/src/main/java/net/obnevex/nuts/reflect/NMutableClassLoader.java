// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.reflect;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalStateException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parent-first class loader to which artifacts of the local Maven repository are added, each
 * with the jars of its compile/runtime dependencies (read from the poms, transitively).
 */
public final class NMutableClassLoader extends URLClassLoader implements NClassLoader {
    private final Path repo;
    private final Set<String> added = new HashSet<>();

    private NMutableClassLoader(String name, ClassLoader parent) {
        super(name, new URL[0], parent);
        String r = System.getProperty("maven.repo.local");
        repo = r == null || r.isBlank() ? Paths.get(System.getProperty("user.home"), ".m2", "repository") : Paths.get(r);
    }

    public static NMutableClassLoader of(String name, ClassLoader parent) {
        return new NMutableClassLoader(name, parent);
    }

    @Override
    public ClassLoader asClassLoader() {
        return this;
    }

    public NMutableClassLoader add(NId id) {
        try {
            add(id.groupId(), id.artifactId(), id.version().value());
        } catch (Exception e) {
            throw new NIllegalStateException(NMsg.ofC("cannot add %s: %s", id, e));
        }
        return this;
    }

    private synchronized void add(String g, String a, String v) throws Exception {
        if (!added.add(g + ":" + a)) {
            return;
        }
        Path dir = repo.resolve(g.replace('.', '/')).resolve(a).resolve(v);
        Path jar = dir.resolve(a + "-" + v + ".jar");
        if (Files.isRegularFile(jar)) {
            addURL(jar.toUri().toURL());
        }
        Path pom = dir.resolve(a + "-" + v + ".pom");
        if (!Files.isRegularFile(pom)) {
            return;
        }
        Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom.toFile()).getDocumentElement();
        Map<String, String> props = new HashMap<>();
        for (Element p : children(child(project, "properties"))) {
            props.put(p.getTagName(), p.getTextContent().trim());
        }
        props.put("project.groupId", g);
        props.put("project.artifactId", a);
        props.put("project.version", v);
        props.put("project.parent.version", text(child(project, "parent"), "version", props));
        for (Element d : children(child(project, "dependencies"))) {
            String scope = text(d, "scope", props);
            if ((scope != null && !scope.equals("compile") && !scope.equals("runtime")) || "true".equals(text(d, "optional", props))) {
                continue;
            }
            String dg = text(d, "groupId", props);
            String da = text(d, "artifactId", props);
            String dv = text(d, "version", props);
            if (dg != null && da != null && dv != null && !(dg + da + dv).contains("${")) {
                add(dg, da, dv);
            }
        }
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e)) {
            if (c.getTagName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static java.util.List<Element> children(Element e) {
        java.util.List<Element> out = new java.util.ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /** Text of a child element with ${...} properties replaced, or null. */
    private static String text(Element e, String name, Map<String, String> props) {
        Element c = child(e, name);
        if (c == null) {
            return null;
        }
        String s = c.getTextContent().trim();
        for (Map.Entry<String, String> p : props.entrySet()) {
            if (p.getValue() != null) {
                s = s.replace("${" + p.getKey() + "}", p.getValue());
            }
        }
        return s;
    }
}
