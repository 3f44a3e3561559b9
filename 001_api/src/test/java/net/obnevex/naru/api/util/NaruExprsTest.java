package net.obnevex.naru.api.util;

import static org.junit.jupiter.api.Assertions.*;

import net.obnevex.nuts.util.NException;
import net.obnevex.nuts.util.NOptional;
import org.junit.jupiter.api.Test;

class NaruExprsTest {

    @Test
    void badExpression() {
        assertThrows(NException.class, () -> NaruExprs.parse("1 +"));
        NOptional<?> r = NaruExprs.tryParse("1 + (2");
        assertTrue(r.isEmpty());
        NException e = assertThrows(NException.class, r::get);
        assertTrue(e.getMessage().contains("expected ')'"), e.getMessage());
    }
}
