/*
 * Holds the stored header of a session and converts it to and from an element object. toElement
 * writes uuid and version plus the name and instants when they are set, and of reads them back,
 * taking 0 as the version when it is absent. Only version can change after construction, through
 * version(long), so a store can record a new version on the same object that was saved.
 */
package net.obnevex.naru.api.store;

import java.time.Instant;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NToElement;

/**
 * The stored header of a session; version counts saves for optimistic locking.
 */
public class NaruSessionData implements NToElement {

    private final String uuid;
    private final String name;
    private final Instant creationInstant;
    private final Instant modificationInstant;
    /**
     * Not final, unlike the other fields: version(long) updates it in place after a save.
     */
    private long version;

    public NaruSessionData(String uuid, String name, Instant creationInstant, Instant modificationInstant, long version) {
        this.uuid = uuid;
        this.name = name;
        this.creationInstant = creationInstant;
        this.modificationInstant = modificationInstant;
        this.version = version;
    }

    public String uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public Instant creationInstant() {
        return creationInstant;
    }

    public Instant modificationInstant() {
        return modificationInstant;
    }

    public long version() {
        return version;
    }

    public void version(long version) {
        this.version = version;
    }

    /** {uuid, name?, created?, modified?, version}. */
    @Override
    public NElement toElement() {
        // A null name or instant is left out rather than written, so of() reads it back as null
        // through orNull.
        NObjectElementBuilder b = NObjectElementBuilder.of().set("uuid", uuid);
        if (name != null) {
            b.set("name", name);
        }
        if (creationInstant != null) {
            b.set("created", NElement.ofInstant(creationInstant));
        }
        if (modificationInstant != null) {
            b.set("modified", NElement.ofInstant(modificationInstant));
        }
        return b.set("version", version).build();
    }

    public static NaruSessionData of(NElement e) {
        // Expects an object element; missing uuid, name or instants become null, and a missing
        // version becomes 0.
        NObjectElement o = e.asObject().get();
        return new NaruSessionData(o.getStringValue("uuid").orNull(), o.getStringValue("name").orNull(),
                o.getInstantValue("created").orNull(), o.getInstantValue("modified").orNull(),
                o.getLongValue("version").orElse(0L));
    }
}
