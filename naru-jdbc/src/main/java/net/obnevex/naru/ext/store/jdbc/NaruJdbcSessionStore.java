/*
 * Keeps chat sessions, their tasks, message histories, routines, extension state, version
 * snapshots and audit logs as TSON elements in a flat key-value store, with every entry under a
 * path such as session/private/<encoded uuid>/... . Session uuids, routine names and extension
 * names are Base64url-encoded into the path so they never add a slash, and a session's meta entry
 * marks that the session exists. Most write methods first check that meta entry and wrap their
 * writes in records.transaction. Task records hold only a list of message ids, and the message
 * bodies live under the task's message/ prefix. The two inner classes work under the same session
 * prefix: one keeps versions stored under their content hash with a head pointer, and the other
 * keeps audit records whose bodies are shared by hash.
 */
package net.obnevex.naru.ext.store.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.store.NaruAuditPruneResult;
import net.obnevex.naru.api.store.NaruAuditRecord;
import net.obnevex.naru.api.store.NaruAuditRetention;
import net.obnevex.naru.api.store.NaruAuditStore;
import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.naru.api.store.NaruHistorySave;
import net.obnevex.naru.api.store.NaruRestoreResult;
import net.obnevex.naru.api.store.NaruSessionConflictException;
import net.obnevex.naru.api.store.NaruSessionData;
import net.obnevex.naru.api.store.NaruSessionRef;
import net.obnevex.naru.api.store.NaruSessionScope;
import net.obnevex.naru.api.store.NaruSessionState;
import net.obnevex.naru.api.store.NaruSessionStore;
import net.obnevex.naru.api.store.NaruSessionVersionStore;
import net.obnevex.naru.api.store.NaruStoreConfig;
import net.obnevex.naru.api.store.NaruTaskState;
import net.obnevex.naru.api.store.NaruVersionPolicy;
import net.obnevex.naru.api.store.NaruVersionRef;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.util.NOptional;

/**
 * Has no cache of its own: every call reads from or writes to the wrapped NaruDataStore, so two
 * store instances over the same records see each other's writes.
 */
final class NaruJdbcSessionStore implements NaruSessionStore {
    private final NaruDataStore records;
    private final NaruStoreConfig config;

    NaruJdbcSessionStore(NaruDataStore records, NaruStoreConfig config) {
        this.records = records;
        this.config = config;
    }

