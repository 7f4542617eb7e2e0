/*
 * Starts the P7 signer in a child JVM and expects it to show the Windows-only message and end
 * without writing its configuration file. The static block makes one temporary home, which this
 * JVM uses and which the child receives through -Duser.home. StartAnswer runs in the child: a
 * daemon thread waits for the dialog, prints its message into the shared log and clicks its
 * button, so that P7Signer.main can return.
 */
package com.ixvolix.api.p7.signer;

import static com.ixvolix.testsupport.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class P7SignerTest {

    /**
     * Temporary home shared by the test JVM and the child process; because it is final, the
     * initializer must either assign it or fail.
     */
    private static final Path home;

    static {
        try {
            home = Files.createTempDirectory("p7home");
        }
        catch (Exception ex) {
            // A static initializer can fail only by throwing an unchecked error; wrapping the
            // exception this way stops the class from loading.
            throw new ExceptionInInitializerError(ex);
        }
        // set before P7SignerView is loaded: the view keeps user.home from its class initialisation
        System.setProperty("user.home", home.toString());
    }

    /** Job 1: on this OS the program shows the Windows-only message and ends (separate JVM). */
    @Test
    void startShowsWindowsOnlyMessageAndEnds() throws Exception {
        Path log = home.resolve("start.log");
        // The child needs the two --add-exports flags to reach the internal sun.security packages,
        // and the same class path so that StartAnswer and P7Signer are found; stdout and stderr
        // are merged into start.log.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), StartAnswer.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // The 60-second limit keeps a hung dialog from stalling the build; a child still running
        // is killed before the assertion reports it.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly();
        }
        assertTrue(ended, "the program did not end");
        String output = Files.readString(log);
        // The expected text is read from the program's own resource bundle, so the check follows
        // whatever locale the bundle resolves to.
        String message = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources").getString("error.OSnotWindows");
        assertTrue(output.contains("dialog: " + message), output);
        // The log must also contain the note that the DLL was not found, and no config file may
        // appear under the temporary home.
        assertTrue(output.contains("JCSRJNI.dll not found."), output);
        assertFalse(Files.exists(home.resolve(".AMB/P7Signer/p7signer.cfg")));
    }

    /** Run in the child JVM: starts the program as the README does and answers its message dialog. */
    public static class StartAnswer {
        public static void main(String[] args) throws Exception {
            Thread answer = new Thread(() -> {
                try {
                    // The Ui helpers can block while they wait and may throw InterruptedException,
                    // which ends the thread silently.
                    JOptionPane pane = find(window(JDialog.class), JOptionPane.class, null);
                    System.out.println("dialog: " + pane.getMessage());
                    // The message is printed before the click so it reaches the log before the
                    // program ends; the click itself is posted to the event thread.
                    SwingUtilities.invokeLater(find(pane, AbstractButton.class, null)::doClick);
                }
                catch (InterruptedException ex) {
                }
            });
            // As a daemon thread, it cannot keep the child JVM alive if no dialog ever appears.
            answer.setDaemon(true);
            answer.start();
            // Runs the program with the same arguments the child received, which are none.
            P7Signer.main(args);
        }
    }
}
