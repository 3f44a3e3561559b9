/*
 * Tests the access-control API through proxy doubles: NaruAccessGuard's default allow when the
 * task, its session or the policy is missing, its deny path and message format, and the parsing,
 * formatting and matching of actions, actors, subjects and resources. Doubles answer only the
 * members named in each test, so any other call made by the guard throws
 * UnsupportedOperationException and fails the test.
 */
package net.obnevex.naru.api.access;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Function;

import net.obnevex.naru.api.Doubles;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.util.NIllegalArgumentException;
import org.junit.jupiter.api.Test;

class NaruAccessTest {

    static final NaruResource FILE = NaruResource.of(NaruResourceType.FILE, "/p/a.txt");

    /**
     * A task answering only session() and currentActor(); every other member throws, so the guard
     * may read nothing else from a task here.
     */
    static NaruTask task(NaruSession session, NaruActor actor) {
        return Doubles.of(NaruTask.class, "session", session, "currentActor", actor);
    }

    @Test
    void guardAllowsByDefaultWithoutPolicy() {
        NaruSession noPolicy = Doubles.of(NaruSession.class, "accessPolicy", null);
        // Covers a null task, a task with no session and a session whose accessPolicy is null;
        // each must allow with no matched rule, and require must not throw.
        for (NaruTask t : new NaruTask[]{null, task(null, null), task(noPolicy, NaruActor.user("u"))}) {
            NaruAccessDecision d = NaruAccessGuard.check(t, FILE, NaruAction.WRITE);
            assertTrue(d.allowed());
            assertTrue(d.matchedRule().isEmpty());
            NaruAccessGuard.require(t, FILE, NaruAction.WRITE);
        }
    }

    @Test
    void guardAsksPolicyWithTaskActorAndThrowsOnDeny() {
        NaruPermissionRule rule = new NaruPermissionRule().id("r1").source("project").effect(NaruAccessEffect.DENY);
        NaruAccessRequest[] seen = new NaruAccessRequest[1];
        // The policy double records the request it receives, so the test can check which actor and
        // task the guard put in it.
        NaruAccessPolicy policy = Doubles.of(NaruAccessPolicy.class, "check", (Function<Object[], Object>) a -> {
            seen[0] = (NaruAccessRequest) a[0];
            return NaruAccessDecision.deny(rule, "blocked by r1");
        });
        NaruActor actor = NaruActor.agent("bot", NaruPrincipal.user("u"));
        NaruTask t = task(Doubles.of(NaruSession.class, "accessPolicy", policy), actor);

        // On a deny, isAllowed is false and require throws with the decision's reason as message
        // and the decision attached.
        assertFalse(NaruAccessGuard.isAllowed(t, FILE, NaruAction.WRITE));
        assertSame(actor, seen[0].actor());
        assertSame(t, seen[0].task());
        NaruAccessDeniedException e = assertThrows(NaruAccessDeniedException.class,
                () -> NaruAccessGuard.require(t, FILE, NaruAction.WRITE));
        assertEquals("blocked by r1", e.getMessage());
        assertSame(rule, e.decision().matchedRule().get());

        // The message names the agent as bot(for u), the action in lower case and the resource as
        // type plus locator, then the rule id with its source and effect.
        assertEquals("ERROR: permission denied: bot(for u) may not write file /p/a.txt\n"
                        + "  matched rule: r1 (source=project, effect=DENY)",
                NaruAccessGuard.denyMessage(t, FILE, NaruAction.WRITE, e.decision()));
        // With a null task and a null decision, the actor shows as <unknown> and the rule as
        // <default> with only its effect.
        assertEquals("ERROR: permission denied: actor <unknown> may not read url http://x\n"
                        + "  matched rule: <default> (effect=DENY)",
                NaruAccessGuard.denyMessage(null, NaruResource.url("http://x"), NaruAction.READ, null));
    }

    @Test
    void decisionFormat() {
        // A deny with a rule id and reason prints both; an allow with no rule and no reason prints
        // <default> and no reason part.
        assertEquals("DENY (DENY) rule=r1 -- no",
                NaruAccessDecision.deny(new NaruPermissionRule().id("r1"), "no").toString());
        assertEquals("ALLOW (ALLOW) rule=<default>", NaruAccessDecision.allow(null, null).toString());
    }

