/*
 * Stand-in replacement of the maker's AcroFields (a modified iText). It wraps OpenPDF's
 * com.lowagie.text.pdf.AcroFields; signature names come as a Vector, and verifySignature reads
 * the signed byte ranges itself and checks them with the stand-in PdfPKCS7 (null when the
 * signature does not match).
 */
package com.ixvolix.api.pdf.text.pdf;

import com.lowagie.text.pdf.PdfString;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Vector;

public class AcroFields {

    private final com.lowagie.text.pdf.PdfReader reader;
    private final com.lowagie.text.pdf.AcroFields fields;

    AcroFields(com.lowagie.text.pdf.PdfReader reader) {
        this.reader = reader;
        this.fields = reader.getAcroFields();
    }

    /** A field and its widgets. */
    public static class Item {

        private final com.lowagie.text.pdf.AcroFields.Item item;

        Item(com.lowagie.text.pdf.AcroFields.Item item) {
            this.item = item;
        }

        public int size() {
            return item.size();
        }

        public PdfDictionary getValue(int idx) {
            return (PdfDictionary) PdfObject.wrap(item.getValue(idx));
        }
    }

    public Vector<String> getSignatureNames() {
        return new Vector<String>(fields.getSignedFieldNames());
    }

    public boolean removeField(String name) {
        return fields.removeField(name);
    }

    public InputStream extractRevision(String name) throws IOException {
        return fields.extractRevision(name);
    }

    public int getRevision(String name) {
        return fields.getRevision(name);
    }

    public Item getFieldItem(String name) {
        com.lowagie.text.pdf.AcroFields.Item item = fields.getFieldItem(name);
        return item == null ? null : new Item(item);
    }

    public PdfPKCS7 verifySignature(String name) throws IOException, GeneralSecurityException {
        com.lowagie.text.pdf.PdfDictionary v = fields.getSignatureDictionary(name);
        if (v == null) {
            return null;
        }
        // Every signature is read as CMS here; iText also handles the adbe.x509.rsa_sha1 subfilter
        // and takes the certificate from /Cert.
        PdfPKCS7 pk = new PdfPKCS7(v.getAsString(com.lowagie.text.pdf.PdfName.CONTENTS).getOriginalBytes());
        PdfString reason = v.getAsString(com.lowagie.text.pdf.PdfName.REASON);
        PdfString location = v.getAsString(com.lowagie.text.pdf.PdfName.LOCATION);
        PdfString date = v.getAsString(com.lowagie.text.pdf.PdfName.M);
        // The /Name entry is never passed to setSignName here, whereas iText sets the sign name
        // from it.
        pk.setReason(reason == null ? null : reason.toUnicodeString());
        pk.setLocation(location == null ? null : location.toUnicodeString());
        pk.setSignDate(date == null ? null : com.lowagie.text.pdf.PdfDate.decode(date.toString()));
        com.lowagie.text.pdf.PdfArray range = v.getAsArray(com.lowagie.text.pdf.PdfName.BYTERANGE);
        com.lowagie.text.pdf.RandomAccessFileOrArray rf = reader.getSafeFile();
        try {
            rf.reOpen();
            byte[] buf = new byte[8192];
            for (int k = 0; k + 1 < range.size(); k += 2) {
                rf.seek(range.getAsNumber(k).intValue());
                int left = range.getAsNumber(k + 1).intValue();
                while (left > 0) {
                    int n = rf.read(buf, 0, Math.min(left, buf.length));
                    if (n <= 0) {
                        throw new IOException("The signed byte range lies outside the file: " + name);
                    }
                    pk.update(buf, 0, n);
                    left -= n;
                }
            }
        } finally {
            rf.close();
        }
        // iText returns the object unchecked and leaves the match to its verify method.
        return pk.verifyContent() ? pk : null;
    }
}
