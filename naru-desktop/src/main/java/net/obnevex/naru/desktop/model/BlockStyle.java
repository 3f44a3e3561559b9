package net.obnevex.naru.desktop.model;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

import net.obnevex.naru.api.agent.NaruLogMode;

/**
 * Visual attributes for a transcript block kind. Keyed by {@link NaruLogMode} (plus a synthetic
 * style for tool cards), so a new renderer mode only needs an entry here.
 */
public record BlockStyle(String label, Color gutter, Color foreground,
                         boolean markdown, boolean monospace, boolean collapsedByDefault, boolean verboseOnly) {

    /**
     * Must stay declared above the static block: static initializers run in text order, so moving
     * it below would leave the map null when the puts run.
     */
    private static final Map<NaruLogMode, BlockStyle> STYLES = new EnumMap<>(NaruLogMode.class);
    /** Synthetic style for tool-card blocks (not keyed by a log mode). */
    public static final BlockStyle TOOL =
            style("Tool", new Color(0x0277BD), false, true, false, false);

    static {
        STYLES.put(NaruLogMode.AGENT_RESPONSE,
                style("Agent", new Color(0x2E7D32), true, false, false, false));
        STYLES.put(NaruLogMode.MODEL_RESPONSE,
                style("Model", new Color(0x455A64), false, false, true, true));
        STYLES.put(NaruLogMode.MODEL_THINKING,
                style("Thinking", new Color(0x7B1FA2), false, false, true, false));
        STYLES.put(NaruLogMode.SCRIPT,
                style("Output", new Color(0x00695C), false, true, false, false));
        STYLES.put(NaruLogMode.RAW,
                style("Raw", new Color(0x37474F), false, true, true, true));
        STYLES.put(NaruLogMode.PROGRESS,
                style("Progress", new Color(0xEF6C00), false, false, true, true));
        STYLES.put(NaruLogMode.SCHEDULER,
                style("Scheduler", new Color(0x607D8B), false, true, true, true));
        STYLES.put(NaruLogMode.DEBUG,
                style("Debug", new Color(0x795548), false, true, true, true));
        STYLES.put(NaruLogMode.TRACE,
                style("Trace", new Color(0x9E9E9E), false, true, true, true));
    }

    public static BlockStyle of(NaruLogMode mode) {
        BlockStyle s = STYLES.get(mode);
        // A mode with no entry gets its enum name as the label (a null mode "Block"), a gray
        // gutter, and is collapsed and verbose-only. A new instance is built on every call.
        return s != null ? s : style(mode == null ? "Block" : mode.name(), Color.GRAY, false, false, true, true);
    }

    public static BlockStyle forBlock(TranscriptBlock b) {
        // A tool card takes the TOOL style, whatever its mode.
        if (b != null && b.isToolCard()) {
            return TOOL;
        }
        return of(b == null ? null : b.mode());
    }

    private static BlockStyle style(String label, Color gutter, boolean markdown, boolean monospace,
                                    boolean collapsed, boolean verboseOnly) {
        // The foreground is the gutter made darker by Color.darker(), about 0.7 per channel:
        // 0x2E7D32 (46,125,50) gives (32,87,35).
        return new BlockStyle(label, gutter, gutter.darker(), markdown, monospace, collapsed, verboseOnly);
    }
}
