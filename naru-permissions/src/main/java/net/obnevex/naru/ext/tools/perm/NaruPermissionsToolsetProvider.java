/*
 * Supplies the "permissions" toolset type: for each requested toolset id it returns a
 * DefaultNaruToolset holding the list, check, add and remove rule tools, and never reads the
 * passed config.
 */
package net.obnevex.naru.ext.tools.perm;

import java.util.List;

import net.obnevex.naru.api.registry.DefaultNaruToolset;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolset;
import net.obnevex.naru.api.registry.NaruToolsetProvider;
import net.obnevex.nuts.elem.NObjectElement;

/**
 * Provides the permissions toolset: listing, checking, adding and removing rules.
 */
public class NaruPermissionsToolsetProvider implements NaruToolsetProvider {
    @Override
    public String name() {
        return "permissions";
    }

    @Override
    public List<String> supportedTypes() {
        return List.of("permissions");
    }

    @Override
    public NaruToolset createToolset(String toolsetId, NObjectElement config) {
        // New tool instances are built on every call, so separate toolsets share no tool objects.
        List<NaruTool> tools = List.of(
                new PermissionListTool(),
                new PermissionCheckTool(),
                new PermissionAddTool(),
                new PermissionRemoveTool()
        );
        return new DefaultNaruToolset(toolsetId, tools);
    }
}
