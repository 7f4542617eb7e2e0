/*
 * Keeps per-user settings for the PKCS12 application and opens certificates with the desktop. The
 * constructor loads the PKCS12App resource bundle, which supplies the vendor and application names
 * used to build the settings folder path. getDirectory works out that folder once, creates it, and
 * seeds a system.properties file on first use. viewCert writes certificate bytes to a temporary
 * file and opens it.
 */
package com.ixvolix.api.pkcs12;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Control implements Serializable{
	private static final long serialVersionUID = 6729396743494160585L;
	/**
	 * Cached after the first getDirectory call, which fills it in only when user.home is set.
	 */
	private File directory = null;
	private Locale locale = null;
	/**
	 * Transient, so it is left out when the object is serialized.
	 */
	private transient ResourceBundle resource;
	public static final String userHome = System.getProperty("user.home");
	public static final String osid = System.getProperty("os.name").toUpperCase();

	public Control(){
		super();
		resource = ResourceBundle.getBundle("com/ixvolix/api/pkcs12/resources/PKCS12App");
		locale     = Locale.getDefault();
		locale = new Locale(locale.getCountry());
	}
	
	/**
	 * Each count gives its own file, e.g. count 2 writes cert2.cer in the temporary directory.
	 */
	public synchronized void  viewCert(byte[] certBytes,int count){
	      AccessController.doPrivileged
          (new PrivilegedAction<Object>() {
              @Override
              public synchronized Object run() {
		try {
			String salida = new File(System.getProperty("java.io.tmpdir"), "cert"+count+".cer").getPath(); 
			File file = new File(salida); 
			file.deleteOnExit();
			// Try-with-resources closes the stream even when the write throws.
			try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
				fileOutputStream.write(certBytes);
			}
			Desktop desktop = null;
			if(Desktop.isDesktopSupported()) {
				desktop = Desktop.getDesktop();
			}else{
				return null;
			}
			if(desktop.isSupported(Desktop.Action.OPEN)) {
				try {
					desktop.open(new File (salida));
				}catch(Exception ex) {
					// Open failures only go to standard output, while write failures are logged
					// and shown through PKCS12View.
					System.out.println(ex.toString());
				}
			}else{
				return null;
			}

		}catch(Exception ex) {
			Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
			PKCS12View.showMessageError(ex.toString());
		}
			return null;
                }
              });
	}
	
	/**
	 * The folder is chosen from the upper-cased os.name: names containing WINDOWS map to
	 * Application Data/vendor/app, names containing OSX to Library/Application Support/app, and
	 * any other name to a hidden folder, e.g. vendor v and app a give ~/.v/a.
	 */
	public File getDirectory(){
		if(directory == null){
			String appFolder = getApplicationId() + File.separator;
			String vendorFolder = getVendorId() + File.separator;
			if (userHome != null){
				if (osid.indexOf("WINDOWS")!=-1){
					directory = new File(userHome,
					"Application Data" + File.separator + vendorFolder +appFolder);
				}else if (osid.indexOf("OSX") != -1){
					directory = new File(userHome,"Library/Application Support/" + appFolder + "/");
				}else{
					directory = new File(userHome,"." + vendorFolder + appFolder);
				}
			}
		}
		// Si no existe, crear directorio
		directory.getParentFile().mkdir();
		// mkdir creates a single level, so the parent is created first for the two-level paths.
		directory.mkdir();
	        File file = new File(directory+File.separator+"system.properties");
		if (!file.exists()) {
			try {
				FileInputStream input;
				FileOutputStream output;
				Properties props = new Properties();
				file.createNewFile();
			    // An empty property set is stored first and read back, then the defaults are added
			    // and stored again.
			    output = new FileOutputStream(file);
			    props.store(output, "---No Comment---");
			    output.close();

			    input = new FileInputStream(file);
			    props.load(input);
			    input.close();

			    // These defaults are written only when the file did not already exist, so later
			    // edits are kept.
			    props.setProperty("Application.locale", "ru");
			    props.setProperty("temporal.directory", userHome);
			    
			    output = new FileOutputStream(file);
			    props.store(output, "---No Comment---");
			    output.close();
				System.out.println("UARAR");
			} catch (IOException ex) {
				// An I/O failure is logged, and the directory is still returned.
				Logger.getLogger(Control.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		return directory;
	}
	
	public String getApplicationId(){
		// A key missing from the bundle makes ResourceBundle throw MissingResourceException.
		return resource.getString("Application.name");
	}

	public String getVendorId(){
		return resource.getString("Application.vendorId");
	}
}
