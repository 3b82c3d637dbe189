/*
 * Tests LoginActivity's flow from server choice through login, character creation and entering the
 * world, and MuActivity's handling of a session's end. The helpers chain: click presses a shown
 * text and advances the main looper, login fills Conta and Senha, create picks a class and a name,
 * and enterWorld runs them all for a new account. The session state lives in the native library,
 * read by reflection through library(), and outlives the activities. Each test first writes
 * one-byte Enc1.dat and Dec2.dat into Data, because LoginActivity reports a missing key otherwise.
 */
package com.torrirel.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** LoginActivity as ImportActivity's intent opens it, and MuActivity as LoginActivity's opens it. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The error text colour that the assertions compare against.
     */
    private static final int RED = 0xFFFF9A8B;
    private Application app;
    private SharedPreferences prefs;
    private File data;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // mu_client holds installation_id and, while the login is remembered, saved_account and
        // saved_password.
        prefs = app.getSharedPreferences("mu_client", 0);
        Security.addProvider(new AndroidKeyStoreProvider());
        data = new File(app.getExternalFilesDir(null), "Data");
        keys();
    }

    private void keys() throws Exception {
        // One byte each; startWithoutKeys deletes Dec2.dat and calls this again to restore it.
        Assets.write(data, Map.of("Enc1.dat", new byte[1], "Dec2.dat", new byte[1]));
    }

    private ActivityController<LoginActivity> open() {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets LoginActivity poll the library once. */
    private static void click(Activity activity, String text) {
        Screens.find(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    private static void login(Activity activity, String account, String password) {
        Screens.field(activity, "Conta").setText(account);
        Screens.field(activity, "Senha").setText(password);
        click(activity, "ENTRAR");
    }

    private static void create(Activity activity, String className, String name) {
        click(activity, "CRIAR PERSONAGEM");
        ((View) Screens.find(activity, className).getParent()).performClick();
        Screens.field(activity, "Nome").setText(name);
        click(activity, "CRIAR");
    }

    /** A new account with one Dark Knight of its name enters the world: MuActivity's intent. */
    private static Intent enterWorld(Activity activity, String account) {
        click(activity, "ESCOLHER SERVIDOR");
        login(activity, account, "senha");
        create(activity, "Dark Knight", account);
        click(activity, "ENTRAR NO MUNDO");
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The library's own calls, as the server or the engine would make them. */
    private static Object library(Class<?> owner, String name) throws Exception {
        // Only no-argument methods declared by owner itself are found; setAccessible lets private
        // ones be called, and invoke with a null target needs them to be static.
        Method method = owner.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(null);
    }

    @Test
    public void sessionKeepsItsInstallationIdAndServerChoiceBringsTheLoginFields() {
        LoginActivity first = open().get();
        String id = prefs.getString("installation_id", "");
        // The id is created on first open and stored; the second open shows the same id, so it is
        // read back rather than made again.
        assertEquals(35, id.length());
        Screens.find(first, "instalação " + id);
        // The first server row shows its name and load before any choice is made.
        assertEquals("Servidor 1 · ocupação 0%", Screens.spinner(first).getItemAtPosition(0));
        LoginActivity second = open().get();
        Screens.find(second, "instalação " + id);
        click(second, "ESCOLHER SERVIDOR");
        Screens.find(second, "Conectado ao Servidor 1");
        Screens.field(second, "Conta");
        Screens.field(second, "Senha");
    }

    @Test
    public void startWithoutKeysOffersToConnectAgain() throws Exception {
        new File(data, "Dec2.dat").delete();
        LoginActivity activity = open().get();
        // A missing Dec2.dat stops the connection with a red message naming the file; once the
        // keys are back, CONECTAR NOVAMENTE reaches the server choice.
        assertEquals(RED, Screens.find(activity, "Não foi possível iniciar a conexão: falta a chave Dec2.dat")
                .getCurrentTextColor());
        keys();
        click(activity, "CONECTAR NOVAMENTE");
        Screens.find(activity, "ESCOLHER SERVIDOR");
    }

    @Test
    public void loginRefusesAnEmptyPasswordInRedAndListsCharactersWithLevelAndClass() {
        LoginActivity activity = open().get();
        click(activity, "ESCOLHER SERVIDOR");
        login(activity, "bruno", "");
        // An empty password is refused in red, while the same account with a password logs in.
        assertEquals(RED, Screens.find(activity, "Login recusado").getCurrentTextColor());
        login(activity, "bruno", "senha1");
        Screens.find(activity, "ENTRAR NO MUNDO");
        create(activity, "Dark Knight", "Bruno");
        // A new character is listed as its name, level 1 and class.
        assertEquals("Bruno · nível 1 · Dark Knight", Screens.spinner(activity).getSelectedItem());
    }

    @Test
    public void rememberedAccountAndPasswordFillTheNextLoginUntilUnchecked() {
        LoginActivity first = open().get();
        click(first, "ESCOLHER SERVIDOR");
        ((CheckBox) Screens.find(first, "Lembrar conta e senha")).setChecked(true);
        login(first, "dora", "segredo1");
        assertEquals("dora", prefs.getString("saved_account", ""));
        // The stored password is Base64 without line breaks; decoded, it must be non-empty and
        // must not contain the plain password.
        byte[] stored = Base64.decode(prefs.getString("saved_password", ""), Base64.NO_WRAP);
        assertTrue(stored.length > 0);
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("segredo1"));

        LoginActivity second = open().get();
        click(second, "ESCOLHER SERVIDOR");
        assertEquals("dora", Screens.field(second, "Conta").getText().toString());
        // Both fields are refilled from prefs on the next login screen.
        assertEquals("segredo1", Screens.field(second, "Senha").getText().toString());
        ((CheckBox) Screens.find(second, "Lembrar conta e senha")).setChecked(false);
        click(second, "ENTRAR");
        Screens.find(second, "ENTRAR NO MUNDO");
        // Logging in with the box unchecked removes both saved keys.
        assertFalse(prefs.contains("saved_account"));
        assertFalse(prefs.contains("saved_password"));
    }

    @Test
    public void createCharacterSelectsTheNewOneAndRefusesBadNamesAndTheLockedGladiator() {
        LoginActivity activity = open().get();
        click(activity, "ESCOLHER SERVIDOR");
        login(activity, "carla", "senha2");
        create(activity, "Dark Wizard", "Carla");
        // A name with an accented letter is accepted, and Fairy Elf is marked as PC only.
        create(activity, "Fairy Elf", "Élfica");
        Spinner list = Screens.spinner(activity);
        // Position 1 is the newer of the two characters, so creation selects what it created.
        assertEquals(1, list.getSelectedItemPosition());
        assertEquals("Élfica · nível 1 · Fairy Elf (ainda só no PC)", list.getSelectedItem());

        // A space is refused as a symbol, and CARLA is refused as a duplicate of Carla, so names
        // compare without regard to case.
        String[][] refused = {{"Carla Dois", "Use só letras e números, sem espaço ou símbolo"},
                {"CARLA", "Você já tem um personagem com esse nome"}};
        click(activity, "CRIAR PERSONAGEM");
        for (String[] name : refused) {
            Screens.field(activity, "Nome").setText(name[0]);
            click(activity, "CRIAR");
            Screens.find(activity, name[1]);
        }
        ((View) Screens.find(activity, "Magic Gladiator").getParent()).performClick();
        // Picking the locked Magic Gladiator shows its level-220 condition and adds no character,
        // so the list keeps two.
        Screens.find(activity, "O Magic Gladiator libera quando a conta tem um personagem nível 220");
        assertEquals(2, Screens.spinner(activity).getCount());
        click(activity, "VOLTAR");
        assertFalse(Screens.texts(activity).contains("VOLTAR"));
        click(activity, "CRIAR PERSONAGEM");
        // The back key closes the creation panel as VOLTAR does and keeps the activity open.
        activity.onBackPressed();
        assertFalse(Screens.texts(activity).contains("VOLTAR"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void enterWorldStartsTheEngineOnDataInNetworkModeAndKeepsTheSession() throws Exception {
        ActivityController<LoginActivity> login = open();
        Intent world = enterWorld(login.get(), "edu");
        assertEquals(MuActivity.class.getName(), world.getComponent().getClassName());
        // The world intent asks for network mode, and MuActivity logs the engine arguments under
        // SDL: the Data path, then --network.
        assertTrue(world.getBooleanExtra("network_world", false));
        Robolectric.buildActivity(MuActivity.class, world).setup();
        assertEquals("engine arguments: [" + data + ", --network]", ShadowLog.getLogsForTag("SDL").get(0).msg);
        login.get().finish();
        login.pause().stop().destroy();
        // With the login activity destroyed after entering, the library still reports WORLD_READY,
        // so the session outlives the screen.
        assertTrue(((String) library(LoginActivity.class, "nativeState")).startsWith("WORLD_READY"));
    }

    @Test
    public void closingTheWorldStopsTheSessionShowsItsErrorAndReconnectListsOnlyTheNewAccount() throws Exception {
        ActivityController<LoginActivity> login = open();
        ActivityController<MuActivity> world =
                Robolectric.buildActivity(MuActivity.class, enterWorld(login.get(), "fabi")).setup();
        File error = new File(app.getExternalFilesDir(null), "world_error.txt");
        // The error file must exist when the world closes; the login screen later shows its text
        // and deletes it.
        Files.write(error.toPath(), "Falha ao abrir o mapa".getBytes(StandardCharsets.UTF_8));
        world.get().finish();
        world.pause().stop().destroy();
        // Closing the world stops the session, so the state returns to IDLE.
        assertTrue(((String) library(LoginActivity.class, "nativeState")).startsWith("IDLE"));
        // Pausing and resuming login makes it pick up the closed session and the error.
        login.pause().resume();
        idle();
        TextView status = Screens.find(login.get(), "A tela do jogo fechou: Falha ao abrir o mapa");
        assertEquals(RED, status.getCurrentTextColor());
        assertFalse(error.exists());
        click(login.get(), "CONECTAR NOVAMENTE");
        click(login.get(), "ESCOLHER SERVIDOR");
        login(login.get(), "hugo", "senha");
        // The new account hugo has no characters, so the earlier account's Dark Knight is not
        // listed after reconnecting.
        assertEquals(0, Screens.spinner(login.get()).getCount());
    }

    @Test
    public void sessionEndingInTheWorldShowsTheClosedDialogOnlyWhileResumed() throws Exception {
        ActivityController<MuActivity> world =
                Robolectric.buildActivity(MuActivity.class, enterWorld(open().get(), "gil")).setup();
        world.pause();
        // nativeStop ends the session while the world is paused; three seconds of looper time must
        // not show a dialog.
        library(MuActivity.class, "nativeStop");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The closed-session dialog appears only after resume, and its button finishes the world.
        world.resume();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Conexão com o MU encerrada", shadowOf(dialog).getTitle());
        assertEquals("A sessão terminou enquanto o jogo estava em segundo plano. Entre de novo.",
                shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(world.get().isFinishing());
    }

    @Test
    public void back1OzjIsTheBackdropAndFinishingWithoutAWorldStopsTheSession() throws Exception {
        // Here the backdrop is found as Logo/back1.OZJ, in another folder and case than
        // ImportActivity's Interface/Back1.ozj.
        Assets.write(data, Map.of("Logo/back1.OZJ", Assets.ozj()));
        ActivityController<LoginActivity> login = open();
        assertEquals(240, Screens.backdropWidth(login.get()));
        login.get().finish();
        login.pause().stop().destroy();
        // Finishing login without entering a world stops the session.
        assertTrue(((String) library(LoginActivity.class, "nativeState")).startsWith("IDLE"));
    }
}
