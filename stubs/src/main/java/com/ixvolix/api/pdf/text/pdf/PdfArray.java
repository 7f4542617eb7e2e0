/*
 * Stand-in replacement of the maker's PdfArray (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfArray.
 */
package com.ixvolix.api.pdf.text.pdf;

import com.lowagie.text.pdf.PdfNumber;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PdfArray extends PdfObject {

    PdfArray(com.lowagie.text.pdf.PdfArray array) {
        super(array);
    }

    private com.lowagie.text.pdf.PdfArray array() {
        return (com.lowagie.text.pdf.PdfArray) object;
    }

    /**
     * Iterates a copy, so removing through it leaves the array unchanged, unlike iText's live
     * iterator.
     */
    public Iterator<PdfObject> listIterator() {
        List<PdfObject> items = new ArrayList<PdfObject>();
        for (Iterator<com.lowagie.text.pdf.PdfObject> it = array().listIterator(); it.hasNext(); ) {
            items.add(wrap(it.next()));
        }
        return items.iterator();
    }

    public int size() {
        return array().size();
    }

    public PdfNumber getAsNumber(int idx) {
        return array().getAsNumber(idx);
    }
}
