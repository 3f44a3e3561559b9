package net.obnevex.naru.api.util;

import static org.junit.jupiter.api.Assertions.*;

import net.obnevex.nuts.util.NException;
import net.obnevex.nuts.util.NOptional;
import org.junit.jupiter.api.Test;

class NaruExprsTest {

    @Test
    void parseWithBuiltins() {
        assertEquals("(1 + (2 * 3))", NaruExprs.parse("1 + 2 * 3").toString());
        assertEquals(4.0, NaruExprs.parse("max(2, 5) - 1").eval(NaruExprs.context()));
    }

    @Test
    void badExpression() {
        assertThrows(NException.class, () -> NaruExprs.parse("1 +"));
        NOptional<?> r = NaruExprs.tryParse("1 + (2");
        assertTrue(r.isEmpty());
        NException e = assertThrows(NException.class, r::get);
        assertTrue(e.getMessage().contains("expected ')'"), e.getMessage());
    }

    @Test
    void runtimeBuilderAddsMathAndVars() {
        assertEquals(7.0, NaruExprs.runtimeBuilder(n -> "x".equals(n) ? NOptional.of(2.0) : NOptional.ofEmpty())
                .build().evaluate("x * 2 + floor(PI)").get());
    }
}
