package net.obnevex.naru.desktop.ui;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.undo.UndoManager;

import net.obnevex.naru.api.registry.NaruLineCompletion;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * The composer you type a request into.
 *
 * <p>Keys:
 * <ul>
 *   <li>Enter sends; Shift+Enter inserts a newline</li>
 *   <li>Up/Down move within a multi-line draft, otherwise walk sent history</li>
 *   <li>Ctrl+Backspace (Cmd on macOS) undoes the last edit; Ctrl+Space completes (Tab too)</li>
 *   <li>Esc closes the completion popup</li>
 * </ul>
 */
public final class ComposerArea extends RSyntaxTextArea {

    /**
     * Where completion comes from. Keeping the popup dependent on this rather
     * than on the model lets it be driven on its own.
     */
    public interface Source {
        NaruLineCompletion.Result complete(String line, int cursor);
    }

    /**
     * Picks Cmd over Ctrl for the undo shortcut when os.name contains "os x".
     */
    private static final boolean MAC = System.getProperty("os.name", "").toLowerCase().contains("os x");

    private final CompletionPopup popup = new CompletionPopup();
    private final Source source;

    /**
     * Holds the edits for undoLast; clearForSend discards them so a sent draft cannot be undone
     * back into the composer.
     */
    private final UndoManager undo = new UndoManager();

    // Callbacks, because the owner decides what sending / history mean.
    private Runnable onSend = () -> {
    };
    private Supplier<String> historyPrev = () -> null;
    private Supplier<String> historyNext = () -> null;

    // Diagnostics.
    private long lastCompletionNanos;
    private int lastCompletionCount;

    public ComposerArea(Source source) {
        super(3, 40);
        this.source = source;
        TextAreas.apply(this);
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        popup.setOnPick(this::insertCandidate);

        getDocument().addUndoableEditListener(undo);
        // Any edit invalidates the popup; it was computed against different text.
        getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                popup.hide();
            }

            public void removeUpdate(DocumentEvent e) {
                popup.hide();
            }

