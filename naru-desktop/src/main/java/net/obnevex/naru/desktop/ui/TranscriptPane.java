package net.obnevex.naru.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.obnevex.naru.desktop.model.BlockStyle;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.model.TranscriptBlock;
import net.obnevex.naru.desktop.model.TranscriptModel;
import net.obnevex.naru.desktop.render.MarkdownRenderer;
import net.obnevex.naru.desktop.util.PermissionsText;

/// The home pane: a list view over [TranscriptModel].
/// Each block gets a stripe per block kind (see [BlockStyle]); closed blocks
/// toggle between collapsed one-line extents and expanded content on click,
/// and Markdown is rendered to HTML on demand for the visible rows. The
/// Verbose toggle is backed by the model's `isVerbose()`. Scroll policy: if
/// the view was at the tail when rows changed, stick to the new tail.
public final class TranscriptPane extends JPanel implements TranscriptModel.Listener {

    private final TranscriptModel model;
    private final DefaultListModel<TranscriptBlock> rows = new DefaultListModel<>();
    private final JList<TranscriptBlock> list = new JList<>(rows);
    private final JScrollPane scroll = new JScrollPane(list);
    private final JLabel counter = new JLabel(" ");
    private final CellRenderer renderer = new CellRenderer();
    private MarkdownRenderer markdown;
    private int wrapWidth = 900;
    /// Optional task scope: when set, only that task's blocks show.
    private long taskFilter = Long.MIN_VALUE;
    private Consumer<String> onJumpToPermissions;
    private final JPopupMenu denialMenu = new JPopupMenu();
    private final JToggleButton verbose = new JToggleButton("Verbose");

