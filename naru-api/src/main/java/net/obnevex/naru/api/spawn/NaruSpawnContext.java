package net.obnevex.naru.api.spawn;

/** The request that spawned a task ({@code NaruSessionListener.onSpawned}). */
public class NaruSpawnContext {
}
