package net.obnevex.naru.ext.store.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.agent.NaruWorkspaceBuilder;
import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;

/**
 * workspace.dataStore over the jdbc provider, on embedded H2 and, when NARU_TEST_PG_URL (system
 * property or env, with NARU_TEST_PG_USER / NARU_TEST_PG_PASSWORD) is set, on PostgreSQL.
 */
class NaruJdbcDataStoreTest {
    static final String NS = "jdbctest";

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        for (String p : List.of("naru.store." + NS + ".provider", "naru.jdbc.url", "naru.jdbc.user", "naru.jdbc.password")) {
            System.clearProperty(p);
        }
    }

    static String setting(String name) {
        String v = System.getProperty(name, System.getenv(name));
        return v == null || v.isBlank() ? null : v;
    }

    NaruDataStore open() {
        System.setProperty("naru.store." + NS + ".provider", "jdbc");
        NaruWorkspace ws = NaruWorkspaceBuilder.of().projectDirectory(NPath.of(dir.toString())).build();
        return ws.dataStore(NS);
    }

    @Test
    void h2() {
        NaruDataStore s = open();
        exercise(s);
        assertTrue(Files.exists(dir.resolve(".naru/stores/" + NS + "/naru-store.mv.db")));
    }

    @Test
    void postgresql() {
        String url = setting("NARU_TEST_PG_URL");
        Assumptions.assumeTrue(url != null, "NARU_TEST_PG_URL not set");
        System.setProperty("naru.jdbc.url", url);
        if (setting("NARU_TEST_PG_USER") != null) {
            System.setProperty("naru.jdbc.user", setting("NARU_TEST_PG_USER"));
        }
        if (setting("NARU_TEST_PG_PASSWORD") != null) {
            System.setProperty("naru.jdbc.password", setting("NARU_TEST_PG_PASSWORD"));
        }
        NaruDataStore s = open();
        for (String k : s.keys(null)) {
            s.delete(k);
        }
        exercise(s);
    }

    static void exercise(NaruDataStore s) {
        s.put("a/1", NElement.ofString("x"));
        s.put("a/2", NElement.ofNumber(2));
        s.put("b/1", NElement.ofObjectBuilder().set("k", "v").build());
        s.put("a/1", NElement.ofString("y"));
        assertEquals("y", s.get("a/1").get().asStringValue().get());
        assertEquals(2L, s.get("a/2").get().asLongValue().get());
        assertEquals("v", s.get("b/1").get().asObject().get().getStringValue("k").get());
        assertEquals(List.of("a/1", "a/2"), s.keys("a/"));
        assertEquals(3, s.keys(null).size());
        assertTrue(s.delete("a/2"));
        assertFalse(s.delete("a/2"));
        assertTrue(s.get("a/2").isEmpty());

        assertThrows(IllegalStateException.class, () -> s.transaction(t -> {
            t.put("t/1", NElement.ofString("lost"));
            t.delete("a/1");
            assertEquals("lost", t.get("t/1").get().asStringValue().get());
            throw new IllegalStateException("boom");
        }));
        assertTrue(s.get("t/1").isEmpty());
        assertEquals("y", s.get("a/1").get().asStringValue().get());
        assertEquals(Boolean.TRUE, s.transaction(t -> {
            t.put("t/2", NElement.ofString("kept"));
            return t.delete("b/1");
        }));
        assertEquals(List.of("a/1", "t/2"), s.keys(null));
    }
}
