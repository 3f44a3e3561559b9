package net.obnevex.naru.api.registry;

import java.util.List;

/**
 * SPI (ServiceLoader) supplying directives under a provider name.
 */
public interface NaruDirectiveProvider {

    String name();

    List<NaruDirective> directives();
}
