/*
 * Stand-in replacement of the maker's RandomAccessFileOrArray (a modified iText). It wraps
 * OpenPDF's com.lowagie.text.pdf.RandomAccessFileOrArray.
 */
package com.ixvolix.api.pdf.text.pdf;

import java.io.IOException;

public class RandomAccessFileOrArray {

    final com.lowagie.text.pdf.RandomAccessFileOrArray file;

    RandomAccessFileOrArray(com.lowagie.text.pdf.RandomAccessFileOrArray file) {
        this.file = file;
    }

    public void close() throws IOException {
        file.close();
    }
}
