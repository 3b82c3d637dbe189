/*
 * Checks that the package's launcher intent names ImportActivity and that its first screen reports
 * the update check.
 */
package com.torrirel.client;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensImportActivityCheckingForUpdates() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torrirel.client");
        assertEquals(ImportActivity.class.getName(), launch.getComponent().getClassName());
        // With no manifest, the check ends in the 404 message awaited below.
        new File(Assets.DOWNLOADS, "android-manifest.json").delete();
        // Only create() runs, so the checking text is already shown before start or resume.
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class, launch).create().get();
        Screens.find(activity, "VERIFICANDO ATUALIZAÇÕES...");
        // The check ends here, so that its worker does not run on into the next test.
        Screens.await(activity, "Manifesto da VPS retornou HTTP 404.");
    }
}
