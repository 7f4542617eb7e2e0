package com.ixvolix.api.p7.signer;

import static com.ixvolix.testsupport.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import com.ixvolix.testsupport.Pki;

class P7SignerTest {

    private static final Path home;

    static {
        try {
            home = Files.createTempDirectory("p7home");
        }
        catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
        // set before P7SignerView is loaded: the view keeps user.home from its class initialisation
        System.setProperty("user.home", home.toString());
    }

    /** Job 1: on this OS the program shows the Windows-only message and ends (separate JVM). */
    @Test
    void startShowsWindowsOnlyMessageAndEnds() throws Exception {
        Path log = home.resolve("start.log");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.security.util=ALL-UNNAMED", "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), StartAnswer.class.getName())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            process.destroyForcibly();
        }
        assertTrue(ended, "the program did not end");
        String output = Files.readString(log);
        String message = ResourceBundle.getBundle("com/ixvolix/api/resources/ApiResources").getString("error.OSnotWindows");
        assertTrue(output.contains("dialog: " + message), output);
        assertTrue(output.contains("JCSRJNI.dll not found."), output);
        assertFalse(Files.exists(home.resolve(".AMB/P7Signer/p7signer.cfg")));
    }

    /** Run in the child JVM: starts the program as the README does and answers its message dialog. */
    public static class StartAnswer {
        public static void main(String[] args) throws Exception {
            Thread answer = new Thread(() -> {
                try {
                    JOptionPane pane = find(window(JDialog.class), JOptionPane.class, null);
                    System.out.println("dialog: " + pane.getMessage());
                    SwingUtilities.invokeLater(find(pane, AbstractButton.class, null)::doClick);
                }
                catch (InterruptedException ex) {
                }
            });
            answer.setDaemon(true);
            answer.start();
            P7Signer.main(args);
        }
    }

    /** The settings window hands its choices to setProperties, which writes them to p7signer.cfg. */
    @Test
    void settingsWindowWritesTsaCertificateAndFolder() throws Exception {
        X509Certificate certificate;
        try (Pki pki = new Pki("RSA")) {
            certificate = pki.issue("CN=Test Signer", Pki.keyPair("RSA").getPublic());
        }
        File configFile = home.resolve("p7signer.cfg").toFile();
        try (InputStream template = P7Signer.class.getResourceAsStream("resources/c.properties")) {
            Files.copy(template, configFile.toPath());
        }
        P7SignerView.configFile = configFile;
        P7SignerView.properties = load(configFile);
        P7SignerView.certificates = new ArrayList<>(List.of(certificate));
        P7SignerView.certNames = new String[] {"Test Signer"};
        P7SignerView.certificateIndex = 0;
        P7SignerView.currentDirectory = home.toFile();

        ConfigFrame frame = new ConfigFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            find(frame, JTextField.class, "jTextFieldTsa0").setText("http://127.0.0.1:1/tsp");
            find(frame, JTextField.class, "jTextFieldTsa1").setText(" http://127.0.0.1:2/tsp ");
            find(frame, AbstractButton.class, "jRadioButtonTsa1").doClick();
            find(frame, AbstractButton.class, "jButtonOK").doClick();
        });
        Properties written = load(configFile);
        assertEquals("http://127.0.0.1:1/tsp", written.getProperty("tsa.0"));
        assertEquals("http://127.0.0.1:2/tsp", written.getProperty("tsa.1"));
        assertEquals("1", written.getProperty("tsa.default"));
        assertEquals("Test Signer", written.getProperty("cert.sign.SubjectDN"));
        byte[] keyId = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(certificate.getPublicKey()).getKeyIdentifier();
        assertEquals(Hex.toHexString(keyId), written.getProperty("cert.sign.SubjectKeyIdentifier").toLowerCase());
        assertEquals(home.toString(), written.getProperty("currentdirectory"));
        assertEquals("false", written.getProperty("license.accept"));
        assertFalse(frame.isVisible());

        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            assertTrue(find(frame, AbstractButton.class, "jRadioButtonTsa1").isSelected());
            find(frame, AbstractButton.class, "jRadioButtonTsa0").doClick();
            find(frame, AbstractButton.class, "jButtonOK").doClick();
        });
        assertEquals("0", load(configFile).getProperty("tsa.default"));
        frame.dispose();
    }

    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
