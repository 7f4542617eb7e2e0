/*
 * Stand-in replacement of the maker's PdfSignature (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfSignature.
 */
package com.ixvolix.api.pdf.text.pdf;

public class PdfSignature extends PdfDictionary {

    /**
     * Both names are required here, as a null one throws NullPointerException; iText accepts a
     * null subFilter and leaves that entry out.
     */
    public PdfSignature(PdfName filter, PdfName subFilter) {
        super(new com.lowagie.text.pdf.PdfSignature(filter.name(), subFilter.name()));
    }

    private com.lowagie.text.pdf.PdfSignature signature() {
        return (com.lowagie.text.pdf.PdfSignature) object;
    }

    public void setReason(String reason) {
        signature().setReason(reason);
    }

    public void setLocation(String location) {
        signature().setLocation(location);
    }

    public void setContact(String contact) {
        signature().setContact(contact);
    }

    public void setDate(PdfDate date) {
        signature().setDate((com.lowagie.text.pdf.PdfDate) date.object);
    }
}
