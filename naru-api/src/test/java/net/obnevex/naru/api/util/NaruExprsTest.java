package net.obnevex.naru.api.util;

import static org.junit.jupiter.api.Assertions.*;

import net.obnevex.nuts.util.NException;
import net.obnevex.nuts.util.NOptional;
import org.junit.jupiter.api.Test;

class NaruExprsTest {

    /** parse throws the parser's error; tryParse returns it as an empty optional with the same message. */
    @Test
    void badExpression() {
        NException thrown = assertThrows(NException.class, () -> NaruExprs.parse("1 + (2"));
        NOptional<?> r = NaruExprs.tryParse("1 + (2");
        assertTrue(r.isEmpty());
        assertEquals(thrown.getMessage(), assertThrows(NException.class, r::get).getMessage());
    }
}
