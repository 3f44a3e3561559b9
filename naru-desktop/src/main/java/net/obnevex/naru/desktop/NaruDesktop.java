package net.obnevex.naru.desktop;

import javax.swing.SwingUtilities;

import net.obnevex.nuts.Nuts;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.swing.NSwingUtils;
import net.obnevex.swing.plaf.UIPlafManager;

/**
 * NARU desktop entry point.
 * <p>
 * Optional CLI arguments:
 * <ul>
 *   <li>{@code --project <dir>} or {@code -d <dir>} - open a session on that project at startup</li>
 * </ul>
 * Unknown arguments are ignored; the window is shown first and the session
 * is opened afterwards.
 */
public final class NaruDesktop {
    private NaruDesktop() {
    }

    public static void main(String[] args) {
        // initialize Nuts
        Nuts.require();
        NSwingUtils.prepareUI(args);
        // Both look-and-feels are applied in turn, and FlatDark comes last.
        UIPlafManager.getCurrentManager()
                .apply("FlatLight");
        UIPlafManager.getCurrentManager()
                .apply("FlatDark");
        // Arguments are parsed before the EDT task, which captures the result.
        NPath project = parseProject(args);
        SwingUtilities.invokeLater(() -> {
            MainWindow w = new MainWindow();
            w.setSize(1280, 800);
            w.setLocationRelativeTo(null);
            w.setVisible(true);
            // openProject queues its own EDT task, so the session opens after the window is shown.
            if (project != null) {
                w.openProject(project);
            }
        });
    }

    private static NPath parseProject(String[] args) {
        for (int i = 0; i < args.length; i++) {
            // The first flag followed by a value wins. A flag in last position has no value and is
            // skipped.
            if (("--project".equals(args[i]) || "-d".equals(args[i])) && i + 1 < args.length) {
                return NPath.of(args[i + 1]).toAbsolute();
            }
        }
        return null;
    }
}
