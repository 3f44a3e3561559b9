// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

public enum NElementFormatterStyle {
    PRETTY
}
