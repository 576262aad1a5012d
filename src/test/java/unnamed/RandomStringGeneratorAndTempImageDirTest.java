/*
 * Checks that RandomStringGenerator.generate gives 64 ASCII letters and digits and a new value on
 * the next call, and that constructing a TempImageDir leaves its directory in place.
 */
package unnamed;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RandomStringGeneratorAndTempImageDirTest {

    @Test
    public void generatesSixtyFourLettersAndDigitsAnewEachCall() {
        final String first = RandomStringGenerator.generate();
        assertTrue(first, first.matches("[a-zA-Z0-9]{64}"));
        assertNotEquals(first, RandomStringGenerator.generate());
    }

    @Test
    public void tempImageDirExistsAfterConstruction() {
        new TempImageDir(RuntimeEnvironment.getApplication());
        // TempImages on external storage when it is mounted, otherwise the app's cache directory.
        final File expected = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? new File(Environment.getExternalStorageDirectory(), "TempImages")
                : RuntimeEnvironment.getApplication().getCacheDir();
        assertTrue(expected.isDirectory());
    }
}
