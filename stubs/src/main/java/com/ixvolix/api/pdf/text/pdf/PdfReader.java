/*
 * Stand-in replacement of the maker's PdfReader (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfReader.
 */
package com.ixvolix.api.pdf.text.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader {

    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(InputStream is) throws IOException {
        this.reader = new com.lowagie.text.pdf.PdfReader(is);
    }

    public PdfReader(byte[] pdf) throws IOException {
        this.reader = new com.lowagie.text.pdf.PdfReader(pdf);
    }

    public PdfReader(RandomAccessFileOrArray raf, byte[] ownerPassword) throws IOException {
        this.reader = new com.lowagie.text.pdf.PdfReader(raf.file, ownerPassword);
    }

    public AcroFields getAcroFields() {
        return new AcroFields(reader);
    }

    public RandomAccessFileOrArray getSafeFile() {
        return new RandomAccessFileOrArray(reader.getSafeFile());
    }

    public int getNumberOfPages() {
        return reader.getNumberOfPages();
    }

    public byte[] getPageContent(int page) throws IOException {
        return reader.getPageContent(page);
    }

    public PdfDictionary getPageN(int page) {
        return (PdfDictionary) PdfObject.wrap(reader.getPageN(page));
    }

    /**
     * A null argument gives null, and each call gives a new wrapper, so unlike iText, where a
     * direct object comes back as the same instance, == and equals between results fail here.
     */
    public static PdfObject getPdfObject(PdfObject object) {
        return object == null ? null : PdfObject.wrap(com.lowagie.text.pdf.PdfReader.getPdfObject(object.object));
    }

    public String getJavaScript() throws IOException {
        return reader.getJavaScript();
    }

    public void close() {
        reader.close();
    }
}
