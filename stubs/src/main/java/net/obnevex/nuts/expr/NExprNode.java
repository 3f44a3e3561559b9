// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.expr;

import java.util.List;
import java.util.Objects;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;

/** A parsed expression: kind "num", "str", "var", "call" or "op" (value holds the number, text, name or operator). */
public final class NExprNode {
    private final String kind;
    private final Object value;
    private final List<NExprNode> args;

    NExprNode(String kind, Object value, List<NExprNode> args) {
        this.kind = kind;
        this.value = value;
        this.args = args;
    }

    static NExprNode op(String op, NExprNode... args) {
        return new NExprNode("op", op, List.of(args));
    }

    public Object eval(NExprContext c) {
        switch (kind) {
            case "num", "str" -> { return value; }
            case "var" -> {
                String name = (String) value;
                if (c.constants.containsKey(name)) {
                    return c.constants.get(name);
                }
                for (NExprVarResolver r : c.vars) {
                    var v = r.resolve(name);
                    if (v.isPresent()) {
                        return v.get();
                    }
                }
                throw new NIllegalArgumentException(NMsg.ofC("unknown variable %s", name));
            }
            case "call" -> {
                var f = c.functions.get((String) value);
                if ("if".equals(value) && args.size() == 3) {
                    return truth(args.get(0).eval(c)) ? args.get(1).eval(c) : args.get(2).eval(c);
                }
                if (f == null) {
                    throw new NIllegalArgumentException(NMsg.ofC("unknown function %s", value));
                }
                double[] a = new double[args.size()];
                for (int k = 0; k < a.length; k++) {
                    a[k] = num(args.get(k).eval(c));
                }
                return f.apply(a);
            }
            default -> {
                String op = (String) value;
                Object a = args.get(0).eval(c);
                if (args.size() == 1) {
                    return op.equals("!") ? (Object) !truth(a) : op.equals("-") ? -num(a) : num(a);
                }
                switch (op) {
                    case "?" -> { return truth(a) ? args.get(1).eval(c) : args.get(2).eval(c); }
                    case "&&" -> { return truth(a) && truth(args.get(1).eval(c)); }
                    case "||" -> { return truth(a) || truth(args.get(1).eval(c)); }
                    default -> { }
                }
                Object b = args.get(1).eval(c);
                switch (op) {
                    case "==" -> { return a instanceof Number && b instanceof Number ? num(a) == num(b) : Objects.equals(a, b); }
                    case "!=" -> { return a instanceof Number && b instanceof Number ? num(a) != num(b) : !Objects.equals(a, b); }
                    case "+" -> { return a instanceof String || b instanceof String ? String.valueOf(a) + b : num(a) + num(b); }
                    case "-" -> { return num(a) - num(b); }
                    case "*" -> { return num(a) * num(b); }
                    case "/" -> { return num(a) / num(b); }
                    case "%" -> { return num(a) % num(b); }
                    case "^" -> { return Math.pow(num(a), num(b)); }
                    case "<" -> { return num(a) < num(b); }
                    case ">" -> { return num(a) > num(b); }
                    case "<=" -> { return num(a) <= num(b); }
                    default -> { return num(a) >= num(b); }
                }
            }
        }
    }

    private static double num(Object o) {
        if (o instanceof Number n) {
            return n.doubleValue();
        }
        if (o instanceof Boolean b) {
            return b ? 1 : 0;
        }
        try {
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new NIllegalArgumentException(NMsg.ofC("not a number: %s", o));
        }
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean b ? b : o instanceof Number n ? n.doubleValue() != 0 : o != null && !String.valueOf(o).isEmpty();
    }

    @Override
    public String toString() {
        return switch (kind) {
            case "str" -> "\"" + value + "\"";
            case "num" -> {
                double d = (Double) value;
                yield d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
            }
            case "var" -> (String) value;
            case "call" -> value + "(" + String.join(", ", args.stream().map(Object::toString).toList()) + ")";
            default -> args.size() == 1 ? value + "" + args.get(0)
                    : args.size() == 3 ? "(" + args.get(0) + " ? " + args.get(1) + " : " + args.get(2) + ")"
                    : "(" + args.get(0) + " " + value + " " + args.get(1) + ")";
        };
    }
}
