/*
 * Writes a CRL's encoded form to a temporary file and asks the desktop to open it with the
 * system's default handler. If the desktop cannot open files, nothing is shown.
 */
package com.ixvolix.api.p7.signer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;
import java.security.cert.X509CRL;

class P7SignerViewOpenCrlAction
  implements PrivilegedAction<Object>
{
  
  final X509CRL crl;
  
  final P7SignerView view;
  
  P7SignerViewOpenCrlAction(P7SignerView view, X509CRL crl)
  {
    this.view = view;
    this.crl = crl;
  }
  
  public synchronized Object run()
  {
    try
    {
      // Uses a fixed name in the temp directory, so each call overwrites the previous file; the
      // file is deleted when the JVM exits.
      String path = new File(System.getProperty("java.io.tmpdir"), "crl.crl").getPath();
      File file = new File(path);
      
      file.deleteOnExit();
      FileOutputStream out = new FileOutputStream(file);
      try
      {
        out.write(crl.getEncoded());
      }
      finally
      {
        out.close();
      }
      
      // Without desktop or OPEN support the file is written but nothing is opened.
      if (!Desktop.isDesktopSupported()) {
        return null;
      }
      Desktop desktop = Desktop.getDesktop();
      if (!desktop.isSupported(Desktop.Action.OPEN)) {
        return null;
      }
      try
      {
        desktop.open(new File(path));
      }
      catch (Exception e)
      {
        // An open failure is shown in an error dialog, while a failure writing the file is only
        // printed to standard output.
        P7SignerView.getMsgHelper().showMessageError(e.toString());
      }
    }
    catch (Exception e)
    {
      System.out.println(e.toString());
    }
    return null;
  }
}
