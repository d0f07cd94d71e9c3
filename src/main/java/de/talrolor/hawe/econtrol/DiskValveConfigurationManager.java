/*
 * Stores valve configurations as one file each in a "parameter-files" folder under the app's
 * private files directory. Each file is named after the configuration, with ".ev2sbt" added, and
 * holds the configuration's unsigned bytes. save creates the folder when it is missing and refuses
 * to overwrite a file. loadAll reads back every matching file, rebuilding the name by removing the
 * extension. getResourceUri turns a stored file into a content URI through FileProvider so it can
 * be shared.
 */
package de.talrolor.hawe.econtrol;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joou.UByte;

public class DiskValveConfigurationManager implements ValveConfigurationManager {

    private static final String LOG_TAG = "DiskConfigManager";

    public static final String TARGET_FOLDER_NAME = "parameter-files";
    public static final String TARGET_FILE_EXTENSION = ".ev2sbt";

    private Context mContext;

    /**
     * Thrown by save when a file for the configuration's name already exists, so callers can tell
     * a name clash apart from other I/O failures.
     */
    public class FileAlreadyExistsException extends IOException {
        public FileAlreadyExistsException() {
            super();
        }

        public FileAlreadyExistsException(String detailMessage) {
            super(detailMessage);
        }

        public FileAlreadyExistsException(String message, Throwable cause) {
            super(message, cause);
        }

        public FileAlreadyExistsException(Throwable cause) {
            super(cause);
        }
    }

    public DiskValveConfigurationManager(Context context) {
        mContext = context;
    }

    @Override
    public void save(ValveConfiguration config) throws IOException {
        String filename = config.getName();

        // An empty name is rejected because it would produce a file named only ".ev2sbt".
        if ("".equals(filename)) {
            throw new IllegalArgumentException("Name of configuration must not be empty");
        }

        if (config.getData() == null) {
            throw new IllegalArgumentException("Configuration data must not be empty");
        }

        // make sure the target folder exists
        File targetFolder = getTargetFolder();
        // Only the last folder level is created with mkdir; this works because the app files
        // directory above it is supplied by the platform.
        if (!targetFolder.exists()) {
            boolean targetDirCreated = targetFolder.mkdir();
            if (!targetDirCreated) {
                throw new IOException("Could not create the target directory");
            }
        } else if (!targetFolder.isDirectory()) {
            throw new IOException("A file with the same name as the target directory exists");
        }

        File targetFile = getTargetFile(filename);
        // Saving never overwrites, so renaming or updating a configuration needs a delete first.
        if (targetFile.exists()) {
            throw new FileAlreadyExistsException("The target file already exists");
        }

        // write the file
        FileOutputStream outStream = new FileOutputStream(targetFile);
        // The UByte list is turned into an array and then into raw bytes; a list of 3 values gives
        // a 3-byte file.
        byte[] data = Utils.transformToByteArray(config.getData().toArray(new UByte[config.getData().size()]));
        outStream.write(data);
        outStream.close();
        Log.d(LOG_TAG, "Written " + data.length + " Byte to " + targetFile.getCanonicalPath());
    }

    @Override
    public void delete(ValveConfiguration config) {
        File targetFile = getTargetFile(config.getName());

        if (targetFile != null && targetFile.exists()) {
            // Does nothing if the file is missing, and the boolean result of delete is not
            // checked.
            targetFile.delete();
        }
    }

    @Override
    public List<ValveConfiguration> loadAll() throws IOException {
        File targetFolder = getTargetFolder();
        // Throws until save has created the folder, so a caller loading before the first save
        // receives an IOException rather than an empty list.
        if (!targetFolder.exists()) {
            throw new IOException("The target folder does not exist");
        }

        if (!targetFolder.isDirectory()) {
            throw new IOException("Target folder is a file");
        }

        // get all files in target folder with correct file ending
        File[] configFiles = targetFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(TARGET_FILE_EXTENSION);
            }
        });

        List<ValveConfiguration> valveConfigs = new ArrayList<>();
        for (File configFile : configFiles) {
            String name = configFile.getName();
            // Removes the extension to recover the name, so "pump.ev2sbt" becomes "pump", which
            // matches the name save was given.
            name = name.substring(0, name.length() - TARGET_FILE_EXTENSION.length());
            FileInputStream fileInputStream = new FileInputStream(configFile);
            byte[] bytes = Utils.toByteArray(fileInputStream);
            List<UByte> uBytes = Arrays.asList(Utils.transformToUByteArray(bytes));

            ValveConfiguration valveConfig = new ValveConfiguration(name, uBytes);
            valveConfigs.add(valveConfig);
        }

        return valveConfigs;
    }

    @Override
    public Uri getResourceUri(ValveConfiguration config) {
        File targetFile = getTargetFile(config.getName());

        if (targetFile != null && targetFile.exists()) {
            // FileProvider needs this authority to match a provider declared in the app manifest
            // that covers this folder.
            return FileProvider.getUriForFile(mContext, "de.talrolor.hawe.econtrol.configprovider", targetFile);
        }

        // Reached when there is no stored file for the configuration's name.
        throw new IllegalArgumentException("File does not exist");
    }

    private File getTargetFolder() {
        return new File(mContext.getFilesDir().getPath() + File.separator + TARGET_FOLDER_NAME);
    }

    public File getTargetFile(String name) {
        return new File(getTargetFolder().getPath() + File.separator + name + TARGET_FILE_EXTENSION);
    }
}
