/*
 * Shows the session's permission policy as an ordered list, with a detail area for the selected
 * rule, and edits that policy through the PermissionsModel taken from the session. Each button
 * acts through the model and then selects the rule again by id. The pane is registered as a model
 * listener, and permissionsChanged rebuilds the list from model.rows() and keeps the selection by
 * id. The loading flag stops the default-effect combo from writing back while it is being synced
 * from the model. RuleDialog builds a new rule from a form, or returns null on cancel, and dispose
 * must be called to unregister the listener.
 */
package net.obnevex.naru.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActorKind;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruResourceType;
import net.obnevex.naru.api.access.NaruSubject;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.model.PermissionsModel;
import net.obnevex.naru.desktop.util.PermissionsText;
import net.obnevex.nuts.io.NPath;

/**
 * The desktop's view of the session's permission rules.
 * <p>
 * It shows the live policy: rule order is the decision order (first match wins), and the
 * default effect applies when no rule matches. Editing here changes that live policy
 * immediately; only <em>Save file</em> writes the project file, and only after asking.
 * Session rules are never written to the project file.
 */
public final class PermissionsPane extends JPanel implements PermissionsModel.Listener {

    /// Resource types offered in the rule dialog. The combo is editable, so this is a
    /// suggestion list and other values can be typed.
    private static final String[] RESOURCE_TYPES = {
        "*", "file", "dir", "url", "host", "tool", "directive", "model", "mcp-tool",
        "shell", "process", "env", "task", "session", "skill",
    };

    private final NaruSessionModel session;
    private final PermissionsModel model;
    /**
     * Filled from model.rows() in permissionsChanged, so a list index is the rule's position in
     * the policy; the renderer and the detail area show that index plus one as the order number.
     */
    private final DefaultListModel<PermissionsModel.Row> rows = new DefaultListModel<>();
    private final JList<PermissionsModel.Row> list = new JList<>(rows);
    private final JTextArea detail = TextAreas.readOnly();
    private final JLabel note = new JLabel(" ");
    private final JComboBox<String> defaultEffect = new JComboBox<>(new String[] {"allow", "deny"});
    private final JButton remove = new JButton("Remove");
    private final JButton edit = new JButton("Edit…");
    private final JButton up = new JButton("↑");
    private final JButton down = new JButton("↓");
    private final JButton toggle = new JButton("Disable");
    /**
     * True only while permissionsChanged sets the default-effect combo, because setSelectedItem
     * fires the combo's action listener and would otherwise push the same value back through
     * setDefaultEffect.
     */
    private boolean loading;

    public PermissionsPane(NaruSessionModel session) {
        super(new BorderLayout());
        this.session = session;
        this.model = session.permissions();

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RowRenderer());
        list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        list.addListSelectionListener(e -> showDetail());
        note.setFont(note.getFont().deriveFont(Font.PLAIN, 11f));
        note.setForeground(Color.GRAY);
        note.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

