/*
 * Builds expression contexts and parses expression strings with them, layering builtins, then math
 * and physics declarations, then optional variables.
 */
package net.obnevex.naru.api.util;

import net.obnevex.nuts.expr.NExprContext;
import net.obnevex.nuts.expr.NExprContextBuilder;
import net.obnevex.nuts.expr.NExprNode;
import net.obnevex.nuts.expr.NExprVarResolver;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NException;
import net.obnevex.nuts.util.NOptional;

public final class NaruExprs {

    private NaruExprs() {
    }

    public static NExprContextBuilder builder() {
        return NExprContextBuilder.of()
                .declareBuiltins();
    }

    /**
     * A null resolver leaves out variable declaration, so only builtins and the math and physics
     * declarations are available.
     */
    public static NExprContextBuilder runtimeBuilder(NExprVarResolver vars) {
        NExprContextBuilder b = builder()
                .declareMathConstants()
                .declareMathFunctions()
                .declarePhysicsConstants();
        if (vars != null) {
            b = b.declareVars(vars);
        }
        return b;
    }

    /**
     * Builds a new context from a new builder on each call.
     */
    public static NExprContext context() {
        return builder().build();
    }

    public static NExprNode parse(String expression) {
        // Unlike tryParse, unwraps the optional with get() so callers get the node directly.
        return context().parse(expression).get();
    }

    public static NOptional<NExprNode> tryParse(String expression) {
        try {
            return context().parse(expression);
        } catch (NException e) {
            // parse failures are reported as an empty optional carrying the error message
            String message = e.getMessage();
            // Passing the message as the argument of "%s" keeps it from being read as a format
            // pattern; a null message falls back to the exception's string form.
            return NOptional.ofError(NMsg.ofC("%s", message == null ? String.valueOf(e) : message));
        }
    }
}