    /**
     * Uses the URL-safe alphabet without padding, so the encoded text holds no '/' or '=' and
     * always makes exactly one path segment.
     */
    private static String enc(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    /**
     * Any scope other than PUBLIC, including null, maps to the private tree.
     */
    private static String scope(NaruSessionScope scope) {
        return scope == NaruSessionScope.PUBLIC ? "public" : "private";
    }

    private static String root(NaruSessionScope scope) {
        return "session/" + scope(scope) + "/";
    }

    /**
     * Builds the session directory, for example session/public/<enc(uuid)>/ ; every per-session
     * key sits below it, so a prefix scan on it finds the whole session.
     */
    private static String base(NaruSessionScope scope, String uuid) {
        return root(scope) + enc(uuid) + "/";
    }

    private static String meta(NaruSessionScope scope, String uuid) {
        return base(scope, uuid) + "meta";
    }

    private static String taskPrefix(NaruSessionScope scope, String uuid) {
        return base(scope, uuid) + "task/";
    }

    private static String taskKey(NaruSessionScope scope, String uuid, long task) {
        return taskPrefix(scope, uuid) + task;
    }

    /**
     * Message keys sit below the task key, for example .../task/7/message/3, so deleting or
     * scanning "task/7/" covers them while "task/7" itself stays the task record.
     */
    private static String msgPrefix(NaruSessionScope scope, String uuid, long task) {
        return taskKey(scope, uuid, task) + "/message/";
    }

    private static NElement parse(String text) {
        return NElementReader.ofTson().read(text);
    }

    /**
     * The unindented plain text is also used as an equality key, both to reuse message ids and to
     * hash snapshots and audit bodies, so two elements count as equal when their text is equal.
     */
    private static String format(NElement e) {
        return NElementWriter.ofTson().ntf(false).formatPlain(e);
    }

    private NOptional<NElement> get(String key) {
        return records.get(key);
    }

    private void put(String key, NElement value) {
        records.put(key, value);
    }

    private boolean delete(String key) {
        return records.delete(key);
    }

    /**
     * Returns null instead of an empty optional, which lets list and compareAndSetData test for
     * absence directly.
     */
    private NaruSessionData readData(String uuid, NaruSessionScope scope) {
        return get(meta(scope, uuid)).map(NaruSessionData::of).orNull();
    }

    /**
     * Checks the private tree first, so if a uuid were somehow present in both trees, PRIVATE
     * would be reported.
     */
    private NaruSessionScope actualScope(String uuid) {
        if (get(meta(NaruSessionScope.PRIVATE, uuid)).isPresent()) {
            return NaruSessionScope.PRIVATE;
        }
        if (get(meta(NaruSessionScope.PUBLIC, uuid)).isPresent()) {
            return NaruSessionScope.PUBLIC;
        }
        return null;
    }

    /**
     * Existence is judged only by the meta entry; orphaned task or routine keys without meta still
     * make this throw.
     */
    private void require(String uuid, NaruSessionScope scope) {
        if (get(meta(scope, uuid)).isEmpty()) {
            throw new IllegalArgumentException("no session " + uuid + " in scope " + scope);
        }
    }

    /**
     * Scans all keys in the scope, keeps only the meta entries, and counts tasks and stored
     * message entries per session by further prefix scans, so the cost grows with the total key
     * count.
     */
    public List<NaruSessionRef> list(NaruSessionScope scope) {
        List<NaruSessionRef> out = new ArrayList<>();
        for (String key : records.keys(root(scope))) {
            if (!key.endsWith("/meta")) {
                continue;
            }
            // Cuts off the scope root in front and the five characters "/meta" at the end, leaving
            // the encoded uuid that is then decoded.
            String id = dec(key.substring(root(scope).length(), key.length() - 5));
            NaruSessionData data = readData(id, scope);
            if (data == null) {
                continue;
            }
            int tasks = taskIds(id, scope).size();
            int messages = 0;
            for (long taskId : taskIds(id, scope)) {
                messages += records.keys(msgPrefix(scope, id, taskId)).size();
            }
            out.add(new NaruSessionRef(id, data.name(), scope, data.creationInstant(), data.modificationInstant(), tasks, messages));
        }
        // Most recently modified first, sessions with no modification time last, ties broken by
        // uuid so the order is stable between calls.
        out.sort(Comparator.comparing(NaruSessionRef::modificationInstant, Comparator.nullsLast(Comparator.<Instant>reverseOrder())).thenComparing(NaruSessionRef::uuid));
        return out;
    }

    @Override
    public List<NaruSessionRef> list() {
        // Merges both scopes and sorts again, since each half is sorted only on its own.
        List<NaruSessionRef> all = new ArrayList<>(list(NaruSessionScope.PRIVATE));
        all.addAll(list(NaruSessionScope.PUBLIC));
        all.sort(Comparator.comparing(NaruSessionRef::modificationInstant, Comparator.nullsLast(Comparator.<Instant>reverseOrder())).thenComparing(NaruSessionRef::uuid));
        return all;
    }

    /**
     * Resolves user input in three passes over the merged list: exact uuid, then case-insensitive
     * name, then a 1-based position in list() order; for example "2" picks the second most
     * recently modified session when no uuid or name is "2".
     */
    @Override
    public NOptional<String> findUuid(String key) {
        if (key == null || key.isBlank()) {
            return NOptional.ofEmpty();
        }
        String q = key.trim();
        List<NaruSessionRef> all = list();
        for (NaruSessionRef r : all) {
            if (q.equals(r.uuid())) {
                return NOptional.of(r.uuid());
            }
        }
        for (NaruSessionRef r : all) {
            if (r.name() != null && q.equalsIgnoreCase(r.name())) {
                return NOptional.of(r.uuid());
            }
        }
        try {
            int n = Integer.parseInt(q);
            // Zero, negatives and positions past the end fall through to empty instead of
            // throwing.
            if (n > 0 && n <= all.size()) {
                return NOptional.of(all.get(n - 1).uuid());
            }
        } catch (NumberFormatException ignored) {
        }
        return NOptional.ofEmpty();
    }

    @Override
    public NOptional<NaruSessionScope> scopeOf(String uuid) {
        return NOptional.ofNullable(actualScope(uuid));
    }

    @Override
    public boolean exists(String uuid, NaruSessionScope scope) {
        return get(meta(scope, uuid)).isPresent();
    }

    @Override
    public void create(NaruSessionData data, NaruSessionScope scope) {
        if (!createIfAbsent(data, scope)) {
            throw new IllegalStateException("session already exists: " + data.uuid());
        }
    }

    @Override
    public boolean createIfAbsent(NaruSessionData data, NaruSessionScope scope) {
        // The check looks in both scopes, so a uuid can exist in at most one scope; the check and
        // the write share one transaction.
        return records.transaction(s -> {
            if (actualScope(data.uuid()) != null) {
                return false;
            }
            put(meta(scope, data.uuid()), data.toElement());
            return true;
        });
    }

    @Override
    public NOptional<NaruSessionData> loadData(String uuid, NaruSessionScope scope) {
        return get(meta(scope, uuid)).map(NaruSessionData::of);
    }

    @Override
    public void saveData(NaruSessionData data, NaruSessionScope scope) {
        require(data.uuid(), scope);
        // Overwrites the meta entry as given, with no version check; compareAndSetData is the
        // guarded path.
        records.transaction(s -> {
            put(meta(scope, data.uuid()), data.toElement());
            return null;
        });
    }

    /**
     * Optimistic write: a missing session counts as version -1, so with an expected version of -1
     * this creates the meta entry at version 0; otherwise, for example, stored 3 and expected 3
     * writes 4 and returns 4, while expected 2 throws a conflict reporting 3.
     */
    @Override
    public long compareAndSetData(NaruSessionData data, NaruSessionScope scope, long expectedVersion) {
        return records.transaction(s -> {
            NaruSessionData old = readData(data.uuid(), scope);
            long actual = old == null ? -1 : old.version();
            if (actual != expectedVersion) {
                throw new NaruSessionConflictException(data.uuid(), expectedVersion, actual);
            }
            // The caller's data object is mutated with the new version before it is written, so it
            // matches the stored entry afterward.
            data.version(expectedVersion + 1);
            put(meta(scope, data.uuid()), data.toElement());
            return data.version();
        });
    }

    @Override
    public void saveTask(String uuid, NaruSessionScope scope, NaruTaskState task) {
        saveTaskAndGetHistoryIds(uuid, scope, task);
    }

    /**
     * Replaces the task record but keeps the history ids already stored, so existing message
     * entries stay referenced; the task's own ids are used only when no task record exists yet.
     */
    @Override
    public void saveTaskSkeleton(String uuid, NaruSessionScope scope, NaruTaskState task) {
        require(uuid, scope);
        records.transaction(s -> {
            NaruTaskState old = loadTask(uuid, scope, task.id()).orNull();
            List<String> ids = old == null ? task.historyIds() : old.historyIds();
            put(taskKey(scope, uuid, task.id()), withIds(task.skeleton(), ids));
            return null;
        });
    }

    @Override
    public List<String> saveTaskAndGetHistoryIds(String uuid, NaruSessionScope scope, NaruTaskState task) {
        require(uuid, scope);
        // Writes the messages first so the ids returned by saveHistory exist before the task
        // record is rewritten to point at them.
        return records.transaction(s -> {
            NaruHistorySave h = saveHistory(uuid, scope, task.id(), task.history());
            put(taskKey(scope, uuid, task.id()), withIds(task.skeleton(), h.ids()));
            return h.ids();
        });
    }

    /**
     * Copies only the named pairs of the skeleton and sets "history" to the id list as strings,
     * replacing any history the skeleton carried.
     */
    private static NElement withIds(NElement skeleton, List<String> ids) {
        NObjectElementBuilder b = NObjectElementBuilder.of();
        for (NElement child : skeleton.asObject().get().children()) {
            if (child.isNamedPair()) {
                b.add(child.asPair().get());
            }
        }
        NArrayElementBuilder a = NArrayElementBuilder.of();
        for (String id : ids) {
            a.add(NElement.ofString(id));
        }
        b.set("history", a.build());
        return b.build();
    }

    /**
     * A missing or non-array "history" gives an empty list, and entries that are not strings are
     * skipped.
     */
    private List<String> ids(NElement task) {
        List<String> out = new ArrayList<>();
        NElement h = task.asObject().get().get("history").orNull();
        if (h != null && h.isAnyArray()) {
            for (NElement e : h.asArray().get()) {
                String id = e.asStringValue().orNull();
                if (id != null) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /**
     * The id is the last path segment; the message is null when the key has no entry.
     */
    private NMessagePair message(String key) {
        String encodedId = key.substring(key.lastIndexOf('/') + 1);
        return new NMessagePair(encodedId, get(key).map(NaruMessage::of).orNull());
    }

    @Override
    public NOptional<NaruTaskState> loadTask(String uuid, NaruSessionScope scope, long taskId) {
        NElement task = get(taskKey(scope, uuid, taskId)).orNull();
        if (task == null) {
            return NOptional.ofEmpty();
        }
        // Ids whose message entry is missing are skipped, so the loaded history can be shorter
        // than the stored id list.
        List<String> ids = ids(task);
        List<NaruMessage> history = new ArrayList<>();
        for (String id : ids) {
            NElement e = get(msgPrefix(scope, uuid, taskId) + id).orNull();
            if (e != null) {
                history.add(NaruMessage.of(e));
            }
        }
        return NOptional.of(NaruTaskState.ofStored(taskId, task, history));
    }

    /**
     * Keys under task/ look like "7", "7/next" or "7/message/3"; only the part before the first
     * slash is parsed, the TreeSet collapses repeats and sorts ascending, and segments that are
     * not numbers are ignored.
     */
    @Override
    public List<Long> taskIds(String uuid, NaruSessionScope scope) {
        TreeSet<Long> out = new TreeSet<>();
        String p = taskPrefix(scope, uuid);
        for (String k : records.keys(p)) {
            String rest = k.substring(p.length());
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                rest = rest.substring(0, slash);
            }
            try {
                out.add(Long.parseLong(rest));
            } catch (NumberFormatException ignored) {
            }
        }
        return List.copyOf(out);
    }

    @Override
    public void deleteTask(String uuid, NaruSessionScope scope, long taskId) {
        records.transaction(s -> {
            String p = taskKey(scope, uuid, taskId);
            delete(p);
            // The trailing slash keeps task 1 from matching keys of task 10, while still removing
            // the next counter and every message of this task.
            for (String k : records.keys(p + "/")) {
                delete(k);
            }
            return null;
        });
    }

    /**
     * Rewrites a task's message list while reusing stored entries whose TSON text is identical,
     * pulling from queues grouped by text. Example: old ids 1,2 hold A,B and next is 3; saving
     * [B,C] reuses 2, creates 3, sets next to 4 and deletes 1, returning created 1, reused 1,
     * removed 1 and ids [2,3].
     */
    @Override
    public NaruHistorySave saveHistory(String uuid, NaruSessionScope scope, long taskId, List<NaruMessage> messages) {
        require(uuid, scope);
        return records.transaction(s -> {
            String p = msgPrefix(scope, uuid, taskId);
            List<String> oldIds = get(taskKey(scope, uuid, taskId)).map(this::ids).orElse(List.of());
            // Each text maps to a queue of old ids, so duplicate messages reuse distinct ids in
            // stored order; old [A@1,A@2] and new [A,A,A] give 1,2 and one fresh id.
            Map<String, Deque<String>> reusable = new HashMap<>();
            for (String id : oldIds) {
                NElement e = get(p + id).orNull();
                if (e != null) {
                    reusable.computeIfAbsent(format(e), x -> new ArrayDeque<>()).add(id);
                }
            }
            // The counter starts at 1 and only grows, so an id deleted here is never handed out
            // again for this task.
            long next = get(taskKey(scope, uuid, taskId) + "/next").map(e -> e.asLongValue().orElse(1L)).orElse(1L);
            List<String> fresh = new ArrayList<>();
            int created = 0, reused = 0;
            for (NaruMessage m : messages) {
                NElement e = m.toElement();
                Deque<String> q = reusable.get(format(e));
                String id;
                if (q != null && !q.isEmpty()) {
                    id = q.removeFirst(); reused++;
                } else {
                    id = Long.toString(next++); put(p + id, e); created++;
                }
                fresh.add(id);
            }
            put(taskKey(scope, uuid, taskId) + "/next", NElement.ofNumber(next));
            NElement task = get(taskKey(scope, uuid, taskId)).orNull();
            // Updates the task record only if one exists; saveTaskAndGetHistoryIds writes it
            // afterwards in any case.
            if (task != null) {
                put(taskKey(scope, uuid, taskId), withIds(NaruTaskState.withoutHistory(task), fresh));
            }
            // Removal runs after the new list is known, so an old id is deleted only when no
            // incoming message reused it.
            Set<String> keep = new HashSet<>(fresh);
            int removed = 0;
            for (String id : oldIds) {
                if (!keep.contains(id) && delete(p + id)) {
                    removed++;
                }
            }
            return new NaruHistorySave(taskId, created, reused, removed, fresh);
        });
    }

    @Override
    public List<NaruMessage> loadHistory(String uuid, NaruSessionScope scope, long taskId) {
        NaruTaskState t = loadTask(uuid, scope, taskId).orNull();
        return t == null ? List.of() : t.history();
    }

    @Override
    public List<String> routineNames(String uuid, NaruSessionScope scope) {
        return names(base(scope, uuid) + "routine/");
    }

    /**
     * Decodes the suffix of each key below the prefix and sorts the names alphabetically.
     */
    private List<String> names(String p) {
        return records.keys(p).stream().map(k -> dec(k.substring(p.length()))).sorted().toList();
    }

    @Override
    public NOptional<NElement> loadRoutine(String uuid, NaruSessionScope scope, String name) {
        return get(base(scope, uuid) + "routine/" + enc(name));
    }

    @Override
    public void saveRoutine(String uuid, NaruSessionScope scope, String name, NElement element) {
        // Routines and extension state need the session meta entry to be saved, but load and
        // delete do not check it.
        require(uuid, scope);
        put(base(scope, uuid) + "routine/" + enc(name), element);
    }

    @Override
    public void deleteRoutine(String uuid, NaruSessionScope scope, String name) {
        delete(base(scope, uuid) + "routine/" + enc(name));
    }

    @Override
    public NOptional<NElement> loadExtensionState(String uuid, NaruSessionScope scope, String extension) {
        return get(base(scope, uuid) + "extension/" + enc(extension));
    }

    @Override
    public void saveExtensionState(String uuid, NaruSessionScope scope, String extension, NElement element) {
        require(uuid, scope);
        put(base(scope, uuid) + "extension/" + enc(extension), element);
    }

    @Override
    public void deleteExtensionState(String uuid, NaruSessionScope scope, String extension) {
        delete(base(scope, uuid) + "extension/" + enc(extension));
    }

    @Override
    public void move(String uuid, NaruSessionScope from, NaruSessionScope to) {
        // The target scope is checked before the source so that a session already present in the
        // target is reported even when the source is missing.
        records.transaction(s -> {
            if (exists(uuid, to)) {
                throw new IllegalStateException("session " + uuid + " already exists in scope " + to);
            }
            require(uuid, from);
            String src = base(from, uuid);
            String dst = base(to, uuid);
            // Copies every key of the session, meta included, to the same relative path under the
            // target directory and removes the original.
            for (String k : records.keys(src)) {
                NElement v = get(k).orNull();
                put(dst + k.substring(src.length()), v);
                delete(k);
            }
            return null;
        });
    }

    @Override
    public boolean delete(String uuid, NaruSessionScope scope) {
        // Returns false without touching anything when the meta entry is absent, otherwise removes
        // every key under the session directory.
        return records.transaction(s -> {
            if (!exists(uuid, scope)) {
                return false;
            }
            for (String k : records.keys(base(scope, uuid))) {
                delete(k);
            }
            return true;
        });
    }

    @Override
    public int purge(NaruSessionScope scope) {
        // Collects the uuids before deleting so the key scan is not mixed with deletions; the
        // count includes only sessions whose delete returned true.
        List<String> uuids = new ArrayList<>();
        for (String k : records.keys(root(scope))) {
            if (k.endsWith("/meta")) {
                uuids.add(dec(k.substring(root(scope).length(), k.length() - 5)));
            }
        }
        int n = 0;
        for (String id : uuids) {
            if (delete(id, scope)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Each call returns a new view bound to this session; it holds no state beyond its key prefix.
     */
    @Override
    public NaruSessionVersionStore versions(String uuid, NaruSessionScope scope) {
        return new JdbcVersions(uuid, scope);
    }

    @Override
    public NaruAuditStore audit(String uuid, NaruSessionScope scope) {
        return new JdbcAudit(uuid, scope);
    }

    @Override
    public void close() {
        records.close();
    }

    private record NMessagePair(String id, NaruMessage message) {
    }

    /**
     * Under this prefix, "head" holds the current sequence number, "ref/<seq>" holds version
     * metadata and "object/<sha256>" holds the snapshot body.
     */
    private String versionPrefix(String uuid, NaruSessionScope scope) {
        return base(scope, uuid) + "version/";
    }

    /**
     * Snapshot layout: the session meta under "session", a "tasks" array of {id, task, messages},
     * and "routines" and "extensions" as objects keyed by name.
     */
    private NElement stateElement(NaruSessionState state) {
        var root = NElement.ofObjectBuilder().set("session", state.session().toElement());
        var tasks = NElement.ofArrayBuilder();
        for (var e : state.tasks().entrySet()) {
            var messages = NElement.ofArrayBuilder();
            for (NaruMessage m : e.getValue().history()) {
                messages.add(m.toElement());
            }
            tasks.add(NElement.ofObjectBuilder().set("id", e.getKey())
                    .set("task", e.getValue().toElement()).set("messages", messages.build()).build());
        }
        root.set("tasks", tasks.build());
        root.set("routines", namedElements(state.routines())).set("extensions", namedElements(state.extensions()));
        return root.build();
    }

    private NElement namedElements(Map<String, NElement> values) {
        NObjectElementBuilder b = NElement.ofObjectBuilder();
        values.forEach(b::set);
        return b.build();
    }

    /**
     * Inverse of stateElement: each task's stored "history" is replaced by the inline message
     * elements, and a task without an id is filed under id 0.
     */
    private NaruSessionState stateOf(NElement element) {
        NObjectElement o = element.asObject().get();
        NaruSessionState state = new NaruSessionState(NaruSessionData.of(o.get("session").get()));
        NElement ts = o.get("tasks").orNull();
        if (ts != null && ts.isAnyArray()) {
            for (NElement t : ts.asArray().get()) {
                NObjectElement task = t.asObject().get();
                long id = task.getLongValue("id").orElse(0L);
                NElement taskEl = task.get("task").get();
                List<NaruMessage> messages = new ArrayList<>();
                NElement ms = task.get("messages").orNull();
                if (ms != null && ms.isAnyArray()) {
                    for (NElement m : ms.asArray().get()) {
                        messages.add(NaruMessage.of(m));
                    }
                }
                NObjectElementBuilder b = NObjectElementBuilder.of();
                for (NElement c : taskEl.asObject().get().children()) {
                    if (c.isNamedPair() && !"history".equals(c.asPair().get().key().asStringValue().orNull())) {
                        b.add(c.asPair().get());
                    }
                }
                NArrayElementBuilder a = NElement.ofArrayBuilder();
                messages.forEach(m -> a.add(m.toElement()));
                b.set("history", a.build());
                state.tasks().put(id, NaruTaskState.ofInline(id, b.build()));
            }
        }
        readNamed(o.get("routines").orNull(), state.routines());
        readNamed(o.get("extensions").orNull(), state.extensions());
        return state;
    }

    /**
     * Only named pairs are read; a null or non-object element leaves the map unchanged.
     */
    private void readNamed(NElement element, Map<String, NElement> into) {
        if (element != null && element.isAnyObject()) {
            for (NElement c : element.asObject().get().children()) {
                if (c.isNamedPair()) {
                    into.put(c.asPair().get().key().asStringValue().orNull(), c.asPair().get().value());
                }
            }
        }
    }

    /**
     * Lowercase hex SHA-256 of the plain TSON text, 64 characters, used as a content address so
     * equal content maps to one key; the catch wraps the checked exception from getInstance.
     */
    private String hash(NElement e) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(format(e).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Versions of one session, identified by a sequence number from 1 upward and by the hash of
     * their snapshot, with at most one ref marked as head.
     */
    private final class JdbcVersions implements NaruSessionVersionStore {
        private final String uuid;
        private final NaruSessionScope scope;
        private final String p;

        JdbcVersions(String uuid, NaruSessionScope scope) {
            this.uuid = uuid;
            this.scope = scope;
            this.p = versionPrefix(uuid, scope);
        }

        /**
         * 0 means no version has been committed yet.
         */
        private long headSeq() {
            return get(p + "head").map(e -> e.asLongValue().orElse(0L)).orElse(0L);
        }

        /**
         * The caller must pass an existing key, since the entry is read without a presence check;
         * isHead is true only for the ref whose seq equals head.
         */
        private NaruVersionRef ref(String key, long head) {
            NObjectElement o = get(key).orNull().asObject().get();
            long seq = o.getLongValue("seq").orElse(0L);
            return new NaruVersionRef(seq, o.getStringValue("hash").orNull(), o.getInstantValue("created").orNull(),
                    o.getStringValue("reason").orNull(), o.getStringValue("label").orNull(), seq == head);
        }

        @Override
        public NOptional<NaruVersionRef> head() {
            long h = headSeq();
            return h <= 0 ? NOptional.ofEmpty() : NOptional.of(ref(p + "ref/" + h, h));
        }

        @Override
        public List<NaruVersionRef> list() {
            long h = headSeq();
            List<NaruVersionRef> out = new ArrayList<>();
            for (String k : records.keys(p + "ref/")) {
                out.add(ref(k, h));
            }
            out.sort(Comparator.comparingLong(NaruVersionRef::seq).reversed());
            return out;
        }

        @Override
        public NOptional<NaruVersionRef> find(String q) {
            if (q == null) {
                return NOptional.ofEmpty();
            }
            for (NaruVersionRef v : list()) {
                if (q.equals(v.label()) || q.equals(String.valueOf(v.seq()))) {
                    return NOptional.of(v);
                }
            }
            return NOptional.ofEmpty();
        }

        /**
         * Builds the snapshot and hashes it; if any existing version has the same hash, that ref
         * is returned unchanged, with no new sequence and no head move.
         */
        @Override
        public NaruVersionRef commit(String reason, String label, NaruRestoreResult.Snapshot snapshot) {
            NaruSessionState state = snapshot.call();
            if (state == null) {
                throw new IllegalStateException("cannot commit: no state was produced");
            }
            NElement data = stateElement(state);
            String h = hash(data);
            for (NaruVersionRef v : list()) {
                if (h.equals(v.hash())) {
                    return v;
                }
            }
            return records.transaction(s -> {
                // A null or blank label is stored as given and skips the uniqueness check.
                if (label != null && !label.isBlank()) {
                    for (NaruVersionRef v : list()) {
                        if (label.equals(v.label())) {
                            throw new IllegalArgumentException("version label already exists: " + label);
                        }
                    }
                }
                // Example: head 3 writes object/<hash>, ref/4 and head 4, and returns ref 4 marked
                // as head.
                long seq = headSeq() + 1;
                Instant now = Instant.now();
                put(p + "object/" + h, data);
                put(p + "ref/" + seq, NElement.ofObjectBuilder()
                        .set("seq", seq).set("hash", h).set("created", NElement.ofInstant(now))
                        .set("reason", reason).set("label", label).build());
                put(p + "head", NElement.ofNumber(seq));
                return new NaruVersionRef(seq, h, now, reason, label, true);
            });
        }

        /**
         * Rewrites the ref entry with every pair except "label" and then the new label; giving a
         * version the label it already has passes the uniqueness check.
         */
        @Override
        public NaruVersionRef label(String q, String label) {
            NaruVersionRef target = find(q)
                    .orElseThrow(() -> new IllegalArgumentException("no such version: " + q));
            if (label == null || label.isBlank()) {
                throw new IllegalArgumentException("label is required");
            }
            return records.transaction(s -> {
                for (NaruVersionRef v : list()) {
                    if (v.seq() != target.seq() && label.equals(v.label())) {
                        throw new IllegalArgumentException("version label already exists: " + label);
                    }
                }
                String k = p + "ref/" + target.seq();
                NObjectElement old = get(k).get().asObject().get();
                NObjectElementBuilder b = NObjectElementBuilder.of();
                for (NElement c : old.children()) {
                    if (c.isNamedPair() && !"label".equals(c.asPair().get().key().asStringValue().orNull())) {
                        b.add(c.asPair().get());
                    }
                }
                b.set("label", label);
                put(k, b.build());
                return target.withLabel(label);
            });
        }

        /**
         * Returns false when no version matches; otherwise the rebuilt state goes to the sink, and
         * the sink decides what to apply.
         */
        @Override
        public boolean restore(String q, NaruRestoreResult.Sink sink) {
            NaruVersionRef r = find(q).orNull();
            if (r == null) {
                return false;
            }
            sink.accept(stateOf(get(p + "object/" + r.hash()).get()));
            return true;
        }

        /**
         * Compares only tasks: ids in "to" but not in "from" are added, the reverse are removed,
         * and a shared id is changed when its task text differs; session meta, routines and
         * extensions are not compared.
         */
        @Override
        public NaruRestoreResult.Diff diff(String from, String to) {
            NaruVersionRef a = find(from)
                    .orElseThrow(() -> new IllegalArgumentException("no such version: " + from));
            NaruVersionRef b = find(to)
                    .orElseThrow(() -> new IllegalArgumentException("no such version: " + to));
            NaruSessionState x = stateOf(get(p + "object/" + a.hash()).get());
            NaruSessionState y = stateOf(get(p + "object/" + b.hash()).get());
            var d = new NaruRestoreResult.Diff(from, to);
            for (Long id : y.tasks().keySet()) {
                if (!x.tasks().containsKey(id)) {
                    d.added().add("task " + id);
                }
            }
            for (Long id : x.tasks().keySet()) {
                if (!y.tasks().containsKey(id)) {
                    d.removed().add("task " + id);
                }
            }
            for (Long id : y.tasks().keySet()) {
                if (x.tasks().containsKey(id) && !format(x.tasks().get(id).toElement()).equals(format(y.tasks().get(id).toElement()))) {
                    d.changed().put("task " + id, "task state changed");
                }
            }
            return d;
        }

        /**
         * First drops refs that are neither head nor protected by the policy, then deletes every
         * snapshot object no remaining ref points to, adding up its TSON size in UTF-8 bytes.
         */
        @Override
        public NaruSessionVersionStore.NaruGcResult gc(NaruVersionPolicy policy) {
            List<NaruVersionRef> all = list();
            long head = headSeq();
            Instant now = Instant.now();
            int removed = 0;
            for (var v : all) {
                if (!v.isHead() && !policy.protects(v, head, now)) {
                    delete(p + "ref/" + v.seq());
                    removed++;
                }
            }
            Set<String> used = new HashSet<>();
            // Reads the refs again after the deletions, so only surviving versions keep their
            // objects.
            for (var v : list()) {
                used.add(v.hash());
            }
            long bytes = 0;
            for (String k : records.keys(p + "object/")) {
                if (!used.contains(k.substring((p + "object/").length()))) {
                    bytes += format(get(k).get()).getBytes(StandardCharsets.UTF_8).length;
                    delete(k);
                }
            }
            return new NaruSessionVersionStore.NaruGcResult(removed, list().size(), bytes);
        }
    }

    /**
     * Audit log of one session: records at audit/record/<random uuid> and bodies at
     * audit/body/<sha256>, so identical bodies share one entry.
     */
    private final class JdbcAudit implements NaruAuditStore {
        private final String p;

        JdbcAudit(String uuid, NaruSessionScope scope) {
            this.p = base(scope, uuid) + "audit/";
        }

        private String bodyKey(String ref) {
            return p + "body/" + ref;
        }

        /**
         * Newest first, records without a timestamp last.
         */
        private List<NaruAuditRecord> all() {
            List<NaruAuditRecord> out = new ArrayList<>();
            for (String k : records.keys(p + "record/")) {
                out.add(NaruAuditRecord.of(get(k).get(), false));
            }
            out.sort(Comparator.comparing(NaruAuditRecord::timestamp, Comparator.nullsLast(Comparator.<Instant>reverseOrder())));
            return out;
        }

        /**
         * True when either referenced body has no stored entry, for example after it was removed
         * from the store.
         */
        private boolean missing(NaruAuditRecord r) {
            return (r.requestBodyRef() != null && get(bodyKey(r.requestBodyRef())).isEmpty()) || (r.responseBodyRef() != null && get(bodyKey(r.responseBodyRef())).isEmpty());
        }

        /**
         * Bodies are hashed from their string element, written to the body key and left out of the
         * inline fields; a null body keeps whatever the record already holds.
         */
        @Override
        public void append(NaruAuditRecord record, String requestBody, String responseBody) {
            records.transaction(s -> {
                String id = UUID.randomUUID().toString();
                NaruAuditRecord.Builder b = record.toBuilder().id(id);
                if (requestBody != null) {
                    String h = hash(NElement.ofString(requestBody));
                    put(bodyKey(h), NElement.ofString(requestBody));
                    b.requestBodyRef(h).requestBodyInline(null);
                }
                if (responseBody != null) {
                    String h = hash(NElement.ofString(responseBody));
                    put(bodyKey(h), NElement.ofString(responseBody));
                    b.responseBodyRef(h).responseBodyInline(null);
                }
                put(p + "record/" + id, b.build().toElement());
                return null;
            });
        }

        /**
         * The since bound is inclusive, and when it is set, records without a timestamp are left
         * out; a negative limit returns all, and 0 returns an empty list.
         */
        @Override
        public List<NaruAuditRecord> listRefs(int limit, Instant since) {
            var out = all().stream().filter(r -> since == null || (r.timestamp() != null && !r.timestamp().isBefore(since))).map(r -> r.withResolvedBodies(null, null, missing(r))).toList();
            return limit < 0 ? out : out.subList(0, Math.min(limit, out.size()));
        }

        @Override
        public List<NaruAuditRecord> read(int limit, Instant since) {
            // Every matching record is resolved before the limit is applied.
            var refs = listRefs(-1, since);
            List<NaruAuditRecord> out = new ArrayList<>();
            for (var r : refs) {
                out.add(r.withResolvedBodies(body(r.requestBodyRef()), body(r.responseBodyRef()), missing(r)));
            }
            return limit < 0 ? out : out.subList(0, Math.min(limit, out.size()));
        }

        private NElement body(String ref) {
            return ref == null ? null : get(bodyKey(ref)).orNull();
        }

        @Override
        public NOptional<NElement> resolveBody(String ref) {
            return ref == null ? NOptional.ofEmpty() : get(bodyKey(ref));
        }

        /**
         * Sums the UTF-8 length of each stored body's string value; an entry that is not a string
         * counts as 0.
         */
        @Override
        public long payloadBytes() {
            long n = 0;
            for (String k : records.keys(p + "body/")) {
                n += get(k).get().asStringValue().orElse("").getBytes(StandardCharsets.UTF_8).length;
            }
            return n;
        }

        /**
         * Walks records newest first, so a per-task cap keeps the newest ones; a record goes when
         * retention rejects its time or its task already has max kept. Example: max 2 and task 5
         * with t3,t2,t1 keeps t3,t2 and drops t1.
         */
        @Override
        public NaruAuditPruneResult prune(NaruAuditRetention retention) {
            var rows = all();
            Map<Long, Integer> kept = new HashMap<>(), dropped = new LinkedHashMap<>();
            Set<String> ids = new HashSet<>();
            for (var r : rows) {
                // A per-task override wins over the general cap, and a negative max means no count
                // limit.
                int max = retention.maxRecordsForTask().getOrDefault(r.taskId(), retention.maxRecordsPerTask());
                if (!retention.keeps(r.timestamp()) || max >= 0 && kept.getOrDefault(r.taskId(), 0) >= max) {
                    dropped.merge(r.taskId(), 1, Integer::sum);
                } else {
                    kept.merge(r.taskId(), 1, Integer::sum);
                    ids.add(r.id());
                }
            }
            int removed = 0;
            for (var r : rows) {
                if (!ids.contains(r.id())) {
                    delete(p + "record/" + r.id());
                    removed++;
                }
            }
            // Bodies are collected from the records left after deletion, so a body shared by a
            // deleted and a kept record survives.
            Set<String> refs = new HashSet<>();
            for (var r : all()) {
                if (r.requestBodyRef() != null) {
                    refs.add(r.requestBodyRef());
                }
                if (r.responseBodyRef() != null) {
                    refs.add(r.responseBodyRef());
                }
            }
            int blobs = 0;
            long bytes = 0;
            for (String k : records.keys(p + "body/")) {
                if (!refs.contains(k.substring((p + "body/").length()))) {
                    bytes += get(k).get().asStringValue().orElse("").getBytes(StandardCharsets.UTF_8).length;
                    delete(k);
                    blobs++;
                }
            }
            // Task ids become strings for the result; the linked map keeps the order in which each
            // task first had a record dropped.
            Map<String, Integer> byTask = new LinkedHashMap<>();
            dropped.forEach((k, v) -> byTask.put(String.valueOf(k), v));
            return new NaruAuditPruneResult(removed, blobs, bytes, refs.size(), byTask);
        }
    }
}
