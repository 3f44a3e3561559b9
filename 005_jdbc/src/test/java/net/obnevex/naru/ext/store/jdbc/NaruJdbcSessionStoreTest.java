package net.obnevex.naru.ext.store.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.store.NaruAuditPruneResult;
import net.obnevex.naru.api.store.NaruAuditRecord;
import net.obnevex.naru.api.store.NaruAuditRetention;
import net.obnevex.naru.api.store.NaruAuditStore;
import net.obnevex.naru.api.store.NaruHistorySave;
import net.obnevex.naru.api.store.NaruRestoreResult;
import net.obnevex.naru.api.store.NaruSessionConflictException;
import net.obnevex.naru.api.store.NaruSessionData;
import net.obnevex.naru.api.store.NaruSessionScope;
import net.obnevex.naru.api.store.NaruSessionState;
import net.obnevex.naru.api.store.NaruSessionStore;
import net.obnevex.naru.api.store.NaruSessionStoreFactory;
import net.obnevex.naru.api.store.NaruSessionVersionStore;
import net.obnevex.naru.api.store.NaruStoreConfig;
import net.obnevex.naru.api.store.NaruTaskState;
import net.obnevex.naru.api.store.NaruVersionRef;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;

class NaruJdbcSessionStoreTest {
    static final NaruSessionScope PRI = NaruSessionScope.PRIVATE, PUB = NaruSessionScope.PUBLIC;

    @TempDir
    Path dir;

    static NaruTaskState task(long id, String title, NaruMessage... history) {
        var h = NElement.ofArrayBuilder();
        for (NaruMessage m : history) {
            h.add(m.toElement());
        }
        return NaruTaskState.ofInline(id, NElement.ofObjectBuilder().set("title", title).set("history", h.build()).build());
    }

    static List<String> contents(List<NaruMessage> ms) {
        List<String> out = new ArrayList<>();
        ms.forEach(m -> out.add(m.getContent()));
        return out;
    }

