package com.ixvolix.api.pdf;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/**
 * Opens and prints documents with the programs the desktop associates with them.
 */
public class Executable {

    /**
     * Opens the document in its associated viewer.
     * @throws IOException if the desktop cannot open files or the viewer fails to start
     */
    public void openDocument(String fileName) throws IOException {
        desktop(Desktop.Action.OPEN).open(new File(fileName));
    }

    /**
     * Prints the document with its associated program.
     * @param mustSupport if <tt>true</tt> a desktop that cannot print is reported with an
     *        IOException; if <tt>false</tt> nothing is printed then
     */
    public void printDocument(String fileName, boolean mustSupport) throws IOException {
        Desktop desktop;
        try {
            desktop = desktop(Desktop.Action.PRINT);
        } catch (IOException ex) {
            if (mustSupport) {
                throw ex;
            }
            return;
        }
        desktop.print(new File(fileName));
    }

    private static Desktop desktop(Desktop.Action action) throws IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
            throw new IOException("The desktop does not support the action " + action);
        }
        return Desktop.getDesktop();
    }
}
