/*
 * Encodes the CRL, writes it to crl.crl under java.io.tmpdir, and opens the file with the
 * desktop's default program. Errors while writing or opening are reported through
 * showMessageError. Without desktop or open support, the method returns after writing.
 */
package com.ixvolix.api.pdf.signer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;
import java.security.cert.CRL;
import java.security.cert.X509CRL;

class PDFSignerView$27 implements PrivilegedAction<Object>
{
  final CRL crl;
  final PDFSignerView view;
  
  PDFSignerView$27(PDFSignerView view, CRL crl)
  {
    this.view = view;
    this.crl = crl;
  }
  
  @Override
  public synchronized Object run()
  {
    try
    {
      String filename = "crl.crl";
      String tempFN = new File(System.getProperty("java.io.tmpdir"), filename).getPath();
      File fileTmp = new File(tempFN);
      // deleteOnExit removes the file only when the JVM exits normally, so it stays available to
      // the opened program until then.
      fileTmp.deleteOnExit();
      
      FileOutputStream fos = new FileOutputStream(fileTmp);
      fos.write(((X509CRL)this.crl).getEncoded());
      fos.close();
      
      Desktop desktop = null;
      if (!Desktop.isDesktopSupported()) {
        return null;
      }
      desktop = Desktop.getDesktop();
      if (!desktop.isSupported(Desktop.Action.OPEN)) {
        return null;
      }
      try
      {
        desktop.open(new File(tempFN));
      }
      catch (Exception e)
      {
        this.view.showMessageError(e.toString());
      }
      return null;
    }
    catch (Exception io) { view.showMessageError(io.toString()); }
    return null;
  }
}
