/*
 * Extracts the revision of the PDF covered by the currently selected signature into temp.pdf in
 * the system temp directory, then opens it with the desktop's default application. Nothing happens
 * when no signature is selected or no signature object is held. Every failure, including a missing
 * desktop, ends silently with null.
 */
package com.ixvolix.api.pdf.signer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.AccessControlException;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PDFSignerView$23 implements PrivilegedAction<Object>
{
  final PDFSignerView view;
  
  PDFSignerView$23(PDFSignerView view)
  {
    this.view = view;
  }
  
  @Override
  public synchronized Object run()
  {
    try
    {
      String filename = "temp.pdf";
      // In the stored path, each space is replaced by %20; for example, a temp directory named a b
      // gives a%20b. The file actually opened is the unescaped fileTmp.
      PDFSignerView.access$302(view, new File(System.getProperty("java.io.tmpdir"), filename).getPath());
      
      Pattern CRLF = Pattern.compile("( )");
      Matcher m = CRLF.matcher(PDFSignerView.access$300(view));
      if (m.find()) {
        PDFSignerView.access$302(view, m.replaceAll("%20"));
      }
      File fileTmp = new File(System.getProperty("java.io.tmpdir"), filename);
      
      // Registered before writing, so the file is removed when the JVM exits normally.
      fileTmp.deleteOnExit();
      
      InputStream is = null;
      if ((PDFSignerView.access$400() != -1) && (PDFSignerView.access$500(view) != null))
      {
        is = PDFSignerView.access$500(view).extractRev(PDFSignerView.access$600(view)[PDFSignerView.access$400()].getSignName());
        if (is == null) {
          return null;
        }
        FileOutputStream fos = new FileOutputStream(fileTmp);
        if (is != null)
        {
          // available() sizes the buffer, with 32768 bytes used when it reports 0. Copying
          // continues until read returns -1.
          int len = is.available();
          if (len == 0) {
            len = 32768;
          }
          byte[] buffer = new byte[len];
          int pos = 0;
          while ((pos = is.read(buffer)) > 0) {
            fos.write(buffer, 0, pos);
          }
          fos.close();
          is.close();
        }
      }
      else
      {
        return null;
      }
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
        desktop.open(fileTmp);
      }
      catch (Exception ex) {}
      return null;
    }
    catch (AccessControlException ae)
    {
      return null;
    }
    catch (Exception io)
    {
      return null;
    }
  }
}
