// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.platform;

/** A dedicated GPU as the host reports it; the tree only counts them. */
public final class NGpuDevice {
    NGpuDevice() {
    }
}
