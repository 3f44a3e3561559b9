// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NOptional;

/** Checks the syntax of expressions: numbers, quoted strings, names, calls, unary - ! and + - * / % ^ comparisons && || and c ? a : b. */
public final class NExprContext {
    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!=", "<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/", "%"}};
    private String s;
    private int i;

    NExprContext() {
    }

    /** Empty for a blank text; throws NIllegalArgumentException on a syntax error. */
    public synchronized NOptional<NExprNode> parse(String expression) {
        if (NBlankable.isBlank(expression)) {
            return NOptional.ofNamedEmpty("expression");
        }
        s = expression;
        i = 0;
        ternary();
        if (skip() < s.length()) {
            throw fail("unexpected '" + s.substring(i) + "'");
        }
        return NOptional.of(new NExprNode());
    }

    private void ternary() {
        binary(0);
        if (eat("?")) {
            ternary();
            expect(":");
            ternary();
        }
    }

    private void binary(int level) {
        if (level == LEVELS.length) {
            unary();
            return;
        }
        binary(level + 1);
        while (match(LEVELS[level])) {
            binary(level + 1);
        }
    }

    private void unary() {
        if (match(new String[]{"-", "!", "+"})) {
            unary();
            return;
        }
        primary();
        if (eat("^")) {
            unary();
        }
    }

    private void primary() {
        if (skip() >= s.length()) {
            throw fail("unexpected end");
        }
        char c = s.charAt(i);
        if (eat("(")) {
            ternary();
            expect(")");
            return;
        }
        if (c == '"' || c == '\'') {
            int end = s.indexOf(c, i + 1);
            if (end < 0) {
                throw fail("unterminated string");
            }
            i = end + 1;
            return;
        }
        int start = i;
        if (Character.isDigit(c) || c == '.') {
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.'
                    || ((s.charAt(i) == '-' || s.charAt(i) == '+') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E')))) {
                i++;
            }
            try {
                Double.parseDouble(s.substring(start, i));
                return;
            } catch (NumberFormatException e) {
                throw fail("bad number '" + s.substring(start, i) + "'");
            }
        }
        if (Character.isJavaIdentifierStart(c)) {
            while (i < s.length() && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            if (eat("(") && !eat(")")) {
                do {
                    ternary();
                } while (eat(","));
                expect(")");
            }
            return;
        }
        throw fail("unexpected '" + c + "'");
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private boolean match(String[] ops) {
        for (String op : ops) {
            if (eat(op)) {
                return true;
            }
        }
        return false;
    }

    private boolean eat(String token) {
        skip();
        if (s.startsWith(token, i)) {
            i += token.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!eat(token)) {
            throw fail("expected '" + token + "'");
        }
    }

    private NIllegalArgumentException fail(String what) {
        return new NIllegalArgumentException(NMsg.ofC("invalid expression at %s: %s", i, what));
    }
}
