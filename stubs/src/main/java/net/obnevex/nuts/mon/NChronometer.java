// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.mon;

public final class NChronometer {
    private final long start = System.nanoTime();
    private long end;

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
        return (end - start) / 1_000_000L;
    }
}
