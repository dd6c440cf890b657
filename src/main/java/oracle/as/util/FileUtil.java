/*
 * File name helpers.
 */
package oracle.as.util;

import java.io.File;

public final class FileUtil {
  // The file reached from dir by going down through each of the names in turn.
  public static File concatNames(File dir, String... names) {
    File file = dir;
    for (String name : names) {
      file = new File(file, name);
    }
    return file;
  }
}
