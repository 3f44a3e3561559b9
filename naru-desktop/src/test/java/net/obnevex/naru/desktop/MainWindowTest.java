/*
 * These tests drive a real MainWindow through its own components on the Swing event thread. Each
 * test opens a window on a temporary project holding one file, registers the scripted provider
 * "script", and switches to it with a /model directive. It then clicks buttons, menu items and
 * list cells and sends keys, as a user would. Sessions and model turns run on other threads, so
 * tests wait with await, which polls a condition on the event thread. Modal dialogs block the call
 * that opens them, so answerDialog arms a helper thread before that call. Script hands out queued
 * replies in order and records every request it receives.
 */
package net.obnevex.naru.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruResourceType;
import net.obnevex.naru.api.access.NaruSubject;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruChunkKind;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelProtocol;
import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.model.NaruStreamChunk;
import net.obnevex.naru.api.model.NaruThinkingExtraction;
import net.obnevex.naru.api.model.NaruToolCall;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.model.ToolCallModel;
import net.obnevex.naru.desktop.model.TranscriptBlock;
import net.obnevex.naru.desktop.ui.ComposerArea;
import net.obnevex.naru.desktop.ui.PermissionsPane;
import net.obnevex.naru.desktop.ui.TaskPane;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

/**
 * The desktop's jobs, driven through the window's own buttons, menus and keys, with a scripted
 * model provider. Needs a display (xvfb-run); skipped when headless.
 */
class MainWindowTest {

    /**
     * JUnit gives each test a fresh directory. It serves as the opened project, and a saved
     * permission file lands under its .naru folder.
     */
    @TempDir
    Path dir;
    /**
     * Each model call blocks until a reply is queued here, so a test queues replies before, or
     * while, the turn that consumes them.
     */
    final Script model = new Script();
    MainWindow w;

    @BeforeEach
    void open() throws Exception {
        // The window must really be shown, because components are found through isShowing and
        // right clicks open popups.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Files.writeString(dir.resolve("alpha.txt"), "one\ntwo\n");
        edt(() -> {
            w = new MainWindow();
            w.setSize(1280, 800);
            w.setVisible(true);
            w.openProject(NPath.of(dir.toString()));
        });
        // Opening the project starts a session off the event thread. The provider can be
        // registered, and a directive typed, only once the session exists and waits for input.
        await(() -> w.session() != null && w.session().canAcceptInput(), "the session never asked for input");
        w.session().session().registry().registerModelProvider(model);
        type("/model use script:m");
        // Waiting for the directive's output means every test starts with script:m as its model.
        await(() -> text().contains("model script:m"), "no /model use output");
    }

    @AfterEach
    void close() throws Exception {
        // w is still null when the display assumption skipped the test in open().
        if (w != null) {
            edt(() -> {
                // Each click closes the selected session, and the loop runs until none is left, so
                // every session is ended before the window goes.
                while (w.session() != null) {
                    menu(w, "Close session").doClick();
                }
                w.dispose();
            });
        }
    }

