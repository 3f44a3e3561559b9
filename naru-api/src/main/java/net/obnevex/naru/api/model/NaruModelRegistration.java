package net.obnevex.naru.api.model;

import net.obnevex.naru.api.agent.NaruSession;

/**
 * Provider configuration lookup.
 */
public final class NaruModelRegistration {

    private NaruModelRegistration() {
    }

    /**
     * The session env value of key, else the system property of the same name, else null.
     */
    public static String envValue(NaruSession session, String key) {
        Object v = session == null ? null : session.getSessionEnv(key).orNull();
        return v != null ? String.valueOf(v) : System.getProperty(key);
    }
}
