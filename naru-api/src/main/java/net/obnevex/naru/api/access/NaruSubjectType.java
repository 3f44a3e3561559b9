package net.obnevex.naru.api.access;

/**
 * The kind of subject a {@link NaruSubject} designates.
 * <ul>
 *     <li>{@link #ANY} matches every actor.</li>
 *     <li>{@link #USER} matches a specific user id (also used to match agents
 *     whose owner is that user).</li>
 *     <li>{@link #GROUP} matches any actor whose {@code groups} include the id.</li>
 *     <li>{@link #ROLE} matches any actor whose {@code roles} include the id.</li>
 *     <li>{@link #AGENT} matches every agent, regardless of owner.</li>
 *     <li>{@link #SYSTEM} matches only the system actor.</li>
 *     <li>{@link #ACTOR} matches a specific actor by principal id.</li>
 * </ul>
 */
public enum NaruSubjectType {
    /**
     * toElement writes these names and of(NElement) reads them with valueOf. Renaming a constant
     * breaks subjects already serialized.
     */
    ANY,
    USER,
    GROUP,
    ROLE,
    ACTOR,
    AGENT,
    SYSTEM
}
