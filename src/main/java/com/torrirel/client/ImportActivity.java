/*
 * Keeps the game's local data folder in step with a remote JSON manifest, then hands off to
 * LoginActivity. onCreate builds the screen and cleans up after any interrupted install. It then
 * starts beginUpdateCheck, which runs updateFromServer on a single background thread. That worker
 * fetches and validates the manifest and may stop at a mandatory app-update screen. It compares
 * the manifest with the version and hash recorded in shared preferences, then either finishes at
 * once, applies only the incremental patch, or downloads and verifies the full archive, swaps it
 * into place and then applies the patch. UI changes reach the main thread through runOnUiThread.
 * The worker and main thread share the cancelled flag, activeConnection and destroyed, and
 * cancellation works by polling the flag and disconnecting the live connection.
 */
package com.torrirel.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class ImportActivity extends Activity {
    /**
     * Shared preferences file that records the installed base and patch. The four keys below are
     * written only after the matching install step has succeeded.
     */
    private static final String PREFS = "mu_assets";
    private static final String INSTALLED_VERSION = "version";
    private static final String INSTALLED_SHA256 = "sha256";
    private static final String INSTALLED_PATCH = "patchVersion";
    private static final String INSTALLED_PATCH_SHA256 = "patchSha256";
    /**
     * The only manifest source. openHttps also rejects any URL whose host differs from the one
     * fixed here.
     */
    private static final String MANIFEST_URL = "https://assets.example/downloads/android-manifest.json";
    /**
     * 1L << 30 is 1 GiB. Like the expanded limit below, it is enforced against the manifest's
     * declared value and again while bytes are streamed.
     */
    private static final long MAX_ARCHIVE_BYTES = 1L << 30;
    private static final long MAX_EXPANDED_BYTES = 1L << 30;
    /**
     * Upper bound on non-directory entries in one archive, enforced against the manifest and
     * during extraction.
     */
    private static final int MAX_FILES = 50_000;
    /**
     * 64 KiB cap on the manifest body, checked before each chunk is buffered.
     */
    private static final long MAX_MANIFEST_BYTES = 64L * 1024;
    /**
     * A leading letter or digit followed by up to 59 letters, digits, dots, underscores or
     * hyphens. Versions are spliced into URL paths, so slashes and other separators are excluded.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,59}");
    /**
     * One worker thread, so update runs queue rather than overlap. The busy flag also stops a
     * second run from being queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by the cancel button and onDestroy, polled by checkCancelled, and reset at the start of
     * every beginUpdateCheck.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private TextView status;
    private TextView detail;
    private ProgressBar progress;
    private Button retry;
    private Button cancel;
    /**
     * Read and written only on the main thread: in beginUpdateCheck and in runnables posted by the
     * worker.
     */
    private boolean busy;
    /**
     * Set in onDestroy. Posted runnables and launchLoginOnce check it so they do not touch views
     * or start activities once the activity is gone.
     */
    private volatile boolean destroyed;
    /**
     * Guards against starting LoginActivity twice, since both the delayed success callback and the
     * error path can call launchLoginOnce.
     */
    private boolean loginLaunched;
    /**
     * The connection the worker currently holds, published so the main thread can disconnect it
     * and unblock a pending read. Each network method clears it in a finally block.
     */
    private volatile HttpURLConnection activeConnection;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        buildUi();
        recoverInterruptedInstall();
        beginUpdateCheck();
    }

    /**
     * Layers from back to front: gradient, optional backdrop image, translucent shade, and a
     * centred panel holding title, status, detail, progress bar and two buttons. Both buttons stay
     * hidden until a state needs them.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{
                0xff111c2a, 0xff182432, 0xff090e16}));

        ImageView backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The backdrop is optional; when loading fails the gradient shows through.
        Bitmap originalBackground = loadOriginalBackground();
        if (originalBackground != null) backdrop.setImageBitmap(originalBackground);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        View shade = new View(this);
        shade.setBackground(new ColorDrawable(0x99060a10));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, while radius, stroke and margins go through dp.
        panel.setPadding(28, 24, 28, 24);
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(0xe6111720);
        panelBackground.setCornerRadius(dp(12));
        panelBackground.setStroke(dp(1), 0xffa58b58);
        panel.setBackground(panelBackground);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                -1, -2, Gravity.CENTER);
        panelParams.leftMargin = dp(20);
        panelParams.rightMargin = dp(20);
        root.addView(panel, panelParams);

        TextView title = new TextView(this);
        title.setText("MU ANIMES");
        title.setTextColor(0xffead9ad);
        title.setTypeface(null, Typeface.BOLD);
        title.setLetterSpacing(0.14f);
        title.setTextSize(27);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, matchWrap());

        status = new TextView(this);
        status.setText("VERIFICANDO ATUALIZAÇÕES...");
        status.setTextColor(Color.WHITE);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 22, 0, 8);
        panel.addView(status, matchWrap());

        detail = new TextView(this);
        detail.setTextColor(0xffd4d0c7);
        detail.setTextSize(14);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, 0, 0, 18);
        panel.addView(detail, matchWrap());

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgress(0);
        panel.addView(progress, new LinearLayout.LayoutParams(
                -1, dp(10)));

        cancel = new Button(this);
        cancel.setText("Cancelar download");
        cancel.setVisibility(View.GONE);
        // Setting the flag alone would wait for the next read to return, so the live connection is
        // also disconnected; the blocked read then throws and the worker reports a cancellation.
        // showForcedUpdate later replaces this listener.
        cancel.setOnClickListener(v -> {
            cancelled.set(true);
            HttpURLConnection connection = activeConnection;
            if (connection != null) connection.disconnect();
            status.setText("CANCELANDO...");
        });
        panel.addView(cancel, matchWrap());

        retry = new Button(this);
        retry.setText("Verificar novamente");
        retry.setVisibility(View.GONE);
        // Safe to tap repeatedly because beginUpdateCheck returns early while busy.
        retry.setOnClickListener(v -> beginUpdateCheck());
        panel.addView(retry, matchWrap());

        setContentView(root);
    }

    /**
     * Converts density-independent units to pixels, rounded to nearest. Example: 12 at density
     * 2.625 gives 31.5 + 0.5, truncated to 32.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Reads the whole file into memory, accepting sizes above 24 bytes and up to 32 MiB, and
     * decodes everything after the first 24 bytes. A bounds-only pass rejects images wider or
     * taller than 4096 before a full decode. Any failure returns null.
     */
    private Bitmap loadOriginalBackground() {
        File background = new File(dataDirectory(), "Interface/Back1.ozj");
        long size = background.length();
        // length() is 0 for a missing file, but isFile is checked too so directories are rejected.
        if (!background.isFile() || size <= 24L || size > 32L * 1024 * 1024) return null;
        byte[] source = new byte[(int) size];
        try (FileInputStream stream = new FileInputStream(background)) {
            int offset = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            while (offset < source.length) {
                int read = stream.read(source, offset, source.length - offset);
                if (read <= 0) break;
                offset += read;
            }
            // A file that shrank while being read is treated as unreadable.
            if (offset != source.length) return null;

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(source, 24, source.length - 24, bounds);
            // outWidth and outHeight stay at -1 when the bytes are not a decodable image, so the
            // lower bound also catches that case.
            if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 4096 || bounds.outHeight > 4096) {
                return null;
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            // Integer division picks the subsampling factor. Example: 3840x2160 gives max(2, 2) =
            // 2, so it decodes at 1920x1080; anything up to 3839 wide gives 1.
            decode.inSampleSize = Math.max(1, Math.max(bounds.outWidth / 1920, bounds.outHeight / 1080));
            return BitmapFactory.decodeByteArray(source, 24, source.length - 24, decode);
        } catch (Exception ignored) {
            return null;
        }
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(-1, -2);
    }

    private File appFiles() {
        // Returns null when external storage is unavailable; updateFromServer and
        // recoverInterruptedInstall check for that.
        return getExternalFilesDir(null);
    }

    private File dataDirectory() {
        return new File(appFiles(), "Data");
    }

    /**
     * Called on the main thread from onCreate and the retry button. It resets the cancel flag,
     * keeps the screen on for the duration, shows an indeterminate bar and queues the worker.
     */
    private void beginUpdateCheck() {
        if (busy || destroyed) return;
        cancelled.set(false);
        busy = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        retry.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        progress.setIndeterminate(true);
        progress.setProgress(0);
        status.setText("VERIFICANDO ATUALIZAÇÕES...");
        detail.setText("Conectando ao servidor de arquivos seguro");
        executor.execute(this::updateFromServer);
    }

    /**
     * Runs on the executor. It decides among four outcomes: forced app update, nothing to do,
     * patch only, or full base install followed by any patch. Every failure, including
     * cancellation, lands in the catch block below, which removes temporary files and decides on
     * the main thread whether to fall back to already installed data.
     */
    private void updateFromServer() {
        File directory = null;
        File download = null;
        File staging = null;
        try {
            directory = appFiles();
            // Throwing here routes the message through the common error path.
            if (directory == null) throw new IllegalStateException("Armazenamento local indisponível.");

            AssetManifest remote = fetchManifest();

            // Política de versão forçada: verificada a cada boot, sem botão de "pular"
            if (remote.apk != null) {
                // installedVersionCode returns 0 on failure, so any positive minimum forces the
                // update screen. Returning here leaves the data folder untouched and never reaches
                // login.
                int localCode = installedVersionCode();
                if (localCode < remote.apk.minVersionCode) {
                    // Versão local abaixo do mínimo — atualização OBRIGATÓRIA
                    runOnUiThread(() -> showForcedUpdate(remote.apk));
                    return;
                }
                // A newer but optional build only produces a toast; the data check continues.
                if (localCode < remote.apk.versionCode) {
                    // Nova versão disponível mas não obrigatória — notifica via toast
                    String versionName = remote.apk.versionName;
                    runOnUiThread(() ->
                            Toast.makeText(this,
                                    "Nova versão " + versionName + " disponível em assets.example",
                                    Toast.LENGTH_LONG).show());
                }
                // Boot normal segue abaixo, sem pedir nada ao usuario
            }

            SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
            String installedVersion = preferences.getString(INSTALLED_VERSION, "");
            String installedHash = preferences.getString(INSTALLED_SHA256, "");
            // Display label only. Example: base "12" with patch "12.1" reads "12 + 12.1".
            String dataVersion = remote.version + (remote.patch != null ? " + " + remote.patch.version : "");

            // The base counts as present only when the recorded version and hash match and the
            // required files really exist. A deleted or damaged Data folder therefore forces a
            // full download even when the preferences match.
            boolean hasExpectedBase = remote.version.equals(installedVersion)
                    && remote.sha256.equalsIgnoreCase(installedHash)
                    && hasRequiredAssetsAt(dataDirectory());
            // True when the manifest carries no patch, or when the recorded patch version and hash
            // both match it.
            boolean hasExpectedPatch = remote.patch == null || (
                    remote.patch.version.equals(preferences.getString(INSTALLED_PATCH, ""))
                            && remote.patch.sha256.equalsIgnoreCase(preferences.getString(INSTALLED_PATCH_SHA256, "")));
            if (hasExpectedBase && hasExpectedPatch) {
                finishReady("Arquivos atualizados · versão " + dataVersion,
                        "Os arquivos locais já correspondem à versão da VPS.");
                return;
            }
            // Reaching here means hasExpectedPatch is false, which requires remote.patch to be
            // non-null, so the dereferences below cannot see null.
            if (hasExpectedBase) {
                ExtractedData patch = applyPatch(directory, remote.patch);
                preferences.edit()
                        .putString(INSTALLED_PATCH, remote.patch.version)
                        .putString(INSTALLED_PATCH_SHA256, remote.patch.sha256)
                        .apply();
                finishReady("ATUALIZAÇÃO CONCLUÍDA · versão " + dataVersion,
                        patch.files + " arquivos · " + formatBytes(patch.bytes)
                                + " atualizados e verificados.");
                return;
            }

            // Room for the archive, its expanded contents and a 32 MiB margin. Example: a 300 MiB
            // archive expanding to 700 MiB needs 1032 MiB free.
            long requiredSpace = remote.size + remote.expandedSize + 32L * 1024 * 1024;
            StatFs stat = new StatFs(directory.getAbsolutePath());
            if (stat.getAvailableBytes() < requiredSpace) {
                throw new IllegalStateException("Espaço insuficiente: libere pelo menos "
                        + formatBytes(requiredSpace) + " para baixar e instalar Data.");
            }

            // Same fixed names that recoverInterruptedInstall deletes, so leftovers from a killed
            // process are cleaned on the next start.
            download = new File(directory, ".mu-assets-download.part");
            staging = new File(directory, ".mu-assets-staging");
            // extractArchive refuses to overwrite existing files, so stale staging content has to
            // go first.
            deleteTree(staging);
            if (!download.delete() && download.exists()) {
                throw new IllegalStateException("Não foi possível limpar o download anterior.");
            }

            setDownloading(remote);
            downloadArchive(remote, download);
            // The read loop polls the flag only per chunk, so a cancel that arrived after the last
            // chunk is caught here.
            checkCancelled();
            setProgress(70, "INSTALANDO ARQUIVOS...", "Verificando o pacote e extraindo Data");
            ExtractedData extracted = extractArchive(remote, download, staging);
            checkCancelled();
            // Checked inside the extracted tree before the swap, so a package missing the required
            // files never replaces a working install.
            if (!hasRequiredAssetsAt(extracted.dataDirectory)) {
                throw new IllegalStateException("O pacote não contém os arquivos Player, World1, Object1 e as chaves exigidas.");
            }
            // Preferences are written only after the swap succeeds. The patch keys are dropped
            // because any recorded patch applied to the previous base.
            installAtomically(directory, extracted.dataDirectory, staging);
            // apply() persists asynchronously; the in-memory preferences update immediately.
            preferences.edit()
                    .putString(INSTALLED_VERSION, remote.version)
                    .putString(INSTALLED_SHA256, remote.sha256)
                    .remove(INSTALLED_PATCH)
                    .remove(INSTALLED_PATCH_SHA256)
                    .apply();
            download.delete();
            long totalFiles = extracted.files;
            long totalBytes = extracted.bytes;
            // The new base is installed first, then the patch is merged over it, and both counts
            // are summed into the summary.
            if (remote.patch != null) {
                ExtractedData patch = applyPatch(directory, remote.patch);
                preferences.edit()
                        .putString(INSTALLED_PATCH, remote.patch.version)
                        .putString(INSTALLED_PATCH_SHA256, remote.patch.sha256)
                        .apply();
                totalFiles += patch.files;
                totalBytes += patch.bytes;
            }
            finishReady("DOWNLOAD CONCLUÍDO · versão " + dataVersion,
                    totalFiles + " arquivos · " + formatBytes(totalBytes)
                            + " instalados e verificados.");
        } catch (Exception error) {
            // Temporary files are removed on every failure. The active Data folder is left as it
            // is, since installAtomically restores it when the swap fails.
            if (download != null) download.delete();
            if (staging != null) deleteTree(staging);
            String message = cancelled.get() ? "Download cancelado." : safeError(error);
            // On the main thread: a cancellation or missing data leaves the retry button visible.
            // Any other error with usable installed data overrides the texts and goes to login
            // with the installed-data flag.
            runOnUiThread(() -> {
                busy = false;
                progress.setIndeterminate(false);
                progress.setProgress(0);
                cancel.setVisibility(View.GONE);
                status.setText(hasRequiredAssets()
                        ? "ATUALIZAÇÃO NÃO CONCLUÍDA"
                        : "NÃO FOI POSSÍVEL BAIXAR OS ARQUIVOS");
                detail.setText(hasRequiredAssets()
                        ? message + " A versão já instalada foi preservada."
                        : message);
                retry.setVisibility(View.VISIBLE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (!cancelled.get() && hasRequiredAssets()) {
                    status.setText("USANDO DATA JÁ INSTALADA");
                    detail.setText(message + " A versão instalada foi preservada.");
                    retry.setVisibility(View.GONE);
                    launchLoginOnce(true);
                }
            });
        }
    }

    /**
     * Performs a GET, buffers at most MAX_MANIFEST_BYTES, requires schema 1 and validates every
     * base field before the optional patch and apk blocks. Missing required keys make getString,
     * getLong or getInt throw, and the message reaches the user through safeError.
     */
    private AssetManifest fetchManifest() throws Exception {
        HttpURLConnection connection = openHttps(MANIFEST_URL);
        activeConnection = connection;
        try {
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // Redirects are disabled in openHttps, so any 3xx also fails here.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Manifesto da VPS retornou HTTP " + code + ".");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled();
                    // Checked before writing. Example: 60 KiB already buffered plus an 8 KiB read
                    // gives 68 KiB, which is over 64 KiB and throws.
                    if (output.size() + read > MAX_MANIFEST_BYTES) {
                        throw new IllegalStateException("Manifesto da VPS excede o limite permitido.");
                    }
                    output.write(buffer, 0, read);
                }
            }
            JSONObject object = new JSONObject(output.toString("UTF-8"));
            if (object.optInt("schema", 0) != 1) {
                throw new IllegalStateException("Versão do manifesto Android não suportada.");
            }
            AssetManifest manifest = new AssetManifest();
            manifest.version = object.getString("version");
            manifest.url = object.getString("url");
            // Lower-cased so the hex check and later comparisons do not depend on the server's
            // case.
            manifest.sha256 = object.getString("sha256").toLowerCase(Locale.ROOT);
            manifest.size = object.getLong("size");
            manifest.expandedSize = object.getLong("expandedSize");
            manifest.fileCount = object.getInt("fileCount");
            if (!VERSION_PATTERN.matcher(manifest.version).matches()) {
                throw new IllegalStateException("Versão inválida no manifesto.");
            }
            if (!manifest.sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalStateException("SHA-256 inválido no manifesto.");
            }
            if (manifest.size <= 0 || manifest.size > MAX_ARCHIVE_BYTES
                    || manifest.expandedSize <= 0 || manifest.expandedSize > MAX_EXPANDED_BYTES
                    || manifest.fileCount <= 0 || manifest.fileCount > MAX_FILES) {
                throw new IllegalStateException("Tamanho ou quantidade de arquivos inválida no manifesto.");
            }
            // The URL must point exactly at the archive named after this version, so a manifest
            // cannot pair one version with another file.
            validateArchiveUrl(manifest.url, manifest.version);

            // Pacote incremental (opcional): só vale se for patch da base declarada
            JSONObject patchObj = object.optJSONObject("patch");
            // A malformed patch block fails the whole check. A well-formed patch for a different
            // base is dropped silently, leaving manifest.patch null.
            if (patchObj != null) {
                AssetManifest patch = new AssetManifest();
                patch.version = patchObj.getString("version");
                patch.url = patchObj.getString("url");
                patch.sha256 = patchObj.getString("sha256").toLowerCase(Locale.ROOT);
                patch.size = patchObj.getLong("size");
                patch.expandedSize = patchObj.getLong("expandedSize");
                patch.fileCount = patchObj.getInt("fileCount");
                String patchBase = patchObj.getString("base");
                if (VERSION_PATTERN.matcher(patch.version).matches()
                        && patch.sha256.matches("[0-9a-f]{64}")
                        && patch.size > 0 && patch.size <= MAX_ARCHIVE_BYTES
                        && patch.expandedSize > 0 && patch.expandedSize <= MAX_EXPANDED_BYTES
                        && patch.fileCount > 0 && patch.fileCount <= MAX_FILES) {
                    validatePatchUrl(patch.url, patch.version);
                    // Aplica somente se a base bate com a versão corrente do manifest
                    if (patchBase.equals(manifest.version)) {
                        manifest.patch = patch;
                    }
                } else {
                    throw new IllegalStateException("Pacote de atualização inválido no manifesto.");
                }
            }

            // Bloco de versão de APK (opcional)
            JSONObject apkObj = object.optJSONObject("apk");
            // minVersionCode defaults to 0, and it may not exceed versionCode.
            if (apkObj != null) {
                AppUpdate apk = new AppUpdate();
                apk.versionCode = apkObj.getInt("versionCode");
                apk.minVersionCode = apkObj.optInt("minVersionCode", 0);
                apk.versionName = apkObj.getString("versionName");
                apk.url = apkObj.getString("url");
                if (!VERSION_PATTERN.matcher(apk.versionName).matches()
                        || apk.versionCode <= 0 || apk.minVersionCode > apk.versionCode) {
                    throw new IllegalStateException("Bloco de atualização do APK inválido no manifesto.");
                }
                validateApkUrl(apk.url);
                manifest.apk = apk;
            }

            return manifest;
        } finally {
            // Runs on success and failure alike, so the cancel button never holds a finished
            // connection.
            connection.disconnect();
            activeConnection = null;
        }
    }

    /**
     * Rejects any scheme other than HTTPS and any host other than the fixed one before a socket is
     * opened. Timeouts are 15 s to connect and 30 s between reads. Redirects are not followed, so
     * a response cannot move the download to another host.
     */
    private HttpURLConnection openHttps(String address) throws Exception {
        URL url = new URL(address);
        if (!"https".equalsIgnoreCase(url.getProtocol()) || !"assets.example".equalsIgnoreCase(url.getHost())) {
            throw new IllegalArgumentException("Download recusado: o endereço não é o HTTPS oficial.");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * The path is rebuilt from the version and must match exactly. Example: version "12" requires
     * "/downloads/Game-Android-Data-12.zip". The default port or 443 is accepted; user info, query
     * and fragment are rejected.
     */
    private void validateArchiveUrl(String value, String version) throws Exception {
        URI uri = new URI(value);
        String path = "/downloads/Game-Android-Data-" + version + ".zip";
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !"assets.example".equalsIgnoreCase(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null
                || !path.equals(uri.getPath())) {
            throw new IllegalStateException("URL do pacote não corresponde ao endpoint HTTPS esperado.");
        }
    }

    /**
     * Same rules as validateArchiveUrl, with the patch file name.
     */
    private void validatePatchUrl(String value, String version) throws Exception {
        URI uri = new URI(value);
        String path = "/downloads/Game-Android-Patch-" + version + ".zip";
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !"assets.example".equalsIgnoreCase(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null
                || !path.equals(uri.getPath())) {
            throw new IllegalStateException("URL do pacote de atualização não corresponde ao endpoint HTTPS esperado.");
        }
    }

    /** Baixa, verifica e mescla um pacote de atualização sobre a pasta Data atual. */
    private ExtractedData applyPatch(File directory, AssetManifest patch) throws Exception {
        // Uses its own temp names so it does not collide with the base install's files, which may
        // still be present when it runs right after a base install.
        File download = new File(directory, ".mu-patch-download.part");
        File staging = new File(directory, ".mu-patch-staging");
        try {
            deleteTree(staging);
            if (!download.delete() && download.exists()) {
                throw new IllegalStateException("Não foi possível limpar o download anterior.");
            }
            // Same formula as the base install, with a 16 MiB margin.
            long requiredSpace = patch.size + patch.expandedSize + 16L * 1024 * 1024;
            StatFs stat = new StatFs(directory.getAbsolutePath());
            if (stat.getAvailableBytes() < requiredSpace) {
                throw new IllegalStateException("Espaço insuficiente: libere pelo menos "
                        + formatBytes(requiredSpace) + " para a atualização.");
            }
            setDownloading(patch);
            downloadArchive(patch, download);
            checkCancelled();
            setProgress(70, "INSTALANDO ATUALIZAÇÃO...", "Verificando o pacote e extraindo os arquivos novos");
            ExtractedData extracted = extractArchive(patch, download, staging);
            checkCancelled();
            // The patch is merged straight into the live Data folder rather than swapped in, so
            // the folder has to exist already.
            File currentData = dataDirectory();
            if (!currentData.isDirectory()) {
                throw new IllegalStateException("Data base não encontrado para atualizar.");
            }
            mergeInto(extracted.dataDirectory, currentData);
            return extracted;
        } finally {
            download.delete();
            deleteTree(staging);
        }
    }

    /**
     * Sobrescreve arquivos em target a partir de source de forma recursiva.
     * Arquivos em target que nao existem em source ficam intactos.
     * Conflitos entre arquivo e pasta geram erro.
     */
    private void mergeInto(File source, File target) throws Exception {
        File[] sourceChildren = source.listFiles();
        // listFiles returns null for a missing or unreadable directory, which is treated as
        // nothing to merge.
        if (sourceChildren == null) return;
        for (File child : sourceChildren) {
            File destination = new File(target, child.getName());
            if (child.isDirectory()) {
                if (destination.isFile()) {
                    throw new IllegalStateException("A atualização troca um arquivo por pasta: "
                            + child.getName());
                }
                if (!destination.isDirectory() && !destination.mkdirs()) {
                    throw new IllegalStateException("Falha ao criar a pasta " + child.getName());
                }
                mergeInto(child, destination);
            } else {
                if (destination.isDirectory()) {
                    throw new IllegalStateException("A atualização troca uma pasta por arquivo: "
                            + child.getName());
                }
                // The existing file is deleted first because renameTo may fail when the
                // destination exists.
                if (destination.exists() && !destination.delete()) {
                    throw new IllegalStateException("Não foi possível substituir " + child.getName());
                }
                if (!child.renameTo(destination)) {
                    // Fallback: copiar bytes se o rename falhar
                    try (FileInputStream in = new FileInputStream(child);
                         FileOutputStream out = new FileOutputStream(destination)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        // Forces the copied bytes to storage before the stream closes.
                        out.getFD().sync();
                    }
                }
            }
        }
    }

    /** Valida o endpoint HTTPS oficial para a URL do APK. */
    private void validateApkUrl(String value) throws Exception {
        // Unlike the other URL checks, any single file name ending in .apk directly under
        // /downloads is accepted.
        URI uri = new URI(value);
        String path = uri.getPath();
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || !"assets.example".equalsIgnoreCase(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null
                || path == null
                || !path.matches("/downloads/[A-Za-z0-9._-]+\\.apk")) {
            throw new IllegalStateException("URL do APK não corresponde ao endpoint HTTPS esperado.");
        }
    }

    /** versionCode que o APK atual do launcher declara no pacote. */
    private int installedVersionCode() {
        try {
            // versionCode is read from PackageInfo; any failure gives 0.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String installedVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            // Shown in the forced-update text when the name cannot be read.
            return "?";
        }
    }

    /** Tela bloqueante de atualização obrigatória - usuário não pode pular. */
    private void showForcedUpdate(final AppUpdate apk) {
        // Runs on the main thread and reuses the two buttons with new labels and listeners. Cancel
        // now calls finishAffinity, and retry opens the validated APK URL with ACTION_VIEW.
        // Because the retry listener is replaced, beginUpdateCheck can no longer be started from
        // this screen.
        busy = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progress.setIndeterminate(false);
        progress.setVisibility(View.GONE);
        status.setText("ATUALIZAÇÃO OBRIGATÓRIA");
        detail.setText("Sua versão (" + installedVersionName() + ") não é mais aceita. "
                + "Baixe a versão " + apk.versionName + " no site e instale para continuar jogando.");
        cancel.setText("Sair");
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> finishAffinity());
        retry.setText("BAIXAR ATUALIZAÇÃO");
        retry.setVisibility(View.VISIBLE);
        retry.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk.url)));
            } catch (Exception ignored) {
                // When no activity can handle the intent, the URL is shown so it can be opened by
                // hand.
                detail.setText("Abra no navegador: " + apk.url);
            }
        });
    }

    /**
     * Switches the bar to determinate and shows the cancel button as the download starts. It is
     * used for both the base archive and the patch.
     */
    private void setDownloading(AssetManifest remote) {
        runOnUiThread(() -> {
            progress.setIndeterminate(false);
            progress.setProgress(0);
            cancel.setVisibility(View.VISIBLE);
            status.setText("BAIXANDO DATA...");
            detail.setText("Versão " + remote.version + " · " + formatBytes(remote.size));
        });
    }

    /**
     * Streams the body to the destination file while feeding the same bytes into SHA-256. It stops
     * as soon as more bytes arrive than the manifest declared and publishes progress between 0 and
     * 69 every 256 KiB. Example: 50 MiB of 100 MiB gives 50 * 69 / 100 = 34%.
     */
    private void downloadArchive(AssetManifest remote, File destination) throws Exception {
        HttpURLConnection connection = openHttps(remote.url);
        activeConnection = connection;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long received = 0;
        long lastPublished = 0;
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Download do pacote retornou HTTP " + code + ".");
            }
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream file = new FileOutputStream(destination);
                 BufferedOutputStream output = new BufferedOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    checkCancelled();
                    received += read;
                    if (received > remote.size) {
                        throw new IllegalStateException("O servidor enviou mais bytes que o manifesto.");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    if (received - lastPublished >= 256 * 1024) {
                        setProgress((int) Math.min(69, received * 69 / remote.size), "BAIXANDO DATA...",
                                formatBytes(received) + " / " + formatBytes(remote.size));
                        lastPublished = received;
                    }
                }
                output.flush();
                // The file is synced to storage before it is closed and extracted.
                file.getFD().sync();
            }
        } finally {
            connection.disconnect();
            activeConnection = null;
        }
        // Checked after the stream ends, so a short response fails here even though the read loop
        // accepted it.
        if (received != remote.size) {
            throw new IllegalStateException("Download incompleto: tamanho diferente do manifesto.");
        }
        // The hash covers exactly the bytes written to the file, so a match means the file on disk
        // is the declared archive.
        if (!toHex(digest.digest()).equalsIgnoreCase(remote.sha256)) {
            throw new IllegalStateException("SHA-256 do pacote não confere; os arquivos atuais foram preservados.");
        }
    }

    /**
     * Extracts into staging/Data. Each entry's name is validated, must be unique, and must resolve
     * inside the canonical staging root. File count and total bytes are capped by both the
     * manifest and the constants, and the totals must equal the manifest at the end. Progress runs
     * from 70 to 99: 400 of 800 MiB gives 70 + 14 = 84.
     */
    private ExtractedData extractArchive(AssetManifest remote, File archive, File staging) throws Exception {
        // mkdirs returns false when the directory already exists, hence the second test.
        if (!staging.mkdirs() && !staging.isDirectory()) {
            throw new IllegalStateException("Não foi possível criar a área temporária.");
        }
        File root = staging.getCanonicalFile();
        int files = 0;
        long bytes = 0;
        long lastPublished = 0;
        Set<String> names = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                checkCancelled();
                String name = entry.getName();
                validateZipEntryName(name);
                if (!names.add(name)) {
                    throw new IllegalStateException("O pacote contém um caminho duplicado.");
                }
                File target = new File(root, name).getCanonicalFile();
                // Comparing with a trailing separator rejects siblings that merely share the
                // prefix, such as a path resolving to a folder named staging2.
                if (!target.getPath().startsWith(root.getPath() + File.separator)) {
                    throw new IllegalStateException("O pacote contém um caminho fora da pasta Data.");
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IllegalStateException("Falha ao criar uma pasta de assets.");
                    }
                } else {
                    files++;
                    // Only file entries are counted; directory entries do not consume the budget.
                    if (files > remote.fileCount || files > MAX_FILES) {
                        throw new IllegalStateException("O pacote tem arquivos demais.");
                    }
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IllegalStateException("Falha ao criar uma pasta de assets.");
                    }
                    // Combined with the name set above, this also catches two names that resolve
                    // to the same file.
                    if (target.exists()) {
                        throw new IllegalStateException("O pacote tenta substituir um arquivo duplicado.");
                    }
                    try (FileOutputStream file = new FileOutputStream(target);
                         BufferedOutputStream output = new BufferedOutputStream(file)) {
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            checkCancelled();
                            bytes += read;
                            // bytes is the total across all entries, not per entry.
                            if (bytes > remote.expandedSize || bytes > MAX_EXPANDED_BYTES) {
                                throw new IllegalStateException("O conteúdo expandido excede o tamanho declarado.");
                            }
                            output.write(buffer, 0, read);
                        }
                        output.flush();
                    }
                    if (bytes - lastPublished >= 1024 * 1024) {
                        setProgress(70 + (int) Math.min(29, bytes * 29 / remote.expandedSize),
                                "INSTALANDO ARQUIVOS...",
                                files + " / " + remote.fileCount + " arquivos · " + formatBytes(bytes));
                        lastPublished = bytes;
                    }
                }
                zip.closeEntry();
            }
        }
        // Both counts must match exactly, so an archive with fewer files or bytes than declared is
        // rejected too.
        if (files != remote.fileCount || bytes != remote.expandedSize) {
            throw new IllegalStateException("O conteúdo extraído não corresponde ao manifesto.");
        }
        // The Data subfolder is returned because every entry name starts with "Data/".
        return new ExtractedData(new File(staging, "Data"), files, bytes);
    }

    /**
     * Requires a relative name under "Data/" of at most 1024 characters, with no backslash or NUL.
     * Each segment must be non-empty, not "." or "..", and free of colons. The only exception is a
     * trailing empty segment in a directory name: "Data/Player/" splits into "Data", "Player" and
     * "", and the last is skipped, while "Data//x" has an empty middle segment and is rejected.
     */
    private void validateZipEntryName(String name) throws Exception {
        if (name == null || name.isEmpty() || name.length() > 1024 || name.indexOf('\\') >= 0
                || name.startsWith("/") || name.indexOf('\0') >= 0 || !name.startsWith("Data/")) {
            throw new IllegalStateException("O pacote contém um nome de arquivo inválido.");
        }
        String[] parts = name.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if ((part.isEmpty() && i == parts.length - 1 && name.endsWith("/"))) continue;
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.indexOf(':') >= 0) {
                throw new IllegalStateException("O pacote contém uma travessia de diretório inválida.");
            }
        }
    }

    /**
     * Two renames: the active Data becomes the backup, then the extracted tree becomes Data. If
     * the second rename fails, the backup is moved back. The backup is deleted only after success,
     * and a process killed between the renames is repaired by recoverInterruptedInstall.
     */
    private void installAtomically(File root, File extractedData, File staging) throws Exception {
        File active = new File(root, "Data");
        File backup = new File(root, ".mu-assets-backup");
        deleteTree(backup);
        boolean hadActive = active.exists();
        if (hadActive && !active.renameTo(backup)) {
            throw new IllegalStateException("Não foi possível preparar a versão anterior dos arquivos.");
        }
        if (!extractedData.renameTo(active)) {
            if (hadActive) backup.renameTo(active);
            throw new IllegalStateException("Não foi possível ativar os arquivos baixados.");
        }
        deleteTree(staging);
        deleteTree(backup);
    }

    /**
     * Data missing with a backup present means a swap stopped between its two renames, so the
     * backup is restored. With both present the swap completed, so the backup is dropped. Base and
     * patch temp files are then removed.
     */
    private void recoverInterruptedInstall() {
        File root = appFiles();
        if (root == null) return;
        File active = new File(root, "Data");
        File backup = new File(root, ".mu-assets-backup");
        if (!active.exists() && backup.exists()) backup.renameTo(active);
        if (active.exists() && backup.exists()) deleteTree(backup);
        deleteTree(new File(root, ".mu-assets-staging"));
        new File(root, ".mu-assets-download.part").delete();
        // limpa sujeira de patches interrompidos
        deleteTree(new File(root, ".mu-patch-staging"));
        new File(root, ".mu-patch-download.part").delete();
    }

    private boolean hasRequiredAssets() {
        return hasRequiredAssetsAt(dataDirectory());
    }

    /**
     * A fixed list of files that must all exist as regular files. It is used to decide whether the
     * base counts as installed, to validate an extracted package, to choose the error-path
     * fallback and to gate login.
     */
    private boolean hasRequiredAssetsAt(File data) {
        File player = new File(data, "Player");
        File world1 = new File(data, "World1");
        File object1 = new File(data, "Object1");
        return new File(data, "Enc1.dat").isFile()
                && new File(data, "Dec2.dat").isFile()
                && new File(player, "player.bmd").isFile()
                && new File(player, "HelmClass02.bmd").isFile()
                && new File(player, "ArmorMale24.bmd").isFile()
                && new File(player, "PantMale24.bmd").isFile()
                && new File(player, "GloveMale24.bmd").isFile()
                && new File(player, "BootMale24.bmd").isFile()
                && new File(player, "skin_wizard_01.OZJ").isFile()
                && new File(world1, "EncTerrain1.map").isFile()
                && new File(world1, "Terrain1.att").isFile()
                && new File(world1, "TerrainHeight.OZB").isFile()
                && new File(world1, "TileGrass01.OZJ").isFile()
                && new File(world1, "TileGrass02.OZJ").isFile()
                && new File(world1, "TileGround01.OZJ").isFile()
                && new File(world1, "TileGround02.OZJ").isFile()
                && new File(world1, "TileGround03.OZJ").isFile()
                && new File(world1, "TileWater01.OZJ").isFile()
                && new File(world1, "TileWood01.OZJ").isFile()
                && new File(world1, "TileRock01.OZJ").isFile()
                && new File(world1, "TileRock02.OZJ").isFile()
                && new File(object1, "Tree01.bmd").isFile()
                && new File(object1, "House01.bmd").isFile()
                && new File(object1, "tree.OZJ").isFile();
    }

    /**
     * Posts to the main thread and does nothing once the activity is destroyed.
     */
    private void setProgress(int percent, String title, String text) {
        runOnUiThread(() -> {
            if (destroyed) return;
            progress.setIndeterminate(false);
            progress.setProgress(percent);
            status.setText(title);
            detail.setText(text);
        });
    }

    /**
     * Shows the final state at 100%, releases the keep-screen-on flag and schedules login 450 ms
     * later through a main-looper Handler.
     */
    private void finishReady(String title, String text) {
        runOnUiThread(() -> {
            if (destroyed) return;
            busy = false;
            progress.setIndeterminate(false);
            progress.setProgress(100);
            cancel.setVisibility(View.GONE);
            status.setText(title);
            detail.setText(text);
            retry.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            new Handler(getMainLooper()).postDelayed(() -> launchLoginOnce(false), 450);
        });
    }

    private void launchLoginOnce(boolean usingInstalledData) {
        // Re-checks the required files, so login never opens without usable data.
        if (destroyed || loginLaunched || !hasRequiredAssets()) return;
        loginLaunched = true;
        Intent intent = new Intent(this, LoginActivity.class);
        if (usingInstalledData) intent.putExtra("using_installed_data", true);
        startActivity(intent);
        // The launcher is finished, which removes it from the back stack.
        finish();
    }

    private void checkCancelled() throws InterruptedIOException {
        // Thrown as an exception so it unwinds through the same finally and catch blocks as a
        // network error.
        if (cancelled.get()) throw new InterruptedIOException("Download cancelado.");
    }

    private String safeError(Exception error) {
        String message = error.getMessage();
        // Falls back to a generic text when the exception has no usable message.
        if (message == null || message.trim().isEmpty()) {
            message = "Erro de rede ou pacote inválido.";
        }
        // Line breaks are flattened so the message stays on one line in the detail view.
        return message.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Uses binary units with Locale.ROOT, so the decimal separator is always a dot. Example: 1536
     * gives "1.5 KB" and 1073741824 gives "1.00 GB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The mask stops sign extension, so the byte -1 prints as "ff" rather than a longer
            // value.
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * Deletes depth-first and ignores individual failures. A missing path is a no-op, because
     * listFiles returns null and delete returns false.
     */
    private void deleteTree(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        path.delete();
    }

    @Override
    protected void onDestroy() {
        // Marks the activity destroyed, cancels, disconnects any live request and interrupts the
        // worker. Runnables that were already posted then see destroyed and skip their work.
        destroyed = true;
        cancelled.set(true);
        HttpURLConnection connection = activeConnection;
        if (connection != null) connection.disconnect();
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Reused for the optional patch entry, where patch and apk stay null. Both are null on the
     * base manifest when the JSON omits them or, for patch, when its base differs.
     */
    private static final class AssetManifest {
        String version;
        String url;
        String sha256;
        long size;
        long expandedSize;
        int fileCount;
        AssetManifest patch;     // delta opcional sobre a base
        AppUpdate apk;           // informacao de atualizacao de versao do APK
    }

    /** Informacao de atualizacao do APK. */
    private static final class AppUpdate {
        int versionCode;
        int minVersionCode;
        String versionName;
        String url;              // https://assets.example/downloads/*.apk
    }

    /**
     * Result of one extraction: the extracted Data folder inside staging, plus the file and byte
     * totals that appear in the summary text.
     */
    private static final class ExtractedData {
        final File dataDirectory;
        final int files;
        final long bytes;

        ExtractedData(File dataDirectory, int files, long bytes) {
            this.dataDirectory = dataDirectory;
            this.files = files;
            this.bytes = bytes;
        }
    }
}
