package com.ixvolix.api.state;

import org.jdesktop.application.SessionStorage;

/**
 * The saved bounds of a frame or dialog: a bean that XMLEncoder writes and reads.
 */
public class WindowState extends SessionStorage.WindowState {
}
