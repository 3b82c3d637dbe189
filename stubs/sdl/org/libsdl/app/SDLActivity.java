package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Arrays;

/**
 * Stand-in for SDL's Java activity and the native game engine behind it (a renderer, not rebuilt
 * here). onCreate hands getArguments() to where the engine would start: here they are logged under
 * the tag "SDL", and the screen stays an empty view.
 */
public class SDLActivity extends Activity {
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("SDL", "engine arguments: " + Arrays.toString(getArguments()));
        // SDL's real activity loads native libraries and shows a rendering surface; here a blank
        // view.
        setContentView(new View(this));
    }
}
