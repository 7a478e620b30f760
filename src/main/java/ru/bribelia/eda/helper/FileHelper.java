package ru.bribelia.eda.helper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import ru.bribelia.android.global.util.ALog;
import ru.bribelia.eda.app.EdaApplication;

/**
 * 
 * Various helpers to deal with file system
 * 
 * 
 */
public class FileHelper {

    public static final String TAG = "helper.FileHelper";

    public static final String PATH_APP_FOLDER = "Android/data/"; // + packageName
    public static final String PATH_EDA_FOLDER = "bribelia/eda/";

    public static final String PATH_FILES_FOLDER = "files/";

    public static final String PATH_CACHE_FOLDER = "cache/";

    /**
     * Creates main directory to store temp files
     */
    public static void createMainDerectory() {
        File file = new File(EdaApplication.externalAppStoragePath);
        if (!file.exists()) {
            file.mkdirs();
            setNomedia(file);
        }
    }
    
    /**
     * Creates .nomedia file inside the given directory
     */
    public static void setNomedia(File dir) {
    	 // Non-directories are ignored; a failure to create the marker is only printed.
    	 if (dir.isDirectory()) 
         { 
             try { 
            	 File noMedia = new File(dir.getAbsolutePath()+"/.nomedia"); 
            	 noMedia.createNewFile(); 

             } catch (IOException e) { 
                 e.printStackTrace(); 
             } 
         } 
    }

    /**
     * Deletes the file if it exists
     * 
     * @param file
     */
    public static boolean deleteFile(File file) {
        if (file != null && file.exists()) {
            boolean deleted = file.delete();
            return deleted;
        }
        return true;
    }

    /**
     * Deletes a directory including all files inside
     * 
     * @param filePath
     * @return
     */
    public static boolean deleteDirectory(File filePath) {
        if (filePath.exists()) {
            File[] files = filePath.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (filePath.delete());
    }

    /**
     * @return path to temp folder
     */
    private static String getTempPath() {
        // Relies on externalAppStoragePath ending with a separator, since the parts are
        // concatenated directly.
        return EdaApplication.externalAppStoragePath + PATH_FILES_FOLDER + "temp/";
    }

    /**
     * Creates file with path to temp folder Also adds a timestap to differentiate files with the same name.
     * 
     * @param fileName
     * @return
     */
    public static File createTempFile(String fileName) {
        return new File(FileHelper.getTempPath() + Long.toString(System.currentTimeMillis()) + "_" + fileName);
    }

    /**
     * Adds string to a file
     * 
     * @param file - file
     * @param string - string to be appended
     */
    public static void appendStringToFile(File file, String string) {
        FileWriter fw;
        try {
            fw = new FileWriter(file, true);
            fw.append(string + "\n");
            fw.flush();
            fw.close();
        } catch (Exception e) {
            ALog.e(TAG, "Can't append String to file:" + file.getAbsolutePath());
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the app's private path on external storage.
     * 
     * Can be used to store PRIVATE data.
     * Map directory of type Environment.getExternalStorageDirectory()+"/Android/data/com.package.name/"
     */
    
    public static String getExternalPrivateStorage (Context context) {
    	String packageName = context.getPackageName(); 
    	File externalPath = Environment.getExternalStorageDirectory();
    	return externalPath.getAbsolutePath()+File.separator+"Android"+File.separator+"data"+File.separator+packageName+File.separator;
    }
    
    /**
     * Builds the app's public path on external storage.
     * 
     * Can be used to store PUBLIC data like music.
     * Map directory of type Environment.getExternalStorageDirectory()+"/bribelia/eda/"
     */
    public static String getExternalPublicStorage () {
    	return Environment.getExternalStorageDirectory().getAbsolutePath()
    			+ File.separator+ "bribelia"+File.separator+ "eda"+File.separator;
    }

}
