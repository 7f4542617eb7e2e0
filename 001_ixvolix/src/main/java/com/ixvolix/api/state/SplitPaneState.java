package com.ixvolix.api.state;

import org.jdesktop.application.SessionStorage;

/**
 * The saved divider location of a split pane.
 */
public class SplitPaneState extends SessionStorage.SplitPaneState {
}
