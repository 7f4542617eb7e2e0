package com.ixvolix.example;

import com.ixvolix.api.crypto.ApiSignedData;
import com.ixvolix.testsupport.Pki;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Date;

/**
 * The library example (CMS, api.crypto): signs a file with the key of a PFX as CAdES-BES with
 * ApiSignedData.signBES, writes <file>.p7s, and verifies it. Arguments: [pfx password [file]];
 * without them it makes a test CA and an RSA key in a PFX and signs a small text file,
 * example.txt in the temp folder.
 */
public class SigningExample {

    public static void main(String[] args) throws Exception {
        Path file = args.length > 2 ? Path.of(args[2]) : Path.of(System.getProperty("java.io.tmpdir"), "example.txt");
        byte[] pfx;
        String password;
        if (args.length > 1) {
            pfx = Files.readAllBytes(Path.of(args[0]));
            password = args[1];
        } else {
            try (Pki pki = new Pki("RSA")) {
                KeyPair keys = Pki.keyPair("RSA");
                pfx = Pki.pfx(keys.getPrivate(), "pass", pki.issue("CN=Example Signer", keys.getPublic()), pki.ca);
            }
            password = "pass";
            if (args.length < 3) {
                Files.writeString(file, "Signed by the example.\n");
            }
        }

        // job 2: sign (content embedded) with the PFX key
        ApiSignedData signer = new ApiSignedData(new ByteArrayInputStream(pfx), password);
        signer.initSign(signer.getKeyAlgorithm().startsWith("DSTU4145") ? "DSTU4145" : "SHA256with" + signer.getKeyAlgorithm());
        Path p7s = Path.of(file + ".p7s");
        try (InputStream in = Files.newInputStream(file)) {
            Files.write(p7s, signer.signBES(in, new Date(), null, null, true));
        }

        // job 4: verify it against the file, then read the signer
        byte[] content = Files.readAllBytes(file), cms = Files.readAllBytes(p7s);
        ApiSignedData verifier = new ApiSignedData();
        int result = verifier.verify(content, cms);
        System.out.println(p7s + ": verify = " + result + (result == 0 ? " (valid)" : " (not valid)"));
        verifier.initVerify(new ByteArrayInputStream(cms), null, null);
        System.out.println("  signers verified by stream: " + verifier.verify().length);
        String[] fields = verifier.getSignCertFields(cms, 1);
        System.out.println("  signer CN = " + fields[0] + ", key " + fields[11] + ", valid " + fields[8] + " - " + fields[9]);
    }
}
