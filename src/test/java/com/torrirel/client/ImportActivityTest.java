/*
 * Drives ImportActivity under Robolectric against archives and manifests published through Assets,
 * one scenario per test: current data, a first download, base plus patch, APK version gates,
 * cancelling, failure messages with retry and fallback, repair of an interrupted install, and the
 * backdrop. Each test launches the launcher intent and waits with Screens.await for the text the
 * worker posts. It then checks the files under the external Data folder, the mu_assets preferences
 * and the LoginActivity intent started after the final message.
 */
package com.torrirel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private File files;
    private File data;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("mu_assets", 0);
        files = app.getExternalFilesDir(null);
        data = new File(files, "Data");
        // The device's free space: 4 GiB in 4 KiB blocks.
        ShadowStatFs.registerStats(files, 1 << 20, 1 << 20, 1 << 20);
    }

    private ImportActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ImportActivity.class, launcher).setup().get();
    }

    /** LoginActivity, opened 450 ms after the final message. */
    private static Intent loginOpened(Activity activity) {
        // 500 ms of looper time passes the 450 ms delay with 50 ms to spare; if nothing was
        // started, next is null and the assertion line throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private void install(JSONObject manifest) throws Exception {
        // Writes the placeholder files under Data and records the manifest's version and sha256,
        // so that a launch finds installed data matching the manifest, as currentDataOpensLogin
        // expects.
        Assets.write(files, Assets.required());
        prefs.edit().putString("version", manifest.getString("version"))
                .putString("sha256", manifest.getString("sha256")).commit();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void currentDataOpensLogin() throws Exception {
        JSONObject manifest = Assets.base("1.0", Assets.required());
        Assets.manifest(manifest);
        install(manifest);
        ImportActivity activity = launch();
        Screens.await(activity, "Arquivos atualizados · versão 1.0");
        assertFalse(loginOpened(activity).hasExtra("using_installed_data"));
    }

    @Test
    public void firstStartDownloadsAndInstallsPublishedData() throws Exception {
        // The publish script writes version 2.0 of the placeholder Data; its merged output becomes
        // the assertion message if it exits non-zero.
        Process publish = new ProcessBuilder("stubs/assets/publish", Assets.PLACEHOLDER.getPath(), "2.0")
                .redirectErrorStream(true).start();
        String output = new String(publish.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, publish.waitFor());
        ImportActivity activity = launch();
        Screens.await(activity, "DOWNLOAD CONCLUÍDO · versão 2.0");
        Screens.find(activity, "24 arquivos");
        // Content equal to the relative path proves that the entry was unpacked at that place.
        assertEquals("Player/player.bmd", read(new File(data, "Player/player.bmd")));
        assertEquals("2.0", prefs.getString("version", ""));
        // Neither the staging folder nor the partial download may remain after a successful
        // install.
        assertFalse(new File(files, ".mu-assets-staging").exists());
        assertFalse(new File(files, ".mu-assets-download.part").exists());
        loginOpened(activity);
    }

    @Test
    public void patchFollowsFullDownloadAndLaterMergesAloneOverItsBase() throws Exception {
        // The manifest carries base 3.0 and a nested patch 3.1 over it, which replaces player.bmd
        // with "p1"; the first launch must take both.
        JSONObject manifest = Assets.base("3.0", Assets.required()).put("patch",
                Assets.patch("3.1", "3.0", Map.of("Data/Player/player.bmd", "p1".getBytes())));
        Assets.manifest(manifest);
        ImportActivity first = launch();
        Screens.await(first, "DOWNLOAD CONCLUÍDO · versão 3.0 + 3.1");
        assertEquals("p1", read(new File(data, "Player/player.bmd")));

        // put replaces the patch inside the same manifest object, so base 3.0 and its sha256 stay,
        // and only the 3.2 patch, which adds Extra.att, is new.
        Assets.manifest(manifest.put("patch",
                Assets.patch("3.2", "3.0", Map.of("Data/World1/Extra.att", "p2".getBytes()))));
        ImportActivity second = launch();
        Screens.await(second, "ATUALIZAÇÃO CONCLUÍDA · versão 3.0 + 3.2");
        // One entry of two bytes, "p2", matches the 1 file and 2 B shown.
        Screens.find(second, "1 arquivos · 2 B atualizados");
        // The 3.1 content survives, because the second update wrote only Extra.att.
        assertEquals("p1", read(new File(data, "Player/player.bmd")));
        assertEquals("p2", read(new File(data, "World1/Extra.att")));
        assertEquals("3.2", prefs.getString("patchVersion", ""));
        loginOpened(second);
    }

    @Test
    public void apkBelowMinimumBlocksWhileANewerOptionalOneOnlyTells() throws Exception {
        String apk = "https://assets.example/downloads/client-0.98.0.apk";
        // versionCode 9800 with minVersionCode 9741 must block the first launch; lowering the
        // minimum to 1 later must leave only a notice.
        JSONObject manifest = Assets.base("4.0", Assets.required()).put("apk", new JSONObject()
                .put("versionCode", 9800).put("minVersionCode", 9741)
                .put("versionName", "0.98.0").put("url", apk));
        Assets.manifest(manifest);
        ImportActivity blocked = launch();
        Screens.await(blocked, "ATUALIZAÇÃO OBRIGATÓRIA");
        Screens.find(blocked, "BAIXAR ATUALIZAÇÃO").performClick();
        // The update button opens the APK URL through an ACTION_VIEW intent.
        Intent view = shadowOf(blocked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(apk, view.getDataString());
        Screens.find(blocked, "Sair").performClick();
        assertTrue(blocked.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(blocked).getNextStartedActivity());
        assertFalse(data.exists());

        Assets.manifest(manifest.put("apk", manifest.getJSONObject("apk").put("minVersionCode", 1)));
        // Installing data that matches the manifest leaves the newer optional APK as the only
        // news, shown as a toast.
        install(manifest);
        ImportActivity optional = launch();
        Screens.await(optional, "Arquivos atualizados");
        assertEquals("Nova versão 0.98.0 disponível em assets.example", ShadowToast.getTextOfLatestToast());
        loginOpened(optional);
    }

    @Test
    public void cancelDuringDownloadKeepsInstalledData() throws Exception {
        install(Assets.base("5.0", Assets.required()));
        Map<String, byte[]> bigger = Assets.required();
        // Three MiB of random bytes barely compress, so the 5.1 archive stays large; the fixed
        // seed gives the same bytes on every run.
        byte[] noise = new byte[3 << 20];
        new Random(5).nextBytes(noise);
        bigger.put("Data/World1/Noise.bin", noise);
        Assets.manifest(Assets.base("5.1", bigger));
        ImportActivity activity = launch();
        Screens.await(activity, "BAIXANDO DATA...");
        Screens.find(activity, "Cancelar download").performClick();
        Screens.await(activity, "Download cancelado.");
        Screens.find(activity, "Verificar novamente");
        // Cancelling leaves the installed 5.0 untouched: the same version, the same files, no
        // Noise.bin, and no login opened.
        assertEquals("5.0", prefs.getString("version", ""));
        assertEquals("Enc1.dat", read(new File(data, "Enc1.dat")));
        assertFalse(new File(data, "World1/Noise.bin").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failuresShowTheirMessageThenRetryOrFallBackToInstalledData() throws Exception {
        Map<String, byte[]> climbing = Assets.required();
        climbing.put("Data/../x", new byte[1]);
        Map<String, byte[]> repeated = Assets.required();
        // Written as Enc1.daX, which ZipOutputStream accepts, and then renamed in the archive to
        // the Enc1.dat already present.
        repeated.put("Data/Enc1.daX", new byte[1]);
        // Each row pairs a published manifest, or null for none, with the start of the message
        // expected on the failure screen.
        Object[][] failures = {
                {null, "Manifesto da VPS retornou HTTP 404."},
                {Assets.base("6.1", Assets.required()).put("schema", 2), "Versão do manifesto Android não suportada."},
                {Assets.base("6.2", Assets.required()).put("sha256", "0".repeat(64)), "SHA-256 do pacote não confere"},
                {Assets.base("6.3", climbing), "O pacote contém uma travessia de diretório inválida."},
                {Assets.base("6.4", repeated, "Data/Enc1.daX", "Data/Enc1.dat"), "O pacote contém um caminho duplicado."}};
        ImportActivity activity = null;
        for (Object[] failure : failures) {
            // Deleting the manifest first means the null row meets the 404 message.
            new File(Assets.DOWNLOADS, "android-manifest.json").delete();
            if (failure[0] != null) Assets.manifest((JSONObject) failure[0]);
            activity = launch();
            Screens.await(activity, (String) failure[1]);
            Screens.find(activity, "NÃO FOI POSSÍVEL BAIXAR OS ARQUIVOS");
            assertFalse(data.exists());
        }
        Assets.manifest(Assets.base("6.5", Assets.required()));
        // The retry button on the last failure screen checks again and now finds 6.5.
        Screens.find(activity, "Verificar novamente").performClick();
        Screens.await(activity, "DOWNLOAD CONCLUÍDO · versão 6.5");
        loginOpened(activity);

        // With 6.5 installed, a 6.6 archive whose published sha256 has been overwritten fails
        // verification, and the launch falls back to the installed data.
        Assets.manifest(Assets.base("6.6", Assets.required()).put("sha256", "0".repeat(64)));
        ImportActivity fallback = launch();
        Screens.await(fallback, "USANDO DATA JÁ INSTALADA");
        Intent login = loginOpened(fallback);
        assertTrue(login.getBooleanExtra("using_installed_data", false));
        // LoginActivity reads the using_installed_data extra and shows the fallback toast.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals("A atualização não ficou disponível; usando os arquivos instalados.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interruptedInstallIsRepairedAtStart() throws Exception {
        JSONObject manifest = Assets.base("7.0", Assets.required());
        Assets.manifest(manifest);
        install(manifest);
        File backup = new File(files, ".mu-assets-backup");
        // Renaming Data to the backup name and writing leftovers under both download prefixes
        // reproduces an install that stopped midway.
        assertTrue(data.renameTo(backup));
        Assets.write(files, Map.of(".mu-assets-staging/Data/Enc1.dat", new byte[1], ".mu-assets-download.part",
                new byte[1], ".mu-patch-staging/Data/Enc1.dat", new byte[1], ".mu-patch-download.part", new byte[1]));
        String[] leftovers = {".mu-assets-staging", ".mu-assets-download.part", ".mu-patch-staging", ".mu-patch-download.part"};
        ImportActivity activity = launch();
        // These checks run before any await, so the repair has finished by the time setup()
        // returns: the backup is back as Data and every leftover is gone.
        assertEquals("Enc1.dat", read(new File(data, "Enc1.dat")));
        assertFalse(backup.exists());
        for (String leftover : leftovers) assertFalse(leftover, new File(files, leftover).exists());
        Screens.await(activity, "Arquivos atualizados");
    }

    @Test
    public void back1OzjIsTheBackdrop() throws Exception {
        // Back1.ozj under Data/Interface is the only file, and the manifest is removed so that the
        // check ends in a 404.
        Assets.write(data, Map.of("Interface/Back1.ozj", Assets.ozj()));
        new File(Assets.DOWNLOADS, "android-manifest.json").delete();
        ImportActivity activity = launch();
        // 240 is the logo PNG's width, read past the 24-byte header; this assertion runs before
        // awaiting, so the backdrop is set during setup.
        assertEquals(240, Screens.backdropWidth(activity));
        Screens.await(activity, "Manifesto da VPS retornou HTTP 404.");
    }
}
