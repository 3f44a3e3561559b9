// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.expr;

/** Nothing in this tree evaluates expressions, so the declarations add nothing to the parser. */
public final class NExprContextBuilder {
    private NExprContextBuilder() {
    }

    public static NExprContextBuilder of() {
        return new NExprContextBuilder();
    }

    public NExprContextBuilder declareBuiltins() {
        return this;
    }

    public NExprContextBuilder declareMathConstants() {
        return this;
    }

    public NExprContextBuilder declareMathFunctions() {
        return this;
    }

    public NExprContextBuilder declarePhysicsConstants() {
        return this;
    }

    public NExprContextBuilder declareVars(NExprVarResolver resolver) {
        return this;
    }

    public NExprContext build() {
        return new NExprContext();
    }
}
