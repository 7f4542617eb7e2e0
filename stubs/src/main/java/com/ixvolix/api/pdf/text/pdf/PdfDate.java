/*
 * Stand-in replacement of the maker's PdfDate (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfDate.
 */
package com.ixvolix.api.pdf.text.pdf;

import java.util.Calendar;

public class PdfDate extends PdfString {

    public PdfDate(Calendar date) {
        super(new com.lowagie.text.pdf.PdfDate(date));
    }
}
