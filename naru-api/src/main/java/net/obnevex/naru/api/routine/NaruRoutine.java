package net.obnevex.naru.api.routine;

/** An editable script stored in the session. */
public interface NaruRoutine {

    /** The routine source, one statement per line. */
    String getFormattedText();

    /** Removes every line. */
    void clear();

    void appendLine(String line);
}
