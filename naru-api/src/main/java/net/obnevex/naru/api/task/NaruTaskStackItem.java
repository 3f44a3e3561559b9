package net.obnevex.naru.api.task;

/** One line of a task's stack trace. */
public record NaruTaskStackItem(int index, String name, String instruction) {
}
