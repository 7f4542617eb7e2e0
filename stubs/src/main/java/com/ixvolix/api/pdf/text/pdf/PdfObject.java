/*
 * Stand-in replacement of the maker's PdfObject (a modified iText). It wraps an OpenPDF
 * com.lowagie.text.pdf.PdfObject; wrap() gives the stand-in type that fits the wrapped object.
 */
package com.ixvolix.api.pdf.text.pdf;

public class PdfObject {

    final com.lowagie.text.pdf.PdfObject object;

    PdfObject(com.lowagie.text.pdf.PdfObject object) {
        this.object = object;
    }

    static PdfObject wrap(com.lowagie.text.pdf.PdfObject object) {
        if (object == null) {
            return null;
        } else if (object instanceof com.lowagie.text.pdf.PdfDictionary) {
            return new PdfDictionary((com.lowagie.text.pdf.PdfDictionary) object);
        } else if (object instanceof com.lowagie.text.pdf.PdfArray) {
            return new PdfArray((com.lowagie.text.pdf.PdfArray) object);
        } else if (object instanceof com.lowagie.text.pdf.PdfName) {
            return new PdfName((com.lowagie.text.pdf.PdfName) object);
        } else if (object instanceof com.lowagie.text.pdf.PdfString) {
            return new PdfString((com.lowagie.text.pdf.PdfString) object);
        }
        return new PdfObject(object);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
