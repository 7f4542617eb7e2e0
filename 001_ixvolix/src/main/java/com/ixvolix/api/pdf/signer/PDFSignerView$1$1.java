/*
 * Runs one step: prints a trace line to standard output, then calls startProgressMonitor on
 * parent's this$0.
 */
package com.ixvolix.api.pdf.signer;

class PDFSignerView$1$1 implements Runnable
{
  final PDFSignerView$1 parent;
  
  PDFSignerView$1$1(PDFSignerView$1 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public void run()
  {
    System.out.println("runnable startProgressMonitor()...");
    parent.this$0.startProgressMonitor();
  }
}
