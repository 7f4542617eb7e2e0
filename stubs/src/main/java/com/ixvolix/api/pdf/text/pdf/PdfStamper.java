/*
 * Stand-in replacement of the maker's PdfStamper (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfStamper.
 */
package com.ixvolix.api.pdf.text.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class PdfStamper {

    private final com.lowagie.text.pdf.PdfStamper stamper;
    private final PdfReader reader;

    private PdfStamper(com.lowagie.text.pdf.PdfStamper stamper, PdfReader reader) {
        this.stamper = stamper;
        this.reader = reader;
    }

    public PdfStamper(PdfReader reader, OutputStream os, char pdfVersion, boolean append)
        throws DocumentException, IOException
    {
        this(new com.lowagie.text.pdf.PdfStamper(reader.reader, os, pdfVersion, append), reader);
    }

    public static PdfStamper createSignature(PdfReader reader, OutputStream os, char pdfVersion, File tempFile,
        boolean append) throws DocumentException, IOException
    {
        return new PdfStamper(com.lowagie.text.pdf.PdfStamper.createSignature(reader.reader, os, pdfVersion,
            tempFile, append), reader);
    }

    /**
     * Gives OpenPDF's own PdfWriter, not a type of this package as in iText.
     */
    public PdfWriter getWriter() {
        return stamper.getWriter();
    }

    public void addAnnotation(PdfFormField annotation, int page) {
        stamper.addAnnotation(annotation.field(), page);
    }

    public PdfSignatureAppearance getSignatureAppearance() {
        return new PdfSignatureAppearance(stamper.getSignatureAppearance());
    }

    public PdfReader getReader() {
        return reader;
    }

    public void close() throws DocumentException, IOException {
        stamper.close();
    }
}
