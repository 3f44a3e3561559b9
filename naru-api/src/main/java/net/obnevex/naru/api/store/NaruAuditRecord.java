/*
 * Stores one audit entry and moves it to and from the element tree: of reads the fields from an
 * object, toElement writes back only the non-null ones, and both go through the private
 * constructor that takes a Builder. A body can sit inline, as a reference, or both;
 * withResolvedBodies fills in inline bodies while keeping the reference strings. Instances never
 * change, so every change makes a new record through toBuilder.
 */
package net.obnevex.naru.api.store;

import java.time.Instant;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NToElement;

/**
 * One audit entry. Each body is either inline or a reference to a stored body. Whether a
 * referenced body is gone (bodiesMissing) is not kept: nothing reads it.
 */
public final class NaruAuditRecord implements NToElement {

    private final String id;
    private final Long taskId;
    private final Instant timestamp;
    private final String requestBodyRef;
    private final NElement requestBody;
    private final String responseBodyRef;
    private final NElement responseBody;

    private NaruAuditRecord(Builder b) {
        this.id = b.id;
        this.taskId = b.taskId;
        this.timestamp = b.timestamp;
        this.requestBodyRef = b.requestBodyRef;
        this.requestBody = b.requestBody;
        this.responseBodyRef = b.responseBodyRef;
        this.responseBody = b.responseBody;
    }

    /**
     * e must be an object element, or asObject().get() fails; absent or mistyped fields become
     * null.
     */
    public static NaruAuditRecord of(NElement e, boolean bodiesMissing) {
        NObjectElement o = e.asObject().get();
        // The raw requestBody and responseBody elements are taken as they are, whatever their
        // type.
        return new NaruAuditRecord(new Builder().id(o.getStringValue("id").orNull())
                .taskId(o.getLongValue("taskId").orNull())
                .timestamp(o.getInstantValue("timestamp").orNull())
                .requestBodyRef(o.getStringValue("requestBodyRef").orNull())
                .requestBodyInline(o.get("requestBody").orNull())
                .responseBodyRef(o.getStringValue("responseBodyRef").orNull())
                .responseBodyInline(o.get("responseBody").orNull()));
    }

    public String id() {
        return id;
    }

    public Long taskId() {
        return taskId;
    }

    public Instant timestamp() {
        return timestamp;
    }

    public String requestBodyRef() {
        return requestBodyRef;
    }

    public String responseBodyRef() {
        return responseBodyRef;
    }

    /** A copy carrying the given bodies (null keeps the current one). */
    public NaruAuditRecord withResolvedBodies(NElement request, NElement response, boolean missing) {
        // The reference strings are carried over, so the copy holds both the ref and the inline
        // body; the missing flag does not change the result.
        return new NaruAuditRecord(toBuilder().requestBodyInline(request == null ? requestBody : request)
                .responseBodyInline(response == null ? responseBody : response));
    }

    public Builder toBuilder() {
        // Copies every field, so building from it gives a record with the same fields.
        return new Builder().id(id).taskId(taskId).timestamp(timestamp).requestBodyRef(requestBodyRef)
                .requestBodyInline(requestBody).responseBodyRef(responseBodyRef).responseBodyInline(responseBody);
    }

    @Override
    public NElement toElement() {
        // Only non-null fields are written, so passing the output to of rebuilds the same fields.
        NObjectElementBuilder b = NObjectElementBuilder.of();
        if (id != null) {
            b.set("id", id);
        }
        // taskId is written as a long; a null taskId leaves the key out, and of then reads it back
        // as null.
        if (taskId != null) {
            b.set("taskId", taskId.longValue());
        }
        if (timestamp != null) {
            b.set("timestamp", NElement.ofInstant(timestamp));
        }
        if (requestBodyRef != null) {
            b.set("requestBodyRef", requestBodyRef);
        }
        // A record may carry both a ref and an inline body for the same side, and then both keys
        // are written.
        if (requestBody != null) {
            b.set("requestBody", requestBody);
        }
        if (responseBodyRef != null) {
            b.set("responseBodyRef", responseBodyRef);
        }
        if (responseBody != null) {
            b.set("responseBody", responseBody);
        }
        return b.build();
    }

    /** Mutable; each setter returns this. */
    public static final class Builder {
        private String id;
        private Long taskId;
        private Instant timestamp;
        private String requestBodyRef;
        private NElement requestBody;
        private String responseBodyRef;
        private NElement responseBody;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder taskId(Long taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder requestBodyRef(String ref) {
            this.requestBodyRef = ref;
            return this;
        }

        public Builder requestBodyInline(NElement body) {
            this.requestBody = body;
            return this;
        }

        public Builder responseBodyRef(String ref) {
            this.responseBodyRef = ref;
            return this;
        }

        public Builder responseBodyInline(NElement body) {
            this.responseBody = body;
            return this;
        }

        public NaruAuditRecord build() {
            return new NaruAuditRecord(this);
        }
    }
}
