package net.obnevex.naru.desktop.util;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.obnevex.naru.api.task.NaruTaskStackFrame;
import net.obnevex.naru.api.task.NaruTaskStackItem;
import net.obnevex.naru.desktop.model.NaruSessionModel;

/**
 * Text rendering for tasks:
 *
 * <ul>
 *   <li>{@link #rowLabel} — the text of one task row, indented as a tree
 *       ({@code └ #902067 WAITING [F] 2m ship}); a task without status
 *       shows as "GONE".</li>
 *   <li>{@link #detail} — the stacked detail view for one task: header, status
 *       flags, model, timings, then every captured stack frame with its params
 *       and local vars, and the stacktrace.</li>
 * </ul>
 */
public final class TaskText {

    /** Wall-clock times as {@code HH:mm:ss}. */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter
            .ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private TaskText() {
    }

    /** Row label using the current time. */
    public static String rowLabel(NaruSessionModel.TaskRow r) {
        return rowLabel(r, Instant.now());
    }

    /** One row: indent, {@code #id STATE [flags] ←#parent age name — error}. */
    public static String rowLabel(NaruSessionModel.TaskRow r, Instant now) {
        StringBuilder sb = new StringBuilder();
        // Three spaces per depth level, then "└ " for non-root rows. Depth 2 gives six spaces
        // before "└ ".
        for (int i = 0; i < r.depth(); i++) {
            sb.append("   ");
        }
        if (r.depth() > 0) {
            sb.append("└ ");
        }
        sb.append('#').append(r.id());
        // A task with a null status is shown as "GONE".
        sb.append(' ').append(r.status() == null ? "GONE" : r.status().name());
        String flags = flags(r);
        if (!flags.isEmpty()) {
            sb.append(" [").append(flags).append(']');
        }
        // Only a positive parent id counts as a parent. Zero or negative means a root task, the
        // same rule detail uses.
        if (r.parentId() > 0) {
            sb.append(" ←#").append(r.parentId());
        }
        // The age is omitted when either time is missing.
        if (r.created() != null && now != null) {
            sb.append(' ').append(age(r.created(), now));
        }
        if (r.name() != null && !r.name().isBlank()) {
            sb.append(' ').append(r.name());
        }
        if (r.error() != null) {
            sb.append(" — ").append(r.error());
        }
        return sb.toString();
    }

    /** {@code H} = held, {@code F} = foreground; empty when neither. */
    public static String flags(NaruSessionModel.TaskRow r) {
        StringBuilder sb = new StringBuilder(2);
        if (r.held()) {
            sb.append('H');
        }
        if (r.foreground()) {
            sb.append('F');
        }
        return sb.toString();
    }

    /** Elapsed since {@code created}, compact: {@code 47s} / {@code 12m+50s} / {@code 2h10m}. */
    public static String age(Instant created, Instant now) {
        if (created == null || now == null) {
            return "";
        }
        // A created time later than now clamps to "0s" rather than going negative.
        long s = Math.max(0L, Duration.between(created, now).getSeconds());
        if (s < 60) {
            return s + "s";
        }
        if (s < 3600) {
            // 770 s gives "12m+50s", and 720 s gives just "12m".
            return s / 60 + "m" + ((s % 60) == 0 ? "" : ("+" + (s % 60) + "s"));
        }
        // From one hour up, seconds are dropped and there is no day unit: 7830 s gives "2h10m".
        return (s / 3600) + "h" + ((s % 3600) / 60) + "m";
    }

    /** The detail view using the current time. */
    public static String detail(NaruSessionModel.TaskDetail d) {
        return detail(d, Instant.now());
    }

