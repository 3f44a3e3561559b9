/*
 * Exercises the session store that ServiceLoader finds under the name "jdbc", opened on a
 * temporary project with sessions under .naru/sessions and no options. One test saves a session, a
 * task skeleton and its inline history, then loads them back. The other checks that createIfAbsent
 * keeps an existing session and that compareAndSetData rejects data carrying an outdated version.
 */
package net.obnevex.naru.ext.store.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.store.NaruSessionConflictException;
import net.obnevex.naru.api.store.NaruSessionData;
import net.obnevex.naru.api.store.NaruSessionScope;
import net.obnevex.naru.api.store.NaruSessionStore;
import net.obnevex.naru.api.store.NaruSessionStoreFactory;
import net.obnevex.naru.api.store.NaruStoreConfig;
import net.obnevex.naru.api.store.NaruTaskState;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;

class NaruJdbcSessionStoreTest {
    static final NaruSessionScope PRI = NaruSessionScope.PRIVATE;
    static final Instant T0 = Instant.parse("2026-01-01T00:00:00Z");

    @TempDir
    Path dir;
    NaruSessionStore st;

    @BeforeEach
    void open() {
        NaruSessionStoreFactory f = null;
        // The last factory named jdbc wins; if none is found, f stays null and opening fails.
        for (NaruSessionStoreFactory x : ServiceLoader.load(NaruSessionStoreFactory.class)) {
            if ("jdbc".equals(x.name())) {
                f = x;
            }
        }
        NPath project = NPath.of(dir.toString());
        st = f.open(new NaruStoreConfig(project, project.resolve(".naru/sessions"), Map.of())).get();
    }

    @Test
    void aSavedSessionAndTaskLoadBack() {
        st.create(new NaruSessionData("u-a", "alpha", T0, T0, 0), PRI);
        // saveData replaces the stored data of an existing session, here its name.
        st.saveData(new NaruSessionData("u-a", "alpha2", T0, T0.plusSeconds(1), 0), PRI);
        assertEquals("alpha2", st.loadData("u-a", PRI).get().name());
        var history = NElement.ofArrayBuilder().add(NaruMessage.user("A").toElement()).add(NaruMessage.user("B").toElement());
        // Task 1 keeps its history inline inside the skeleton under "history"; loadHistory returns
        // those messages in order.
        st.saveTask("u-a", PRI, NaruTaskState.ofInline(1,
                NElement.ofObjectBuilder().set("title", "t1").set("history", history.build()).build()));
        assertEquals("t1", st.loadTask("u-a", PRI, 1).get().skeleton().asObject().get().getStringValue("title").get());
        assertEquals(List.of("A", "B"), st.loadHistory("u-a", PRI, 1).stream().map(NaruMessage::getContent).toList());
        st.close();
    }

    @Test
    void createIfAbsentKeepsAnExistingSessionAndAStaleWriteConflicts() {
        NaruSessionData a = new NaruSessionData("u-a", "alpha", T0, T0, 0);
        st.create(a, PRI);
        assertFalse(st.createIfAbsent(new NaruSessionData("u-a", "other", T0, T0, 0), PRI));
        assertEquals("alpha", st.loadData("u-a", PRI).get().name());
        // Copy taken while the stored version is 0.
        NaruSessionData stale = st.loadData("u-a", PRI).get();
        // A fresh copy at version 0 matches the store, so the write succeeds and the version
        // becomes 1.
        assertEquals(1L, st.compareAndSetData(st.loadData("u-a", PRI).get(), PRI, 0));
        // The copy still carries version 0 while the store holds 1, so the write conflicts.
        assertThrows(NaruSessionConflictException.class, () -> st.compareAndSetData(stale, PRI, 0));
        // The rejected write leaves the version at 1.
        assertEquals(1L, st.loadData("u-a", PRI).get().version());
        st.close();
    }
}
