package com.ixvolix.api.state;

import org.jdesktop.application.SessionStorage;

/**
 * The saved selected tab of a tabbed pane.
 */
public class TabbedPaneState extends SessionStorage.TabbedPaneState {
}
