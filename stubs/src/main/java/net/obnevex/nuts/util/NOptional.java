// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.obnevex.nuts.text.NMsg;

public final class NOptional<T> {
    private final T value;
    private final boolean present;
    private final Supplier<NMsg> message;
    private final boolean error;

    private NOptional(T value, boolean present, Supplier<NMsg> message, boolean error) {
        this.value = value;
        this.present = present;
        this.message = message;
        this.error = error;
    }

    public static <T> NOptional<T> of(T value) {
        return value == null ? ofNamedEmpty("value") : new NOptional<>(value, true, null, false);
    }

    public static <T> NOptional<T> ofNullable(T value) {
        return value == null ? ofEmpty() : new NOptional<>(value, true, null, false);
    }

    public static <T> NOptional<T> ofEmpty() {
        return new NOptional<>(null, false, () -> NMsg.ofC("missing value"), false);
    }

    public static <T> NOptional<T> ofNamedEmpty(String name) {
        return new NOptional<>(null, false, () -> NMsg.ofC("missing %s", name), false);
    }

    public static <T> NOptional<T> ofNamedEmpty(NMsg message) {
        return new NOptional<>(null, false, () -> message, false);
    }

    public static <T> NOptional<T> ofError(NMsg message) {
        return new NOptional<>(null, false, () -> message, true);
    }

    public T get() {
        if (!present) {
            NMsg m = message.get();
            throw error ? new NIllegalArgumentException(m) : new NIllegalStateException(m);
        }
        return value;
    }

    public T orNull() {
        return value;
    }

    public T orElse(T other) {
        return present ? value : other;
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> supplier) throws X {
        if (!present) {
            throw supplier.get();
        }
        return value;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean isEmpty() {
        return !present;
    }

    public void ifPresent(Consumer<? super T> action) {
        if (present) {
            action.accept(value);
        }
    }

    public <V> NOptional<V> map(Function<? super T, ? extends V> mapper) {
        return present ? ofNullable(mapper.apply(value)) : new NOptional<>(null, false, message, error);
    }

    public <V> NOptional<V> flatMap(Function<? super T, NOptional<V>> mapper) {
        return present ? mapper.apply(value) : new NOptional<>(null, false, message, error);
    }

    @Override
    public String toString() {
        return present ? "NOptional[" + value + "]" : "NOptional.empty";
    }
}
