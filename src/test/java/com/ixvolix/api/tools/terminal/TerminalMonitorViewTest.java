/*
 * Opens the terminal monitor window against one reader whose card is present only while a card
 * file exists, then checks the tree, the card details and the log as the card comes and goes.
 * System properties set before any test point the reader at the card file and move user.home into
 * a temporary folder, where the window state is saved. Each test opens its own window through main
 * and hides it at the end. The last test reopens the window to check that the bounds and the
 * divider position saved on exit are restored.
 */
package com.ixvolix.api.tools.terminal;

import static com.ixvolix.testsupport.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractButton;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ixvolix.api.state.State;
import com.ixvolix.api.state.WindowState;

/**
 * Runs with the stand-in reader (stubs/smartcardio-stub.security and
 * -Djavax.smartcardio.TerminalFactory.DefaultType=Stub in the surefire argLine): one reader whose
 * card is inserted by writing the card file (its ATR in hex) and removed by deleting it.
 */
class TerminalMonitorViewTest {

    /**
     * The reader name the view must show as the root node's only child.
     */
    private static final String READER = "Stub Reader 00 00";
    /**
     * The trailing space is kept because the view's texts are compared with this string verbatim.
     */
    private static final String ATR = "3B 8F 80 01 80 4F 0C A0 00 00 03 06 03 00 01 00 00 00 00 6A ";
    /**
     * Shared between the setup, the tests and the teardown; writing or deleting this file changes
     * what the reader reports.
     */
    private static Path card;

    @BeforeAll
    static void setUp() throws Exception {
        // Fails at once with a clear message if the JVM was started without the reader settings.
        assertEquals("Stub", TerminalFactory.getDefaultType(), "the stand-in reader settings are missing");
        Path dir = Files.createTempDirectory("tm");
        // Keeps the saved window state inside the temporary folder.
        System.setProperty("user.home", dir.toString());
        card = dir.resolve("card");
        // Tells the reader where the card file lives; the file itself is not created here.
        System.setProperty("smartcardio.stub.card", card.toString());
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Removes the card and the property, so later classes do not see a card.
        Files.deleteIfExists(card);
        System.clearProperty("smartcardio.stub.card");
    }

    /**
     * main opens the window; window() then waits for it and returns it.
     */
    private static TerminalMonitorView start() throws Exception {
        TerminalMonitorView.main(new String[0]);
        return window(TerminalMonitorView.class);
    }

    /**
     * The root is named after the current user and must hold exactly one reader, which is returned
     * for the card checks.
     */
    private static TreeNode reader(JTree tree) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        assertEquals(System.getProperty("user.name"), root.toString());
        assertEquals(1, root.getChildCount());
        assertEquals(READER, root.getChildAt(0).toString());
        return root.getChildAt(0);
    }

    @Test
    void treeShowsReaderWithCardAndSelectingTheCardShowsItsAtr() throws Exception {
        // Written before the window opens, so the card is already present in the first tree.
        Files.writeString(card, ATR);
        TerminalMonitorView view = start();
        JTree tree = find(view, JTree.class, "jTree1");
        TreeNode reader = reader(tree);
        assertEquals(1, reader.getChildCount());
        DefaultMutableTreeNode cardNode = (DefaultMutableTreeNode) reader.getChildAt(0);
        assertEquals("Card", cardNode.toString());

        // invokeAndWait returns only after the selection has been handled, so the text area is
        // already filled when it is read.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(cardNode.getPath())));
        assertEquals("Terminal: \n    " + READER + "\nCard ATR:\n    " + ATR, find(view, JTextArea.class, "jTextAreaCard").getText());
        view.setVisible(false);
    }

    @Test
    void logRecordsInsertionAndRemovalWithAtr() throws Exception {
        // Starts with no card, so the first log reports no active terminal.
        Files.deleteIfExists(card);
        TerminalMonitorView view = start();
        JTree tree = find(view, JTree.class, "jTree1");
        JTextArea log = find(view, JTextArea.class, "jTextAreaOut");
        assertEquals("Installed terminals: 1\nActive Terminals: 0", log.getText());
        assertEquals(0, reader(tree).getChildCount());

        Files.writeString(card, ATR);
        // Polls because insertion is seen by a watch thread; the log line carries the reader name
        // and the ATR.
        await(() -> log.getText().contains("Card inserted in terminal: " + READER + "\n    ATR: " + ATR + "\nActive Terminals: 1"));
        await(() -> reader(tree).getChildCount() == 1);

        Files.delete(card);
        await(() -> log.getText().endsWith("Card disconnect in terminal: " + READER + "\nActive Terminals: 0"));
        await(() -> reader(tree).getChildCount() == 0);
        // after these passes each watch thread still holds a single pass on its stack: it does not grow
        List<Long> passes = Thread.getAllStackTraces().values().stream()
                .map(st -> Arrays.stream(st).filter(f -> f.getClassName().startsWith(TerminalMonitorView.class.getName() + "$TerminalInteraction$")).count())
                .filter(n -> n > 0).collect(Collectors.toList());
        // At least one watch thread must still be running.
        assertFalse(passes.isEmpty());
        passes.forEach(n -> assertEquals(1, n));
        view.setVisible(false);
    }

    @Test
    void aboutBoxOpensAndExitSavesTheWindowState() throws Exception {
        TerminalMonitorView view = start();
        // Clicked through invokeLater so this thread can go on to find the box while it is open.
        SwingUtilities.invokeLater(() -> find(view.getJMenuBar(), AbstractButton.class, "aboutMenuItem").doClick());
        AboutBox about = window(AboutBox.class);
        SwingUtilities.invokeAndWait(() -> find(about, AbstractButton.class, "closeButton").doClick());
        assertFalse(about.isVisible());

        Rectangle bounds = new Rectangle(30, 40, 620, 410);
        SwingUtilities.invokeAndWait(() -> view.setBounds(bounds));
        // the divider is moved after the resize has been laid out, as a user would
        SwingUtilities.invokeAndWait(() -> find(view, JSplitPane.class, "jSplitPane1").setDividerLocation(222));
        // Exit saves the state and ends the JVM: the exit is refused here
        assertEquals(0, exitStatus(find(view.getJMenuBar(), AbstractButton.class, "exitMenuItem")::doClick));
        view.setVisible(false);

        TerminalMonitorView again = start();
        // the saved bounds (the window's own may still be moved back by an X server without a window manager)
        assertEquals(bounds, ((WindowState) new State(again, again.getApplicationId(), again.getVendorId()).restore("WindowState")).getBounds());
        // The divider position set before Exit is restored in the new window.
        assertEquals(222, find(again, JSplitPane.class, "jSplitPane1").getDividerLocation());
        again.setVisible(false);
    }
}
