package net.obnevex.naru.api.agent;

/** Channel and style of a logged message. */
public enum NaruLogMode {
    AGENT_RESPONSE,
    MODEL_RESPONSE,
    MODEL_THINKING,
    SCRIPT,
    RAW,
    PROGRESS,
    SCHEDULER,
    DEBUG,
    TRACE
}
