/*
 * Walks an activity's decor view depth-first over visible views only and answers the tests'
 * lookups from that list: texts, a TextView by its text, an EditText by its hint, the first
 * Spinner, and the backdrop's width. await repeatedly drains the main looper and sleeps, so that
 * text posted by worker threads can appear.
 */
package com.torrirel.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads and drives the screens that the activities build in code. */
final class Screens {
    private Screens() {}

    /** Texts of the shown TextViews (buttons included), top to bottom. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : shown(activity)) {
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The shown TextView with this text, else the first whose text starts with it. */
    static TextView find(Activity activity, String text) {
        TextView found = match(activity, text);
        // The failure message lists every shown text, so the screen's contents appear in the test
        // report.
        if (found == null) throw new AssertionError("\"" + text + "\" not shown in " + texts(activity));
        return found;
    }

    /** The shown field whose hint starts with hint. */
    static EditText field(Activity activity, String hint) {
        for (View view : shown(activity)) {
            // Every shown EditText before the match needs a hint, since a missing one makes
            // getHint() null.
            if (view instanceof EditText && ((EditText) view).getHint().toString().startsWith(hint)) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field \"" + hint + "\" in " + texts(activity));
    }

    static Spinner spinner(Activity activity) {
        for (View view : shown(activity)) {
            // The first Spinner in traversal order, which is the top-most one shown.
            if (view instanceof Spinner) return (Spinner) view;
        }
        throw new AssertionError("no list in " + texts(activity));
    }

    /** Width of the picture behind the panel, 0 without one. */
    static int backdropWidth(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes that the content's first child is a ViewGroup whose first child is the backdrop
        // ImageView; any other layout throws ClassCastException.
        ImageView backdrop = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return backdrop.getDrawable() == null ? 0 : ((BitmapDrawable) backdrop.getDrawable()).getBitmap().getWidth();
    }

    /** Runs the main looper, where the workers post, until text is shown (within 30 s). */
    static TextView await(Activity activity, String text) throws InterruptedException {
        // 1500 rounds of 20 ms sleep give the 30 s limit, plus the time each idle takes.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = match(activity, text);
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("\"" + text + "\" never shown; last " + texts(activity));
    }

    private static TextView match(Activity activity, String text) {
        TextView found = null;
        for (View view : shown(activity)) {
            if (!(view instanceof TextView)) continue;
            String shown = ((TextView) view).getText().toString();
            // An exact match wins even after a prefix match: for "Arquivos atualizados", a view
            // reading "Arquivos atualizados · versão 1.0" is returned only if no view reads
            // exactly that.
            if (shown.equals(text)) return (TextView) view;
            if (found == null && shown.startsWith(text)) found = (TextView) view;
        }
        return found;
    }

    private static List<View> shown(Activity activity) {
        return shown(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    private static List<View> shown(View view, List<View> found) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return found;
        found.add(view);
        // A Spinner's item views are not walked, so its rows never count as shown texts; only the
        // Spinner itself is listed.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) shown(group.getChildAt(i), found);
        }
        return found;
    }
}
