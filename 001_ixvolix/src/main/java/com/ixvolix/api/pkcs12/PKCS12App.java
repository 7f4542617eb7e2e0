/*
 * Starts the PKCS12 desktop application. main applies the system look and feel, ignoring any
 * failure, then launches the single-frame application, and startup shows a PKCS12View.
 */
package com.ixvolix.api.pkcs12;

import java.awt.Window;

import javax.swing.UIManager;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class PKCS12App extends SingleFrameApplication {

   
    /**
     * Left empty, so the root window gets no extra setup here.
     */
    @Override protected void configureWindow(Window root) {
    }

    @Override protected void startup() {
        show(new PKCS12View(this));
    }

   
    public static PKCS12App getApplication() {
        return Application.getInstance(PKCS12App.class);
    }

    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception re) {

        }
        launch(PKCS12App.class, args);
    }
}
