package com.ixvolix.api.p7.signer;

import java.awt.Window;

import javax.swing.UIManager;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class P7Signer extends SingleFrameApplication {

    /**
     * This empty override leaves the window as the framework builds it.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * The view is built without the signing tab; this program signs, so the tab is added back.
     */
    @Override protected void startup() {
        P7SignerView view = new P7SignerView(this);
        view.setSigner(true);
        show(view);
    }

    /**
     * Returns the single instance that launch created.
     */
    public static P7Signer getApplication() {
        return Application.getInstance(P7Signer.class);
    }

    public static void main(String[] args) {
        try {
            // The look and feel must be set before launch so that the components startup builds
            // use it. If it fails, the default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception re) {

        }
        launch(P7Signer.class, args);
    }
}