            public void changedUpdate(DocumentEvent e) {
                popup.hide();
            }
        });
        // Moving the caret also hides the popup, because the replace range belongs to the old
        // caret position.
        addCaretListener(e -> popup.hide());

        installKeys();
    }

    // ------------------------------------------------------------------
    // Keys
    // ------------------------------------------------------------------

    private void installKeys() {
        InputMap im = getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap am = getActionMap();

        // Completion: Ctrl+Space and Tab.
        im.put(KeyStroke.getKeyStroke("control SPACE"), "naru-complete");
        // Bound in the focused map, so Tab requests completion instead of inserting a tab.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "naru-complete");
        am.put("naru-complete", action(this::requestCompletion));

        // Up/Down walk the draft first, and only fall through to sent history at
        // the first/last line.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "naru-prev");
        am.put("naru-prev", action(() -> {
            // An open popup takes Up and Down for its own selection before any caret or history
            // move.
            if (popup.isVisible()) {
                popup.moveSelection(false);
            } else if (onFirstLine()) {
                recall(historyPrev.get());
            } else {
                // If lineOfCaret fails it returns -1, which matches neither the first nor the last
                // line, so the key moves the caret.
                moveCaret("caret-up");
            }
        }));

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "naru-next");
        am.put("naru-next", action(() -> {
            if (popup.isVisible()) {
                popup.moveSelection(true);
            } else if (onLastLine()) {
                recall(historyNext.get());
            } else {
                moveCaret("caret-down");
            }
        }));

        // Enter: accept an open completion, otherwise send.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "naru-send");
        am.put("naru-send", action(() -> {
            if (popup.isVisible()) {
                acceptCompletion();
            } else {
                onSend.run();
            }
        }));

        // Shift+Enter inserts a newline.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "naru-newline");
        // Reuses the text area's own "insert-break" action, so Shift+Enter inserts a line break
        // the way plain Enter would without the custom binding.
        am.put("naru-newline", am.get("insert-break"));

        // Esc dismisses the popup and nothing else.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "naru-dismiss");
        am.put("naru-dismiss", action(() -> {
            if (popup.isVisible()) {
                popup.hide();
            }
        }));

        // Ctrl+Backspace (Cmd on macOS) removes the last edit.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, MAC ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK), "naru-undo");
        am.put("naru-undo", action(this::undoLast));
    }

    // ------------------------------------------------------------------
    // Completion
    // ------------------------------------------------------------------

    /** Asks the source for candidates at the caret and shows the popup. */
    public void requestCompletion() {
        long started = System.nanoTime();
        // Passes the whole document text and the caret offset. The timing covers only this call.
        NaruLineCompletion.Result r = source.complete(getText(), getCaretPosition());
        lastCompletionNanos = System.nanoTime() - started;
        // A null candidate list counts as 0.
        lastCompletionCount = r.candidates() == null ? 0 : r.candidates().size();
        // show hides the popup itself when there are no candidates.
        popup.show(this, caretRect(), r);
    }

    public void moveCompletionSelection(boolean down) {
        popup.moveSelection(down);
    }

    /** Inserts the highlighted candidate, replacing exactly the prefixed range. */
    public void acceptCompletion() {
        if (!popup.isVisible()) {
            return;
        }
        NaruLineCompletion.Candidate c = popup.selected();
        if (c != null) {
            insertCandidate(c);
        }
        // Hides even when nothing was selected, so Enter always closes the popup.
        popup.hide();
    }

    private void insertCandidate(NaruLineCompletion.Candidate c) {
        String text = getText();
        int start = popup.replaceStart();
        int end = popup.replaceEnd();
        // Hides before editing. replaceRange and setCaretPosition below would hide it again
        // through the listeners.
        popup.hide();
        // The range came from the text at request time. Unless 0 <= start <= end <= length holds,
        // nothing is inserted.
        if (start < 0 || end > text.length() || start > end) {
            return;
        }
        replaceRange(c.insert(), start, end);
        // The caret lands after the inserted text. For example, start 4 with an insert of "status"
        // leaves it at 10.
        setCaretPosition(start + c.insert().length());
    }

    // ------------------------------------------------------------------
    // History recall
    // ------------------------------------------------------------------

    private void recall(String value) {
        if (value == null) {
            return;
        }
        setText(value);
        // The caret goes to the end of the recalled text. A null from the history supplier leaves
        // the draft untouched.
        setCaretPosition(value.length());
    }

    private boolean onFirstLine() {
        return lineOfCaret() == 0;
    }

    private boolean onLastLine() {
        return lineOfCaret() == getLineCount() - 1;
    }

    private int lineOfCaret() {
        try {
            return getLineOfOffset(getCaretPosition());
        } catch (BadLocationException e) {
            return -1;
        }
    }

    /** Delegates to the base text component's own caret actions. */
    private void moveCaret(String actionName) {
        Action a = getActionMap().get(actionName);
        if (a != null) {
            // Calls the action with a null event.
            a.actionPerformed(null);
        }
    }

    // ------------------------------------------------------------------
    // Undo
    // ------------------------------------------------------------------

    /** Removes the last edit. */
    public void undoLast() {
        if (undo.canUndo()) {
            undo.undo();
        }
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    /** The caret's bounds in view coordinates, for anchoring the popup. */
    private Rectangle caretRect() {
        try {
            Rectangle r = modelToView(getCaretPosition());
            if (r != null) {
                return r;
            }
        } catch (BadLocationException | IllegalArgumentException e) {
            // fall through
        }
        // Fallback anchor at the origin. Its width of 240 makes the popup Math.max(300, 240+140) =
        // 380 px wide.
        return new Rectangle(0, 0, 240, getRowHeight());
    }

    private static AbstractAction action(Runnable body) {
        return new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                body.run();
            }
        };
    }

    // ------------------------------------------------------------------
    // Owner-facing state
    // ------------------------------------------------------------------

    public void setOnSend(Runnable onSend) {
        this.onSend = onSend;
    }

    public void setHistory(Supplier<String> prev, Supplier<String> next) {
        this.historyPrev = prev;
        this.historyNext = next;
    }

    public String composerText() {
        // Trimmed, so a whitespace-only draft is empty and doSend ignores it.
        return getText().trim();
    }

    public void clearForSend() {
        setText("");
        undo.discardAllEdits();
    }

    // ------------------------------------------------------------------
    // Diagnostics
    // ------------------------------------------------------------------

    public boolean isCompletionVisible() {
        return popup.isVisible();
    }

    public int completionCount() {
        return popup.candidateCount();
    }

    public String completionLabelAt(int i) {
        return popup.labelAt(i);
    }

    public String selectedCompletionLabel() {
        return popup.selectedLabel();
    }

    public String selectedCompletionInsert() {
        NaruLineCompletion.Candidate c = popup.selected();
        return c == null ? null : c.insert();
    }

    public long lastCompletionMicros() {
        // Integer division truncates: 1,999 ns reports as 1 µs.
        return lastCompletionNanos / 1000;
    }

    public int lastCompletionCount() {
        return lastCompletionCount;
    }
}
