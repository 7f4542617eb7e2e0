/*
 * Stand-in replacement of the maker's PdfDictionary (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.PdfDictionary.
 */
package com.ixvolix.api.pdf.text.pdf;

import java.util.LinkedHashSet;
import java.util.Set;

public class PdfDictionary extends PdfObject {

    public PdfDictionary() {
        this(new com.lowagie.text.pdf.PdfDictionary());
    }

    PdfDictionary(com.lowagie.text.pdf.PdfDictionary dictionary) {
        super(dictionary);
    }

    com.lowagie.text.pdf.PdfDictionary dictionary() {
        return (com.lowagie.text.pdf.PdfDictionary) object;
    }

    public PdfObject get(PdfName key) {
        return wrap(dictionary().get(key.name()));
    }

    public PdfArray getAsArray(PdfName key) {
        return (PdfArray) wrap(dictionary().getAsArray(key.name()));
    }

    public Set<PdfName> getKeys() {
        Set<PdfName> keys = new LinkedHashSet<PdfName>();
        for (com.lowagie.text.pdf.PdfName key : dictionary().getKeys()) {
            keys.add(new PdfName(key));
        }
        return keys;
    }

    public int size() {
        return dictionary().size();
    }

    /**
     * A null value throws NullPointerException here, whereas iText's put removes the key.
     */
    public void put(PdfName key, PdfObject value) {
        dictionary().put(key.name(), value.object);
    }
}
