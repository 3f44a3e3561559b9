package net.obnevex.naru.desktop.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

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

class PermissionsModelTest {

    @Test
    void rowsFollowTheLivePolicyAndCountDecisions() throws Exception {
        NaruAccessPolicyImpl policy = new NaruAccessPolicyImpl();
        NaruSession session = (NaruSession) Proxy.newProxyInstance(NaruSession.class.getClassLoader(),
                new Class<?>[] {NaruSession.class}, (p, m, a) -> m.getName().equals("accessPolicy") ? policy : null);
        PermissionsModel model = new PermissionsModel();
        int[] fired = new int[1];
        SwingUtilities.invokeAndWait(() -> {
            assertFalse(model.isAttached());
            model.addListener(() -> fired[0]++);
            model.attach(session);
            assertTrue(model.isAttached());
            int before = model.rows().size();
            fired[0] = 0;
            model.putRule(new NaruPermissionRule().id("deny-data").effect(NaruAccessEffect.DENY)
                    .resourceType(NaruResourceType.FILE).patterns("data-*.txt").actions(NaruAction.READ));
            model.putRule(new NaruPermissionRule().id("allow-all").effect(NaruAccessEffect.ALLOW));
            assertEquals(2, fired[0]);
            assertEquals(List.of("deny-data", "allow-all"),
                    model.rows().subList(before, before + 2).stream().map(PermissionsModel.Row::id).toList());
            model.move("allow-all", -1);
            assertEquals("allow-all", model.rows().get(before).id());
            model.move("allow-all", +1);
            model.setEnabled("allow-all", false);
            assertFalse(model.row("allow-all").rule().enabled());
            model.setDefaultEffect(NaruAccessEffect.DENY);
            assertEquals(NaruAccessEffect.DENY, model.defaultEffect());
            assertTrue(model.saveToProject().startsWith("the naru-permissions"));
        });
        boolean allowed = policy.isAllowed(NaruResource.of(NaruResourceType.FILE, "data-1.txt"), NaruAction.READ,
                NaruActor.user("u"));
        assertFalse(allowed);
        SwingUtilities.invokeAndWait(() -> {
        });
        PermissionsModel.Row row = model.row("deny-data");
        assertEquals(1, row.blocks());
        assertEquals(1, row.hits());
        assertTrue(model.totalDecisions() >= 1);
        SwingUtilities.invokeAndWait(() -> {
            model.removeRule("deny-data");
            assertEquals(null, model.row("deny-data"));
            model.detach();
            assertFalse(model.isAttached());
        });
    }
}