    @Test
    void startsWithAndWithoutProjectAndManagesSessions() throws Exception {
        Path other = Files.createDirectories(dir.resolve("other"));
        // launch starts a second application window through NaruDesktop.main and returns only a
        // newly shown window, so w is never picked up here.
        MainWindow d = launch("--project", other.toString());
        await(() -> d.session() != null && d.session().isRunning(), "no session from --project");
        // Without arguments, the window opens with no session and shows the "No session" label.
        MainWindow none = launch();
        edt(() -> {
            assertEquals(other.toString(), d.session().projectDir().toString());
            assertNull(none.session());
            find(none, JLabel.class, l -> "No session".equals(l.getText()));
            none.dispose();
            menu(d, "New session\u2026").doClick();
        });
        // New session adds an entry to the session list and names it in a label; the same holds
        // for the + button below.
        await(() -> sessions(d).getModel().getSize() == 2 && label(d, "Session 2"), "File > New session");
        edt(() -> find(d, AbstractButton.class, b -> "+".equals(b.getText())).doClick());
        await(() -> sessions(d).getModel().getSize() == 3 && label(d, "Session 3"), "the + button");
        NaruSessionModel third = d.session();
        // Selecting the first row switches back to Session 1, whose project is the --project
        // directory.
        edt(() -> sessions(d).setSelectedIndex(0));
        edt(() -> {
            assertTrue(label(d, "Session 1"));
            assertEquals(other.toString(), d.session().projectDir().toString());
            // Closing Session 1 leaves two sessions with Session 2 selected. Two more closes empty
            // the window, and the third session, held in a variable, is no longer running.
            menu(d, "Close session").doClick();
            assertEquals(2, sessions(d).getModel().getSize());
            assertTrue(label(d, "Session 2"));
            sessions(d).setSelectedIndex(1);
            assertEquals(third, d.session());
            menu(d, "Close session").doClick();
            menu(d, "Close session").doClick();
            assertNull(d.session());
            assertTrue(label(d, "No session"));
            assertFalse(third.isRunning());
            d.dispose();
        });
    }

    @Test
    void aPromptStreamsIntoConversationAndSessionLog() throws Exception {
        // Three replies serve two prompts. "hi" takes the first answer. "read alpha.txt" takes the
        // file_read call, then the answer given after the tool result.
        model.replies.add(answer("Hello there, user"));
        model.replies.add(call("file_read", Map.of("path", "alpha.txt")));
        model.replies.add(answer("read it"));
        // The line is written with a null mode. The test later expects it in the Session log list.
        w.host().write(null, NMsg.ofC("a line with no mode"));
        type("hi");
        await(() -> text().contains("Hello there, user"), "no answer");
        type("read alpha.txt");
        await(() -> text().contains("read it"), "no second answer");
        edt(() -> {
            JList<TranscriptBlock> conversation = transcript();
            assertTrue(rows(conversation).stream().anyMatch(b -> b.text().contains("Hello there, user")));
            // Tool-call rows stay out of the Conversation until its Verbose toggle is clicked.
            assertFalse(rows(conversation).stream().anyMatch(b -> b.text().startsWith("tool calls:")));
            find(w, AbstractButton.class, b -> b.isShowing() && "Verbose".equals(b.getText())).doClick();
            assertTrue(rows(conversation).stream().anyMatch(b -> b.text().startsWith("tool calls:")));
            w.selectSideTab("Session log");
            AbstractButton logVerbose = find(w, AbstractButton.class, b -> b.isShowing() && "Verbose".equals(b.getText()));
            assertTrue(logVerbose.isSelected());
            // The log list is found as the showing list whose first row is a TranscriptBlock, the
            // same test that transcript() uses for the Conversation.
            JList<?> log = find(w, JList.class, l -> l.isShowing() && l.getModel().getSize() > 0
                    && l.getModel().getElementAt(0) instanceof TranscriptBlock);
            assertTrue(rows(log).stream().anyMatch(b -> ((TranscriptBlock) b).text().contains("a line with no mode")));
            w.selectSideTab("Conversation");
            // A left click on a tool card collapses it. The smaller cell bounds show the list
            // measured the row again.
            int card = indexOf(conversation, TranscriptBlock::isToolCard);
            int tall = conversation.getCellBounds(card, card).height;
            click(conversation, card, MouseEvent.BUTTON1);
            assertTrue(rows(conversation).get(card).isCollapsed());
            assertTrue(conversation.getCellBounds(card, card).height < tall);
            int history = rows(conversation).size();
            // A line of only spaces is not sent. Enter leaves both the row count and the composer
            // text as they were.
            composer().setText("   ");
            key(composer(), KeyEvent.VK_ENTER, 0);
            assertEquals(history, rows(conversation).size());
            assertEquals("   ", composer().getText());
        });
    }

