/*
 * Tests line completion against a session whose registry holds two directives, help and hello, and
 * whose working directory is a temporary folder holding hello.txt, help.md and src/Main.java. Each
 * test calls NaruLineCompletion.complete with a line and a caret offset, then checks the
 * candidates, their display text and kind, the replaced span and the ambiguity flag. The last test
 * checks NaruConfigKey.addCandidates on its own.
 */
package net.obnevex.naru.api.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.obnevex.naru.api.Doubles;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.registry.NaruLineCompletion.Candidate;
import net.obnevex.naru.api.registry.NaruLineCompletion.Kind;
import net.obnevex.naru.api.registry.NaruLineCompletion.Result;
import net.obnevex.nuts.cmdline.NArgCompleteCandidate;
import net.obnevex.nuts.cmdline.NArgCompletePosition;
import net.obnevex.nuts.cmdline.NArgCompleteResult;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NOptional;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NaruCompletionTest {

    @TempDir
    Path dir;
    NaruSession session;
    /**
     * A one-element array, because the help directive's lambda can only capture an effectively
     * final variable; it records the position the directive was asked with.
     */
    NArgCompletePosition[] asked = new NArgCompletePosition[1];

    @BeforeEach
    void setUp() throws Exception {
        Files.writeString(dir.resolve("hello.txt"), "");
        Files.writeString(dir.resolve("help.md"), "");
        Files.createDirectories(dir.resolve("src"));
        Files.writeString(dir.resolve("src/Main.java"), "");
        // The map puts help before hello, so the alphabetical order the tests expect comes from
        // completion, not from the map.
        Map<String, NaruDirective> directives = new LinkedHashMap<>();
        // Help gets a two-line description, of which only the first line shows in candidates, and
        // a resolver that stores its second argument and always offers arg1. Hello gets neither.
        directives.put("help", Doubles.of(NaruDirective.class, "getDescription", "Show help\nmore",
                "resolveCandidates", (Function<Object[], Object>) a -> {
                    asked[0] = (NArgCompletePosition) a[1];
                    return NArgCompleteResult.of(List.of(NArgCompleteCandidate.of("arg1", null)));
                }));
        directives.put("hello", Doubles.of(NaruDirective.class));
        NaruRegistry registry = Doubles.of(NaruRegistry.class, "directives", directives,
                "findDirective", (Function<Object[], Object>) a -> NOptional.ofNullable(directives.get(a[0])));
        session = Doubles.of(NaruSession.class, "registry", registry, "workingDir", NPath.of(dir.toString()));
    }

    List<String> inserts(Result r) {
        return r.candidates().stream().map(Candidate::insert).toList();
    }

    @Test
    void firstWordCompletesDirectives() {
        Result r = NaruLineCompletion.complete(session, "", 0);
        assertEquals(List.of(new Candidate("/hello", "/hello", Kind.DIRECTIVE),
                new Candidate("/help", "/help — Show help", Kind.DIRECTIVE)), r.candidates());
        // Without a leading slash, the first word gets no candidates at all.
        assertTrue(NaruLineCompletion.complete(session, "hel", 3).isEmpty());
    }

    @Test
    void slashWordMixesDirectivesAndFilesUnlessExact() {
        // With the caret at 4, /hel matches both directives and the files hello.txt and help.md,
        // each with the slash kept; all of them replace columns 0 to 4.
        Result r = NaruLineCompletion.complete(session, "/hel", 4);
        assertEquals(List.of("/hello", "/help", "/hello.txt", "/help.md"), inserts(r));
        assertTrue(r.ambiguous());
        assertEquals(List.of(0, 4), List.of(r.replaceStart(), r.replaceEnd()));

        // Caret 5 sits right after /help, an exact directive name, so no files are mixed in and
        // the single candidate is not ambiguous.
        Result exact = NaruLineCompletion.complete(session, "/help trailing", 5);
        assertEquals(List.of("/help"), inserts(exact));
        assertFalse(exact.ambiguous());
    }

    @Test
    void laterWordsAskDirectiveThenFiles() {
        // After two spaces the token ar starts at offset 7, the replace start, and help's resolver
        // supplies arg1.
        Result r = NaruLineCompletion.complete(session, "/help  ar", 9);
        assertEquals(List.of(new Candidate("arg1", "arg1", Kind.DIRECTIVE_ARGUMENT)), r.candidates());
        assertEquals(7, r.replaceStart());
        assertEquals(NArgCompletePosition.of(1, 2, 9), asked[0]);

        // Hello has no resolver, so later words fall back to paths relative to the working
        // directory; directories get a trailing slash and a (directory) label.
        Result files = NaruLineCompletion.complete(session, "/hello sr", 9);
        assertEquals(List.of(new Candidate("src/", "src/ (directory)", Kind.FILE)), files.candidates());
        assertEquals(List.of("src/Main.java"), inserts(NaruLineCompletion.complete(session, "/hello src/Ma", 13)));
        assertTrue(NaruLineCompletion.complete(session, "hello sr", 8).isEmpty());
    }

    @Test
    void absoluteTokensAreListedFromTheRoot() {
        // An absolute token is listed from the file system root, so both the temp dir's full path
        // and its first component with a trailing slash complete.
        String deep = "/hello " + dir.toAbsolutePath() + "/sr";
        assertEquals(List.of(dir.toAbsolutePath() + "/src/"), inserts(NaruLineCompletion.complete(session, deep, deep.length())));
        String top = dir.toAbsolutePath().getName(0).toString();
        String rootLevel = "/hello /" + top.substring(0, 2);
        assertTrue(inserts(NaruLineCompletion.complete(session, rootLevel, rootLevel.length())).contains("/" + top + "/"));
    }

    @Test
    void configKeyCandidates() {
        List<NaruConfigKey> keys = List.of(NaruConfigKey.of("mode", "Run mode").withValues("fast", "slow"),
                NaruConfigKey.of("model", "Model id"));
        List<NArgCompleteCandidate> out = new ArrayList<>();
        // Both keys start with mo; each yields a bare candidate and a key= candidate, displayed as
        // key — description.
        NaruConfigKey.addCandidates(out, "mo", keys);
        assertEquals(List.of(NArgCompleteCandidate.of("mode", "mode — Run mode"),
                NArgCompleteCandidate.of("mode=", "mode= — Run mode"),
                NArgCompleteCandidate.of("model", "model — Model id"),
                NArgCompleteCandidate.of("model=", "model= — Model id")), out);
        out.clear();
        // After =, only the named key's values are offered, inserted as key=value; model has no
        // values, so model=x yields nothing.
        NaruConfigKey.addCandidates(out, "mode=f", keys);
        assertEquals(List.of(NArgCompleteCandidate.of("mode=fast", "fast — Run mode")), out);
        out.clear();
        NaruConfigKey.addCandidates(out, "model=x", keys);
        assertTrue(out.isEmpty());
    }
}
