/*
 * Drives the app by hand from standard input inside Robolectric. main starts the server's
 * replacement and runs this class through JUnit, which gives run its Android environment. run
 * starts the manifest's launcher activity, then handles each input line in turn: act carries it
 * out, the looper settles, follow plays the system's part over a stack of Screens, and show prints
 * the front screen. An Instrumentation monitor records which context started each intent, so
 * follow can hand results back to the right activity. Implicit intents wait in device until a
 * photo command answers them through Host's camera or gallery.
 */
package com.example.qfzs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here (not a test): runs the server's replacement, then the app in Robolectric,
 * its host, from the launcher activity that the manifest names. It prints each screen and reads
 * a user's actions from standard input, one a line:
 * type VIEWID TEXT | click VIEWID-OR-TEXT | item VIEWID POSITION | photo (the camera or the gallery answers) | back | quit
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** A screen of the task: its activity, the request that started it, who asked, and its tabs' activities. */
    private static final class Screen {
        final Activity activity;
        final ShadowActivity.IntentForResult request;
        final Context asker;
        /**
         * Keyed by tab tag, filled lazily by front and kept as long as this screen stays on the
         * stack.
         */
        final Map<String, Activity> tabs = new HashMap<String, Activity>();

        Screen(Activity activity, ShadowActivity.IntentForResult request, Context asker) {
            this.activity = activity;
            this.request = request;
            this.asker = asker;
        }
    }

    /**
     * The head is the screen in front, since push adds at the head and iteration runs from top to
     * bottom; clearTop and follow rely on that order.
     */
    private final Deque<Screen> stack = new ArrayDeque<Screen>();
    /** Who started each intent, as the system knows it (a tab's activity itself, not its TabActivity). */
    private final Map<Intent, Context> askers = new IdentityHashMap<Intent, Context>();
    /**
     * A single slot for the last implicit request. A later one replaces it before photo is typed,
     * and act clears it after answering.
     */
    private ShadowActivity.IntentForResult device;
    private Activity deviceAsker;

    public static void main(String[] args) throws Exception {
        Host.startServer();
        System.out.println("server's replacement at " + System.getProperty("qfzs.server"));
        // Running through JUnitCore lets RobolectricTestRunner set up the environment run needs;
        // the exit code is 1 if run failed.
        org.junit.runner.Result result = JUnitCore.runClasses(Launcher.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving ACTION_MAIN with CATEGORY_LAUNCHER within the app's package finds the
        // manifest's launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Host.mediaScanner();
        // Returning null lets each start go ahead. The map is keyed by the Intent object itself,
        // so equal intents from different callers stay apart.
        InstrumentationRegistry.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
            @Override
            public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
                askers.put(intent, who);
                return null;
            }
        });
        stack.push(new Screen(Host.start(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)), null, null));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The first pass runs with an empty line, so act does nothing and the launcher screen is
        // printed before input is read. The loop ends on end of input, quit, or an empty stack.
        for (String line = ""; line != null && !line.equals("quit") && !stack.isEmpty(); line = in.readLine()) {
            // A limit of three words keeps spaces in typed text: "type userName a b" gives type,
            // userName and "a b".
            act(line.trim().split(" ", 3));
            Host.settle();
            follow();
            show();
        }
    }

    /** Carries out one user action on the screen in front (or on the tab bar around it). */
    private void act(String[] words) throws Exception {
        Activity screen = front();
        View view = words.length > 1 ? find(screen, words[1]) : null;
        // Any command with a second word needs that view to exist, so a mistyped name changes
        // nothing.
        if (words.length > 1 && view == null) {
            System.out.println("  no view " + words[1] + " on this screen");
            return;
        }
        switch (words[0]) {
            case "type":
                ((TextView) view).setText(words.length > 2 ? words[2] : "");
                break;
            case "click":
                view.performClick();
                break;
            case "item":
                AdapterView<?> list = (AdapterView<?>) view;
                int position = Integer.parseInt(words[2]);
                list.performItemClick(null, position, list.getItemIdAtPosition(position));
                break;
            case "photo":
                if (device == null) {
                    System.out.println("  nothing asks for a photo");
                } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(device.intent.getAction())) {
                    Host.camera(deviceAsker, device.intent);
                } else {
                    Host.gallery(deviceAsker, device.intent);
                }
                device = null;
                break;
            case "back":
                // Only finishes here. follow then removes the screen, and a finished tab also
                // finishes its TabActivity.
                screen.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Follows the app as a phone does: starts what was started (the device's part waits for "photo"),
     * clears the screens above one that FLAG_ACTIVITY_CLEAR_TOP starts again, closes finished screens
     * (a tab's activity that finishes closes its TabActivity) and hands each result to the activity
     * that asked for it, letting the app settle after each change.
     */
    private void follow() {
        // Whole passes repeat until one changes nothing, since a delivered result or a settle can
        // start or finish more screens.
        for (boolean moved = true; moved && !stack.isEmpty(); ) {
            moved = false;
            // Called for its side effect: it creates the current tab's activity when a TabActivity
            // is on top.
            front();
            // Plain starts come through here too, with request code -1 as Activity.startActivity
            // passes. Each is taken off the top screen's activity.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(stack.peek().activity).getNextStartedActivityForResult()) != null; ) {
                moved = true;
                Context asker = askers.remove(started.intent);
                // No component means an implicit intent for the device; it is parked rather than
                // started.
                if (started.intent.getComponent() == null) {
                    device = started;
                    deviceAsker = (Activity) asker;
                    System.out.println("  the device is asked: " + started.intent.getAction() + " (type photo to answer)");
                    continue;
                }
                // The matching screens are only finished here. The new instance is still pushed,
                // and the loop below removes the finished ones.
                if ((started.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    clearTop(started.intent.getComponent().getClassName());
                }
                stack.push(new Screen(Host.start(started.intent), started, asker));
            }
            for (Iterator<Screen> screens = stack.iterator(); screens.hasNext(); ) {
                Screen screen = screens.next();
                for (Activity tab : screen.tabs.values()) {
                    if (tab.isFinishing()) {
                        screen.activity.finish();
                    }
                }
                if (screen.activity.isFinishing()) {
                    moved = true;
                    screens.remove();
                    // A result goes back only for a request with a code of zero or more, and only
                    // to an asker that is an Activity and not itself finishing.
                    if (screen.request != null && screen.request.requestCode >= 0 && screen.asker instanceof Activity
                            && !((Activity) screen.asker).isFinishing()) {
                        shadowOf((Activity) screen.asker).receiveResult(screen.request.intent,
                                shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
                    }
                }
            }
            if (moved) {
                // Settling after each change lets the app's threads answer before the next pass
                // looks for new starts.
                Host.settle();
            }
        }
    }

    /** Finishes the screens from the top down to the nearest one of the class that is started again, that one too. */
    private void clearTop(String className) {
        // For example, with C, B, A from top down and A started again, the outer loop stops at A
        // and the inner one finishes C, B, then A. With no A, nothing is finished.
        for (Screen screen : stack) {
            if (screen.activity.getClass().getName().equals(className)) {
                for (Screen above : stack) {
                    above.activity.finish();
                    if (above == screen) {
                        return;
                    }
                }
            }
        }
    }

    /** The screen the user sees: a TabActivity shows its current tab's activity, which lives as long as it does. */
    private Activity front() {
        Screen top = stack.peek();
        if (top.activity instanceof TabActivity) {
            String tag = ((TabActivity) top.activity).getTabHost().getCurrentTabTag();
            Activity tab = top.tabs.get(tag);
            // The tab activity is created on the first visit to a tag, then reused, so a tab keeps
            // its state when the user switches away and back.
            if (tab == null) {
                tab = Host.tab((TabActivity) top.activity, tag);
                top.tabs.put(tag, tab);
                Host.settle();
            }
            return tab;
        }
        return top.activity;
    }

    private View find(Activity screen, String name) {
        // getIdentifier returns 0 for a name that is no id, and then the name is matched as
        // visible text.
        int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
        // The front screen is searched first, then the top screen, so a TabActivity's tab bar
        // stays reachable while a tab is in front.
        for (Activity activity : new Activity[] { screen, stack.peek().activity }) {
            View root = activity.getWindow().getDecorView();
            View view = id != 0 ? root.findViewById(id) : findText(root, name);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // A Button is a TextView, so clicking by label matches here. The search is depth first and
        // returns the first exact match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() {
        System.out.println("==== " + (stack.isEmpty() ? "(closed)" : front().getClass().getSimpleName()
                + (front() != stack.peek().activity ? " in " + stack.peek().activity.getClass().getSimpleName() : "")));
        if (!stack.isEmpty()) {
            if (front() != stack.peek().activity) {
                print(stack.peek().activity.getWindow().getDecorView(), "  ");
            }
            print(front().getWindow().getDecorView(), "  ");
        }
        // Resetting after printing shows each toast only once.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        System.out.print("> ");
        System.out.flush();
    }

    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app package's resource space, get a name; other ids
        // print an empty one.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && !id.isEmpty()) {
            System.out.println(indent + "ImageView " + id + (((ImageView) view).getDrawable() != null ? " (image)" : ""));
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + (adapter == null ? 0 : adapter.getCount()) + " items");
            // Each item is built anew through getView with no recycled view and printed under its
            // position.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  " + i + " ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
