/*
 * A plain tag value pairing a name with its description.
 */
package net.obnevex.naru.api.registry;

public record DefaultNaruToolTag(String name, String description) implements NaruToolTag {
}
