package net.obnevex.naru.api.registry;

import net.obnevex.naru.api.task.NaruTask;

/**
 * What a running directive sees: the task that runs it.
 */
@FunctionalInterface
public interface NaruDirectiveCallContext {

    NaruTask task();
}
