/*
 * Stand-in replacement of the maker's PdfSignatureAppearance (a modified iText). It wraps
 * OpenPDF's com.lowagie.text.pdf.PdfSignatureAppearance; RenderingMode.DESCRIPTION is OpenPDF's
 * SignatureRenderDescription.
 */
package com.ixvolix.api.pdf.text.pdf;

import com.ixvolix.api.pdf.text.Rectangle;
import com.lowagie.text.DocumentException;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class PdfSignatureAppearance {

    public static final PdfName WINCER_SIGNED = new PdfName(com.lowagie.text.pdf.PdfSignatureAppearance.WINCER_SIGNED);

    /** How the signature box is drawn. */
    public enum RenderingMode {
        /** Only the description text (layer 2). */
        DESCRIPTION(com.lowagie.text.pdf.PdfSignatureAppearance.SignatureRenderDescription);

        private final int render;

        RenderingMode(int render) {
            this.render = render;
        }
    }

    private final com.lowagie.text.pdf.PdfSignatureAppearance appearance;

    PdfSignatureAppearance(com.lowagie.text.pdf.PdfSignatureAppearance appearance) {
        this.appearance = appearance;
    }

    public void setCrypto(PrivateKey privKey, Certificate[] certChain, CRL[] crlList, PdfName filter) {
        appearance.setCrypto(privKey, certChain, crlList, filter.name());
    }

    public void setLayer2Text(String text) {
        appearance.setLayer2Text(text);
    }

    public String getReason() {
        return appearance.getReason();
    }

    public String getLocation() {
        return appearance.getLocation();
    }

    public String getContact() {
        return appearance.getContact();
    }

    /** The signing date, now unless set (OpenPDF leaves it unset). */
    public Calendar getSignDate() {
        // Unlike iText, which dates the appearance when it is made, this stub takes the date at
        // the first call, and later calls give that same date.
        if (appearance.getSignDate() == null) {
            appearance.setSignDate(new GregorianCalendar());
        }
        return appearance.getSignDate();
    }

    public void setCryptoDictionary(PdfDictionary cryptoDictionary) {
        appearance.setCryptoDictionary(cryptoDictionary.dictionary());
    }

    public void setVisibleSignature(String fieldName) {
        appearance.setVisibleSignature(fieldName);
    }

    public void setVisibleSignature(Rectangle pageRect, int page, String fieldName) {
        appearance.setVisibleSignature(pageRect, page, fieldName);
    }

    /** Draws only the chosen layers: without Acrobat 6 layers OpenPDF adds the old "?" and status layers. */
    public void setRenderingMode(RenderingMode mode) {
        appearance.setAcro6Layers(true);
        appearance.setRender(mode.render);
    }

    public void preClose(HashMap<PdfName, Integer> exclusionSizes) throws IOException, DocumentException {
        Map<com.lowagie.text.pdf.PdfName, Integer> sizes = new HashMap<com.lowagie.text.pdf.PdfName, Integer>();
        for (Map.Entry<PdfName, Integer> entry : exclusionSizes.entrySet()) {
            sizes.put(entry.getKey().name(), entry.getValue());
        }
        appearance.preClose(sizes);
    }

    public InputStream getRangeStream() {
        return appearance.getRangeStream();
    }

    public void close(PdfDictionary update) throws IOException, DocumentException {
        appearance.close(update.dictionary());
    }
}
