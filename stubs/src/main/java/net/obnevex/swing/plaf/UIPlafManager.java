// Stand-in for the outside library net.obnevex.swing.plaf: only what this project calls.
package net.obnevex.swing.plaf;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

/** Applies a FlatLaf look and feel by name: FlatLight or FlatDark. */
public final class UIPlafManager {
    private static final UIPlafManager CURRENT = new UIPlafManager();

    private UIPlafManager() {
    }

    public static UIPlafManager getCurrentManager() {
        return CURRENT;
    }

    public void apply(String name) {
        if ("FlatLight".equals(name)) {
            FlatLightLaf.setup();
        } else if ("FlatDark".equals(name)) {
            FlatDarkLaf.setup();
        }
    }
}
