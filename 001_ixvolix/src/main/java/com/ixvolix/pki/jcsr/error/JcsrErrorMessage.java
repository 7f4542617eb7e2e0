package com.ixvolix.pki.jcsr.error;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Texts of the errors reported by the JCSRJNI native library (its lastError and lastWindowsError
 * fields) and of the messages around it, and message boxes to show them.
 */
public class JcsrErrorMessage {

	private final ResourceBundle resource;

	public JcsrErrorMessage() {
		this(Locale.getDefault());
	}

	public JcsrErrorMessage(Locale locale) {
		resource = ResourceBundle.getBundle("com/ixvolix/pki/jcsr/error/resources/JcsrErrorMessage", locale);
	}

	/**
	 * The library's error code with the Windows error code (hexadecimal, as Windows documents
	 * them).
	 */
	public String getErrorString(int lastError, int lastWindowsError) {
		return MessageFormat.format(resource.getString("error.library"), String.valueOf(lastError), String.format("0x%08X", lastWindowsError));
	}

	public String getErrorString(String key) {
		return resource.getString(key);
	}

	public void showMessageError(String message) {
		JOptionPane.showMessageDialog(null, message, resource.getString("window.error"), JOptionPane.ERROR_MESSAGE);
	}

	public void showMessageInfo(String message) {
		JOptionPane.showMessageDialog(null, message, resource.getString("window.info"), JOptionPane.INFORMATION_MESSAGE);
	}
}