    /**
     * The stacked detail view: one header block (id/name/status/flags/parent/
     * pc/times/model), the error when the task failed, then every captured
     * frame with its params and local vars, and the stacktrace.
     * A null detail renders "no task selected".
     */
    public static String detail(NaruSessionModel.TaskDetail d, Instant now) {
        if (d == null) {
            return "no task selected";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Task #").append(d.id());
        if (d.name() != null && !d.name().isBlank()) {
            sb.append(" · ").append(d.name());
        }
        sb.append('\n');
        sb.append(pad("status")).append(d.status() == null ? "—" : d.status().name())
                .append("   flags [").append(flagLine(d)).append("]\n");
        // A negative pc means none and is shown as "—".
        sb.append(pad("parent")).append(d.parentId() > 0 ? ("#" + d.parentId()) : "— (root)")
                .append("   pc ").append(d.pc() < 0 ? "—" : d.pc()).append('\n');
        sb.append(pad("created")).append(d.created() == null ? "—" : CLOCK.format(d.created()))
                .append(d.created() != null && now != null ? (" (" + age(d.created(), now) + " ago)") : "")
                .append("   ran ").append(d.ran() == null ? "still running" : d.ran()).append('\n');
        sb.append(pad("mode")).append(d.taskMode() == null ? "—" : d.taskMode().name())
                .append("   scheduler ").append(d.schedulerMode() == null ? "—" : d.schedulerMode().name())
                .append("   model ").append(d.model() == null ? "none selected" : d.model()).append('\n');
        if (d.error() != null) {
            sb.append(pad("error")).append(d.error()).append('\n');
        }
        // Each section starts with its own blank line and title, so they stack under the header.
        sb.append(frames(d.frames()));
        sb.append(stacktrace(d.stacktrace()));
        return sb.toString();
    }

    private static String flagLine(NaruSessionModel.TaskDetail d) {
        StringBuilder sb = new StringBuilder();
        sb.append(d.held() ? "held" : "free");
        if (d.foreground()) {
            sb.append("  fg");
        }
        if (d.killRequested()) {
            sb.append("  kill-requested");
        }
        if (d.interruptRequested()) {
            sb.append("  interrupt-requested");
        }
        return sb.toString();
    }

    /** Frame section; each frame lists its params and local vars. */
    public static String frames(List<NaruTaskStackFrame> frames) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nFrames\n");
        if (frames == null || frames.isEmpty()) {
            return sb.append("  (none)\n").toString();
        }
        int no = 1;
        for (NaruTaskStackFrame f : frames) {
            // The bracketed number is the 1-based position in the list. The next value is the
            // frame's own index, with "?" when negative. %n writes the platform line separator,
            // unlike the '\n' used elsewhere.
            sb.append(String.format("  [%d] %s <%s> %s%n",
                    no++,
                    f.index() < 0 ? "?" : f.index(),
                    f.name() == null ? "?" : f.name(),
                    f.instruction() == null ? "" : f.instruction()));
            appendVars(sb, "params", f.params());
            appendVars(sb, "local vars", f.localVars());
        }
        return sb.toString();
    }

    /** Stacktrace section; entries carry no variables. */
    public static String stacktrace(List<NaruTaskStackItem> items) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nStacktrace\n");
        if (items == null || items.isEmpty()) {
            return sb.append("  (none)\n").toString();
        }
        int no = 1;
        for (NaruTaskStackItem i : items) {
            sb.append(String.format("  [%d] %s <%s> %s%n",
                    no++,
                    i.index() < 0 ? "?" : i.index(),
                    i.name() == null ? "?" : i.name(),
                    i.instruction() == null ? "" : i.instruction()));
        }
        return sb.toString();
    }

    private static void appendVars(StringBuilder sb, String title, Map<String, Object> vars) {
        // A null map prints a count of 0. Entries are sorted by key text so the order is stable,
        // and String.valueOf lets a null key sort as "null".
        List<Map.Entry<String, Object>> entries = vars == null
                ? new ArrayList<>()
                : vars.entrySet().stream()
                .sorted(Comparator.comparing(e -> String.valueOf(e.getKey()))).toList();
        // The count line is written even when the map is empty.
        sb.append("      ").append(title).append(" : ").append(entries.size()).append('\n');
        for (Map.Entry<String, Object> e : entries) {
            sb.append("        ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
    }

    private static String pad(String label) {
        StringBuilder sb = new StringBuilder("  ").append(label).append(' ');
        // Pads the label to column 12, indent included: "  created " (10 chars) gets two more
        // spaces. Longer labels keep a single space.
        while (sb.length() < 12) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
