/*
 * A tool that asks the user a question through the task's requestInput(), which parks the task
 * thread until the interaction answers. execute() builds the prompt with its choices numbered, and
 * complete() maps the reply back, turning a valid number into the matching choice. Both methods
 * parse the choices with the same choices() helper.
 */
package net.obnevex.naru.impl.tools;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.naru.api.model.NaruToolCall;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruInteractiveTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NText;

/**
 * {@code ask_user(question, choices)}: parks the task on the question, its choices numbered
 * ("1. red"), and answers with the user's reply (a choice number gives the choice).
 */
public class AskUserTool extends DefaultNaruTool implements NaruInteractiveTool {

    public AskUserTool() {
        super("ask_user");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain("Asks the user a question, optionally with choices, and returns the answer.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(name(), getDescription(task),
                NaruToolParameter.string("question", "The question to ask.", true).build(),
                NaruToolParameter.string("choices", "Answers to offer, one per line (optional).", false).build());
    }

    @Override
    public String execute(NaruToolCallContext context) {
        // A missing question is asked as "?".
        StringBuilder prompt = new StringBuilder(context.stringArg("question").orElse("?"));
        List<String> choices = choices(context.arguments().get("choices"));
        for (int i = 0; i < choices.size(); i++) {
            prompt.append('\n').append(i + 1).append(". ").append(choices.get(i));
        }
        // A cancelled request throws CancellationException from requestInput() through this tool.
        return complete(context.call(), context.task().requestInput(NMsg.ofP(prompt.toString())));
    }

    /** A choice number gives that choice; any other answer is returned as typed. */
    @Override
    public String complete(NaruToolCall call, String input) {
        // The choices are parsed again from the call's own arguments, so complete() needs only the
        // call and the input.
        List<String> choices = choices(call == null ? null : call.getArguments().get("choices"));
        String a = input == null ? "" : input.trim();
        try {
            // Example with choices red and green: "2" gives "green", while "5" and "blue" come
            // back as typed.
            int n = Integer.parseInt(a);
            if (n >= 1 && n <= choices.size()) {
                return choices.get(n - 1);
            }
        } catch (NumberFormatException ignored) {
            // free text
        }
        return a;
    }

    /** A list, or a text of lines or of comma-separated (possibly quoted, bracketed) items. */
    private static List<String> choices(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) {
            l.forEach(x -> out.add(String.valueOf(x).trim()));
        } else if (v != null) {
            String s = String.valueOf(v).trim();
            // Outer brackets are removed, so the text ["red", "blue"] gives red and blue.
            if (s.startsWith("[") && s.endsWith("]")) {
                s = s.substring(1, s.length() - 1);
            }
            // If there is any newline, only newlines split: "a, b\nc" gives "a, b" and "c".
            for (String x : s.split(s.contains("\n") ? "\n" : ",")) {
                x = x.trim();
                if (x.length() >= 2 && x.startsWith("\"") && x.endsWith("\"")) {
                    x = x.substring(1, x.length() - 1);
                }
                out.add(x);
            }
        }
        // Empty items are dropped, so the numbering runs over non-empty choices only.
        out.removeIf(String::isEmpty);
        return out;
    }
}
