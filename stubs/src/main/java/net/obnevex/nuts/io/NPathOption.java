// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.io;

/** Write options; the tree only ever passes none. */
public enum NPathOption {
}
