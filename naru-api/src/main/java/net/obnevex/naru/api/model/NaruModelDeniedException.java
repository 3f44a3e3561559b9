/*
 * Unchecked exception thrown when a session's model filter rejects a model, carrying that model's
 * text form.
 */
package net.obnevex.naru.api.model;

import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalStateException;

public class NaruModelDeniedException extends NIllegalStateException {

    private final String model;

    public NaruModelDeniedException(NaruModelKey model) {
        super(NMsg.ofC("model '%s' is not allowed by the session's model filter", model));
        // The key is kept as its toString text rather than as the key object, and a null key
        // leaves the stored model null.
        this.model = model == null ? null : model.toString();
    }

    public String model() {
        return model;
    }
}
