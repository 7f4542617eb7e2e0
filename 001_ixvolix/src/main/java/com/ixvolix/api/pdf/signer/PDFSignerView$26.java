/*
 * Stores certBytes as cert.cer under java.io.tmpdir, then asks the desktop to open it with the
 * default program. Exceptions from writing or opening go to showMessageError. A platform without
 * desktop or open support just returns after the file is written.
 */
package com.ixvolix.api.pdf.signer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

class PDFSignerView$26 implements PrivilegedAction<Object>
{
  final byte[] certBytes;
  final PDFSignerView view;
  
  PDFSignerView$26(PDFSignerView view, byte[] certBytes)
  {
    this.view = view;
    this.certBytes = certBytes;
  }
  
  @Override
  public synchronized Object run()
  {
    try
    {
      // Fixed name: each call overwrites any cert.cer left by an earlier one.
      String filename = "cert.cer";
      String tempFN = new File(System.getProperty("java.io.tmpdir"), filename).getPath();
      File fileTmp = new File(tempFN);
      fileTmp.deleteOnExit();
      
      FileOutputStream fos = new FileOutputStream(fileTmp);
      fos.write(this.certBytes);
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
