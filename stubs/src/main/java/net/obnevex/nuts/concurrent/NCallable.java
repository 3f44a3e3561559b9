// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.concurrent;

@FunctionalInterface
public interface NCallable<T> {
    T call() throws Exception;
}