    @Test
    void directivesTypedInTheComposerShowTheirOutput() throws Exception {
        // No replies are queued: a directive reaching the model would block in Script forever, so
        // the awaited outputs come from the session itself.
        type("/permission add deny-beta --type=file --pattern=beta.txt --actions=r --effect=deny");
        await(() -> text().contains("rule added: deny-beta"), "no /permission output");
        type("/llamacpp status");
        await(() -> text().contains("=== llama.cpp Status ==="), "no /llamacpp output");
        // row gives null for an unknown id, so a non-null result means the rule reached the
        // session's permissions.
        edt(() -> assertTrue(w.session().permissions().row("deny-beta") != null));
    }

    @Test
    void composerCompletesAndRecallsHistory() throws Exception {
        // Sending this line gives Up below a history entry to recall.
        type("/model use script:m");
        await(() -> composer().isEnabled(), "the composer stays disabled");
        edt(() -> {
            ComposerArea a = composer();
            a.setText("/mo");
            a.setCaretPosition(3);
            // Ctrl+Space opens completion for the text before the caret, and Enter accepts the
            // first entry, so "/mo" becomes "/model".
            key(a, KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK);
            assertTrue(a.isCompletionVisible());
            assertTrue(a.completionLabelAt(0).startsWith("/model"));
            key(a, KeyEvent.VK_ENTER, 0);
            assertEquals("/model", a.getText());
            a.setText("/llam");
            // Tab also opens completion, and the following Enter accepts "/llamacpp".
            key(a, KeyEvent.VK_TAB, 0);
            key(a, KeyEvent.VK_ENTER, 0);
            assertEquals("/llamacpp", a.getText());
            a.setText("");
            // The last line sent was "/model use script:m". Up from an empty composer recalls it,
            // and Down returns to the empty draft.
            key(a, KeyEvent.VK_UP, 0);
            assertEquals("/model use script:m", a.getText());
            key(a, KeyEvent.VK_DOWN, 0);
            assertEquals("", a.getText());
            a.setText("one");
            // Shift+Enter inserts a newline instead of sending.
            key(a, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
            assertEquals("one\n", a.getText());
        });
    }

    @Test
    void askUserOffersChoicesAndCancel() throws Exception {
        // The ask_user call makes the task wait for the user. Its two choices become buttons
        // numbered from 1, so blue is labelled "2. blue".
        model.replies.add(call("ask_user", Map.of("question", "Which colour?", "choices", List.of("red", "blue"))));
        model.replies.add(answer("blue it is"));
        type("ask me");
        await(() -> find(w, JLabel.class, l -> String.valueOf(l.getText()).contains("Which colour?")).isShowing(), "no question");
        edt(() -> {
            w.selectSideTab("Task tools");
            calls().setSelectedIndex(0);
            find(w, AbstractButton.class, b -> "2. blue".equals(b.getText())).doClick();
        });
        await(() -> text().contains("blue it is"), "the choice did not resume the task");
        // After the turn resumes, the call row must still be selected, and its detail text must
        // report OK.
        await(() -> calls().getSelectedIndex() == 0 && showingText("ask_user").contains("OK"), "the call lost its selection");
        // The picked choice goes back to the model as the last message of the newest request.
        assertEquals("blue", last(model.requests.get(model.requests.size() - 1)));
        model.replies.add(call("ask_user", Map.of("question", "Again?", "choices", List.of("yes", "no"))));
        type("ask again");
        await(() -> find(w, AbstractButton.class, b -> "1. yes".equals(b.getText())).isShowing(), "no second question");
        // Cancel on the second question ends the task's wait. The awaited text and input readiness
        // show the session is free again.
        edt(() -> find(w, AbstractButton.class, b -> "Cancel".equals(b.getText())).doClick());
        await(() -> text().contains("cancelled from the desktop") && w.session().canAcceptInput(), "cancel");
    }

    @Test
    void aDeniedToolCallJumpsToItsRule() throws Exception {
        // The deny rule is put in place before the prompt, so the file_read call is refused and
        // the tool card is linked to it.
        edt(() -> w.session().permissions().putRule(new NaruPermissionRule().id("deny-alpha").effect(NaruAccessEffect.DENY)
                .resourceType(NaruResourceType.FILE).patterns("alpha.txt").actions(NaruAction.READ)));
        model.replies.add(call("file_read", Map.of("path", "alpha.txt")));
        model.replies.add(answer("refused"));
        type("read alpha.txt");
        await(() -> text().contains("refused"), "no answer");
        edt(() -> {
            JList<TranscriptBlock> conversation = transcript();
            // A right click sets the popup-trigger flag on the press, which opens the card's
            // context menu.
            click(conversation, indexOf(conversation, TranscriptBlock::isToolCard), MouseEvent.BUTTON3);
            // The open popup is read as the first element of the menu selection path.
            JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
            JMenuItem item = (JMenuItem) menu.getComponent(0);
            assertEquals("Open rule deny-alpha in Permissions", item.getText());
            item.doClick();
            assertEquals("deny-alpha", w.selectedPermissionRule());
            assertTrue(w.selectedSideComponent() instanceof PermissionsPane);
            w.selectSideTab("Task tools");
            JList<?> calls = calls();
            // The refused call shows as FAILED in Task tools, and its "Rule deny-alpha…" button
            // selects the same rule.
            assertTrue(calls.getModel().getElementAt(0).toString().contains("FAILED"));
            calls.setSelectedIndex(0);
            find(w, AbstractButton.class, b -> "Rule deny-alpha\u2026".equals(b.getText())).doClick();
            assertEquals("deny-alpha", w.selectedPermissionRule());
        });
    }

    @Test
    void permissionsTabEditsThePolicyAndTheProjectFile() throws Exception {
        edt(() -> w.openPermissions(null));
        // Text areas are filled by their order in the dialog. The two-item combo chooses the
        // committed project file as the rule's place.
        answerDialog(d -> {
            List<JTextArea> f = all(d, JTextArea.class);
            f.get(0).setText("allow-alpha");
            f.get(1).setText("alpha.txt");
            f.get(3).setText("*");
            find(d, JComboBox.class, c -> c.getItemCount() == 2 && "project file (committed)".equals(c.getItemAt(1))).setSelectedIndex(1);
        }, "OK");
        // doClick opens the modal dialog inside invokeAndWait, so this call returns only after the
        // answer thread presses OK.
        click("New\u2026");
        edt(() -> assertEquals("allow-alpha", w.selectedPermissionRule()));
        answerDialog(d -> all(d, JTextArea.class).get(4).setText("edited"), "OK");
        click("Edit\u2026");
        edt(() -> {
            NaruPermissionRule r = w.session().permissions().row("allow-alpha").rule();
            assertEquals("edited", r.description());
            // No subject was entered, so the rule holds for any subject.
            assertEquals(List.of(NaruSubject.any()), List.copyOf(r.subjects()));
            // The new rule is last. With 5 rows, at is 4; the up arrow moves it to index 3, and
            // the pane reads "position    4 of 5", one-based.
            int at = w.session().permissions().rows().size() - 1;
            find(w, AbstractButton.class, b -> b.isShowing() && "\u2191".equals(b.getText())).doClick();
            assertEquals("allow-alpha", w.session().permissions().rows().get(at - 1).id());
            assertTrue(showingText("position    ").contains("position    " + at + " of "));
            find(w, AbstractButton.class, b -> b.isShowing() && "Disable".equals(b.getText())).doClick();
            assertFalse(w.session().permissions().row("allow-alpha").rule().enabled());
            // Picking deny in the default-effect combo sets the policy's default effect at once.
            find(w, JComboBox.class, c -> c.isShowing() && "deny".equals(c.getItemAt(1))).setSelectedItem("deny");
            assertEquals(NaruAccessEffect.DENY, w.session().permissions().defaultEffect());
        });
        // Save file opens a modal dialog, which is closed with OK without filling in anything.
        answerDialog(d -> { }, "OK");
        click("Save file");
        Path file = dir.resolve(".naru/permissions.tson");
        String saved = Files.readString(file);
        assertTrue(saved.contains("allow-alpha") && saved.contains("enabled: false"), saved);
        // The file is changed on disk before Reload, so the enabled rule can only come from the
        // file being read back.
        Files.writeString(file, saved.replace("enabled: false", "enabled: true"));
        click("Reload");
        edt(() -> assertTrue(w.session().permissions().row("allow-alpha").rule().enabled()));
        // openPermissions with an id selects that rule, so Remove acts on allow-alpha after its
        // dialog is confirmed.
        edt(() -> w.openPermissions("allow-alpha"));
        answerDialog(d -> { }, "OK");
        click("Remove");
        edt(() -> assertNull(w.session().permissions().row("allow-alpha")));
    }

    @Test
    void taskListActsOnTheSelectedTask() throws Exception {
        NaruSession s = w.session().session();
        // No reply is queued for the worker, so its model call waits in Script's take and keeps
        // the task RUNNING for the whole test.
        NaruTask worker = s.newTask(NaruTaskSpec.of().name("worker").statements("work"));
        worker.setModel(new NaruModelConfig("script", "m"));
        worker.unhold();
        await(() -> worker.status() == NaruTaskStatus.RUNNING, "the worker never ran");
        TaskPane tasks = find(w, TaskPane.class, t -> true);
        await(() -> tasks.selectTask(worker.id()), "no worker row");
        // A new child of the first task takes a row ahead of the worker, giving three rows. The
        // detail header shows the worker is still selected.
        s.newTask(NaruTaskSpec.of().name("ahead").parentId(w.session().tasks().get(0).id()));
        await(() -> tasks.taskCount() == 3, "no row ahead of the worker");
        edt(() -> assertTrue(tasks.detailText().startsWith("Task #" + worker.id() + " \u00b7 worker"), tasks.detailText()));
        click("Hold");
        // holdButtonState joins the button's label and its enabled state, so the button flips
        // between Hold and Resume.
        await(() -> tasks.holdButtonState().equals("Resume/enabled") && tasks.detailText().contains("held"), "hold");
        click("Resume");
        await(() -> tasks.holdButtonState().equals("Hold/enabled"), "resume");
        click("Foreground");
        await(() -> w.session().foregroundTaskId() == worker.id(), "foreground");
        click("Background");
        await(() -> w.session().foregroundTaskId() != worker.id(), "background");
        click("Interrupt");
        await(() -> worker.isInterruptRequested() && tasks.detailText().contains("interrupt-requested"), "interrupt");
        click("Kill");
        await(() -> worker.status() == NaruTaskStatus.KILLED && tasks.detailText().contains("KILLED"), "kill");
        // Even after the kill, the selection and its detail stay on the worker.
        edt(() -> assertTrue(tasks.detailText().startsWith("Task #" + worker.id() + " \u00b7 worker")));
    }

    @Test
    void inspectWorkspaceAndStatusBarShowTheSession() throws Exception {
        // A line of over 100,000 characters with CRLF endings goes through the workspace viewer's
        // highlighting below.
        Files.writeString(dir.resolve("crlf.java"), "one\r\nint a = \"" + "x".repeat(100_000) + "\";\r\n");
        TaskPane tasks = find(w, TaskPane.class, t -> true);
        NaruTask conversation = w.session().pendingRequest().task();
        // The conversation task waits on input between turns; this condition is checked both
        // before and after the turn.
        Callable<Boolean> waits = () -> tasks.selectTask(conversation.id())
                && w.session().tasks().get(0).status() == NaruTaskStatus.BLOCKED_ON_INPUT;
        await(waits, "the conversation row never waits");
        type("count me");
        // Until a reply is queued, the model call waits in take, so the task is caught RUNNING in
        // between.
        await(() -> !model.requests.isEmpty(), "no model call");
        edt(() -> assertTrue(tasks.detailText().contains("RUNNING"), tasks.detailText()));
        model.replies.add(answer("counted"));
        // answer() reports 10 tokens in and 5 out, and the status bar shows those counts once the
        // reply is used.
        await(() -> find(w, JLabel.class, l -> "tokens 10 in \u00b7 5 out".equals(l.getText())) != null
                && find(w, JLabel.class, l -> "model script:m".equals(l.getText())) != null, "status bar");
        await(waits, "the turn never ended");
        // The task's model is changed outside the window, and the detail pane must pick up the new
        // model line.
        conversation.setModel(new NaruModelConfig("script", "other"));
        await(() -> tasks.detailText().contains("model script:other"), "the detail's model line stays stale");
        NaruSession s = w.session().session();
        // The routine gets one line, which the Routines tab later shows when its row is selected.
        s.routine("daily", conversation, true).get().appendLine("/print hi");
        NaruTask other = s.newTask(NaruTaskSpec.of().name("other"));
        await(() -> tasks.selectTask(other.id()), "no second task");
        edt(() -> {
            tab("Inspect");
            assertTrue(showingText("Task #" + other.id() + "\nMode:").contains("History messages:"));
            tab("Budget \u00b7 session");
            assertTrue(showingText("tokens 10 in").contains("5 out"));
            tab("Workspace");
            JTree tree = find(w, JTree.class, t -> t.isShowing());
            Object root = tree.getModel().getRoot();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < tree.getModel().getChildCount(root); i++) {
                names.add(Path.of(tree.getModel().getChild(root, i).toString()).getFileName().toString());
            }
            assertTrue(names.contains("alpha.txt"), names.toString());
            // Row 0 is the tree's root, so the child at index i sits at row i + 1.
            tree.setSelectionRow(names.indexOf("crlf.java") + 1);
            // in the document the CR is gone, so the keyword "int" starts at 4
            StyledDocument doc = find(w, JTextPane.class, p -> p.isShowing()).getStyledDocument();
            // Bold is the keyword styling checked at that offset.
            assertTrue(StyleConstants.isBold(doc.getCharacterElement(4).getAttributes()));
            tab("Routines");
            JList<?> routines = find(w, JList.class, l -> l.isShowing() && l.getModel().getSize() == 1
                    && "daily".equals(l.getModel().getElementAt(0)));
            routines.setSelectedIndex(0);
            assertEquals("/print hi", showingText("/print").trim());
            tab("Changes");
        });
        // The Changes tab fills in later, so its message is awaited outside the event-thread
        // block.
        await(() -> showingText("Git diff unavailable") != null, "no git diff result");
    }

