/*
 * Reads the data and signature files through the view and runs the view's verification, returning
 * true only when it reports 0.
 */
package com.ixvolix.api.p7.signer;

import java.security.PrivilegedAction;

class P7SignerViewVerifyAction
  implements PrivilegedAction<Boolean>
{
  
  final String dataFile;
  
  final String signFile;
  
  final P7SignerView view;
  
  P7SignerViewVerifyAction(P7SignerView view, String dataFile, String signFile)
  {
    this.view = view;
    this.dataFile = dataFile;
    this.signFile = signFile;
  }
  
  /**
   * Shows a localized error and returns false at the first failed read; the data file is read
   * before the signature file.
   */
  public synchronized Boolean run()
  {
    byte[] signBytes = null;
    byte[] dataBytes = null;
    // Stays -1 when verify throws, so the error dialog is followed by false.
    int result = -1;
    try
    {
      dataBytes = view.readFile(dataFile);
    }
    catch (Exception e)
    {
      P7SignerView.getMsgHelper()
        .showMessageError(view.getResources().getString("file.data.readError") + "\n" + e.getMessage());
      return Boolean.valueOf(false);
    }
    try
    {
      signBytes = view.readFile(signFile);
    }
    catch (Exception e)
    {
      P7SignerView.getMsgHelper()
        .showMessageError(view.getResources().getString("file.sign.readError") + "\n" + e.getMessage());
      
      return Boolean.valueOf(false);
    }
    try
    {
      result = view.verify(dataBytes, signBytes);
    }
    catch (Exception e)
    {
      P7SignerView.getMsgHelper().showMessageError(view.getResources()
        .getString("error.sign.unknown") + "\n" + e.getMessage());
    }
    // Any nonzero code counts as failure.
    if (result == 0) {
      return Boolean.valueOf(true);
    }
    return Boolean.valueOf(false);
  }
}
