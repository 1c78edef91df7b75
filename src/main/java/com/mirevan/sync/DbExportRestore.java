/*
 * Copies the app's database file between its data-directory location and a backup named poptododb
 * in DATABASE_DIRECTORY: exportDb writes the backup, restoreDb copies it back over the live file.
 * Both require mounted external storage and report success as a boolean, printing and swallowing
 * any IOException.
 */
package com.mirevan.sync;

import android.content.Context;
import android.os.Environment;

import com.mirevan.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class DbExportRestore {

    private static final File DATABASE_DIRECTORY = new File(PathUtils.DIRECTORY_DATABASE);
    /**
     * Same path exportDb writes to, so restoreDb reads back the most recent export.
     */
    private static final File IMPORT_FILE = new File(DATABASE_DIRECTORY, "poptododb");

    /**
     * True only for MEDIA_MOUNTED; a read-only mount reports a different state and counts as
     * absent.
     */
    public static boolean SdIsPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    protected static boolean checkDbIsValid(File newDb) {
        return true;
    }

    /**
     * Copies the whole source, calling transferTo until all of it is copied, as one call may copy
     * less. Both channels are closed even when opening the second or the transfer throws.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            long size = inChannel.size();
            for (long done = 0; done < size; )
                done += inChannel.transferTo(done, size - done, outChannel);
        }
    }

    public static boolean exportDb() {
        if(!SdIsPresent())
            return false;
        File currentDB = PathUtils.DATA_DIRECTORY_DATABASE;
        File file = new File(DATABASE_DIRECTORY, "poptododb");
        // If the folders cannot be made, createNewFile or the copy throws an IOException and
        // exportDb returns false.
        if(!DATABASE_DIRECTORY.exists())
            DATABASE_DIRECTORY.mkdirs();
        try {
            // An existing backup is not an error: createNewFile just returns false, and the copy
            // truncates and overwrites it.
            file.createNewFile();
            copyFile(currentDB, file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    protected static boolean importIntoDb(Context appContext) {
        if(!SdIsPresent()) {
            return false;
        }
        if(!checkDbIsValid(IMPORT_FILE)){
            return false;
        }
        return true;
    }

    public static boolean restoreDb() {
        if(!SdIsPresent()){
            return false;
        }
        File currentDB = PathUtils.DATA_DIRECTORY_DATABASE;

        // Without a prior export there is nothing to restore, and the live database is left
        // untouched.
        if(!IMPORT_FILE.exists()){
            return false;
        }

        try{
            currentDB.createNewFile();
            copyFile(IMPORT_FILE, currentDB);
            return true;
        } catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }
}
