/*
 * Hosts the native game in an SDL activity, passing it the app's external Data directory and
 * adding "--network" when the intent carries the "network_world" extra. In network mode it checks
 * the status word on the first line of nativeState() once a second while resumed. CHARACTER_SELECT
 * finishes the activity; DISCONNECTED, ERROR or IDLE shows a one-time blocking dialog. A native
 * exit request closes the whole task. onPause stops polling, onResume restarts it, and onDestroy
 * stops the native session only when finishing outside character select.
 */
package com.torrirel.client;

import android.app.AlertDialog;
import android.os.Handler;

import org.libsdl.app.SDLActivity;

public final class MuActivity extends SDLActivity
{
    private final Handler connectionHandler = new Handler();
    /**
     * Latch so the disconnect dialog is shown at most once per activity instance; nothing resets
     * it.
     */
    private boolean connectionDialogShown;
    private final Runnable connectionCheck = new Runnable()
    {
        @Override
        public void run()
        {
            if (nativeExitRequested())
            {
                finishAffinity();
                return;
            }

            // A limit of 2 separates the status word from the rest, which is the detail text. For
            // "ERROR\nTimeout\nretry" the dialog shows only "Timeout".
            final String[] stateLines = nativeState().split("\n", 2);
            if (stateLines.length > 0 && stateLines[0].equals("CHARACTER_SELECT"))
            {
                finish();
                return;
            }

            // IDLE is treated as a disconnect but gets its own fixed message instead of the native
            // detail.
            final boolean backgroundIdle = stateLines.length > 0 && stateLines[0].equals("IDLE");
            final boolean disconnected = stateLines.length > 0
                && (stateLines[0].equals("DISCONNECTED") || stateLines[0].equals("ERROR") || backgroundIdle);
            if (disconnected)
            {
                if (!connectionDialogShown && !isFinishing())
                {
                    connectionDialogShown = true;
                    final String message = backgroundIdle
                        ? "A sessão terminou enquanto o jogo estava em segundo plano. Entre de novo."
                        : stateLines.length > 1 ? stateLines[1].split("\n", 2)[0] : "A sessão do servidor foi encerrada.";
                    new AlertDialog.Builder(MuActivity.this)
                        .setTitle("Conexão com o MU encerrada")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Voltar ao login", (dialog, which) -> finish())
                        .show();
                }
            }
            else if (getIntent().getBooleanExtra("network_world", false))
            {
                // The check reschedules itself only while connected, so showing the dialog ends
                // the polling loop.
                connectionHandler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected String[] getArguments()
    {
        final String dataDir = getExternalFilesDir(null).getAbsolutePath();
        if (getIntent().getBooleanExtra("network_world", false))
        {
            return new String[] {dataDir + "/Data", "--network"};
        }

        return new String[] {dataDir + "/Data"};
    }

    @Override
    protected void onDestroy()
    {
        connectionHandler.removeCallbacks(connectionCheck);
        // Leaving for character select keeps the native session running; any other finishing exit
        // in network mode stops it.
        final boolean characterSelect = nativeState().startsWith("CHARACTER_SELECT");
        if (isFinishing() && getIntent().getBooleanExtra("network_world", false) && !characterSelect)
        {
            nativeStop();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (getIntent().getBooleanExtra("network_world", false))
        {
            // Posted without delay, so the first check runs right after resume.
            connectionHandler.post(connectionCheck);
        }
    }

    @Override
    protected void onPause()
    {
        // Removing the pending check keeps the loop from running while paused.
        connectionHandler.removeCallbacks(connectionCheck);
        super.onPause();
    }

    private static native boolean nativeExitRequested();
    private static native String nativeState();
    private static native void nativeStop();

    static
    {
        System.loadLibrary("munet");
    }
}
