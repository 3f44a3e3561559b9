package net.obnevex.naru.api.routine;

/**
 * Result of a statement or directive: a value on success, or an error message.
 */
public record NaruStmtResult(boolean success, Object value, String error) {

    public static NaruStmtResult ofSuccess(Object value) {
        return new NaruStmtResult(true, value, null);
    }

    public static NaruStmtResult ofError(String error) {
        return new NaruStmtResult(false, null, error);
    }
}
