// Stand-in for the outside library net.obnevex.swing.plaf: only what this project calls.
package net.obnevex.swing.plaf;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import javax.swing.UIManager;

/** Applies a look and feel by name: FlatLight, FlatDark, or an installed Swing look and feel. */
public final class UIPlafManager {
    private static final UIPlafManager CURRENT = new UIPlafManager();

    private UIPlafManager() {
    }

    public static UIPlafManager getCurrentManager() {
        return CURRENT;
    }

    public boolean apply(String name) {
        if ("FlatLight".equals(name)) {
            return FlatLightLaf.setup();
        }
        if ("FlatDark".equals(name)) {
            return FlatDarkLaf.setup();
        }
        for (UIManager.LookAndFeelInfo i : UIManager.getInstalledLookAndFeels()) {
            if (i.getName().equals(name)) {
                try {
                    UIManager.setLookAndFeel(i.getClassName());
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
}
