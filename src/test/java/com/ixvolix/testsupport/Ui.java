package com.ixvolix.testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JMenu;

/** Look-ups in the program's windows for the tests that drive them as a user does. */
public final class Ui {

    private Ui() {
    }

    /** The first component of the type (and the name, unless null) in the tree from root, a menu's items included. */
    public static <T> T find(Component root, Class<T> type, String name) {
        if (type.isInstance(root) && (name == null || name.equals(root.getName()))) {
            return type.cast(root);
        }
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
            : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component child : children) {
            T found = find(child, type, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits up to 30 s for a showing window of the type. */
    public static <T extends Window> T window(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
