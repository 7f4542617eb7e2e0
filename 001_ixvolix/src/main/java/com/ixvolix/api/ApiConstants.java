package com.ixvolix.api;

import java.io.File;

/**
 * Constants shared by the signing libraries.
 */
public class ApiConstants {

	/**
	 * The user-level PKCS#12 store: &lt;home&gt;/.AMB/store/usercerts.p12, on Windows
	 * "Application Data/AMB/store/usercerts.p12" under the home folder.
	 */
	public static final String STORE_USER_LEVEL_PKCS12 = System.getProperty("user.home") + File.separator
			+ (System.getProperty("os.name").startsWith("Windows") ? "Application Data" + File.separator : ".")
			+ "AMB" + File.separator + "store" + File.separator + "usercerts.p12";
}
