package com.example.qfzs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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
 * type VIEWID TEXT | click VIEWID-OR-TEXT | item VIEWID POSITION | photo (the camera answers) | back | quit
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final Deque<Activity> stack = new ArrayDeque<Activity>();
    private final Deque<ShadowActivity.IntentForResult> forResult = new ArrayDeque<ShadowActivity.IntentForResult>();
    private Activity tab;
    private ShadowActivity.IntentForResult device;

    public static void main(String[] args) throws Exception {
        Host.startServer();
        System.out.println("server's replacement at " + System.getProperty("qfzs.server"));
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
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        Host.mediaScanner();
        stack.push(Host.start(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = ""; line != null && !line.equals("quit") && !stack.isEmpty(); line = in.readLine()) {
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
                } else {
                    Host.camera(screen, device.intent);
                    device = null;
                }
                break;
            case "back":
                screen.finish();
                break;
            default:
                break;
        }
    }

    /** Follows the app: starts what the screen in front started, and returns to the one below when it finishes. */
    private void follow() {
        while (!stack.isEmpty()) {
            ShadowActivity.IntentForResult started = shadowOf(front()).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() == null) {
                device = started;
                System.out.println("  the device is asked: " + started.intent.getAction() + " (type photo to answer)");
                continue;
            }
            if (started != null) {
                forResult.push(started);
                push(Host.start(started.intent));
                continue;
            }
            if (stack.peek().isFinishing()) {
                Activity done = stack.pop();
                tab = null;
                ShadowActivity.IntentForResult request = forResult.isEmpty() ? null : forResult.pop();
                if (request != null && request.requestCode >= 0 && !stack.isEmpty()) {
                    shadowOf(stack.peek()).receiveResult(request.intent, shadowOf(done).getResultCode(),
                            shadowOf(done).getResultIntent());
                }
                continue;
            }
            return;
        }
    }

    private void push(Activity activity) {
        stack.push(activity);
        tab = null;
    }

    /** The screen the user sees: a TabActivity shows its current tab's activity. */
    private Activity front() {
        Activity top = stack.peek();
        if (top instanceof TabActivity) {
            String tag = ((TabActivity) top).getTabHost().getCurrentTabTag();
            if (tab == null || !tag.equals(tab.getIntent().getStringExtra("tab"))) {
                tab = Host.tab((TabActivity) top, tag);
                tab.getIntent().putExtra("tab", tag);
                Host.settle();
            }
            return tab;
        }
        return top;
    }

    private View find(Activity screen, String name) {
        int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
        for (Activity activity : new Activity[] { screen, stack.peek() }) {
            View root = activity.getWindow().getDecorView();
            View view = id != 0 ? root.findViewById(id) : findText(root, name);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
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
                + (front() != stack.peek() ? " in " + stack.peek().getClass().getSimpleName() : "")));
        if (!stack.isEmpty()) {
            if (front() != stack.peek()) {
                print(stack.peek().findViewById(R.id.home_radio_button_group), "  ");
            }
            print(front().getWindow().getDecorView(), "  ");
        }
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
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView && !id.isEmpty()) {
            System.out.println(indent + "ImageView " + id + (((ImageView) view).getDrawable() != null ? " (image)" : ""));
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + (adapter == null ? 0 : adapter.getCount()) + " items");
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
