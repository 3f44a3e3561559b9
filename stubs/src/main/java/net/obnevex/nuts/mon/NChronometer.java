// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.mon;

public final class NChronometer {
    private final long start = System.nanoTime();
    private long end = -1;

    private NChronometer() {
    }

    public static NChronometer of() {
        return new NChronometer();
    }

    public NChronometer stop() {
        end = System.nanoTime();
        return this;
    }

    public long durationMs() {
        return ((end < 0 ? System.nanoTime() : end) - start) / 1_000_000L;
    }

    @Override
    public String toString() {
        return durationMs() + "ms";
    }
}
