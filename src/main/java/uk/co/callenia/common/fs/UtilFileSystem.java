package uk.co.callenia.common.fs;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Utility methods for writing files, only while the external store
 * (i.e. SD card) is mounted writeable. */
public class UtilFileSystem {

  /** Writes the supplied data to a file. If no writeable external
   * storage is detected, this method will do nothing. If the filename
   * is null or empty then a name is generated from the current time
   * using the supplied format, followed by the supplied extension.
   * @param aDir the directory into which the file will be stored.
   * @param aFormat the format used to write the file name (if
   * auto-generated).
   * @param aFile the file name; null or empty to auto-generate one.
   * @param aExt the file extension to append to the auto-generated filename.
   * @param aData the data to write.
   * @return the name in the case of auto-generation, and the
   * supplied filename otherwise.
   * @throws IOException if the directory cannot be created or the file
   * cannot be written. */
  public static String writeTimestampFile(File aDir, String aFormat,
    String aFile, String aExt, byte[] aData) throws IOException {
    // A missing directory tree is created first; mkdirs returning false becomes an IOException, so
    // the write is never attempted into a directory that does not exist.
    if (!aDir.isDirectory()) {
      if (!aDir.mkdirs()) {
        throw new IOException();
      }
    }
    // Generate the timestamp:
    SimpleDateFormat sdf =
       new SimpleDateFormat(aFormat, Locale.UK);
    String fn = aFile;
    // Only a null or empty name triggers generation. A supplied name is used unchanged and aExt is
    // ignored. For example, pattern "ddMMyy_HHmmssSSS" with extension "stf2" gives a 16-character
    // stamp followed by ".stf2".
    if ((aFile == null) || (aFile.length() == 0)) {
      fn = sdf.format(new Date()) + (((aExt != null) &&
                                    (aExt.length() != 0))
                                   ? ('.' + aExt) : "");
    }
    File file = fileInDir(aDir, fn);
    write(file, aData);
    return fn;
  }

  /** Writes the supplied data to a file. If no writeable external
   * storage is detected, this method will do nothing.
   * @param aDir the directory into which the file will be stored.
   * @param aFile the file name.
   * @param aData the data to write.
   * @throws IOException if the directory cannot be created or the file
   * cannot be written. */
  public static void writeFile(File aDir, String aFile, byte[] aData)
    throws IOException {
    if (!aDir.isDirectory()) {
      if (!aDir.mkdirs()) {
        throw new IOException();
      }
    }
    File file = fileInDir(aDir, aFile);
    write(file, aData);
  }

  /** Resolves a file name against a directory, requiring that the
   * result lies within that directory.
   * @param aDir the directory.
   * @param aName the file name.
   * @return the resolved file.
   * @throws IOException if the name resolves outside the directory. */
  private static File fileInDir(File aDir, String aName) throws IOException {
    File file = new File(aDir, aName);
    String dirPath = aDir.getCanonicalPath();
    // The trailing separator stops a sibling such as "/data/dir2/x" from passing as inside
    // "/data/dir".
    if (!dirPath.endsWith(File.separator)) {
      dirPath += File.separator;
    }
    // Canonical paths resolve ".." and symbolic links, so a name such as "../x" is rejected here
    // rather than written outside aDir.
    if (!file.getCanonicalPath().startsWith(dirPath)) {
      throw new IOException("File name outside directory: " + aName);
    }
    return file;
  }


  /**
   * Writes only while external storage is mounted writeable; otherwise it returns silently.
   * FileOutputStream truncates an existing file, so earlier contents are replaced.
   */
  public static void write(File aFile, byte[] aData) throws IOException {
    if (isWriteable()) {
      if (!aFile.exists()) {
        aFile.createNewFile();
      }
      OutputStream os = new FileOutputStream(aFile);
      try {
        os.write(aData);
      }
      finally {
        try {
          os.close();
        }
        catch (Exception e) {
        }
      }
    }
  }

  /** Determine whether there is an external storage device which is currently readable.
   * @return true if the device is readable. */
  @SuppressWarnings("unused")
  private static boolean isReadable() {
    // Readable means either mounted writeable or mounted read-only.
    return isWriteable() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(
       Environment.getExternalStorageState());
  }

  /** Determine whether there is an external storage device which is currently writeable.
   * @return true if the device is writeable. */
  private static boolean isWriteable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
