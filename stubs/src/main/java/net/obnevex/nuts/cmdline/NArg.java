// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.cmdline;

/** One command-line word; for an option "--name=value" the key is "--name" (dashes kept). */
public final class NArg {
    private final String image;

    private NArg(String image) {
        this.image = image == null ? "" : image;
    }

    public static NArg of(String image) {
        return new NArg(image);
    }

    public boolean isOption() {
        return image.length() > 1 && image.charAt(0) == '-';
    }

    public String key() {
        int eq = image.indexOf('=');
        return isOption() && eq > 0 ? image.substring(0, eq) : image;
    }

    public String image() {
        return image;
    }
}
