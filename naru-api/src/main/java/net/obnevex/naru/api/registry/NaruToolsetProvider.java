package net.obnevex.naru.api.registry;

import java.util.List;

import net.obnevex.nuts.elem.NObjectElement;

/**
 * SPI creating toolsets of the types it supports.
 */
public interface NaruToolsetProvider {

    String name();

    /** Toolset types this provider creates. */
    List<String> supportedTypes();

    /** config is the toolset's configuration object; it may be null. */
    NaruToolset createToolset(String id, NObjectElement config);
}
