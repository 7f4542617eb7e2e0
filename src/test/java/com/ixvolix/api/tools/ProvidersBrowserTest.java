package com.ixvolix.api.tools;

import static com.ixvolix.testsupport.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.nio.file.Files;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

import com.ixvolix.api.state.State;
import com.ixvolix.api.state.WindowState;

class ProvidersBrowserTest {

    private static ProvidersBrowser start() throws Exception {
        ProvidersBrowser.main(new String[0]);
        return window(ProvidersBrowser.class);
    }

    private static List<String> children(DefaultMutableTreeNode node) {
        List<String> names = new ArrayList<>();
        for (Object c : Collections.list(node.children())) {
            Object o = ((DefaultMutableTreeNode) c).getUserObject();
            names.add(o instanceof Provider ? ((Provider) o).getName() : o.toString());
        }
        return names;
    }

    @Test
    void treeShowsProvidersWithServiceTypesAndStateIsRestored() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("pb").toString());
        ProvidersBrowser browser = start();
        JTree tree = (JTree) ((JScrollPane) browser.getContentPane().getComponent(0)).getViewport().getView();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        List<String> providers = children(root);
        assertEquals("AMB", providers.get(0));
        assertTrue(providers.contains("SUN"));
        DefaultMutableTreeNode amb = (DefaultMutableTreeNode) root.getChildAt(0);
        assertTrue(children(amb).containsAll(List.of("Message Digest", "Signature", "Key Store")));
        assertFalse(children(amb).contains("Certificate Factory"));
        DefaultMutableTreeNode sun = (DefaultMutableTreeNode) root.getChildAt(providers.indexOf("SUN"));
        assertTrue(children(sun).contains("Certificate Factory"));

        // closing saves the bounds (and exits: the exit is refused here), a new start restores them
        // the window system may still move the new window: let it settle around setBounds
        Robot robot = new Robot();
        robot.waitForIdle();
        Thread.sleep(500);
        Rectangle bounds = new Rectangle(40, 60, 420, 333);
        SwingUtilities.invokeAndWait(() -> browser.setBounds(bounds));
        robot.waitForIdle();
        Thread.sleep(500);
        assertEquals(0, exitStatus(browser::dispose));
        assertEquals(bounds, ((WindowState) new State(browser).restore("WindowState")).getBounds());
        // a new start reads that state (its bounds are not compared: without a window manager the X
        // server may still move the new window back to where pack() put it)
        assertNotNull(start());
    }
}
