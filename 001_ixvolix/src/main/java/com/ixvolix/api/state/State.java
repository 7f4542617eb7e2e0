package com.ixvolix.api.state;

import java.awt.Component;
import java.awt.Window;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Saves and restores the state of a window, split pane or tabbed pane as an XML file in the
 * application's directory:
 * <ul>
 * <li> Windows: &lt;user.home&gt;\Application Data\&lt;vendor id&gt;\&lt;application id&gt;\
 * <li> OSX:     &lt;user.home&gt;/Library/Application Support/&lt;application id&gt;/
 * <li> others:  &lt;user.home&gt;/.&lt;vendor id&gt;/&lt;application id&gt;/
 * </ul>
 */
public class State {

    private final File directory;
    private Component component;

    /**
     * The application id is the simple class name of the window, the vendor id "AMB".
     */
    public State(Window window) {
        this(window, window.getClass().getSimpleName(), "AMB");
    }

    public State(Window window, String applicationId, String vendorId) {
        component = window;
        String home = System.getProperty("user.home");
        String os = System.getProperty("os.name").toUpperCase();
        if (os.indexOf("WINDOWS") != -1) {
            directory = new File(home, "Application Data" + File.separator + vendorId + File.separator + applicationId);
        } else if (os.indexOf("MAC") != -1) {
            directory = new File(home, "Library/Application Support/" + applicationId);
        } else {
            directory = new File(home, "." + vendorId + "/" + applicationId);
        }
    }

    /**
     * Sets the window, JSplitPane or JTabbedPane whose state the next save writes.
     */
    public void setComponent(Component component) {
        this.component = component;
    }

    /**
     * Writes the state of the component under name; null names it after its state class
     * ("WindowState", "SplitPaneState" or "TabbedPaneState").
     */
    public void save(String name) throws IOException {
        Object state;
        if (component instanceof Window) {
            Window w = (Window) component;
            WindowState ws = new WindowState();
            ws.setBounds(w.getBounds());
            ws.setGraphicsConfigurationBounds(w.getGraphicsConfiguration().getBounds());
            state = ws;
        } else if (component instanceof JSplitPane) {
            SplitPaneState ss = new SplitPaneState();
            ss.setDividerLocation(((JSplitPane) component).getDividerLocation());
            state = ss;
        } else if (component instanceof JTabbedPane) {
            TabbedPaneState ts = new TabbedPaneState();
            ts.setSelectedIndex(((JTabbedPane) component).getSelectedIndex());
            state = ts;
        } else {
            throw new IllegalArgumentException("no state for " + component);
        }
        if (name == null) {
            name = state.getClass().getSimpleName();
        }

        // Encoding into memory first means a failed encode leaves the old state file.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        AbortExceptionListener listener = new AbortExceptionListener();
        XMLEncoder e = new XMLEncoder(buffer);
        e.setExceptionListener(listener);
        e.writeObject(state);
        e.close();
        if (listener.exception != null) {
            throw new LSException("save failed \"" + name + "\"", listener.exception);
        }
        directory.mkdirs();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(directory, name + ".xml")));
        try {
            out.write(buffer.toByteArray());
        } finally {
            out.close();
        }
    }

    /**
     * Reads the state saved under name.
     */
    public Object restore(String name) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(new File(directory, name + ".xml")));
        AbortExceptionListener listener = new AbortExceptionListener();
        XMLDecoder d = new XMLDecoder(in);
        try {
            d.setExceptionListener(listener);
            Object state = d.readObject();
            if (listener.exception != null) {
                throw new LSException("load failed \"" + name + "\"", listener.exception);
            }
            return state;
        } finally {
            d.close();
        }
    }
}
