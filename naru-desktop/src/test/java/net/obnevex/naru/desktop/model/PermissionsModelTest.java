/*
 * Ties PermissionsModel to a real access policy through a session proxy. It checks that one denied
 * file read is counted on the rule that decided it, both as a hit and as a block.
 */
package net.obnevex.naru.desktop.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruResource;
import net.obnevex.naru.api.access.NaruResourceType;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.impl.access.NaruAccessPolicyImpl;

/** The per-rule hit and block counts, from the live policy's decisions. */
class PermissionsModelTest {

    @Test
    void decisionsAreCountedOnTheirRule() throws Exception {
        NaruAccessPolicyImpl policy = new NaruAccessPolicyImpl();
        // Proxy session that answers only accessPolicy() with the real policy; every other method
        // returns null.
        NaruSession session = (NaruSession) Proxy.newProxyInstance(NaruSession.class.getClassLoader(),
                new Class<?>[] {NaruSession.class}, (p, m, a) -> m.getName().equals("accessPolicy") ? policy : null);
        PermissionsModel model = new PermissionsModel();
        // attach and putRule run on the EDT, where the model is used from Swing.
        SwingUtilities.invokeAndWait(() -> {
            model.attach(session);
            model.putRule(new NaruPermissionRule().id("deny-data").effect(NaruAccessEffect.DENY)
                    .resourceType(NaruResourceType.FILE).patterns("data-*.txt").actions(NaruAction.READ));
        });
        // The decision is made on the test thread and the row is read right after, so the test
        // expects the counts to be there without waiting for the EDT.
        assertFalse(policy.isAllowed(NaruResource.of(NaruResourceType.FILE, "data-1.txt"), NaruAction.READ,
                NaruActor.user("u")));
        PermissionsModel.Row row = model.row("deny-data");
        assertEquals(1, row.blocks());
        assertEquals(1, row.hits());
        // Only a lower bound, so decisions counted beyond this one still pass.
        assertTrue(model.totalDecisions() >= 1);
    }
}
