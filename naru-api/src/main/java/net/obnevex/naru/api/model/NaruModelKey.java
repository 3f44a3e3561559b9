package net.obnevex.naru.api.model;

import net.obnevex.nuts.text.NMsg;

/**
 * Identity of a model: provider id plus model id, shown as "provider:model".
 */
public record NaruModelKey(String provider, String model) {

    public NMsg toMsg() {
        return NMsg.ofP(toString());
    }

    @Override
    public String toString() {
        return provider == null ? String.valueOf(model) : provider + ":" + model;
    }
}
