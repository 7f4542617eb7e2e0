/*
 * Holds one shared instance that names the target file for the native library in the per-user lib
 * directory and writes the jar's bundled JCSRJNI.dll resource into it. Constructing the instance
 * creates the directory and, when the target file does not exist yet, creates the file and
 * extracts into it. JCSRJNI calls extractFromJar again whenever its checksum test fails. All
 * fields are static, so both constructors set the same shared state.
 */
package com.ixvolix.pki.jcsr.csp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class JCSRLibrary {
    private static JCSRLibrary jCSRLibrary = null;
    private static File fileLibrary = null;
    /**
     * Set to true only after extractFromJar has written the file. isLoaded reports it; it does not
     * track System.load.
     */
    private static boolean alreadyLoaded = false;
    private static String fileLibraryName = "JCSRJNI";
    private static File fileLibraryPath = null;
    private static final String path = System.getProperty("user.home") + File.separator + "Application Data" + File.separator + "AMB" + File.separator + "lib";

    private JCSRLibrary() throws Exception{
      fileLibraryPath = new File(path);
      
      if (!fileLibraryPath.exists()){
        fileLibraryPath.mkdirs();
      }

      fileLibrary = new File(path + File.separator + fileLibraryName+".dll");
      if (!fileLibrary.exists()){
        fileLibrary.createNewFile();
        fileLibrary.setWritable(true);
        
        this.extractFromJar();
        
      }
    }
    private JCSRLibrary(int i) throws Exception{
        fileLibraryPath = new File(path);
        if (!fileLibraryPath.exists()){
          fileLibraryPath.mkdirs();
        }

        // For i = 4 the target is JCSRJNI4.dll in the lib directory.
        fileLibrary = new File(path + File.separator + fileLibraryName+i+".dll");
        if (!fileLibrary.exists()){
          fileLibrary.createNewFile();
          fileLibrary.setWritable(true);
          
          this.extractFromJar();
        }
      }   

    public static JCSRLibrary getInstance()  throws Exception{
      if (jCSRLibrary==null){
        jCSRLibrary =  new JCSRLibrary();
       
      }
      return jCSRLibrary;
    }

    /**
     * If an instance already exists it is returned unchanged, whichever constructor created it.
     */
    public static JCSRLibrary getInstance(int i) throws Exception{
        if (jCSRLibrary==null){
          jCSRLibrary =  new JCSRLibrary(i);
         
        }
        return jCSRLibrary;
      }
    
    
    
    public File getFileLibrary(){
      return fileLibrary;
    }

    public File getFileLibraryPath(){
      return fileLibraryPath;
    }

    synchronized void extractFromJar() throws Exception {
      InputStream is = null;

      ByteArrayOutputStream os = null;
      
      FileOutputStream fos = null;

      try{
        is = JCSRJNI.class.getResourceAsStream("JCSRJNI.dll");


        byte[] bytes = new byte[is.available()];
        int lengthRead;



        os = new ByteArrayOutputStream(is.available());

        // available() may be 0, so 32 KB is used instead. The loop still reads until -1, so the
        // whole resource is copied.
        int y=is.available();
    	if(y==0){
    		y=32*1024;
    	}
        byte buffer[] = new byte[y];
        while((lengthRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, lengthRead);
        }
        bytes = os.toByteArray();


        // Opens the target for writing and replaces its previous contents.
        fos = new FileOutputStream(fileLibrary);

        fos.write(bytes);
         
        fos.close();
 
        alreadyLoaded = true;
      }catch(Exception e){

        throw new Exception(e.toString());

      }finally{
        
        if (os!=null)
          os.close();

        if (is!=null)
          is.close();

        if (fos!=null)
          fos.close();



      }

    }

    public boolean isLoaded(){
      return alreadyLoaded;
    }

}
