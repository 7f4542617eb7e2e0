package com.ixvolix.api.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import java.io.ByteArrayOutputStream;

/** Small PDFs made with OpenPDF for the PDF signing tests (keys, CRLs and the TSA: testsupport.Pki). */
public final class PdfTestKit {

    /** A one-page PDF with the text, and the script as document JavaScript when not null. */
    public static byte[] pdf(String text, String javaScript) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        doc.open();
        doc.add(new Paragraph(text));
        if (javaScript != null) {
            writer.addJavaScript(javaScript);
        }
        doc.close();
        return out.toByteArray();
    }
}