    // ---- driving the window ----

    static <T> T edt(Callable<T> body) throws Exception {
        // One-element arrays carry the result and any failure out of the lambda that runs on the
        // event thread.
        Object[] out = new Object[1];
        Throwable[] err = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                out[0] = body.call();
            } catch (Throwable e) {
                err[0] = e;
            }
        });
        // Errors, which include assertion failures, are rethrown as they are, so a failed
        // assertion on the event thread fails the test directly.
        if (err[0] instanceof Error e) {
            throw e;
        }
        if (err[0] != null) {
            throw (Exception) err[0];
        }
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    static void edt(Runnable body) throws Exception {
        edt(() -> {
            body.run();
            return null;
        });
    }

    /**
     * Assertion errors and runtime exceptions from the condition mean "not yet", for example find
     * failing while a component is missing. The condition is retried every 50 ms for 20 s, then
     * fails with what.
     */
    static void await(Callable<Boolean> onEdt, String what) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(edt(onEdt))) {
                    return;
                }
            } catch (AssertionError | RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    /** Types a line into the composer and presses Enter. */
    void type(String line) throws Exception {
        // Waiting first lets a test type right after an earlier prompt without checking whether
        // the composer is ready.
        await(() -> composer().isEnabled(), "the composer stays disabled");
        edt(() -> {
            composer().setText(line);
            key(composer(), KeyEvent.VK_ENTER, 0);
        });
    }

    void tab(String title) {
        // Only a showing tabbed pane that has the title matches, so this must run on the event
        // thread after the right side tab is showing.
        JTabbedPane t = find(w, JTabbedPane.class, x -> x.isShowing() && x.indexOfTab(title) >= 0);
        t.setSelectedIndex(t.indexOfTab(title));
    }

    void click(String button) throws Exception {
        // The first showing button with this exact text, in component order, is clicked.
        edt(() -> find(w, AbstractButton.class, b -> b.isShowing() && button.equals(b.getText())).doClick());
    }

    /** Answers the next modal dialog from another thread: fills it, then presses the button. */
    static void answerDialog(Consumer<JDialog> fill, String button) {
        // This thread looks for the dialog because the test thread is blocked in the invokeAndWait
        // that opened it.
        Thread t = new Thread(() -> {
            try {
                JDialog d = await2(() -> {
                    for (Window x : Window.getWindows()) {
                        if (x instanceof JDialog j && j.isShowing()) {
                            return j;
                        }
                    }
                    return null;
                });
                edt(() -> {
                    fill.accept(d);
                    // This call still runs while the dialog is open, because a modal dialog keeps
                    // the event queue moving.
                    find(d, AbstractButton.class, b -> button.equals(b.getText())).doClick();
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // As a daemon, a thread still waiting for a dialog does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Polls every 25 ms, 400 times, which is about 10 s. Unlike await, an exception from the body
     * is thrown at once.
     */
    static <T> T await2(Callable<T> onEdt) throws Exception {
        for (int i = 0; i < 400; i++) {
            T t = edt(onEdt);
            if (t != null) {
                return t;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no dialog");
    }

    static void key(Component c, int code, int modifiers) {
        // Only KEY_PRESSED is sent, with no character, so key bindings act but no text is typed
        // into the component.
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code,
                KeyEvent.CHAR_UNDEFINED));
    }

    static void click(JList<?> list, int row, int button) {
        // Press, release and click land 10 and 5 pixels inside the row. The popup-trigger flag is
        // set only on a right-button press.
        Rectangle r = list.getCellBounds(row, row);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(),
                    button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
                    r.x + 10, r.y + 5, 1, button == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED, button));
        }
    }

    static MainWindow launch(String... args) throws Exception {
        // Windows that existed before main ran are skipped, so only the window it creates can be
        // returned.
        List<Frame> before = List.of(Frame.getFrames());
        NaruDesktop.main(args);
        return await2(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof MainWindow m && !before.contains(m) && m.isShowing()) {
                    return m;
                }
            }
            return null;
        });
    }

    /**
     * The walk is depth-first with each parent before its children, which decides which match find
     * returns first.
     */
    static <T> List<T> all(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
            if (c instanceof Container k) {
                out.addAll(all(k, type));
            }
        }
        return out;
    }

    static <T> T find(Container root, Class<T> type, Predicate<T> p) {
        return all(root, type).stream().filter(p).findFirst().orElseThrow(() -> new AssertionError("no " + type.getSimpleName()));
    }

    static JMenuItem menu(MainWindow m, String text) {
        // Menu items sit in each menu's popup rather than among its child components, so they are
        // read with getItem. A null item, such as a separator, is skipped.
        for (JMenu menu : all(m, JMenu.class)) {
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
                    return menu.getItem(i);
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    static JList<?> sessions(MainWindow m) {
        // The session list is recognised by a first row whose text starts with "Session ".
        return find(m, JList.class, l -> l.getModel().getSize() > 0 && l.getModel().getElementAt(0).toString().startsWith("Session "));
    }

    static boolean label(MainWindow m, String text) {
        return all(m, JLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
    }

    ComposerArea composer() {
        return find(w, ComposerArea.class, a -> true);
    }

    /** The Conversation pane's rows. */
    @SuppressWarnings("unchecked")
    JList<TranscriptBlock> transcript() {
        // Only a showing list matches, so the Conversation tab is selected first.
        w.selectSideTab("Conversation");
        return find(w, JList.class, l -> l.isShowing() && l.getModel().getSize() > 0
                && l.getModel().getElementAt(0) instanceof TranscriptBlock);
    }

    static <T> List<T> rows(JList<T> list) {
        List<T> out = new ArrayList<>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            out.add(list.getModel().getElementAt(i));
        }
        return out;
    }

    static <T> int indexOf(JList<T> list, Predicate<T> p) {
        List<T> r = rows(list);
        for (int i = 0; i < r.size(); i++) {
            if (p.test(r.get(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    /** The Task tools list, holding one call. */
    JList<?> calls() {
        // Matches only while the list holds exactly one call row.
        return find(w, JList.class, l -> l.isShowing() && l.getModel().getSize() == 1
                && l.getModel().getElementAt(0) instanceof ToolCallModel.Row);
    }

    /** The whole transcript as text. */
    String text() {
        // Reads the session's transcript model rather than the list, so it can be polled without
        // selecting a tab.
        return String.join("\n", w.session().transcript().blocks().stream().map(TranscriptBlock::text).toList());
    }

    /** The text of the showing text area that contains {@code part}. */
    String showingText(String part) {
        // If no showing text area contains part, find throws an AssertionError, which await treats
        // as "not yet".
        return find(w, JTextArea.class, a -> a.isShowing() && a.getText().contains(part)).getText();
    }

    static String last(NaruModelRequest r) {
        return r.messages().get(r.messages().size() - 1).getContent();
    }

    static NaruModelResponse answer(String text) {
        // The fixed counts are 10 in and 5 out, the figures the status bar test expects.
        return new NaruModelResponse(text, null, null, 10, 5, 0, 0);
    }

    static NaruModelResponse call(String tool, Map<String, Object> args) {
        // Every call uses the id c1 and has no content, so Script streams nothing for it.
        return new NaruModelResponse(null, null, List.of(new NaruToolCall("c1", tool, args)), 0, 0, 0, 0);
    }

    record Chunk(NaruChunkKind kind, String text, int index, String provider, NaruThinkingExtraction extraction,
                 boolean complete) implements NaruStreamChunk {
    }

    /** Answers each call with the next reply, waiting for one; an answer streams in two chunks. */
    static final class Script implements NaruModelProvider {
        final BlockingQueue<NaruModelResponse> replies = new LinkedBlockingQueue<>();
        /**
         * Requests are added on the model's thread and read on the test thread, hence a
         * copy-on-write list.
         */
        final List<NaruModelRequest> requests = new CopyOnWriteArrayList<>();

        @Override
        public String name() {
            return "script";
        }

        @Override
        public NaruModelProtocol createProtocol(NaruModelConfig config, NaruSession s) {
            return (request, handler) -> {
                requests.add(request);
                NaruModelResponse r;
                try {
                    // Blocks until the test queues a reply; an interrupt turns into an
                    // IllegalStateException.
                    r = replies.take();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("interrupted", e);
                }
                String c = r.content();
                if (c != null && handler != null) {
                    // The content is split at half its length. "Hello there, user" has 17
                    // characters, giving "Hello th" as chunk 0 and "ere, user" as chunk 1, which
                    // alone is marked complete.
                    handler.onChunk(new Chunk(NaruChunkKind.ANSWER, c.substring(0, c.length() / 2), 0, "script", null, false));
                    handler.onChunk(new Chunk(NaruChunkKind.ANSWER, c.substring(c.length() / 2), 1, "script", null, true));
                }
                return r;
            };
        }
    }
}
