/*
 * Splits a task element into a skeleton without its "history" pair and a list of messages, and
 * joins them back in toElement. ofStored reads a stored task whose history lists message ids and
 * keeps those ids, while ofInline parses message objects out of history and leaves the ids empty.
 * Both strip history through withoutHistory, which is also public for callers that need only the
 * skeleton.
 */
package net.obnevex.naru.api.store;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NToElement;

/**
 * A saved task: its element without "history" (the skeleton), its messages, and the store ids of
 * those messages when it was read from a store.
 */
public final class NaruTaskState implements NToElement {

    private static final String HISTORY = "history";

    private final long id;
    private final NElement skeleton;
    private final List<String> historyIds;
    private final List<NaruMessage> history;

    private NaruTaskState(long id, NElement skeleton, List<String> historyIds, List<NaruMessage> history) {
        this.id = id;
        this.skeleton = skeleton;
        this.historyIds = historyIds;
        // A null history becomes an empty list, so toElement and callers can iterate it without a
        // check.
        this.history = history == null ? List.of() : history;
    }

    /** storedTask's "history" holds message ids; history holds the messages. */
    public static NaruTaskState ofStored(long id, NElement storedTask, List<NaruMessage> history) {
        List<String> ids = new ArrayList<>();
        for (NElement e : historyOf(storedTask)) {
            // Entries that are not strings are skipped, so the id list can be shorter than the
            // stored history array.
            e.asStringValue().ifPresent(ids::add);
        }
        return new NaruTaskState(id, withoutHistory(storedTask), ids, history);
    }

    /** task's "history" holds the messages themselves. */
    public static NaruTaskState ofInline(long id, NElement task) {
        List<NaruMessage> messages = new ArrayList<>();
        for (NElement e : historyOf(task)) {
            // Entries that are not objects are dropped instead of failing the parse.
            if (e.isAnyObject()) {
                messages.add(NaruMessage.of(e));
            }
        }
        return new NaruTaskState(id, withoutHistory(task), List.of(), messages);
    }

    /** A copy of the task object without its "history" pair. */
    public static NElement withoutHistory(NElement task) {
        // Null and non-object tasks are returned unchanged, so a skeleton can be null or a
        // non-object.
        if (task == null || !task.isAnyObject()) {
            return task;
        }
        NObjectElementBuilder b = NObjectElementBuilder.of();
        for (NElement c : task.asObject().get().children()) {
            // Only named pairs other than history are copied; any unnamed child is dropped from
            // the skeleton.
            if (c.isNamedPair() && !HISTORY.equals(c.asPair().get().key().asStringValue().orNull())) {
                b.add(c.asPair().get());
            }
        }
        return b.build();
    }

    /**
     * Returns an empty list when task is null, is not an object, or has no array under "history".
     */
    private static List<NElement> historyOf(NElement task) {
        List<NElement> out = new ArrayList<>();
        if (task != null && task.isAnyObject()) {
            NElement h = task.asObject().get().get(HISTORY).orNull();
            if (h != null && h.isAnyArray()) {
                h.asArray().get().forEach(out::add);
            }
        }
        return out;
    }

    public long id() {
        return id;
    }

    /** Empty unless read from a store. */
    public List<String> historyIds() {
        return historyIds;
    }

    public NElement skeleton() {
        return skeleton;
    }

    public List<NaruMessage> history() {
        return history;
    }

    /** The skeleton plus "history" holding the messages inline. */
    @Override
    public NElement toElement() {
        NObjectElementBuilder b = NObjectElementBuilder.of();
        // A null or non-object skeleton yields an object holding only history.
        if (skeleton != null && skeleton.isAnyObject()) {
            for (NElement c : skeleton.asObject().get().children()) {
                if (c.isNamedPair()) {
                    b.add(c.asPair().get());
                }
            }
        }
        NArrayElementBuilder a = NArrayElementBuilder.of();
        history.forEach(m -> a.add(m.toElement()));
        // For example, skeleton {name:"t"} with two messages gives {name:"t", history:[m1, m2]};
        // with no messages, history is an empty array.
        return b.set(HISTORY, a.build()).build();
    }
}
