/*
 * A daemon thread wakes every intervalMs and posts an empty task to the Swing event thread,
 * stamped with the time it was posted. When that task runs, it records the delay in microseconds.
 * Samples are added up under the object's lock, and line() turns them into a count, an average, a
 * maximum, and the number of samples over 16 ms and over 100 ms. Call start() before stop().
 * stop() ends the thread, joins it, and then drains the event queue.
 */
package net.obnevex.naru.desktop.spike;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

/**
 * Measures EDT responsiveness: every {@code intervalMs} a probe thread posts an empty task to the
 * EDT and records how long it took to run.
 */
public class EDTProbe {

    private final long intervalMs;
    private final AtomicBoolean inFlight = new AtomicBoolean();
    private volatile boolean running;
    private Thread thread;
    private long samples;
    private long totalMicros;
    private long maxMicros;
    private long over16;
    private long over100;

    public EDTProbe(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void start() {
        running = true;
        thread = new Thread(() -> {
            while (running) {
                // Only one probe is ever queued at a time. A stalled event thread therefore yields
                // one long sample rather than many queued ones.
                if (inFlight.compareAndSet(false, true)) {
                    long t0 = System.nanoTime();
                    SwingUtilities.invokeLater(() -> {
                        record((System.nanoTime() - t0) / 1000);
                        inFlight.set(false);
                    });
                }
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "edt-probe");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws Exception {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread.join();
        }
        // the last posted sample, if any, lands before this returns
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Runs on the event thread, while line() may run on any thread, so both share the object's
     * lock.
     */
    private synchronized void record(long micros) {
        samples++;
        totalMicros += micros;
        maxMicros = Math.max(maxMicros, micros);
        if (micros > 16_000) over16++;
        if (micros > 100_000) over100++;
    }

    /**
     * With no samples yet, the average is 0.0 rather than a division by zero.
     */
    public synchronized String line() {
        return String.format("edt samples=%d avgMs=%.2f maxMs=%.1f over16ms=%d over100ms=%d",
                samples, samples == 0 ? 0.0 : totalMicros / 1000.0 / samples, maxMicros / 1000.0, over16, over100);
    }
}
