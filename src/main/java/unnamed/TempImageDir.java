/*
 * Picks a directory for temporary images: a "TempImages" folder on external storage when that
 * storage is mounted, otherwise the app's cache directory. The directory is created if it does not
 * exist yet.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class TempImageDir {
    private File directory;

    public TempImageDir(final Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            directory = new File(Environment.getExternalStorageDirectory(), "TempImages");
        }
        else {
            directory = context.getCacheDir();
        }
        if (!directory.exists()) {
            // The result of mkdirs is not checked, so a directory that cannot be created does not
            // raise an error here.
            directory.mkdirs();
        }
    }
}
