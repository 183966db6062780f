/*
 * Checks that the application's onCreate deletes a file left in its temp folder, which the test
 * makes beforehand.
 */
package com.lannoza.ringtonecutterandaudiojoiner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    @Test
    public void startClearsThePreviewFolderWhenNoConversionRuns() throws Exception {
        MyApp app = (MyApp) RuntimeEnvironment.getApplication();
        File left = new File(MyApp.getTempDir(app), "amplify_test.wav");
        // mkdirs returns false for an existing folder, so the folder must not exist when the test
        // starts.
        assertTrue(left.getParentFile().mkdirs() && left.createNewFile());
        app.onCreate();
        assertFalse(left.exists());
    }
}
