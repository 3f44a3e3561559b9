package net.obnevex.naru.api.registry;

/**
 * A named group of tools that filters can switch on or off.
 */
public interface NaruToolTag {

    String name();
}
