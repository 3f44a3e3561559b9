package net.obnevex.naru.api;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Test doubles of engine interfaces: only the named members answer, the rest throw. */
public final class Doubles {

    private Doubles() {
    }

    /** answers: method name, then a value or a Function of the call's arguments. */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, Object... answers) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            m.put((String) answers[i], answers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                return name.equals("equals") ? p == args[0] : name.equals("hashCode")
                        ? System.identityHashCode(p) : type.getSimpleName();
            }
            if (!m.containsKey(name)) {
                throw new UnsupportedOperationException(name);
            }
            Object a = m.get(name);
            return a instanceof Function ? ((Function<Object[], Object>) a).apply(args) : a;
        });
    }
}
