// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.expr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class NExprContextBuilder {
    private final Map<String, Object> constants = new HashMap<>();
    private final Map<String, Function<double[], Object>> functions = new HashMap<>();
    private final List<NExprVarResolver> vars = new ArrayList<>();

    private NExprContextBuilder() {
    }

    public static NExprContextBuilder of() {
        return new NExprContextBuilder();
    }

    /** true, false, null and min, max, abs, if(cond, a, b). */
    public NExprContextBuilder declareBuiltins() {
        constants.put("true", true);
        constants.put("false", false);
        constants.put("null", null);
        functions.put("min", a -> java.util.Arrays.stream(a).min().orElse(Double.NaN));
        functions.put("max", a -> java.util.Arrays.stream(a).max().orElse(Double.NaN));
        functions.put("abs", a -> Math.abs(a[0]));
        return this;
    }

    public NExprContextBuilder declareMathConstants() {
        constants.put("PI", Math.PI);
        constants.put("E", Math.E);
        return this;
    }

    public NExprContextBuilder declareMathFunctions() {
        functions.put("sqrt", a -> Math.sqrt(a[0]));
        functions.put("sin", a -> Math.sin(a[0]));
        functions.put("cos", a -> Math.cos(a[0]));
        functions.put("tan", a -> Math.tan(a[0]));
        functions.put("exp", a -> Math.exp(a[0]));
        functions.put("log", a -> Math.log(a[0]));
        functions.put("log10", a -> Math.log10(a[0]));
        functions.put("pow", a -> Math.pow(a[0], a[1]));
        functions.put("floor", a -> Math.floor(a[0]));
        functions.put("ceil", a -> Math.ceil(a[0]));
        functions.put("round", a -> (double) Math.round(a[0]));
        return this;
    }

    /** SI values: speed of light c, standard gravity g, gravitational constant G, Planck h, Avogadro NA, Boltzmann kB. */
    public NExprContextBuilder declarePhysicsConstants() {
        constants.put("c", 299_792_458.0);
        constants.put("g", 9.80665);
        constants.put("G", 6.67430e-11);
        constants.put("h", 6.62607015e-34);
        constants.put("NA", 6.02214076e23);
        constants.put("kB", 1.380649e-23);
        return this;
    }

    public NExprContextBuilder declareVars(NExprVarResolver resolver) {
        if (resolver != null) {
            vars.add(resolver);
        }
        return this;
    }

    public NExprContext build() {
        return new NExprContext(new HashMap<>(constants), new HashMap<>(functions), new ArrayList<>(vars));
    }
}
