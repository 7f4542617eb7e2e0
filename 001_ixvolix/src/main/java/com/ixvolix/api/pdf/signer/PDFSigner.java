package com.ixvolix.api.pdf.signer;

/**
 * Starts the PDF signer as a desktop application (configuration and signing enabled, exit ends
 * the program), opening the file named by the first argument, if any.
 */
public class PDFSigner {

    public static void main(final String[] args) {
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                PDFSignerView view = new PDFSignerView((java.util.Locale) null);
                // Desktop mode first: opening the file then enables Sign as well.
                view.setDesktop(true);
                if (args.length > 0) {
                    view.setFilename(args[0]);
                }
                view.setVisible(true);
            }
        });
    }
}
