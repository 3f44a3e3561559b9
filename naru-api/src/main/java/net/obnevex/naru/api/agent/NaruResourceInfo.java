package net.obnevex.naru.api.agent;

/** Descriptor of a stored resource such as a session or a routine. */
public class NaruResourceInfo {

    private final String name;

    public NaruResourceInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
