package com.ixvolix.api.pdf;

import com.ixvolix.api.pdf.text.Rectangle;
import com.ixvolix.api.pdf.text.api.ApiSignaturePdf;
import com.ixvolix.api.pdf.text.pdf.PdfPKCS7;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * The library example: signs a PDF with the key of a PFX (visible box, time stamp from a
 * time-stamp server on 127.0.0.1) and verifies it. Arguments: [pfx password [in.pdf [out.pdf]]];
 * without them it makes a test key and a one-page PDF, and writes signed-example.pdf.
 */
public class SignPdfExample {

    public static void main(String[] args) throws Exception {
        try (PdfTestKit kit = new PdfTestKit()) {
            byte[] pfx = args.length > 1 ? Files.readAllBytes(Path.of(args[0])) : kit.pfx("RSA", "Example Signer", false, "pass");
            String password = args.length > 1 ? args[1] : "pass";
            byte[] in = args.length > 2 ? Files.readAllBytes(Path.of(args[2])) : PdfTestKit.pdf("Signed by the example.", null);
            Path out = Path.of(args.length > 3 ? args[3] : "signed-example.pdf");

            ApiSignaturePdf signer = new ApiSignaturePdf(new ByteArrayInputStream(pfx), password);
            signer.initSign(ApiSignaturePdf.getSignAlgorithm("SHA256", signer.getKeyAlgorithm()));
            ApiSignaturePdf existing = new ApiSignaturePdf();
            existing.initVerify(new ByteArrayInputStream(in));
            int signatures = existing.getSignatureNames().size();
            try (OutputStream os = Files.newOutputStream(out)) {
                signer.sign(new ByteArrayInputStream(in), new Date(), kit.tsaUrl(), null,
                    new Rectangle(30 + 130 * signatures, 10, 155 + 130 * signatures, 45), 1, "Sign_" + (signatures + 1), os);
            }

            ApiSignaturePdf verifier = new ApiSignaturePdf();
            try (InputStream is = Files.newInputStream(out)) {
                verifier.initVerify(is);
            }
            PdfPKCS7[] all = verifier.verify();
            if (all == null) {
                System.out.println(out + ": a signature does not verify");
                return;
            }
            for (PdfPKCS7 pkcs7 : all) {
                System.out.println(out + ": " + pkcs7.getSignName() + " valid, signed by "
                    + PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN") + " ("
                    + pkcs7.getDigestAlgorithm() + "), time stamp "
                    + (pkcs7.getTimeStampToken() == null ? "none" : pkcs7.getTimeStampToken().getTSTInfo().getGenTime()));
            }
            System.out.println(out + ": changed after signing: " + verifier.isChangedRevision());
        }
    }
}
