/*
 * Runs a login flow whose state lives in a native library and reaches Java only as text. A Handler
 * calls refreshState every 350 ms. Each call reads nativeState and shows or hides the server list,
 * login fields, character list, reconnect button and progress spinner to match. Once the state is
 * WORLD_READY and a world position exists, it launches MuActivity. Button and keyboard actions
 * call the native methods directly, and their results show up on later polls. Remembered passwords
 * are stored in shared preferences, encrypted under an AES-GCM key from the Android keystore,
 * while a muted looping video plays over optional artwork read from the game data directory.
 */
package com.torrirel.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class LoginActivity extends Activity {
    /**
     * Directory under the app's external files dir; nativeStart receives its absolute path, and
     * loadOriginalBackground looks inside it for artwork.
     */
    private static final String DATA_PATH = "Data";
    /**
     * Read by readWorldError on every resume and then deleted, so each error it holds is shown
     * only once.
     */
    private static final String WORLD_ERROR_FILE = "world_error.txt";
    /**
     * Holds the installation ID, the remember flag, the saved account and the encrypted password
     * with its IV.
     */
    private static final String PREFS = "mu_client";
    private static final String INSTALLATION_ID = "installation_id";
    /**
     * Alias of the AES key that loginKey creates once in the Android keystore and reuses
     * afterwards.
     */
    private static final String KEY_ALIAS = "mu_animes_login";
    private static final String REMEMBER = "remember_login";
    private static final String SAVED_ACCOUNT = "saved_account";
    private static final String SAVED_PASSWORD = "saved_password";
    /**
     * The GCM IV must be stored next to the ciphertext because decryption in fillSavedCredentials
     * needs the same IV that encryption produced.
     */
    private static final String SAVED_IV = "saved_password_iv";

    // Background video plays on a TextureView; the player is released when
    // its surface is destroyed and started again when a surface is available.
    private TextureView backgroundView;
    /**
     * Non-null from the moment startBackgroundVideo stores a new player until
     * releaseBackgroundVideo frees it, which also frees the Surface below.
     */
    private MediaPlayer backgroundVideo;
    private Surface backgroundSurface;

    /**
     * Ties the video's lifetime to the TextureView's surface: a new surface starts a player, a
     * size change recomputes the crop, and destruction frees the player first.
     */
    private final TextureView.SurfaceTextureListener videoSurfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            startBackgroundVideo(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Only re-crops while a player exists, because fitVideo reads the video's dimensions
            // from it.
            if (backgroundVideo != null) fitVideo(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The player and its Surface must let go of the texture before it is returned to the
            // system.
            releaseBackgroundVideo();
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Creates at most one player at a time by releasing any previous one first. It then feeds the
     * raw resource into a muted, looping player drawn on a Surface wrapped around the texture, and
     * prepares it asynchronously. The view size is captured so the prepared callback can crop once
     * the video's own size is known.
     */
    private void startBackgroundVideo(SurfaceTexture texture, final int width, final int height) {
        releaseBackgroundVideo();
        try {
            MediaPlayer player = new MediaPlayer();
            AssetFileDescriptor descriptor =
                    getResources().openRawResourceFd(R.raw.login_background);
            if (descriptor == null) return;
            player.setDataSource(
                    descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
            // returns.
            descriptor.close();
            backgroundSurface = new Surface(texture);
            player.setSurface(backgroundSurface);
            player.setLooping(true);
            player.setVolume(0f, 0f);
            // Video width and height are only known after preparation, so cropping and starting
            // both wait for this callback.
            player.setOnPreparedListener(prepared -> {
                fitVideo(width, height);
                prepared.start();
            });
            // Any playback error drops back to the still artwork. Returning true marks the error
            // as handled, so MediaPlayer does not go on to call a completion listener.
            player.setOnErrorListener((failed, what, extra) -> {
                releaseBackgroundVideo();
                return true;
            });
            // Stored before prepareAsync so that a surface destroyed during preparation can still
            // reach and release this player.
            backgroundVideo = player;
            player.prepareAsync();
        } catch (Exception ignored) {
            // A failure anywhere in setup frees whatever player and surface were already stored.
            releaseBackgroundVideo();
        }
    }

    /**
     * A TextureView stretches the video to fill the view, so this matrix undoes the stretch and
     * applies a center crop. For example, with a 1080x2340 view and a 1920x1080 video, scale =
     * max(0.5625, 2.1667) = 2.1667, giving scaleX = 2.1667*1920/1080 ≈ 3.85 and scaleY =
     * 2.1667*1080/2340 = 1.0. The height fits exactly and the overflowing width is cut evenly on
     * both sides around the center pivot.
     */
    private void fitVideo(int viewWidth, int viewHeight) {
        if (backgroundVideo == null || backgroundView == null
                || viewWidth <= 0 || viewHeight <= 0) return;
        int videoWidth = backgroundVideo.getVideoWidth();
        int videoHeight = backgroundVideo.getVideoHeight();
        // Dimensions stay 0 until the player has been prepared, so there is nothing to scale yet.
        if (videoWidth <= 0 || videoHeight <= 0) return;
        float scale = Math.max(viewWidth / (float) videoWidth, viewHeight / (float) videoHeight);
        float scaleX = scale * videoWidth / viewWidth;
        float scaleY = scale * videoHeight / viewHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        backgroundView.setTransform(matrix);
    }

    /**
     * Can be called any number of times. stop throws on a player that never started or finished
     * preparing, so that exception is ignored and release still runs.
     */
    private void releaseBackgroundVideo() {
        if (backgroundVideo != null) {
            try {
                backgroundVideo.stop();
            } catch (Exception ignored) {
            }
            backgroundVideo.release();
            backgroundVideo = null;
        }
        if (backgroundSurface != null) {
            backgroundSurface.release();
            backgroundSurface = null;
        }
    }

    /**
     * Four arrays indexed in parallel by the create-screen tile position 0 to 3. The code at the
     * chosen index is what nativeCreateCharacter receives.
     */
    private static final int[] CLASS_CODES = {0x00, 0x10, 0x20, 0x30};
    private static final String[] CLASS_NAMES = {"Dark Wizard", "Dark Knight", "Fairy Elf", "Magic Gladiator"};
    private static final int[] CLASS_IMAGES = {
            R.drawable.class_dw, R.drawable.class_dk, R.drawable.class_fe, R.drawable.class_mg};
    private static final String[] CLASS_INFO = {
            "Mago de longe: Energy Ball, Fire Ball, Lightning, Meteorite, Ice e Poison. Vira Soul Master.",
            "Guerreiro corpo a corpo, com muita vida e força. Vira Blade Knight.",
            "Arqueira que ataca de longe e ajuda o grupo. Vira Muse Elf. Por enquanto joga só no PC.",
            "Usa espada e magia. Por enquanto joga só no PC."};
    /**
     * Tile index 3 can only be chosen when some listed character has at least this level, as
     * checked by gladiatorUnlocked.
     */
    private static final int MG_UNLOCK_LEVEL = 220;

    /**
     * The no-argument constructor binds to the looper of the thread that creates the activity, so
     * poll runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();
    private TextView status;
    private TextView diagnostics;
    private EditText account;
    private EditText password;
    private CheckBox remember;
    private Button login;
    private Spinner servers;
    private Spinner characters;
    private Button enterWorld;
    private Button selectServer;
    private Button createCharacter;
    private Button reconnect;
    private ProgressBar loading;
    private FrameLayout createOverlay;
    private EditText createName;
    private TextView createMessage;
    private TextView createDescription;
    /**
     * Filled by buildCreateOverlay. openCreateCharacter later changes the alpha and note text of
     * entry 3.
     */
    private final LinearLayout[] classTiles = new LinearLayout[4];
    private final TextView[] classNotes = new TextView[4];
    private int createClassIndex = 0;
    /**
     * Name of a character that was just created. refreshCharacters selects it once a rebuilt list
     * contains it and then sets this back to null.
     */
    private String pendingSelectName = null;
    /**
     * True only after MuActivity was launched for the current WORLD_READY period. It keeps
     * onDestroy from stopping the native connection, and any other state clears it.
     */
    private boolean preserveConnection;
    /**
     * Makes refreshState start MuActivity only once per stay in WORLD_READY, even though it polls
     * every 350 ms.
     */
    private boolean worldLaunched;
    /**
     * Saved credentials are filled only once per entry into LOGIN_READY, so later polls do not
     * overwrite what the user types.
     */
    private boolean credentialsFilled;
    /**
     * Text read from the world error file. While the state is offline, refreshState shows it in
     * place of the native message.
     */
    private String worldError;
    /**
     * Replaced as a whole when rows change. The click handlers index these lists by spinner
     * position, which lines up because labels are built in the same order.
     */
    private List<ServerEntry> serverEntries = new ArrayList<>();
    private List<CharacterEntry> characterEntries = new ArrayList<>();
    /**
     * Raw row text from the last rebuild. Setting a new adapter resets the spinner's selection, so
     * adapters are only replaced when this text changes, not on every poll.
     */
    private String lastServerRows = "";
    private String lastCharacterRows = "";

    /**
     * Reposts itself after each refresh. onPause removes it and onResume removes it before posting
     * again, so only one chain of polls runs at a time.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            refreshState();
            handler.postDelayed(this, 350);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // buildUi already calls refreshState, which calls nativeState. That works before
        // nativeStart because the library is loaded in the static initializer.
        super.onCreate(savedInstanceState);
        hideSystemBars();
        buildUi();
        if (getIntent().getBooleanExtra("using_installed_data", false)) {
            Toast.makeText(
                    this,
                    "A atualização não ficou disponível; usando os arquivos instalados.",
                    Toast.LENGTH_LONG)
                    .show();
        }
        // The native side gets the data directory and a stable installation ID. A null or empty
        // return means it started, and any other text is shown as a startup error.
        String error = nativeStart(new File(getExternalFilesDir(null), DATA_PATH).getAbsolutePath(),
                installationId());
        if (error != null && !error.isEmpty()) {
            status.setText("Não foi possível iniciar a conexão: " + error);
        }
    }

    private void hideSystemBars() {
        // Sticky immersive mode keeps the status and navigation bars hidden, showing them only
        // briefly after a swipe from the edge.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.75, dp(24) =
     * 24*2.75 + 0.5 = 66.5, which truncates to 66.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5F);
    }

    private void buildUi() {
        // Children of root are drawn in the order they are added: gradient, artwork, video, dim
        // layer, login form, then the create overlay on top. Every state-specific control starts
        // GONE until refreshState decides what to show.
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xFF101C29, 0xFF202B34, 0xFF080D13}));

        // Original menu art from the game data, when present.
        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap artwork = loadOriginalBackground();
        if (artwork != null) background.setImageBitmap(artwork);
        root.addView(background, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Looping background video over the artwork.
        backgroundView = new TextureView(this);
        backgroundView.setOpaque(false);
        backgroundView.setSurfaceTextureListener(videoSurfaceListener);
        root.addView(backgroundView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Dim layer so the login panel stays readable.
        View dim = new View(this);
        dim.setBackground(new ColorDrawable(0x5A080C11));
        root.addView(dim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.CENTER_HORIZONTAL);
        form.setPadding(dp(24), dp(20), dp(24), dp(20));
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xF51A2027, 0xF211171D});
        panel.setCornerRadius(dp(12));
        panel.setStroke(dp(1), 0xFFA58B58);
        form.setBackground(panel);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Screen width minus 40dp, clamped between 260dp and 430dp. For example, at density 2 on a
        // 720 px screen the bounds are 520 and 860 and 720-80 = 640, so the form is 640 px wide.
        int width = Math.min(dp(430), Math.max(dp(260), screenWidth - dp(40)));
        root.addView(form, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.login_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("MU Animes");
        form.addView(logo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(96)));

        TextView version = new TextView(this);
        version.setText("ONLINE  ·  CLIENTE 0.97.40");
        version.setTextColor(0xFFC4B18A);
        version.setTextSize(11);
        version.setGravity(Gravity.CENTER);
        version.setPadding(0, dp(2), 0, dp(11));
        form.addView(version, wrap());

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        loading = new ProgressBar(this);
        loading.setIndeterminate(true);
        statusRow.addView(loading, new LinearLayout.LayoutParams(dp(22), dp(22)));
        status = new TextView(this);
        status.setTextColor(0xFFF0EADC);
        status.setTextSize(13);
        status.setMaxLines(4);
        status.setPadding(dp(10), dp(8), 0, dp(8));
        statusRow.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        form.addView(statusRow, wrap());

        diagnostics = new TextView(this);
        diagnostics.setTextColor(0xFF9EA5AC);
        diagnostics.setTextSize(10);
        diagnostics.setGravity(Gravity.CENTER);
        diagnostics.setPadding(0, 0, 0, dp(7));
        form.addView(diagnostics, wrap());

        servers = makeSpinner();
        servers.setVisibility(View.GONE);
        form.addView(servers, fieldParams());
        selectServer = makeButton("ESCOLHER SERVIDOR");
        selectServer.setVisibility(View.GONE);
        selectServer.setOnClickListener(ignored -> {
            // The server code of the chosen entry is sent, not its list position. The position is
            // capped at the last entry.
            if (!serverEntries.isEmpty()) {
                int selected = Math.min(servers.getSelectedItemPosition(),
                        serverEntries.size() - 1);
                nativeSelectServer(serverEntries.get(selected).code);
            }
        });
        form.addView(selectServer, buttonParams());

        // The visible-password variation with no suggestions keeps keyboard prediction off the
        // account field. The filter caps it at 10 chars, as with the password.
        account = makeEdit("Conta", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        account.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        account.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        account.setVisibility(View.GONE);
        form.addView(account, fieldParams());

        password = makeEdit("Senha (até 10 caracteres)", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setVisibility(View.GONE);
        // The keyboard's Done action submits exactly like the ENTRAR button. Other actions fall
        // through to default handling.
        password.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitLogin();
                return true;
            }
            return false;
        });
        form.addView(password, fieldParams());

        remember = new CheckBox(this);
        remember.setText("Lembrar conta e senha");
        remember.setTextColor(0xFFE6DCC4);
        remember.setTextSize(13);
        remember.setButtonTintList(ColorStateList.valueOf(0xFFD0B477));
        // The checkbox starts from the stored remember flag, which saveCredentials and
        // clearSavedCredentials keep up to date.
        remember.setChecked(getSharedPreferences(PREFS, MODE_PRIVATE)
                .getBoolean(REMEMBER, false));
        remember.setVisibility(View.GONE);
        form.addView(remember, wrap());

        login = makeButton("ENTRAR");
        login.setVisibility(View.GONE);
        login.setOnClickListener(ignored -> submitLogin());
        form.addView(login, buttonParams());

        characters = makeSpinner();
        characters.setVisibility(View.GONE);
        form.addView(characters, fieldParams());
        enterWorld = makeButton("ENTRAR NO MUNDO");
        enterWorld.setVisibility(View.GONE);
        enterWorld.setOnClickListener(ignored -> {
            if (!characterEntries.isEmpty()) {
                int selected = Math.min(characters.getSelectedItemPosition(),
                        characterEntries.size() - 1);
                nativeEnterCharacter(characterEntries.get(selected).name);
            }
        });
        form.addView(enterWorld, buttonParams());
        createCharacter = makeButton("CRIAR PERSONAGEM");
        createCharacter.setVisibility(View.GONE);
        createCharacter.setOnClickListener(ignored -> openCreateCharacter());
        form.addView(createCharacter, buttonParams());

        reconnect = makeButton("CONECTAR NOVAMENTE");
        reconnect.setVisibility(View.GONE);
        reconnect.setOnClickListener(ignored -> {
            // Dropping the cached row text forces both spinners to rebuild after the restart, even
            // if the native side returns the same rows or none.
            lastServerRows = null;
            lastCharacterRows = null;
            // Clearing the world error and both launch flags lets a later WORLD_READY launch the
            // world again and stops an old error from replacing new messages.
            worldError = null;
            worldLaunched = false;
            preserveConnection = false;
            // Same start call as onCreate, with the same data path and installation ID.
            String retryError = nativeStart(
                    new File(getExternalFilesDir(null), DATA_PATH).getAbsolutePath(),
                    installationId());
            if (retryError != null && !retryError.isEmpty()) {
                status.setText("Não foi possível iniciar a conexão: " + retryError);
            }
        });
        form.addView(reconnect, buttonParams());

        // Added last so that, when visible, the clickable overlay covers the form and takes its
        // touches.
        root.addView(buildCreateOverlay(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // One immediate refresh makes the initial visibility match the native state without
        // waiting for the first poll.
        refreshState();
    }

    /**
     * Tries the candidate files in order and returns the first one that decodes, or null. Each
     * file must be over 24 bytes and at most 32 MiB, must be read completely, and must have image
     * bounds between 1 and 4096 in both directions. The bitmap is decoded from offset 24 with a
     * sample size aimed at about 1920x1080.
     */
    private Bitmap loadOriginalBackground() {
        File data = new File(getExternalFilesDir(null), DATA_PATH);
        File[] candidates = {
                new File(data, "Logo/back1.OZJ"),
                new File(data, "Logo/Main_earth.ozj")};
        for (File file : candidates) {
            // File.length returns 0 for a missing file, and the isFile test beside it also skips
            // directories.
            long length = file.length();
            if (!file.isFile() || length <= 24 || length > 32 * 1024 * 1024) continue;
            try (FileInputStream input = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) length];
                int offset = 0;
                while (offset < bytes.length) {
                    int read = input.read(bytes, offset, bytes.length - offset);
                    if (read <= 0) break;
                    offset += read;
                }
                // A short read means the file is shorter than its reported length, so it is
                // skipped instead of decoding partial data.
                if (offset != bytes.length) continue;
                // OZJ files carry a 24-byte header before the image data.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Decodes only the bounds, so an oversized or undecodable image is rejected before
                // any pixel memory is allocated.
                BitmapFactory.decodeByteArray(bytes, 24, bytes.length - 24, bounds);
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || bounds.outWidth > 4096 || bounds.outHeight > 4096) continue;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // For example, 4096x2048 gives max(4096/1920, 2048/1080) = max(2, 1) = 2, so the
                // image is decoded at half size. 1600x900 gives 0, which becomes 1. BitmapFactory
                // rounds other values down to a power of two.
                options.inSampleSize = Math.max(1, Math.max(
                        bounds.outWidth / 1920, bounds.outHeight / 1080));
                Bitmap bitmap = BitmapFactory.decodeByteArray(
                        bytes, 24, bytes.length - 24, options);
                if (bitmap != null) return bitmap;
            } catch (Exception ignored) {
                // Unreadable file: try the next candidate.
            }
        }
        return null;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private LinearLayout.LayoutParams fieldParams() {
        LinearLayout.LayoutParams params = wrap();
        params.topMargin = dp(5);
        params.bottomMargin = dp(5);
        return params;
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams params = wrap();
        params.topMargin = dp(4);
        params.bottomMargin = dp(3);
        params.height = dp(44);
        return params;
    }

    private Button makeButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(0xFFFFF5DF);
        button.setTextSize(13);
        button.setTypeface(Typeface.SERIF, Typeface.BOLD);
        button.setAllCaps(false);
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF81683B, 0xFF49391F});
        background.setCornerRadius(dp(4));
        background.setStroke(dp(1), 0xFFD0B477);
        button.setBackground(background);
        return button;
    }

    private EditText makeEdit(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setHintTextColor(0xFFAAA18D);
        field.setTextColor(0xFFFFFFFF);
        field.setTextSize(15);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setPadding(dp(13), 0, dp(13), 0);
        // Text is kept out of saved instance state, so a recreated activity does not restore the
        // account or password.
        field.setSaveEnabled(false);
        // The autofill importance flags exist only from API 26. Before that, the field keeps its
        // defaults.
        if (Build.VERSION.SDK_INT >= 26) {
            field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xD9232930);
        background.setCornerRadius(dp(4));
        background.setStroke(dp(1), 0xFF81734F);
        field.setBackground(background);
        return field;
    }

    private Spinner makeSpinner() {
        Spinner spinner = new Spinner(this);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xD9232930);
        background.setCornerRadius(dp(4));
        background.setStroke(dp(1), 0xFF81734F);
        spinner.setBackground(background);
        spinner.setPadding(dp(10), 0, dp(10), 0);
        // Dark background for the opened drop-down list.
        GradientDrawable popupBackground = new GradientDrawable();
        popupBackground.setColor(0xFF171D24);
        popupBackground.setStroke(dp(1), 0xFF9B8353);
        spinner.setPopupBackgroundDrawable(popupBackground);
        return spinner;
    }

    /**
     * Restyles the views made by the stock ArrayAdapter: the closed spinner row gets one text
     * color, and drop-down rows get another plus a dark background. The cast in style relies on
     * simple_spinner_item having a TextView as its root.
     */
    private ArrayAdapter<String> spinnerAdapter(List<String> rows) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rows) {
            private TextView style(View view, boolean dropdown) {
                TextView row = (TextView) view;
                row.setTextColor(dropdown ? 0xFFEFE0BD : 0xFFF5EDDC);
                row.setTextSize(14);
                row.setPadding(dp(13), dp(7), dp(13), dp(7));
                if (dropdown) row.setBackgroundColor(0xFF171D24);
                return row;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return style(super.getView(position, convertView, parent), false);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return style(super.getDropDownView(position, convertView, parent), true);
            }
        };
    }

    /**
     * A stored value is reused only if it is 35 chars long, which is four 8-char groups and three
     * dashes. Otherwise a new one is built from four SecureRandom ints as zero-padded uppercase
     * hex. A negative int prints its two's complement, for example -1 gives FFFFFFFF, so the
     * length is always 35. Locale.ROOT keeps the digits ASCII.
     */
    private String installationId() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String saved = prefs.getString(INSTALLATION_ID, null);
        if (saved != null && saved.length() == 8 + 1 + 8 + 1 + 8 + 1 + 8) return saved;
        SecureRandom random = new SecureRandom();
        String value = String.format(Locale.ROOT, "%08X-%08X-%08X-%08X",
                random.nextInt(), random.nextInt(), random.nextInt(), random.nextInt());
        prefs.edit().putString(INSTALLATION_ID, value).apply();
        return value;
    }

    /**
     * Loads the Android keystore and returns the key stored under KEY_ALIAS. If there is none, it
     * generates a 256-bit AES key limited to GCM without padding. Such a key requires randomized
     * encryption by default, so the keystore picks the IV at encryption time.
     */
    private SecretKey loginKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /**
     * Each char is narrowed to its low byte, and fillSavedCredentials widens bytes back with &
     * 0xFF, so chars up to 0xFF come back unchanged. The remember flag and the account name are
     * always written. The encrypted password and IV are written only if encryption succeeds.
     */
    private void saveCredentials(String accountName, char[] passwordChars) {
        byte[] bytes = new byte[passwordChars.length];
        for (int i = 0; i < passwordChars.length; i++) {
            bytes[i] = (byte) passwordChars[i];
        }
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(REMEMBER, true)
                .putString(SAVED_ACCOUNT, accountName);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in. The keystore generates it, and getIV returns it after doFinal so
            // it can be stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, loginKey());
            byte[] encrypted = cipher.doFinal(bytes);
            editor.putString(SAVED_PASSWORD,
                            Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(SAVED_IV,
                            Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        } catch (Exception failed) {
            // Without a usable keystore key only the account name is kept,
            // never a plaintext password.
            editor.remove(SAVED_PASSWORD).remove(SAVED_IV);
        } finally {
            // The byte copy of the password is zeroed whether or not encryption succeeded.
            // editor.apply below then commits either the full set of values or the account-only
            // set.
            Arrays.fill(bytes, (byte) 0);
        }
        editor.apply();
    }

    private void clearSavedCredentials() {
        // Turns the remember flag off and removes the account, the ciphertext and the IV in a
        // single edit.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean(REMEMBER, false)
                .remove(SAVED_ACCOUNT)
                .remove(SAVED_PASSWORD)
                .remove(SAVED_IV)
                .apply();
    }

    /**
     * Does nothing unless the remember flag is set. The account is filled only into an empty
     * field. The password is decrypted only when both ciphertext and IV are stored and the
     * password field is empty. If decryption fails, for example because the key is gone, the tag
     * does not match or the Base64 is bad, the stored password and IV are dropped but the account
     * is kept.
     */
    private void fillSavedCredentials() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!prefs.getBoolean(REMEMBER, false)) return;
        String savedAccount = prefs.getString(SAVED_ACCOUNT, "");
        if (account.length() == 0 && savedAccount != null) {
            account.setText(savedAccount);
        }
        String encrypted = prefs.getString(SAVED_PASSWORD, null);
        String iv = prefs.getString(SAVED_IV, null);
        if (encrypted == null || iv == null || password.length() > 0) return;
        byte[] bytes = null;
        char[] chars = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, loginKey(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            bytes = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            chars = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++) chars[i] = (char) (bytes[i] & 0xFF);
            // Wrapping the char array avoids building a String here. The field keeps its own copy
            // of the text, so the finally block can zero both temporary arrays.
            password.setText(CharBuffer.wrap(chars));
        } catch (Exception invalidKey) {
            prefs.edit().remove(SAVED_PASSWORD).remove(SAVED_IV).apply();
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
            if (chars != null) Arrays.fill(chars, '\0');
        }
    }

    /**
     * Copies the password out of the field's Editable one char at a time, so no String holds it,
     * then clears the field at once. When remember is unchecked, all saved data is cleared. When
     * it is checked and both fields have text, the login is saved. When it is checked but a field
     * is empty, stored data is left alone. The login result arrives later through polling, and
     * only an immediate error text is shown here.
     */
    private void submitLogin() {
        String accountName = account.getText().toString();
        int passwordLength = password.length();
        char[] passwordChars = new char[passwordLength];
        for (int i = 0; i < passwordLength; i++) {
            passwordChars[i] = password.getText().charAt(i);
        }
        password.getText().clear();
        if (remember.isChecked() && !accountName.isEmpty() && passwordLength > 0) {
            saveCredentials(accountName, passwordChars);
        } else if (!remember.isChecked()) {
            clearSavedCredentials();
        }
        String error;
        try {
            // The local copy is cleared once the native call returns.
            error = nativeLogin(accountName, passwordChars);
        } finally {
            // Runs even if nativeLogin throws, so the local copy of the password never outlives
            // the call.
            Arrays.fill(passwordChars, '\0');
        }
        if (error != null && !error.isEmpty()) status.setText(error);
        InputMethodManager input = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(password.getWindowToken(), 0);
        account.clearFocus();
        password.clearFocus();
    }

    private void refreshState() {
        // The native state text is a state name line, a message line, and optional diagnostics
        // that may span more lines, since both splits stop at two parts. For example,
        // "CHARACTER_SELECT\nmsg\nline a\nline b" gives state CHARACTER_SELECT, message msg and
        // diagnostics "line a\nline b". An empty string still splits into one empty part, so state
        // becomes "".
        String[] parts = nativeState().split("\n", 2);
        String state = parts.length > 0 ? parts[0] : "UNKNOWN";
        String raw = parts.length > 1 ? parts[1] : "";
        String[] display = raw.split("\n", 2);
        String message = display.length > 0 ? display[0] : "";
        // Any state other than WORLD_READY re-arms the world launch and lets onDestroy stop the
        // native connection again.
        if (!state.equals("WORLD_READY")) {
            worldLaunched = false;
            preserveConnection = false;
        }
        // While offline, a world error from the last resume replaces the native message. It stays
        // until reconnect clears it or a newer file replaces it.
        if (worldError != null && (state.equals("IDLE")
                || state.equals("DISCONNECTED") || state.equals("ERROR"))) {
            message = "A tela do jogo fechou: " + worldError;
        }
        status.setText(message);
        diagnostics.setText(display.length > 1 ? display[1].replace(" · entidades 0", "") : "");
        // The check is case-insensitive: lowercasing with Locale.ROOT means any of the three
        // phrases, or a world-closed message, turns the status red.
        boolean failed = message.toLowerCase(Locale.ROOT).contains("recusado")
                || message.toLowerCase(Locale.ROOT).contains("falha")
                || message.toLowerCase(Locale.ROOT).contains("não foi possível")
                || message.startsWith("A tela do jogo fechou");
        status.setTextColor(failed ? 0xFFFF9A8B : 0xFFF0EADC);

        boolean serversVisible = state.equals("SERVER_SELECT");
        servers.setVisibility(serversVisible ? View.VISIBLE : View.GONE);
        selectServer.setVisibility(serversVisible ? View.VISIBLE : View.GONE);
        selectServer.setEnabled(serversVisible && !serverEntries.isEmpty());

        boolean loginVisible = state.equals("LOGIN_READY");
        account.setVisibility(loginVisible ? View.VISIBLE : View.GONE);
        password.setVisibility(loginVisible ? View.VISIBLE : View.GONE);
        login.setVisibility(loginVisible ? View.VISIBLE : View.GONE);
        remember.setVisibility(loginVisible ? View.VISIBLE : View.GONE);
        // Filling happens on the first poll in LOGIN_READY. Leaving the state re-arms it for the
        // next visit.
        if (loginVisible && !credentialsFilled) {
            credentialsFilled = true;
            fillSavedCredentials();
        }
        if (!loginVisible) credentialsFilled = false;

        boolean charactersVisible = state.equals("CHARACTER_SELECT");
        characters.setVisibility(charactersVisible ? View.VISIBLE : View.GONE);
        enterWorld.setVisibility(charactersVisible ? View.VISIBLE : View.GONE);
        enterWorld.setEnabled(charactersVisible && !characterEntries.isEmpty());
        boolean offline = state.equals("ERROR") || state.equals("DISCONNECTED")
                || state.equals("IDLE");
        reconnect.setVisibility(offline ? View.VISIBLE : View.GONE);
        // The spinner is shown only for states not named here, that is, while waiting on the
        // native side. It is hidden when the user can act, when the world is ready, or when
        // offline.
        loading.setVisibility(loginVisible || charactersVisible
                || state.equals("WORLD_READY") || offline ? View.GONE : View.VISIBLE);
        // Lists are refreshed only while their state is shown. This runs before the create button
        // check below, so that check sees the current character count.
        if (serversVisible) refreshServers();
        if (charactersVisible) refreshCharacters();
        // Creation is offered only while fewer than 5 characters are listed.
        createCharacter.setVisibility(charactersVisible && characterEntries.size() < 5
                ? View.VISIBLE : View.GONE);
        // Leaving character selection, for example by disconnecting or entering the world, also
        // hides an open create overlay.
        if (!charactersVisible && createOverlay.getVisibility() == View.VISIBLE) {
            createOverlay.setVisibility(View.GONE);
        }

        // The world screen starts once WORLD_READY comes with a non-empty world position.
        // preserveConnection then keeps onDestroy from stopping the connection MuActivity goes on
        // to use.
        if (state.equals("WORLD_READY") && !worldLaunched
                && !nativeWorldPosition().isEmpty()) {
            worldLaunched = true;
            preserveConnection = true;
            Intent intent = new Intent(this, MuActivity.class);
            intent.putExtra("network_world", true);
            startActivity(intent);
        }
    }

    /**
     * Each line is code, tab, occupancy, tab, name. The split stops at 3 fields, so the name may
     * contain tabs. Rows with fewer fields or non-numeric numbers are skipped. For example,
     * "1\t35\tAlfa" gives code 1, name Alfa and occupancy 35, with the label "Alfa · ocupação
     * 35%".
     */
    private void refreshServers() {
        String rows = nativeServers();
        if (rows.equals(lastServerRows)) return;
        lastServerRows = rows;
        serverEntries = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String row : rows.split("\n")) {
            String[] cell = row.split("\t", 3);
            if (cell.length != 3) continue;
            try {
                ServerEntry entry = new ServerEntry(Integer.parseInt(cell[0]),
                        cell[2], Integer.parseInt(cell[1]));
                serverEntries.add(entry);
                labels.add(entry.name + " · ocupação " + entry.occupancy + "%");
            } catch (NumberFormatException ignored) {
            }
        }
        servers.setAdapter(spinnerAdapter(labels));
    }

    /**
     * Each line holds five tab-separated fields: slot, level and class id as integers, a fourth
     * field, and the name last, which keeps any tabs because of the limit 5. For example,
     * "2\t150\t8\tx\tAria" gives level 150 and class 8, which className turns into the second name
     * of class 0, so the label is "Aria · nível 150 · Soul Master".
     */
    private void refreshCharacters() {
        String rows = nativeCharacters();
        if (rows.equals(lastCharacterRows)) return;
        lastCharacterRows = rows;
        characterEntries = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (String row : rows.split("\n")) {
            String[] cell = row.split("\t", 5);
            if (cell.length != 5) continue;
            try {
                CharacterEntry entry = new CharacterEntry(cell[4],
                        Integer.parseInt(cell[0]), Integer.parseInt(cell[1]),
                        Integer.parseInt(cell[2]));
                characterEntries.add(entry);
                labels.add(entry.name + " · nível " + entry.level + " · "
                        + className(entry.classId));
            } catch (NumberFormatException ignored) {
            }
        }
        characters.setAdapter(spinnerAdapter(labels));
        // The pending name is selected only by a rebuild that contains it. Otherwise it stays
        // pending for a later rebuild.
        if (pendingSelectName != null) {
            for (int i = 0; i < characterEntries.size(); i++) {
                if (characterEntries.get(i).name.equals(pendingSelectName)) {
                    characters.setSelection(i);
                    pendingSelectName = null;
                    break;
                }
            }
        }
    }

    /**
     * Builds the hidden create screen: a clickable full-screen dim layer with a scrollable panel
     * of four class tiles, a description, a name field with create and back buttons, and a red
     * message line. It returns the overlay for buildUi to add on top.
     */
    private View buildCreateOverlay() {
        createOverlay = new FrameLayout(this);
        createOverlay.setBackgroundColor(0xC8080C11);
        createOverlay.setClickable(true);
        createOverlay.setVisibility(View.GONE);

        ScrollView scroll = new ScrollView(this);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(18), dp(12), dp(18), dp(12));
        GradientDrawable panel = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xF51A2027, 0xF211171D});
        panel.setCornerRadius(dp(12));
        panel.setStroke(dp(1), 0xFFA58B58);
        form.setBackground(panel);

        TextView title = new TextView(this);
        title.setText("CRIAR PERSONAGEM");
        title.setTextColor(0xFFF0D9A0);
        title.setTextSize(16);
        title.setTypeface(Typeface.SERIF, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        form.addView(title, wrap());

        LinearLayout classes = new LinearLayout(this);
        classes.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 4; i++) {
            LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(dp(4), dp(4), dp(4), dp(4));
            ImageView art = new ImageView(this);
            art.setImageResource(CLASS_IMAGES[i]);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            art.setContentDescription(CLASS_NAMES[i]);
            tile.addView(art, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(112)));
            TextView name = new TextView(this);
            name.setText(CLASS_NAMES[i]);
            name.setTextColor(0xFFF5EDDC);
            name.setTextSize(12);
            name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            name.setGravity(Gravity.CENTER);
            tile.addView(name, wrap());
            TextView note = new TextView(this);
            note.setTextColor(0xFFC4B18A);
            note.setTextSize(10);
            note.setGravity(Gravity.CENTER);
            // Tiles 0 and 1 get one note and tiles 2 and 3 another. openCreateCharacter rewrites
            // tile 3's note according to the unlock level.
            note.setText(i < 2 ? "joga no celular e no PC" : "joga só no PC por enquanto");
            tile.addView(note, wrap());
            classNotes[i] = note;
            final int index = i;
            tile.setOnClickListener(ignored -> selectCreateClass(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            classes.addView(tile, params);
            classTiles[i] = tile;
        }
        LinearLayout.LayoutParams classesParams = wrap();
        classesParams.topMargin = dp(8);
        form.addView(classes, classesParams);

        createDescription = new TextView(this);
        createDescription.setTextColor(0xFFE6DCC4);
        createDescription.setTextSize(12);
        createDescription.setGravity(Gravity.CENTER);
        createDescription.setPadding(0, dp(6), 0, dp(6));
        form.addView(createDescription, wrap());

        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        createName = makeEdit("Nome (até 10 letras ou números)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        createName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
        createName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        createName.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitCreateCharacter();
                return true;
            }
            return false;
        });
        nameRow.addView(createName, new LinearLayout.LayoutParams(
                0, dp(44), 1));

        Button create = makeButton("CRIAR");
        create.setOnClickListener(ignored -> submitCreateCharacter());
        LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(dp(104), dp(44));
        createParams.leftMargin = dp(8);
        nameRow.addView(create, createParams);
        Button back = makeButton("VOLTAR");
        back.setOnClickListener(ignored -> closeCreateCharacter());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(dp(104), dp(44));
        backParams.leftMargin = dp(8);
        nameRow.addView(back, backParams);
        form.addView(nameRow, wrap());

        createMessage = new TextView(this);
        createMessage.setTextColor(0xFFFF9A8B);
        createMessage.setTextSize(12);
        createMessage.setGravity(Gravity.CENTER);
        createMessage.setPadding(0, dp(6), 0, 0);
        form.addView(createMessage, wrap());

        scroll.addView(form, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The panel is 720dp wide, or the screen width minus 32dp if that is smaller.
        int width = Math.min(dp(720), getResources().getDisplayMetrics().widthPixels - dp(32));
        createOverlay.addView(scroll, new FrameLayout.LayoutParams(
                width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return createOverlay;
    }

    /**
     * True when any listed character has reached MG_UNLOCK_LEVEL. An empty list returns false.
     */
    private boolean gladiatorUnlocked() {
        for (CharacterEntry entry : characterEntries) {
            if (entry.level >= MG_UNLOCK_LEVEL) return true;
        }
        return false;
    }

    /**
     * Dims tile 3 to 45% alpha while it is locked. If the last choice was tile 3 and it is now
     * locked, tile 0 is chosen instead, because selectCreateClass would refuse 3 and leave no
     * valid selection.
     */
    private void openCreateCharacter() {
        createMessage.setText("");
        boolean unlocked = gladiatorUnlocked();
        classTiles[3].setAlpha(unlocked ? 1f : 0.45f);
        classNotes[3].setText(unlocked ? "joga só no PC por enquanto"
                : "libera com um personagem nível " + MG_UNLOCK_LEVEL);
        selectCreateClass(createClassIndex == 3 && !unlocked ? 0 : createClassIndex);
        createOverlay.setVisibility(View.VISIBLE);
    }

    private void closeCreateCharacter() {
        InputMethodManager input = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(createName.getWindowToken(), 0);
        createOverlay.setVisibility(View.GONE);
    }

    private void selectCreateClass(int index) {
        // A refused choice leaves createClassIndex and every tile's highlight unchanged, and only
        // shows the unlock message.
        if (index == 3 && !gladiatorUnlocked()) {
            createMessage.setText("O Magic Gladiator libera quando a conta tem um personagem nível "
                    + MG_UNLOCK_LEVEL);
            return;
        }
        createClassIndex = index;
        createMessage.setText("");
        // All four backgrounds are rebuilt, so exactly one tile carries the thick highlighted
        // border.
        for (int i = 0; i < 4; i++) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(8));
            if (i == index) {
                background.setColor(0x5581683B);
                background.setStroke(dp(2), 0xFFE0C27A);
            } else {
                background.setColor(0x22000000);
                background.setStroke(dp(1), 0x5581734F);
            }
            classTiles[i].setBackground(background);
        }
        createDescription.setText(CLASS_INFO[index]);
    }

    /**
     * Returns an error message or null. The length is counted in code points, so a letter outside
     * the Basic Multilingual Plane counts as one. The loop steps by charCount so each surrogate
     * pair is tested as one code point. For example, "Ana2" passes, "Ana 2" fails on the space,
     * and 11 letters fail on length.
     */
    static String nameProblem(String newName) {
        if (newName.isEmpty()) return "Digite o nome do personagem";
        if (newName.codePointCount(0, newName.length()) > 10) {
            return "O nome pode ter no máximo 10 letras";
        }
        for (int i = 0; i < newName.length(); i += Character.charCount(
                newName.codePointAt(i))) {
            int point = newName.codePointAt(i);
            if (!Character.isLetterOrDigit(point)) {
                return "Use só letras e números, sem espaço ou símbolo";
            }
        }
        return null;
    }

    private void submitCreateCharacter() {
        // Surrounding spaces are trimmed before validation, so they never reach the native call.
        String newName = createName.getText().toString().trim();
        String problem = nameProblem(newName);
        if (problem != null) {
            createMessage.setText(problem);
            return;
        }
        for (CharacterEntry entry : characterEntries) {
            // Compares case-insensitively against the listed characters only. The native call may
            // still reject other conflicts.
            if (entry.name.equalsIgnoreCase(newName)) {
                createMessage.setText("Você já tem um personagem com esse nome");
                return;
            }
        }
        // A non-empty return keeps the overlay open with the error. On success the name is kept
        // for auto-selection, and the status text lasts until the next poll replaces it.
        String error = nativeCreateCharacter(newName, CLASS_CODES[createClassIndex]);
        if (error != null && !error.isEmpty()) {
            createMessage.setText(error);
            return;
        }
        pendingSelectName = newName;
        closeCreateCharacter();
        status.setText("Criando o personagem " + newName + "…");
    }

    @Override
    public void onBackPressed() {
        // While the create overlay is open, Back closes only the overlay and does not leave the
        // activity.
        if (createOverlay != null && createOverlay.getVisibility() == View.VISIBLE) {
            closeCreateCharacter();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read before polling restarts, so the first refresh can already show why the world screen
        // closed. A resume with no error file keeps the earlier text.
        String latestError = readWorldError();
        if (latestError != null) worldError = latestError;
        // Removing before posting keeps a single poll chain even if onPause did not run.
        handler.removeCallbacks(poll);
        handler.post(poll);
        // Resume the paused background video, or start it if the surface is
        // already available.
        if (backgroundVideo != null) {
            try {
                backgroundVideo.start();
            } catch (Exception ignored) {
            }
        } else if (backgroundView != null && backgroundView.isAvailable()) {
            startBackgroundVideo(backgroundView.getSurfaceTexture(),
                    backgroundView.getWidth(), backgroundView.getHeight());
        }
    }

    /**
     * Reads at most 600 bytes and decodes them as trimmed UTF-8. The file is deleted afterwards
     * even if reading failed, so the same error is never reported twice. An empty result is
     * treated as no error.
     */
    private String readWorldError() {
        File file = new File(getExternalFilesDir(null), WORLD_ERROR_FILE);
        if (!file.isFile()) return null;
        String latestError = null;
        int toRead = (int) Math.min(file.length(), 600);
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[toRead];
            int offset = 0;
            while (offset < toRead) {
                int read = input.read(bytes, offset, toRead - offset);
                if (read <= 0) break;
                offset += read;
            }
            latestError = new String(bytes, 0, offset,
                    StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
        }
        file.delete();
        return latestError == null || latestError.isEmpty() ? null : latestError;
    }

    @Override
    protected void onPause() {
        // Polling stops while the activity is in the background and restarts in onResume.
        handler.removeCallbacks(poll);
        // Pause the background video while the activity is not in front.
        if (backgroundVideo != null && backgroundVideo.isPlaying()) {
            backgroundVideo.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseBackgroundVideo();
        // Keep the connection open when the world activity was launched.
        if (isFinishing() && !preserveConnection) nativeStop();
        super.onDestroy();
    }

    /**
     * code is what nativeSelectServer receives. name and occupancy only build the spinner label.
     */
    private static final class ServerEntry {
        final int code;
        final String name;
        final int occupancy;

        ServerEntry(int code, String name, int occupancy) {
            this.code = code;
            this.name = name;
            this.occupancy = occupancy;
        }
    }

    /**
     * One parsed character row. level drives the unlock check, and classId is turned into text by
     * className.
     */
    private static final class CharacterEntry {
        final String name;
        final int slot;
        final int level;
        final int classId;

        CharacterEntry(String name, int slot, int level, int classId) {
            this.name = name;
            this.slot = slot;
            this.level = level;
            this.classId = classId;
        }
    }

    /**
     * The low three bits choose the class and bit 0x08 selects the second name. For example, 0x09
     * gives Blade Knight. Case 3 ignores that bit, so 0x0B still reads Magic Gladiator. Values 4
     * to 7 in the low bits fall back to the full id, so 0x05 gives "classe 5".
     */
    static String className(int id) {
        boolean master = (id & 0x08) != 0;
        switch (id & 0x07) {
            case 0x00:
                return master ? "Soul Master" : "Dark Wizard";
            case 0x01:
                return master ? "Blade Knight" : "Dark Knight";
            case 0x02:
                return (master ? "Muse Elf" : "Fairy Elf") + " (ainda só no PC)";
            case 0x03:
                return "Magic Gladiator (ainda só no PC)";
            default:
                return "classe " + id;
        }
    }

    /**
     * Returns null or empty on success and error text otherwise, as both callers check.
     */
    private static native String nativeStart(String dataPath, String installationId);

    /**
     * Receives the password as a char array that the caller zeroes once this returns.
     */
    private static native String nativeLogin(String accountID, char[] password);

    /**
     * Returns the state line, message line and diagnostics parsed by refreshState.
     */
    private static native String nativeState();

    private static native String nativeServers();

    private static native void nativeSelectServer(int code);

    private static native String nativeCharacters();

    private static native void nativeEnterCharacter(String name);

    /**
     * Returns null or empty when the request was accepted. The new character then reaches the list
     * through nativeCharacters.
     */
    private static native String nativeCreateCharacter(String name, int classId);

    /**
     * An empty result holds back the world launch even in WORLD_READY.
     */
    private static native String nativeWorldPosition();

    private static native void nativeStop();

    static {
        // On Android this loads libmunet.so when the class initializes, before any native method
        // above can run.
        System.loadLibrary("munet");
    }
}