    /**
     * Registers itself as a model listener at the end of construction; dispose() is the only place
     * that removes it, so a pane that is dropped without dispose() stays attached to the model.
     */
    public TranscriptPane(NaruSessionModel session) {
        super(new BorderLayout());
        this.model = session.transcript();
        this.markdown = new MarkdownRenderer(this::htmlArrived);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(renderer);
        list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        list.setOpaque(true);
        syncRows();

        JPanel bar = new JPanel(new BorderLayout());
        verbose.setToolTipText("Show TRACE / DEBUG / SCHEDULER / PROGRESS / RAW blocks too");
        verbose.setSelected(model.isVerbose());
        verbose.addActionListener(e -> {
            model.setVerbose(verbose.isSelected());
            syncRows();
        });
        bar.add(verbose, BorderLayout.WEST);
        bar.add(counter, BorderLayout.EAST);
        bar.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

        add(bar, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
        scroll.setMinimumSize(new Dimension(240, 120));

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // JList returns the nearest cell for the point and -1 only when the list is empty.
                int index = list.locationToIndex(e.getPoint());
                // The right button opens the denial menu; only a left click toggles.
                if (index < 0 || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                TranscriptBlock block = rows.get(index);
                // Only closed blocks toggle; clicks on a streaming block are ignored.
                if (block.isClosed()) {
                    block.setCollapsed(!block.isCollapsed());
                    // The row height changes with the collapsed state; a content change makes the
                    // list measure the row again.
                    rows.set(index, block);
                    if (block.isClosed() && !block.htmlIsCurrent()) {
                        markdown.request(block);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeMenu(e);
            }

            // Denied tool cards offer a jump to the Permissions view.
            private void maybeMenu(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                int index = list.locationToIndex(e.getPoint());
                TranscriptBlock block = index < 0 ? null : rows.get(index);
                if (block == null || !block.isToolCard() || !PermissionsText.isDenial(block.text())) {
                    return;
                }
                // The row is selected first so the menu visibly refers to the card under the
                // pointer.
                list.setSelectedIndex(index);
                String id = PermissionsText.matchedRuleId(block.text());
                JMenuItem item = new JMenuItem(id == null
                        ? "Open Permissions (denied by the default effect)"
                        : "Open rule " + id + " in Permissions");
                // The item stays visible but disabled while no handler is set. The handler is
                // checked again at click time.
                item.setEnabled(onJumpToPermissions != null);
                item.addActionListener(a -> {
                    if (onJumpToPermissions != null) {
                        onJumpToPermissions.accept(id);
                    }
                });
                denialMenu.removeAll();
                denialMenu.add(item);
                denialMenu.show(list, e.getX(), e.getY());
            }
        });

        // Render visible block batches only.
        scroll.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                requestVisibleRows();
            }
        });
        scroll.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // The wrap width is the viewport width minus 44 px, with a floor of 320. Example:
                // 800 px gives 756, 300 px gives 320.
                wrapWidth = Math.max(320, scroll.getViewport().getWidth() - 44);
                requestVisibleRows();
            }
        });
        model.addListener(this);
    }

    private void requestVisibleRows() {
        int first = list.getFirstVisibleIndex();
        int last = list.getLastVisibleIndex();
        // first is -1 while the list is empty or not displayed, so nothing is requested; nor after
        // dispose.
        if (first < 0 || markdown == null) {
            return;
        }
        // Indices of this pane's (filtered) rows, not of the model's visible list.
        for (int i = first; i <= last && i < rows.size(); i++) {
            markdown.request(rows.get(i));
        }
    }

    private void htmlArrived(List<TranscriptBlock> changed) {
        // Rendered rows grow; a view at the tail stays there.
        if (isNearBottom()) {
            followTail();
        }
        for (TranscriptBlock b : changed) {
            int idx = rows.indexOf(b);
            if (idx >= 0) {
                rows.set(idx, b);
            }
        }
    }

    // ---- Listener ------------------------------------------------------

    @Override
    public void transcriptChanged(boolean structural) {
        // A structural change re-syncs the rows. Otherwise only the last row is repainted, which
        // covers a change to the tail block. Whole-list bounds are used when the cell has no
        // bounds yet.
        if (structural) {
            syncRows();
        } else {
            int last = rows.size() - 1;
            if (last >= 0) {
                Rectangle r = list.getCellBounds(last, last);
                list.repaint(r == null ? list.getBounds() : r);
            }
            // Character counts change even without a structural change, so the counter is
            // refreshed.
            updateCounter();
        }
        requestVisibleRows();
    }

    private void syncRows() {
        // Read the tail position before the rows change, because adding rows raises the scrollbar
        // maximum and would make the view look scrolled up.
        boolean stick = isNearBottom();
        List<TranscriptBlock> visible = model.visible().stream()
                .filter(b -> taskFilter == Long.MIN_VALUE || b.taskId() == taskFilter)
                .toList();
        // Cheap reconciliation: append/remove from the tail when the visible
        // snapshot is a prefix-compatible superset (the common case).
        int common = 0;
        while (common < visible.size() && common < rows.size() && rows.get(common) == visible.get(common)) {
            common++;
        }
        while (rows.size() > common) {
            rows.remove(rows.size() - 1);
        }
        for (int i = common; i < visible.size(); i++) {
            rows.addElement(visible.get(i));
        }
        updateCounter();
        // The verbose flag is the model's, shared with the other transcript pane.
        verbose.setSelected(model.isVerbose());
        list.revalidate();
        if (stick && !rows.isEmpty()) {
            list.ensureIndexIsVisible(rows.size() - 1);
        }
    }

    private void updateCounter() {
        int n = rows.size();
        int chars = 0;
        for (int i = 0; i < rows.size(); i++) {
            chars += rows.get(i).length();
        }
        // Example: "1 block · 12 chars", or "3 blocks · 2 trimmed · 40 chars".
        counter.setText(n + " block" + (n == 1 ? "" : "s")
                + (model.trimmedBlocks() > 0 ? " · " + model.trimmedBlocks() + " trimmed" : "")
                + " · " + chars + " chars");
    }

    private boolean isNearBottom() {
        JScrollBar bar = scroll.getVerticalScrollBar();
        if (bar == null || bar.getMaximum() == 0) {
            return true;
        }
        // Up to 48 px short of the bottom still counts as the tail. An empty or unlaid-out list
        // (maximum 0) counts as at the tail too.
        return bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 48;
    }

    /// The cache and worker are owned by this view. Call when its window closes.
    public void dispose() {
        model.removeListener(this);
        if (markdown != null) {
            markdown.shutdown();
            markdown = null;
        }
    }

    /// Where the context menu of a denied tool card sends the user: the
    /// Permissions view, given the matched rule id (or null for the default effect).
    public void setJumpToPermissions(Consumer<String> jump) {
        this.onJumpToPermissions = jump;
    }

    /// Scope the home pane to one task's blocks.
    /// [Long#MIN_VALUE] clears the filter (whole-session view).
    public void setTaskFilter(long taskId) {
        this.taskFilter = taskId;
        syncRows();
    }

    // ---- Cell rendering -------------------------------------------------

    private final class CellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                boolean selected, boolean focus) {
            TranscriptBlock b = (TranscriptBlock) value;
            BlockStyle style = BlockStyle.forBlock(b);
            // Passing "" keeps the base renderer from calling toString() on the block; the text is
            // always set below.
            JLabel label = (JLabel) super.getListCellRendererComponent(l, "", index, selected, focus);
            label.setFont(new Font(style.monospace() ? Font.MONOSPACED : Font.SANS_SERIF, Font.PLAIN, 13));
            label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 3, 0, 0, fade(style.gutter(), selected ? 1.0f : 0.75f)),
                    BorderFactory.createEmptyBorder(3, 6, 3, 6)));
            label.setForeground(selected ? l.getSelectionForeground() : textColour(style, l));
            // There are three states. An open (streaming) block shows the last line, trimmed to
            // 400 chars. A collapsed block shows a one-line summary. An expanded block shows HTML,
            // or the last 600 chars until the HTML arrives.
            if (!b.isClosed()) {
                label.setText(tail(b.text(), 400));
                label.setToolTipText("streaming…");
            } else if (b.isCollapsed()) {
                String elapsed = b.elapsedLabel();
                label.setText("▸ " + style.label()
                        + (elapsed != null ? " · " + elapsed : "")
                        + " · " + b.length() + " chars (click to expand)");
                label.setToolTipText(null);
            } else {
                String html = b.html();
                if (html == null) {
                    label.setText(tail(b.text(), 600));
                    label.setToolTipText(style.label());
                } else {
                    // The fixed body width makes the HTML label wrap to the viewport instead of
                    // growing to one long line. The width attribute is in pixels; a CSS px width
                    // would be scaled by about 1.3 by Swing's HTML view.
                    label.setText("<html><body width='" + wrapWidth + "' style='margin:0;padding:0'>"
                            + html + "</body></html>");
                    label.setToolTipText(null);
                }
            }
            return label;
        }

        private String tail(String s, int max) {
            // Searching from length - 2 skips a newline in the last position, so text ending in
            // "\n" still shows its last real line. Empty text finds no newline and yields " ".
            // Example: "ab\ncd" gives "cd".
            int cut = s.lastIndexOf('\n', Math.max(0, s.length() - 2));
            String line = cut >= 0 ? s.substring(cut + 1) : s;
            line = line.replace("\r", "");
            if (line.length() > max) {
                line = "…" + line.substring(line.length() - max);
            }
            // A single space, not an empty string, so the row keeps one line of text height.
            return line.isEmpty() ? " " : line;
        }

        private Color textColour(BlockStyle style, JList<?> l) {
            Color c = style.foreground();
            // A background whose channel sum is below 384 (mean under 128) counts as dark.
            boolean dark = l.getBackground().getRed() + l.getBackground().getGreen()
                    + l.getBackground().getBlue() < 384;
            return dark ? lighten(c) : c;
        }

        private Color fade(Color c, float factor) {
            // A factor of 0.75 scales 200 to 150, and 1.0 leaves the colour as it is.
            return new Color(Math.min(255, (int) (c.getRed() * factor)),
                    Math.min(255, (int) (c.getGreen() * factor)),
                    Math.min(255, (int) (c.getBlue() * factor)));
        }

        private Color lighten(Color c) {
            // Each channel is raised by 110 and clamped. Example: (40, 60, 200) becomes (150, 170,
            // 255).
            return new Color(Math.min(255, c.getRed() + 110),
                    Math.min(255, c.getGreen() + 110),
                    Math.min(255, c.getBlue() + 110));
        }
    }

    /// Scroll the viewport to the tail after a relayout (e.g. switching tabs).
    public void followTail() {
        // This is deferred so it runs after pending layout, when the last cell's bounds are
        // current.
        SwingUtilities.invokeLater(() -> {
            if (!rows.isEmpty()) {
                list.ensureIndexIsVisible(rows.size() - 1);
            }
        });
    }

    /// Number of rows in the list (after filtering).
    public int rowCount() {
        return rows.size();
    }

    /// The exact text a cell paints — snapshot hook.
    public String cellTextAt(int i) {
        TranscriptBlock b = rows.get(i);
        // The cell is rendered unselected and unfocused, so the snapshot does not depend on the
        // current selection. Null label text becomes "null".
        Component c = list.getCellRenderer().getListCellRendererComponent(list, b, i, false, false);
        return c instanceof JLabel l ? String.valueOf(l.getText()) : "";
    }

    /// The window `[start, end]` actually displayed (viewport-bounded) — so a
    /// snapshot can prove painting is bounded by what's on screen.
    public String visibleRange() {
        int first = list.getFirstVisibleIndex();
        return first < 0 ? "none" : first + "-" + list.getLastVisibleIndex();
    }

    /// Vertical scroll position and extent as text.
    public String scrollState() {
        JScrollBar bar = scroll.getVerticalScrollBar();
        return bar.getValue() + "/" + bar.getMaximum();
    }

    /// True while the view is stuck to the tail.
    public boolean isStuckToTail() {
        return isNearBottom();
    }
}
