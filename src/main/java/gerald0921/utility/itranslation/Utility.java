/*
 * Keeps a debug log in a text file under an app-named folder on external storage, falling back to
 * the app's private files folder when that folder cannot be created. Text is appended by
 * writeFile, removed by deleteFile, and packed by zipFile into a one-entry zip that is handed to
 * the media scanner. All three share the static cached log path, which is computed on first use.
 * deleteFile resets that path, so the next call picks the folder again.
 */
package gerald0921.utility.itranslation;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utility {
    public static final String MIME_TYPE = "application/zip";
    public static final String OUT_FILE = "log.txt.zip";

    private static final String TAG = "ITransLog";
    /**
     * Cached full path of the log file; null until first computed, and again after deleteFile.
     */
    private static String mLogPath = null;

    public static boolean gEnableLog = false;

    /**
     * Sends to logcat only while gEnableLog is true; the TAG parameter hides the class constant.
     */
    public static void Log(String TAG, String log){
        if(gEnableLog)
            Log.d(TAG, log);
    }

    static String getLogPath(Context cxt) {
        File SDFile = Environment.getExternalStorageDirectory();
        String parentPath = SDFile.getAbsolutePath() + File.separator + cxt.getPackageName();

        File myFile = new File(parentPath + "/");
        // The fallback is taken only when the external folder is missing and mkdirs fails; the
        // files folder path is then used even if its own mkdirs reports false because it already
        // exists.
        if(!myFile.exists()){
            boolean isFolderCreate = myFile.mkdirs();
            Log.d(TAG, " isFolderCreate:" + isFolderCreate);
            if(!isFolderCreate) {
                myFile = new File(cxt.getFilesDir() + "/");
                isFolderCreate = myFile.mkdirs();
                Log.d(TAG, " isFolderCreate 2:" + isFolderCreate);
            }
        }

        final String folderPath = myFile.getPath();
        return folderPath + "/" + "log.txt";
    }

    /**
     * Repeats the folder choice of getLogPath so the zip is placed beside the log file.
     */
    public static String getLogZipPath(Context cxt) {
        File SDFile = Environment.getExternalStorageDirectory();
        String parentPath = SDFile.getAbsolutePath() + File.separator + cxt.getPackageName();

        File myFile = new File(parentPath + "/");
        Log.d(TAG, " SDFile:" + SDFile);
        if(!myFile.exists()){
            boolean isFolderCreate = myFile.mkdirs();
            Log.d(TAG, " getLogZipPath isFolderCreate:" + isFolderCreate);
            if(!isFolderCreate) {
                myFile = new File(cxt.getFilesDir() + "/");
                isFolderCreate = myFile.mkdirs();
                Log.d(TAG, " getLogZipPath isFolderCreate 2:" + isFolderCreate);
            }
        }

        final String folderPath = myFile.getPath();
        return folderPath + "/" + OUT_FILE;
    }

    public static boolean writeFile(Context cxt, String log){
        boolean ret = true;
        if(mLogPath == null) {
            mLogPath = getLogPath(cxt);
        }
        final File myFile = new File(mLogPath);

        if(ret) {
            try {
                // A failure to create the file makes the method return false and skips the write.
                if(!myFile.exists()){
                    myFile.createNewFile();
                }
            } catch (Exception ex) {
                ret = false;
                ex.printStackTrace();
                Log.e(TAG, " createNewFile, error:" + ex.getMessage());
            }
        }

        if(ret) {
            FileOutputStream out = null;
            try {
                // Append mode, so each call adds to the end of the file; the string is encoded
                // with the platform default charset.
                out = new FileOutputStream(myFile, true);
                out.write(log.getBytes());
                out.flush();
            } catch (FileNotFoundException e) {
                // Open or write failures are only printed, and the method still returns true.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static void deleteFile(Context cxt){
        if(mLogPath == null) {
            mLogPath = getLogPath(cxt);
        }
        final File myFile = new File(mLogPath);
        if(myFile.exists()){
            Log.i(TAG, "deleteFile file:" + myFile.getPath());
            myFile.delete();
        }
        // Forces the next call to recompute the path and recreate the folder if needed.
        mLogPath = null;
    }

    public static File zipFile(Context cxt){
        File outfile = null;
        FileInputStream instream = null;
        ZipOutputStream zipout = null;
        try {
            outfile = new File(Utility.getLogZipPath(cxt));
            // Removes any earlier zip so the output holds only the current log; the delete result
            // is ignored.
            outfile.delete();
            Log.i(TAG, "Outfile="+outfile.getAbsolutePath());
            if(mLogPath == null) {
                mLogPath = getLogPath(cxt);
            }
            final File f = new File(mLogPath);
            instream = new FileInputStream(f);
            zipout = new ZipOutputStream(new FileOutputStream(outfile));
            // The single entry is named after the log file, so unzipping gives back log.txt.
            ZipEntry entry  = new ZipEntry(f.getName());
            zipout.putNextEntry(entry);
            byte[] buf = new byte[4096];
            int len, total = 0;
            // Copies in 4096-byte chunks; total only feeds the log line below.
            while((len = instream.read(buf)) > 0) {
                zipout.write(buf, 0, len);
                total += len;
            }
            zipout.closeEntry();
            Log.i(TAG, "bytes read "+total);
            zipout.flush();
            zipout.close();
            // Cleared so the finally block does not close the stream a second time.
            zipout = null;
            // Registers the zip with the media scanner under the zip MIME type.
            MediaScannerConnection.scanFile(cxt, new String[]
                            {outfile.toString()},
                    new String[]{Utility.MIME_TYPE},
                    null);
        } catch(IOException e) {
            Log.i(TAG, "Error "+e.toString());
            // Any IOException, including a missing log file at the FileInputStream step, makes the
            // method return null.
            outfile = null;
        } finally {
            try {
                if (instream != null) instream.close();
                if (zipout != null) zipout.close();
            }
            catch (IOException e) {
                Log.i(TAG, "Error "+e.toString());
            }
        }
        return outfile;
    }

}
