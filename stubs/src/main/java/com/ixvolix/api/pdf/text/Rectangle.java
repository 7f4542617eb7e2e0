/*
 * Stand-in replacement of the maker's Rectangle (a modified iText). It is OpenPDF's
 * com.lowagie.text.Rectangle, built from integer corners.
 */
package com.ixvolix.api.pdf.text;

public class Rectangle extends com.lowagie.text.Rectangle {

    public Rectangle(int llx, int lly, int urx, int ury) {
        super(llx, lly, urx, ury);
    }
}
