/*
 * Stand-in replacement of the maker's PdfName (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfName.
 */
package com.ixvolix.api.pdf.text.pdf;

/**
 * Lacks equals and hashCode, so two instances with the same name differ, unlike iText's PdfName,
 * which compares names.
 */
public class PdfName extends PdfObject {

    public static final PdfName ANNOTS = new PdfName(com.lowagie.text.pdf.PdfName.ANNOTS);
    public static final PdfName FT = new PdfName(com.lowagie.text.pdf.PdfName.FT);
    public static final PdfName DA = new PdfName(com.lowagie.text.pdf.PdfName.DA);
    public static final PdfName CONTENTS = new PdfName(com.lowagie.text.pdf.PdfName.CONTENTS);
    public static final PdfName ADOBE_PPKLITE = new PdfName(com.lowagie.text.pdf.PdfName.ADOBE_PPKLITE);
    public static final PdfName RECT = new PdfName(com.lowagie.text.pdf.PdfName.RECT);

    public PdfName(String name) {
        this(new com.lowagie.text.pdf.PdfName(name));
    }

    PdfName(com.lowagie.text.pdf.PdfName name) {
        super(name);
    }

    com.lowagie.text.pdf.PdfName name() {
        return (com.lowagie.text.pdf.PdfName) object;
    }
}
