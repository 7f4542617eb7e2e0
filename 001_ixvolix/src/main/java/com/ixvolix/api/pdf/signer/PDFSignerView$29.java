/*
 * Writes a certificate's raw bytes to cert.cer in the JVM temporary directory, then asks the
 * desktop to open that file with its default handler. It runs as a privileged action and marks the
 * file for deletion when the JVM exits.
 */
package com.ixvolix.api.pdf.signer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

class PDFSignerView$29 implements PrivilegedAction<Object> {
	 final byte[] certBytes;
	 final PDFSignerView view;
	 PDFSignerView$29(PDFSignerView view,byte[] certBytes){
		 this.view=view;
		 this.certBytes=certBytes;
	 }
	@Override
	public synchronized Object run() {
		try {
			// The name is fixed, so each run overwrites the file from the previous one.
			String salida = new File(System.getProperty("java.io.tmpdir"), "cert.cer").getPath();
			File file = new File(salida);
			file.deleteOnExit();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			fileOutputStream.write(certBytes);
			fileOutputStream.close();
			Desktop desktop = null;
			// Without desktop support or the OPEN action, the file is written but nothing opens
			// and no message appears.
			if (Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.OPEN)) {
					try {
						// Failures to open are reported here. A failed write is caught by the
						// outer handler, which also reports it to the view.
						desktop.open(new File(salida));
					} catch (Exception ex) {
						view.showMessageError(ex.toString());
					}
				}
			}
		} catch (Exception ex) {
			view.showMessageError(ex.toString());
		}
		return null;
	}
}
