/*
 * Writes the encoded form of an X.509 CRL to crl.crl in the JVM temporary directory, then has the
 * desktop open it with the default handler. It runs as a privileged action and marks the file for
 * deletion at exit, and errors are shown through the view.
 */
package com.ixvolix.api.pdf.signer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;
import java.security.cert.CRL;
import java.security.cert.X509CRL;

class PDFSignerView$33 implements PrivilegedAction<Object>{
	 final CRL crl;
	 final PDFSignerView view;
	 PDFSignerView$33(PDFSignerView view,CRL crl){
		 this.view=view;
		 this.crl=crl;
	 }
	@Override
	public synchronized Object run() {
		try {
			// A fixed name, shared with the other CRL actions, means each run overwrites that
			// file.
			String salida = new File(System.getProperty("java.io.tmpdir"), "crl.crl").getPath();
			File file = new File(salida);
			file.deleteOnExit();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// A CRL that is not an X509CRL throws ClassCastException here, which the outer catch
			// reports to the user.
			fileOutputStream.write(((X509CRL)crl).getEncoded());
			fileOutputStream.close();
			Desktop desktop = null;
			// Lacking desktop or OPEN support, the file is written but nothing opens and nothing
			// is reported.
			if (Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
				if (desktop.isSupported(Desktop.Action.OPEN)) {
					try {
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
