/*
 * Stand-in replacement of the maker's PdfString (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfString.
 */
package com.ixvolix.api.pdf.text.pdf;

public class PdfString extends PdfObject {

    public PdfString(String value) {
        this(new com.lowagie.text.pdf.PdfString(value));
    }

    public PdfString(byte[] bytes) {
        this(new com.lowagie.text.pdf.PdfString(bytes));
    }

    PdfString(com.lowagie.text.pdf.PdfString string) {
        super(string);
    }

    public PdfString setHexWriting(boolean hexWriting) {
        ((com.lowagie.text.pdf.PdfString) object).setHexWriting(hexWriting);
        return this;
    }
}
