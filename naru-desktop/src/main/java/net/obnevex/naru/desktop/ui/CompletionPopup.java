package net.obnevex.naru.desktop.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import net.obnevex.naru.api.registry.NaruLineCompletion;

/**
 * The composer's completion popup: a small `JPopupMenu` anchored under the
 * caret. It is a plain list and only renders the candidates it was handed.
 *
 * <p>Keys are handled by the composer, not here: Tab to open, arrows to move,
 * Enter to accept, Esc to dismiss. A mouse click accepts too.
 */
final class CompletionPopup {

    /**
     * The list shows at most this many rows before it scrolls; the popup height is derived from
     * it.
     */
    private static final int VISIBLE_ROWS = 10;
    private static final int CELL_HEIGHT = 20;
    private final JPopupMenu popup = new JPopupMenu();
    private final DefaultListModel<NaruLineCompletion.Candidate> entries = new DefaultListModel<>();
    private final JList<NaruLineCompletion.Candidate> list = new JList<>(entries);
    /**
     * Starts as an empty result so the replace range and labelOf have something to read before the
     * first show.
     */
    private NaruLineCompletion.Result result = NaruLineCompletion.Result.none("", 0, 0);
    /**
     * A no-op by default, so a click before setOnPick is called does nothing.
     */
    private Consumer<NaruLineCompletion.Candidate> onPick = c -> {};

    /** Registered by the owner so a click accepts its candidate. */
    void setOnPick(Consumer<NaruLineCompletion.Candidate> handler) {
        this.onPick = handler;
    }

    CompletionPopup() {
        // Not focusable, so the composer keeps the keys (Enter, arrows, typing) while it is open.
        popup.setFocusable(false);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFixedCellHeight(CELL_HEIGHT);
        list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        list.setCellRenderer((l, value, index, selected, focus) -> {
            JLabel label = new JLabel(labelOf(value, l));
            label.setOpaque(true);
            label.setBackground(selected ? l.getSelectionBackground() : l.getBackground());
            label.setForeground(selected ? l.getSelectionForeground() : l.getForeground());
            label.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
            return label;
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex gives -1 on an empty list, so the check skips clicks when there
                // are no entries.
                int i = list.locationToIndex(e.getPoint());
                if (i >= 0) {
                    list.setSelectedIndex(i);
                    onPick.accept(entries.get(i));
                }
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        popup.add(scroll);
    }

    /** Shows the popup under {@code at}, or hides it when there is nothing to show. */
    boolean show(Component owner, Rectangle at, NaruLineCompletion.Result r) {
        // The result is stored even when it turns out empty, so the replace range and the
        // ambiguity flag always match the latest request.
        this.result = r;
        List<NaruLineCompletion.Candidate> candidates = r.candidates();
        if (candidates == null || candidates.isEmpty()) {
            hide();
            return false;
        }
        entries.clear();
        for (NaruLineCompletion.Candidate c : candidates) {
            entries.addElement(c);
        }
        // The first candidate is preselected so Enter accepts at once without any arrow key.
        list.setSelectedIndex(0);
        int rows = Math.min(candidates.size(), VISIBLE_ROWS);
        // Only the first 10 rows count: 3 candidates give 3*20+4 = 64 px, and 25 candidates give
        // 10*20+4 = 204 px.
        int height = rows * CELL_HEIGHT + 4;
        popup.setPreferredSize(new Dimension(Math.max(300, at.width + 140), height));
        popup.pack();
        // Below the caret when there is room, above it when there is not.
        int y = at.y + at.height;
        // If the space below the caret is shorter than the popup, it opens above the caret
        // instead.
        if (owner.getHeight() - y < height) {
            y = at.y - height;
        }
        popup.show(owner, at.x, Math.max(-height, y));
        return true;
    }

    void hide() {
        popup.setVisible(false);
    }

    boolean isVisible() {
        // Counts as open only while shown and holding entries.
        return popup.isVisible() && !entries.isEmpty();
    }

    /** Moves the selection by one row, clamped to the list. */
    void moveSelection(boolean down) {
        int n = entries.size();
        if (n == 0) {
            return;
        }
        int i = list.getSelectedIndex();
        // With nothing selected, either direction selects the first row.
        if (i < 0) {
            i = 0;
        } else {
            // Clamped, not wrapping: with 5 rows, Down on row 4 stays on row 4.
            i = Math.max(0, Math.min(n - 1, i + (down ? 1 : -1)));
        }
        list.setSelectedIndex(i);
        list.ensureIndexIsVisible(i);
    }

    NaruLineCompletion.Candidate selected() {
        return list.getSelectedValue();
    }

    int replaceStart() {
        return result.replaceStart();
    }

    int replaceEnd() {
        return result.replaceEnd();
    }

    int candidateCount() {
        return entries.size();
    }

    String labelAt(int i) {
        return labelOf(entries.get(i), list);
    }

    String selectedLabel() {
        int i = list.getSelectedIndex();
        return i < 0 ? "" : labelOf(entries.get(i), list);
    }

    private String labelOf(NaruLineCompletion.Candidate c, JList<?> l) {
        // The kind tag is the lowercased kind name in brackets, and is added only when the result
        // is ambiguous.
        String kind = c.kind() == null ? "" : "  [" + c.kind().name().toLowerCase() + "]";
        if (c.display() != null && !c.display().isEmpty()) {
            return c.insert() + "  \u2014  " + c.display() + (result.ambiguous() ? kind : "");
        }
        return c.insert() + (result.ambiguous() ? kind : "");
    }
}