    @Test
    void sessionStore() {
        NaruSessionStoreFactory f = null;
        for (NaruSessionStoreFactory x : ServiceLoader.load(NaruSessionStoreFactory.class)) {
            if ("jdbc".equals(x.name())) {
                f = x;
            }
        }
        NPath project = NPath.of(dir.toString());
        NaruSessionStore st = f.open(new NaruStoreConfig(project, project.resolve(".naru/sessions"), Map.of())).get();
        Instant t0 = Instant.parse("2026-01-01T00:00:00Z");

        // create, createIfAbsent, data, compare-and-set
        NaruSessionData a = new NaruSessionData("u-a", "alpha", t0, t0, 0);
        st.create(a, PRI);
        assertFalse(st.createIfAbsent(a, PUB));
        assertThrows(IllegalStateException.class, () -> st.create(a, PRI));
        assertTrue(st.createIfAbsent(new NaruSessionData("u-b", "beta", t0, t0.plusSeconds(5), 0), PUB));
        assertEquals(PRI, st.scopeOf("u-a").get());
        assertTrue(st.exists("u-b", PUB));
        st.saveData(new NaruSessionData("u-a", "alpha2", t0, t0.plusSeconds(1), 0), PRI);
        assertEquals("alpha2", st.loadData("u-a", PRI).get().name());
        NaruSessionData stale = st.loadData("u-a", PRI).get();
        assertEquals(1L, st.compareAndSetData(st.loadData("u-a", PRI).get(), PRI, 0));
        assertThrows(NaruSessionConflictException.class, () -> st.compareAndSetData(stale, PRI, 0));
        assertEquals(1L, st.loadData("u-a", PRI).get().version());

        // tasks and history
        NaruMessage ma = NaruMessage.user("A"), mb = NaruMessage.user("B"), mc = NaruMessage.user("C");
        assertEquals(List.of("1", "2"), st.saveTaskAndGetHistoryIds("u-a", PRI, task(1, "t1", ma, mb)));
        NaruHistorySave hs = st.saveHistory("u-a", PRI, 1, List.of(mb, mc, ma));
        assertEquals(List.of("2", "3", "1"), hs.ids());
        assertEquals(1, hs.created());
        assertEquals(2, hs.reused());
        assertEquals(List.of("B", "C", "A"), contents(st.loadHistory("u-a", PRI, 1)));
        st.saveTaskSkeleton("u-a", PRI, task(1, "t1b"));
        NaruTaskState t1 = st.loadTask("u-a", PRI, 1).get();
        assertEquals("t1b", t1.skeleton().asObject().get().getStringValue("title").get());
        assertEquals(List.of("2", "3", "1"), t1.historyIds());
        st.saveTask("u-a", PRI, task(2, "t2", mc));
        assertEquals(List.of(1L, 2L), st.taskIds("u-a", PRI));
        st.deleteTask("u-a", PRI, 2);
        assertEquals(List.of(1L), st.taskIds("u-a", PRI));

        // list and lookup
        var all = st.list();
        assertEquals(List.of("u-b", "u-a"), List.of(all.get(0).uuid(), all.get(1).uuid()));
        assertEquals("u-a", st.findUuid("ALPHA2").get());
        assertEquals("u-a", st.findUuid("2").get());

        // versions
        NaruSessionVersionStore vs = st.versions("u-a", PRI);
        NaruSessionState s1 = new NaruSessionState(st.loadData("u-a", PRI).get());
        s1.tasks().put(1L, st.loadTask("u-a", PRI, 1).get());
        NaruVersionRef v1 = vs.commit("first", "v1", () -> s1);
        assertEquals(1L, v1.seq());
        assertEquals(1L, vs.commit("again", "x", () -> s1).seq());
        NaruSessionState s2 = new NaruSessionState(s1.session());
        s2.tasks().putAll(s1.tasks());
        s2.tasks().put(2L, task(2, "t2", mc));
        assertEquals(2L, vs.commit("second", null, () -> s2).seq());
        assertEquals(List.of(2L, 1L), List.of(vs.list().get(0).seq(), vs.list().get(1).seq()));
        assertTrue(vs.head().get().isHead());
        List<NaruSessionState> got = new ArrayList<>();
        assertTrue(vs.restore("v1", got::add));
        assertFalse(vs.restore("nope", got::add));
        assertEquals(List.of("B", "C", "A"), contents(got.get(0).tasks().get(1L).history()));
        NaruRestoreResult.Diff d = vs.diff("v1", "2");
        assertEquals(List.of("task 2"), d.added());
        assertTrue(d.removed().isEmpty() && d.changed().isEmpty());
        NaruSessionVersionStore.NaruGcResult gc = vs.gc((v, head, now) -> false);
        assertEquals(1, gc.removedRefs());
        assertEquals(1, gc.remainingRefs());
        assertTrue(gc.bytes() > 0);
        assertEquals(1, vs.list().size());

        // audit
        NaruAuditStore au = st.audit("u-a", PRI);
        au.append(NaruAuditRecord.builder().taskId(1L).timestamp(t0).build(), "req", "resp");
        au.append(NaruAuditRecord.builder().taskId(1L).timestamp(t0.plusSeconds(1)).build(), "req", "other");
        var read = au.read(-1, null);
        assertEquals(2, read.size());
        assertEquals("other", read.get(0).responseBody().asStringValue().get());
        assertEquals("req", read.get(1).requestBody().asStringValue().get());
        assertEquals(1, au.listRefs(-1, t0.plusSeconds(1)).size());
        assertEquals(3 + 4 + 5, au.payloadBytes());
        NaruAuditPruneResult pr = au.prune(new NaruAuditRetention(1, null, null));
        assertEquals(1, pr.removedRecords());
        assertEquals(1, pr.removedBodies());
        assertEquals(1, au.read(-1, null).size());
        assertEquals(3 + 5, au.payloadBytes());

        // move, delete, purge
        st.move("u-b", PUB, PRI);
        assertFalse(st.exists("u-b", PUB));
        assertEquals(PRI, st.scopeOf("u-b").get());
        assertThrows(IllegalStateException.class, () -> st.move("u-a", PUB, PRI));
        assertTrue(st.delete("u-a", PRI));
        assertFalse(st.delete("u-a", PRI));
        assertTrue(vs.list().isEmpty());
        assertEquals(1, st.purge(PRI));
        assertTrue(st.list().isEmpty());
        st.close();
    }
}
