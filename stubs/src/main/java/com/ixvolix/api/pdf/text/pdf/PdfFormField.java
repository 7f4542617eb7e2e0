/*
 * Stand-in replacement of the maker's PdfFormField (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfFormField.
 */
package com.ixvolix.api.pdf.text.pdf;

import com.ixvolix.api.pdf.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

public class PdfFormField extends PdfDictionary {

    /**
     * Private, so fields come only from createSignature, unlike iText, which also has a public
     * constructor taking a writer.
     */
    private PdfFormField(com.lowagie.text.pdf.PdfFormField field) {
        super(field);
    }

    com.lowagie.text.pdf.PdfFormField field() {
        return (com.lowagie.text.pdf.PdfFormField) object;
    }

    public static PdfFormField createSignature(PdfWriter writer) {
        return new PdfFormField(com.lowagie.text.pdf.PdfFormField.createSignature(writer));
    }

    public void setWidget(Rectangle rect, PdfName highlight) {
        field().setWidget(rect, highlight == null ? null : highlight.name());
    }

    public void setFlags(int flags) {
        field().setFlags(flags);
    }

    public void setFieldName(String name) {
        field().setFieldName(name);
    }
}