    @Test
    void actionParseAndFormat() {
        // Parsing trims and ignores case and reads LS as LIST; an unknown name becomes a custom
        // action that keeps its first spelling and is returned again for any casing.
        assertSame(NaruAction.LIST, NaruAction.parse(" LS "));
        NaruAction deploy = NaruAction.parse("Deploy");
        assertEquals("Deploy", deploy.id());
        assertSame(deploy, NaruAction.parse("deploy"));
        assertSame(NaruAction.WRITE, NaruAction.of(NaruAction.WRITE.toElement()));
        // ANY matches any action, custom ones included, while READ does not match WRITE.
        assertTrue(NaruAction.ANY.matches(deploy));
        assertFalse(NaruAction.READ.matches(NaruAction.WRITE));
        assertThrows(NIllegalArgumentException.class, () -> NaruAction.parse(" "));
    }

    @Test
    void actorParseAndFormat() {
        // An agent acting for a user prints as bot(for u), and its element, task id included,
        // reads back equal.
        NaruActor agent = NaruActor.agent("bot", NaruPrincipal.user("u")).withTaskId(7);
        assertEquals("bot(for u)", agent.toString());
        assertEquals(agent, NaruActor.of(agent.toElement()));
        // Without a kind, the kind is taken from the principal; an unknown kind such as robot is
        // rejected.
        assertEquals(NaruActorKind.AGENT, NaruActor.of(NObjectElementBuilder.of() // no kind: inferred
                .set("principal", NaruPrincipal.agent("bot", null).toElement()).build()).kind());
        assertThrows(NIllegalArgumentException.class, () -> NaruActor.of(NObjectElementBuilder.of()
                .set("principal", NaruPrincipal.user("u").toElement()).set("kind", "robot").build()));
    }

    @Test
    void subjectParseAndFormat() {
        // Each canonical subject text must survive both parse and toString, and toElement and of.
        for (String t : List.of("*", "user:u1", "group:dev", "role:admin", "actor:a:b", "agent", "system")) {
            NaruSubject s = NaruSubject.parse(t);
            assertEquals(t, s.toString());
            assertEquals(s, NaruSubject.of(s.toElement()));
        }
        assertEquals(NaruSubject.any(), NaruSubject.parse("Any"));
        // A bare name reads as an actor, type prefixes ignore case and spaces after the colon, and
        // agent:x reads as all agents.
        assertEquals(NaruSubject.actor("Bob"), NaruSubject.parse("Bob"));
        assertEquals(NaruSubject.user("u1"), NaruSubject.parse("USER: u1"));
        assertEquals(NaruSubject.agents(), NaruSubject.parse("agent:x"));
        assertEquals(NaruSubject.group("dev"), NaruSubject.of(NElement.ofString("group:dev")));
        assertEquals(NaruSubject.role("admin"), NaruSubject.of(NObjectElementBuilder.of()
                .set("type", "role").set("id", "admin").build()));
        // An empty id, an unknown type and a blank text are each rejected.
        for (String bad : List.of("user:", "team:x", " ")) {
            assertThrows(NIllegalArgumentException.class, () -> NaruSubject.parse(bad), bad);
        }
    }

    @Test
    void subjectMatchesActors() {
        // An agent acting for user u whose principal also lists group dev.
        NaruActor ownedBot = NaruActor.agent("bot", NaruPrincipal.of(NObjectElementBuilder.of().set("id", "u")
                .set("groups", NArrayElementBuilder.of().add(NElement.ofString("dev")).build()).build()));
        // User and group subjects match an agent through the principal it acts for; a role of the
        // same name does not, and only any matches a null actor.
        assertTrue(NaruSubject.user("u").matches(NaruActor.user("u")));
        assertTrue(NaruSubject.user("u").matches(ownedBot));
        assertFalse(NaruSubject.user("v").matches(ownedBot));
        assertTrue(NaruSubject.group("dev").matches(ownedBot));
        assertFalse(NaruSubject.role("dev").matches(ownedBot));
        assertTrue(NaruSubject.agents().matches(ownedBot) && !NaruSubject.system().matches(ownedBot));
        assertTrue(NaruSubject.any().matches(null));
        assertFalse(NaruSubject.user("u").matches(null));
    }

    @Test
    void resourceParseAndFormat() {
        // The type name " file " is trimmed, and the scope and attribute, which toString leaves
        // out, survive the element round trip, with the value 3 read back as "3".
        NaruResource r = NaruResource.of(NaruResourceType.of(" file "), "a.txt").withScope("proj")
                .withAttribute("size", 3);
        assertEquals("file a.txt", r.toString());
        NaruResource back = NaruResource.of(r.toElement());
        assertEquals(r, back);
        assertEquals("proj", back.scope().get());
        assertEquals("3", back.attribute("size").get());
        // A model resource's locator joins provider and model with a slash.
        assertEquals("p/m", NaruResource.model("p", "m").locator());
    }
}
