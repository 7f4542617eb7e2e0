package com.ixvolix.testsupport;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.swing.JMenu;

/** Look-ups and waits in the program's windows, and its exit, for the tests that drive them as a user does. */
public final class Ui {

    /** A step that may throw, as a click that ends in the program's exit. */
    public interface Step {
        void run() throws Exception;
    }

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

    /** Waits up to 30 s until c gives a value other than null and false, and returns it. */
    public static <T> T await(Callable<T> c) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
        }
        return fail("timed out");
    }

    /** Takes the step with the JVM's exit refused; returns the status the program asked to exit with, -1 if it did not. */
    public static int exitStatus(Step step) throws Exception {
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
        });
        try {
            step.run();
        } catch (SecurityException refused) {
            // the exit asked for on this thread
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
