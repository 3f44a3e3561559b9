package net.obnevex.naru.desktop.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * Every multi-line text area in the desktop is an {@link RSyntaxTextArea}, so
 * they all share the same look and the same behaviour (plain text, wrap, no
 * folding, no current-line highlight).
 *
 * <p>The standard RSyntaxTextArea configuration is applied here once instead of
 * being copied into each class.
 */
public final class TextAreas {

	private TextAreas() {
	}

	/** A read-only monospace area — the frames view, the tool-call detail. */
	public static RSyntaxTextArea readOnly() {
		// Zero rows and columns leave the size to the surrounding layout.
		RSyntaxTextArea area = monospace(0, 0);
		area.setEditable(false);
		return area;
	}

	/** Monospace, wrapping, no syntax highlighting — terminal-like output. */
	public static RSyntaxTextArea monospace(int rows, int columns) {
		RSyntaxTextArea area = plain(rows, columns);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		return area;
	}

	/** Wrapping, no syntax highlighting, with the shared configuration applied. */
	public static RSyntaxTextArea plain(int rows, int columns) {
		RSyntaxTextArea area = new RSyntaxTextArea(rows, columns);
		apply(area);
		return area;
	}

	/**
	 * Package-private so areas built elsewhere in this package can take the same settings. Colours
	 * set by a caller before this runs are overwritten when the look-and-feel provides them.
	 */
	static void apply(RSyntaxTextArea area) {
		area.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setCodeFoldingEnabled(false);
		area.setHighlightCurrentLine(false);
		area.setPaintTabLines(false);
		area.setAntiAliasingEnabled(true);
		area.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

		// take the colours from the active look-and-feel when it provides them
		Color bg = UIManager.getColor("TextArea.background");
		Color fg = UIManager.getColor("TextArea.foreground");
		// A look-and-feel without these keys returns null. The area then keeps RSyntaxTextArea's
		// own colours.
		if (bg != null) {
			area.setBackground(bg);
		}
		if (fg != null) {
			area.setForeground(fg);
		}
	}
}
