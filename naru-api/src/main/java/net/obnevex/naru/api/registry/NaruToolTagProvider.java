package net.obnevex.naru.api.registry;

import java.util.List;

/**
 * SPI declaring tool tags under a provider name.
 */
public interface NaruToolTagProvider {

    String name();

    List<NaruToolTag> tags();
}
