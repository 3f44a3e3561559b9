// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NOptional;

/** Parses arithmetic/logical expressions: numbers, quoted strings, names, calls, unary - ! and + - * / % ^ comparisons && || and c ? a : b. */
public final class NExprContext {
    final Map<String, Object> constants;
    final Map<String, Function<double[], Object>> functions;
    final List<NExprVarResolver> vars;
    private String s;
    private int i;

    NExprContext(Map<String, Object> constants, Map<String, Function<double[], Object>> functions, List<NExprVarResolver> vars) {
        this.constants = constants;
        this.functions = functions;
        this.vars = vars;
    }

    /** Empty for a blank text; throws NIllegalArgumentException on a syntax error. */
    public synchronized NOptional<NExprNode> parse(String expression) {
        if (NBlankable.isBlank(expression)) {
            return NOptional.ofNamedEmpty("expression");
        }
        s = expression;
        i = 0;
        NExprNode n = ternary();
        if (skip() < s.length()) {
            throw fail("unexpected '" + s.substring(i) + "'");
        }
        return NOptional.of(n);
    }

    public NOptional<Object> evaluate(String expression) {
        return parse(expression).map(n -> n.eval(this));
    }

    private NExprNode ternary() {
        NExprNode c = binary(0);
        if (eat("?")) {
            NExprNode a = ternary();
            expect(":");
            return NExprNode.op("?", c, a, ternary());
        }
        return c;
    }

    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!=", "<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/", "%"}};

    private NExprNode binary(int level) {
        if (level == LEVELS.length) {
            return unary();
        }
        NExprNode left = binary(level + 1);
        for (String op = match(LEVELS[level]); op != null; op = match(LEVELS[level])) {
            left = NExprNode.op(op, left, binary(level + 1));
        }
        return left;
    }

    private NExprNode unary() {
        String op = match(new String[]{"-", "!", "+"});
        if (op != null) {
            return NExprNode.op(op, unary());
        }
        NExprNode base = primary();
        return eat("^") ? NExprNode.op("^", base, unary()) : base;
    }

    private NExprNode primary() {
        if (skip() >= s.length()) {
            throw fail("unexpected end");
        }
        char c = s.charAt(i);
        if (eat("(")) {
            NExprNode n = ternary();
            expect(")");
            return n;
        }
        if (c == '"' || c == '\'') {
            int end = s.indexOf(c, i + 1);
            if (end < 0) {
                throw fail("unterminated string");
            }
            String v = s.substring(i + 1, end);
            i = end + 1;
            return new NExprNode("str", v, List.of());
        }
        int start = i;
        if (Character.isDigit(c) || c == '.') {
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.'
                    || ((s.charAt(i) == '-' || s.charAt(i) == '+') && (s.charAt(i - 1) == 'e' || s.charAt(i - 1) == 'E')))) {
                i++;
            }
            try {
                return new NExprNode("num", Double.parseDouble(s.substring(start, i)), List.of());
            } catch (NumberFormatException e) {
                throw fail("bad number '" + s.substring(start, i) + "'");
            }
        }
        if (Character.isJavaIdentifierStart(c)) {
            while (i < s.length() && (Character.isJavaIdentifierPart(s.charAt(i)) || s.charAt(i) == '.')) {
                i++;
            }
            String name = s.substring(start, i);
            if (!eat("(")) {
                return new NExprNode("var", name, List.of());
            }
            List<NExprNode> args = new ArrayList<>();
            if (!eat(")")) {
                do {
                    args.add(ternary());
                } while (eat(","));
                expect(")");
            }
            return new NExprNode("call", name, args);
        }
        throw fail("unexpected '" + c + "'");
    }

    private int skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private String match(String[] ops) {
        skip();
        for (String op : ops) {
            if (s.startsWith(op, i)) {
                i += op.length();
                return op;
            }
        }
        return null;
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