        // Two rows of five: one flow row would hide the last buttons in the side pane.
        JPanel bar = new JPanel(new GridLayout(0, 5, 4, 2));
        bar.add(new JLabel("Default"));
        defaultEffect.setToolTipText(
            "What happens when no rule matches — deny means fail closed");
        // Ignored while loading or when the model is not attached; updateButtons also disables the
        // combo when it is not attached.
        defaultEffect.addActionListener(e -> {
            if (!loading && model.isAttached()) {
                // parseEffect maps "deny" to DENY and any other text to ALLOW.
                model.setDefaultEffect(parseEffect((String) defaultEffect.getSelectedItem()));
            }
        });
        bar.add(defaultEffect);
        bar.add(new JButton(new AbstractAction("New…") {
            @Override public void actionPerformed(ActionEvent e) {
                createRule();
            }
        }));
        bar.add(edit);
        bar.add(remove);
        bar.add(up);
        bar.add(down);
        bar.add(toggle);
        bar.add(new JButton(new AbstractAction("Reload") {
            @Override public void actionPerformed(ActionEvent e) {
                reloadFile();
            }
        }));
        bar.add(new JButton(new AbstractAction("Save file") {
            @Override public void actionPerformed(ActionEvent e) {
                saveFile();
            }
        }));
        // Each of these acts on the selected row and returns at once if there is none;
        // updateButtons also disables them when nothing is selected.
        edit.addActionListener(e -> editSelected());
        remove.addActionListener(e -> removeSelected());
        up.addActionListener(e -> moveSelected(-1));
        down.addActionListener(e -> moveSelected(+1));
        toggle.addActionListener(e -> toggleSelected());

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
            new JScrollPane(list), new JScrollPane(detail));
        // Resize weight 0.55 gives the rule list 55% of any extra height and the detail area the
        // rest.
        split.setResizeWeight(0.55);
        add(bar, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(note, BorderLayout.SOUTH);

        // Registering and then calling permissionsChanged once fills the pane from the current
        // state; dispose removes the listener again.
        model.addListener(this);
        permissionsChanged();
    }

    @Override
    public void permissionsChanged() {
        // Rebuild the list from the model, keeping the selection by rule id.
        PermissionsModel.Row was = list.getSelectedValue();
        // The id is read before rows.clear(), because clearing the list model drops the selection;
        // selectRule restores it after the rebuild.
        String selectedId = was == null ? null : was.id();
        rows.clear();
        for (var r : model.rows()) {
            rows.addElement(r);
        }
        if (selectedId != null) {
            // If the rule is gone after the rebuild, nothing is selected and the check below
            // resets the detail area.
            selectRule(selectedId);
        }
        loading = true;
        // The lowercased enum name must equal a combo item, so ALLOW and DENY show as "allow" and
        // "deny".
        defaultEffect.setSelectedItem(model.defaultEffect().name().toLowerCase());
        loading = false;
        int n = rows.size();
        // Sums the blocks count over all rows; two rules that blocked 2 and 3 times give 5.
        long blocked = model.rows().stream().mapToLong(PermissionsModel.Row::blocks).sum();
        // The not-attached message wins over the others, then the empty policy. Otherwise, with 1
        // rule, 0 blocks and 7 decisions, it reads "1 rule · 0 blocked by a rule · 7 decisions".
        note.setText(!model.isAttached()
            ? "not attached — the session has no live policy yet (it binds when the session starts)"
            : n == 0 ? "no rules — every action falls through to the default"
            : n + " rule" + (n == 1 ? "" : "s") + " · " + blocked + " blocked by a rule · "
                + model.totalDecisions() + " decisions");
        updateButtons();
        // When a selection survived, selectRule has already refreshed the detail; this covers the
        // case where none did.
        if (list.getSelectedIndex() < 0) {
            showDetail();
        }
    }

    /**
     * Select the rule by id. Returns false when no such rule exists.
     */
    public boolean selectRule(String id) {
        if (id == null) {
            return false;
        }
        // A linear scan by id; the first row with an equal id is selected.
        for (int i = 0; i < rows.size(); i++) {
            if (id.equals(rows.get(i).id())) {
                list.setSelectedIndex(i);
                // ensureIndexIsVisible is only called when the list reports bounds for that cell.
                Rectangle r = list.getCellBounds(i, i);
                if (r != null) {
                    list.ensureIndexIsVisible(i);
                }
                // Called directly, so the detail is refreshed even when the selection listener
                // does not fire because the index did not change.
                showDetail();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no row is selected.
     */
    public String selectedRuleId() {
        PermissionsModel.Row r = list.getSelectedValue();
        return r == null ? null : r.id();
    }

    /**
     * Unregisters from the model; the pane adds itself in the constructor and nothing else removes
     * it.
     */
    public void dispose() {
        model.removeListener(this);
    }

    // --- actions ----------------------------------------------------------

    private void createRule() {
        NaruPermissionRule r = RuleDialog.edit(this, null, scopeOf(null));
        // A null result means the dialog was cancelled, so the policy is left unchanged.
        if (r == null) {
            return;
        }
        model.putRule(r);
        // A rule built with a blank id field has no id set by the form; selectRule returns false
        // on a null id and does nothing.
        selectRule(r.id());
    }

    private void editSelected() {
        PermissionsModel.Row row = list.getSelectedValue();
        if (row == null) {
            return;
        }
        // The dialog fills its form from the row's rule, but build creates a new rule object from
        // the form fields instead of modifying the original.
        NaruPermissionRule updated = RuleDialog.edit(this, row.rule(), row.rule().source());
        if (updated == null) {
            return;
        }
        model.putRule(updated);
        selectRule(updated.id());
    }

    private void removeSelected() {
        PermissionsModel.Row row = list.getSelectedValue();
        if (row == null) {
            return;
        }
        // The prompt repeats the rule's text from PermissionsText.describe, so the user sees
        // exactly what is about to be removed.
        int yes = JOptionPane.showConfirmDialog(this,
            "Remove " + row.id() + "?\n" + PermissionsText.describe(row.rule())
                + "\n\nThe change applies to the live policy immediately.",
            "Remove permission rule", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Only OK removes the rule; Cancel or closing the dialog leaves the policy as it was.
        if (yes == JOptionPane.OK_OPTION) {
            model.removeRule(row.id());
        }
    }

    private void moveSelected(int delta) {
        PermissionsModel.Row row = list.getSelectedValue();
        if (row == null) {
            return;
        }
        // delta is -1 for up and +1 for down; updateButtons disables the buttons at either end of
        // the list, and the rule is selected again after the rebuild.
        model.move(row.id(), delta);
        selectRule(row.id());
    }

    private void toggleSelected() {
        PermissionsModel.Row row = list.getSelectedValue();
        if (row == null) {
            return;
        }
        // Flips the enabled state read from the row's current rule, so the button label and the
        // action match.
        model.setEnabled(row.id(), !row.rule().enabled());
        selectRule(row.id());
    }

    private void reloadFile() {
        // Without a project store the model is asked to reload directly, and whatever message it
        // returns is shown in the note.
        if (model.projectStore() == null) {
            note.setText(model.reloadFromProject());
            return;
        }
        NPath file = model.projectFile();
        // With a store but no project file, nothing is reloaded.
        if (file == null) {
            note.setText("no project directory");
            return;
        }
        note.setText(model.reloadFromProject());
    }

    private void saveFile() {
        // Without a project store the save goes straight to the model with no confirmation, and
        // its message is shown.
        if (model.projectStore() == null) {
            note.setText(model.saveToProject());
            return;
        }
        NPath file = model.projectFile();
        if (file == null) {
            note.setText("no project directory");
            return;
        }
        // The project file is committed, so writing it asks first.
        int projectRules = 0;
        for (var r : model.rows()) {
            if ("perm:project".equals(r.rule().source())) {
                projectRules++;
            }
        }
        int yes = JOptionPane.showConfirmDialog(this,
            "Write " + projectRules + " project rule(s) to\n" + file
                + "\n\nThis replaces a file the project commits, so it is versioned with"
                + " the code. Session rules are never written here.",
            "Save project permissions", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Only OK writes the file; the model's returned message replaces the note.
        if (yes == JOptionPane.OK_OPTION) {
            note.setText(model.saveToProject());
        }
    }


    /**
     * Recomputes the button states from the current selection; it is called after every detail
     * refresh.
     */
    private void updateButtons() {
        PermissionsModel.Row row = list.getSelectedValue();
        boolean has = row != null;
        edit.setEnabled(has);
        remove.setEnabled(has);
        // Up needs a row above, and down needs a row below; with 3 rows and index 2 selected, down
        // is disabled.
        up.setEnabled(has && list.getSelectedIndex() > 0);
        down.setEnabled(has && list.getSelectedIndex() >= 0
            && list.getSelectedIndex() < rows.size() - 1);
        toggle.setEnabled(has);
        // With no selection the label falls to "Enable", but the button is disabled anyway.
        toggle.setText(has && row.rule().enabled() ? "Disable" : "Enable");
        defaultEffect.setEnabled(model.isAttached());
    }

    /**
     * Writes the selected rule's fields as aligned text, or a placeholder that tells an empty
     * policy apart from having no selection.
     */
    private void showDetail() {
        PermissionsModel.Row r = list.getSelectedValue();
        if (r == null) {
            detail.setText(rows.isEmpty()
                ? "No rules. The policy is empty, so every action falls through to the default effect."
                : "Select a rule to see its fields and how often it fired.");
            // The caret is reset to the top so a long detail text is shown from its first line.
            detail.setCaretPosition(0);
            updateButtons();
            return;
        }
        NaruPermissionRule x = r.rule();
        StringBuilder sb = new StringBuilder();
        sb.append("id          ").append(x.id()).append('\n');
        sb.append("effect      ").append(x.effect()).append('\n');
        // The position is one-based: index 0 of 4 rows shows "1 of 4".
        sb.append("position    ").append(list.getSelectedIndex() + 1).append(" of ").append(rows.size())
            .append("   (first match wins)\n");
        sb.append("enabled     ").append(x.enabled()).append('\n');
        // A null actor kind is shown as "(any)" and a null resource type as "*", matching how
        // RuleForm shows them.
        sb.append("actor kind  ").append(x.actorKind() == null ? "(any)" : x.actorKind()).append('\n');
        sb.append("type        ").append(x.resourceType() == null ? "*" : x.resourceType().id()).append('\n');
        sb.append("patterns    ").append(x.patterns()).append('\n');
        sb.append("actions     ").append(x.actions()).append('\n');
        sb.append("subjects    ").append(x.subjects()).append('\n');
        sb.append("source      ").append(x.source()).append('\n');
        sb.append("created     ").append(x.createdAt()).append('\n');
        // hits is the total fire count, and grants and blocks split it by outcome as the model
        // reports them.
        sb.append("fired       ").append(r.hits())
            .append(" time(s) · allowed ").append(r.grants())
            .append(" · blocked ").append(r.blocks()).append('\n');
        if (x.description() != null && !x.description().isBlank()) {
            sb.append("\n").append(x.description());
        }
        // Only rules whose source is exactly "perm:project" get the note about the project file.
        if ("perm:project".equals(x.source())) {
            sb.append("\n\nfrom the project file — editing changes the live policy now,"
                + " and .naru/permissions.tson only when you press Save file");
        }
        detail.setText(sb.toString());
        detail.setCaretPosition(0);
        updateButtons();
    }

    private static NaruAccessEffect parseEffect(String s) {
        // Trims and ignores case, so " Deny " gives DENY; null and any other text give ALLOW.
        return s != null && s.trim().equalsIgnoreCase("deny") ? NaruAccessEffect.DENY
            : NaruAccessEffect.ALLOW;
    }

    private static String scopeOf(String source) {
        // Only the exact string "perm:project" is kept; null or any other source gives
        // "perm:session".
        return "perm:project".equals(source) ? "perm:project" : "perm:session";
    }

    /// Effect colour, lightened on a dark list background; disabled rules are greyed.
    private static final class RowRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean selected, boolean hasFocus) {
            // The list only holds Row values, so the cast matches what rows contains.
            PermissionsModel.Row r = (PermissionsModel.Row) value;
            // The row is drawn as its one-based position and the described rule, for example "3. "
            // followed by the describe text.
            JLabel label = (JLabel) super.getListCellRendererComponent(list,
                (index + 1) + ". " + PermissionsText.describe(r.rule()), index, selected, hasFocus);
            label.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            label.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
            // Colours are set only on rows that are not selected, so a selected row keeps the look
            // and feel's selection colours.
            if (!selected) {
                Color base = r.rule().effect() == NaruAccessEffect.DENY
                    ? new Color(0xbe, 0x50, 0x46) : new Color(0x3c, 0x8c, 0x5a);
                label.setForeground(dark(list) ? lighten(base) : base);
                // A disabled rule is greyed, and this overrides the effect colour set just above.
                if (!r.rule().enabled()) {
                    label.setForeground(dark(list) ? Color.LIGHT_GRAY : Color.GRAY);
                }
            }
            return label;
        }

        private boolean dark(JList<?> list) {
            Color c = list.getBackground();
            // Dark means the RGB sum is below 384: a background of (43,43,43) sums to 129 and
            // counts as dark, while white sums to 765.
            return c.getRed() + c.getGreen() + c.getBlue() < 3 * 128;
        }

        private Color lighten(Color c) {
            // Adds 90 to each channel, capped at 255: the deny colour (190,80,70) becomes
            // (255,170,160), and the allow colour (60,140,90) becomes (150,230,180).
            return new Color(Math.min(255, c.getRed() + 90), Math.min(255, c.getGreen() + 90),
                Math.min(255, c.getBlue() + 90));
        }
    }

    /**
     * The rule editor. Labelled fields; blank patterns, actions and subjects mean
     * "any", and a blank type means "*".
     */
    static final class RuleDialog {

        /**
         * @return the built rule, or null on cancel
         */
        static NaruPermissionRule edit(Component parent, NaruPermissionRule base, String source) {
            boolean isNew = base == null;
            // A new rule starts from a default NaruPermissionRule, so the form shows that object's
            // values; isNew only picks the dialog title.
            NaruPermissionRule r = base == null ? new NaruPermissionRule() : base;
            RuleForm form = new RuleForm(r);
            int choice = JOptionPane.showConfirmDialog(parent, form.panel(),
                isNew ? "New permission rule" : "Edit " + r.id(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // The form is built only on OK; any other choice returns null, which callers treat as
            // cancel.
            return choice == JOptionPane.OK_OPTION ? form.build() : null;
        }

        /**
         * Holds one input per rule field, filled from a rule in the constructor and read back into
         * a new rule by build.
         */
        private static final class RuleForm {
            private final JTextArea id = new JTextArea(1, 22);
            private final JComboBox<String> effect = new JComboBox<>(new String[] {"deny", "allow"});
            /**
             * "(any)" stands for a null actor kind; the other entries are passed to
             * NaruActorKind.valueOf in build.
             */
            private final JComboBox<String> kind = new JComboBox<>(
                new String[] {"(any)", "USER", "AGENT", "SYSTEM"});
            /**
             * Made editable in the constructor, and build reads the editor text, so a typed value
             * counts even if it is not in RESOURCE_TYPES.
             */
            private final JComboBox<String> type = new JComboBox<>(RESOURCE_TYPES);
            private final JTextArea patterns = new JTextArea(2, 22);
            private final JTextArea actions = new JTextArea(1, 22);
            private final JTextArea subjects = new JTextArea(1, 22);
            private final JTextArea description = new JTextArea(2, 22);
            private final JCheckBox enabled = new JCheckBox("enabled", true);
            private final JComboBox<String> scope = new JComboBox<>(
                new String[] {"this session only", "project file (committed)"});

            RuleForm(NaruPermissionRule r) {
                id.setText(r.id() == null ? "" : r.id());
                effect.setSelectedItem(r.effect() == NaruAccessEffect.DENY ? "deny" : "allow");
                kind.setSelectedItem(r.actorKind() == null ? "(any)" : r.actorKind().name());
                type.setSelectedItem(r.resourceType() == null ? "*" : r.resourceType().id());
                type.setEditable(true);
                // Lists are shown comma-joined, which is the format split parses back in build.
                patterns.setText(String.join(",", r.patterns()));
                List<String> act = new ArrayList<>();
                for (NaruAction a : r.actions()) {
                    act.add(a.id());
                }
                actions.setText(String.join(",", act));
                List<String> sub = new ArrayList<>();
                for (NaruSubject s : r.subjects()) {
                    // Written as the subject's own text ("user:alice", or "*", "agent", "system"),
                    // which the subject field's parse step reads back in build.
                    sub.add(s.toString());
                }
                subjects.setText(String.join(",", sub));
                description.setText(r.description() == null ? "" : r.description());
                enabled.setSelected(r.enabled());
                // Index 1 is the project-file scope, used only for source "perm:project"; every
                // other source shows index 0, the session scope.
                scope.setSelectedItem("perm:project".equals(r.source())
                    ? scope.getItemAt(1) : scope.getItemAt(0));
            }

            JPanel panel() {
                JPanel p = new JPanel(new BorderLayout());
                JPanel grid = new JPanel(new GridBagLayout());
                GridBagConstraints c = new GridBagConstraints();
                c.anchor = GridBagConstraints.WEST;
                c.insets = new Insets(2, 4, 2, 4);
                // y is incremented after each call, so every field gets its own grid row in the
                // order listed.
                int y = 0;
                add(grid, c, y++, "id", id, "blank lets the engine assign one; it is how you address the rule later");
                add(grid, c, y++, "effect", effect, "allow or deny when this rule matches");
                add(grid, c, y++, "actor kind", kind, "who the rule applies to: a human, an agent, the runtime");
                add(grid, c, y++, "type", type, "file, dir, url, tool, directive, shell, model, * …");
                add(grid, c, y++, "patterns", patterns, "comma-separated globs, project-relative (src/**), blank = any");
                add(grid, c, y++, "actions", actions, "r,w,x,read,write,execute,call,delete,… blank = any");
                add(grid, c, y++, "subjects", subjects, "user:alice,group:devs,agent,* — blank = anyone");
                add(grid, c, y++, "description", description, "shown in the CLI and the transcript card");
                JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
                bottom.add(enabled);
                bottom.add(scope);
                p.add(grid, BorderLayout.NORTH);
                p.add(bottom, BorderLayout.SOUTH);
                return p;
            }

            /**
             * Reuses the shared constraints and changes only gridx and gridy, so each label goes
             * in column 0 and its field in column 1 of the same row. A JCheckBox is added bare;
             * any other field is wrapped in a scroll pane with no vertical bar.
             */
            private static void add(JPanel grid, GridBagConstraints c, int y, String label,
                                    JComponent field, String tip) {
                JLabel l = new JLabel(label);
                l.setFont(l.getFont().deriveFont(Font.PLAIN));
                field.setToolTipText(tip);
                c.gridx = 0;
                c.gridy = y;
                grid.add(l, c);
                c.gridx = 1;
                grid.add(field instanceof JCheckBox ? field : new JScrollPane(field,
                    JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), c);
            }

            NaruPermissionRule build() {
                // Always starts from a fresh rule and reassigns r after each setter, using the
                // value each setter returns.
                NaruPermissionRule r = new NaruPermissionRule();
                // A blank id field sets no id on the rule.
                if (!id.getText().isBlank()) {
                    r = r.id(id.getText().trim());
                }
                r = r.effect("deny".equals(effect.getSelectedItem())
                    ? NaruAccessEffect.DENY : NaruAccessEffect.ALLOW);
                String k = (String) kind.getSelectedItem();
                // valueOf only receives the fixed combo entries other than "(any)".
                r = r.actorKind(k == null || k.equals("(any)")
                    ? null : NaruActorKind.valueOf(k));
                // The editor item is read so that text typed into the editable combo is used;
                // blank or null becomes "*", and other text is trimmed.
                String t = (String) type.getEditor().getItem();
                r = r.resourceType(NaruResourceType.of(t == null || t.isBlank() ? "*" : t.trim()));
                r = r.patterns(split(patterns.getText()));
                List<NaruAction> acts = new ArrayList<>();
                for (String s : split(actions.getText())) {
                    // Each comma-separated piece goes through NaruAction.parse; an empty field
                    // gives an empty list, which the tooltip calls "any".
                    acts.add(NaruAction.parse(s));
                }
                r = r.actions(acts);
                List<NaruSubject> subs = new ArrayList<>();
                for (String s : split(subjects.getText())) {
                    subs.add(NaruSubject.parse(s));
                }
                r = r.subjects(subs);
                // A blank description is stored as null, and other text is trimmed.
                r = r.description(description.getText().isBlank() ? null : description.getText().trim());
                r = r.enabled(enabled.isSelected());
                // Index 1 of the scope combo gives "perm:project"; index 0 gives "perm:session".
                r = r.source(scope.getSelectedIndex() == 1
                    ? "perm:project" : "perm:session");
                return r;
            }

            private static List<String> split(String s) {
                // Splits on commas, trims each piece and drops empty ones: "a, ,b," gives [a, b],
                // and "" gives an empty list.
                List<String> out = new ArrayList<>();
                for (String p : s.split(",")) {
                    String t = p.trim();
                    if (!t.isEmpty()) {
                        out.add(t);
                    }
                }
                return out;
            }
        }

    }

    /** Later on the event thread, select the first rule and give the list keyboard focus. */
    public void focusFirstRule() {
        // Deferred on the event thread and checked inside the runnable, because rows may have
        // changed by the time it runs; selecting index 0 also fires the listener that fills the
        // detail area.
        SwingUtilities.invokeLater(() -> {
            if (!rows.isEmpty()) {
                list.setSelectedIndex(0);
                list.requestFocusInWindow();
            }
        });
    }
}
