package com.example.qfzs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.example.qfzs.adapter.ProjectStruct;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's and the device's part, which the app leaves to them: the server's replacement started
 * once per JVM, the main looper run while the app's worker threads answer, a started intent turned
 * into a running activity, a tab's activity started, and the camera writing a photo.
 */
public final class Host {
    private Host() {
    }

    private static Process server;
    private static int port;
    private static File store;

    /** Starts stubs/server on a free local port once per JVM and points Constants at it. */
    public static synchronized void startServer() throws Exception {
        // The property is set only after the server is up, so later test classes in the same JVM
        // reuse that server.
        if (System.getProperty("qfzs.server") != null) {
            return;
        }
        // Binding port 0 picks a free port; the socket is closed so the server process can bind
        // that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The store outlives restarts in offline(), so records and server.log keep what came
        // before.
        store = Files.createTempDirectory("qfzs-store").toFile();
        serverUp();
        System.setProperty("qfzs.server", "127.0.0.1:" + port);
        System.setProperty("qfzs.store", store.getPath());
    }

    /** Starts the server's replacement on its port, with what it stored. */
    private static synchronized void serverUp() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Java runs the single source file directly; output is appended so each restart adds to
        // the same log.
        server = new ProcessBuilder(java, "stubs/server/QfzsServer.java", String.valueOf(port), store.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(store, "server.log"))).start();
        // Each start adds a hook for the process it started, so that process is killed when the
        // JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // This polls every 100 ms for up to 60 seconds, and fails early if the process has already
        // died.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the server's replacement did not start: " + store + "/server.log");
                }
            }
        }
    }

    /**
     * Runs the action with the server's replacement stopped, as a lost network leaves it, lets the app finish what the
     * action started, then starts the server again.
     */
    public static <T> T offline(Callable<T> action) throws Exception {
        server.destroy();
        // Waiting for the exit makes sure the port is closed before the action runs.
        server.waitFor();
        try {
            T result = action.call();
            // This settles while still offline, so the app's failing requests end without reaching
            // the server. The finally block restarts the server even when the action throws.
            settle();
            return result;
        } finally {
            serverUp();
        }
    }

    /** Runs the main looper until the condition holds (the app's threads post back to it), for up to 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs what the worker threads have posted back. The 20 ms sleep between rounds
            // lets those threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's threads finish what they started: runs the looper until nothing new arrives for a while. */
    public static void settle() {
        // This is an array so the lambda can update it. Any round that finds the looper busy
        // restarts the 700 ms quiet period.
        long[] quietSince = { System.currentTimeMillis() };
        waitFor(() -> {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 700;
        });
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs the activity through create, start and resume.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * What the activity started last for a result. Robolectric lists it among the started activities
     * too; it is dropped there, so that Host.next sees only what comes after it.
     */
    public static ShadowActivity.IntentForResult askedFor(Activity from) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // This drops the same start from the plain list.
        shadowOf(from).getNextStartedActivity();
        return asked;
    }

    /** Starts what the activity started last. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        return start(intent);
    }

    /** Signs in from the launcher screen, as a user would, and starts the screen it leads to. */
    public static <T extends Activity> T signIn(String name, String password) {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText(name);
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        return next(login);
    }

    /** Taps item N of a list or grid and starts what the tap started. */
    public static <T extends Activity> T tap(Activity screen, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(listId);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return next(screen);
    }

    /** Signs in and starts the home's Workplant tab. */
    public static Workplant workplant(String name, String password) {
        return tab(signIn(name, password), HomeActivity.TAB_WORKPLANT);
    }

    /** Picks row N in the FindMyProject that the caller's button starts and hands the result back; returns its address. */
    public static String pickProject(Activity caller, int buttonId, int row) {
        caller.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult asked = askedFor(caller);
        FindMyProject find = start(asked.intent);
        ListView list = find.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // The row's pname is read before the click, because the click finishes the picker.
        String address = ((ProjectStruct) list.getItemAtPosition(row)).getPname();
        list.performItemClick(null, row, row);
        shadowOf(caller).receiveResult(asked.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        return address;
    }

    /** The last entry of a list as the user sees it: the load-more footer. */
    public static View footer(ListView list) {
        // getCount() includes the footer, so the last position builds the footer's view anew.
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /** Fetches a page as a WebView would. */
    public static String fetch(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (http.getResponseCode() != 200) {
            throw new AssertionError(url + " answered " + http.getResponseCode());
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the server's replacement stored, oldest first: one map a form or upload, with its op. */
    public static List<Map<String, String>> records() throws Exception {
        List<Map<String, String>> records = new ArrayList<>();
        // Each line is one record of tab-separated key=value fields, each URL-encoded. Every field
        // must contain '='; the limit of 2 keeps any later '=' in the value.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("qfzs.store"), "records.txt"))) {
            Map<String, String> record = new LinkedHashMap<>();
            for (String field : line.split("\t")) {
                String[] kv = field.split("=", 2);
                record.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            records.add(record);
        }
        return records;
    }

    /** Starts the activity of a TabActivity's tab, which Robolectric's TabHost records but does not start. */
    public static <T extends Activity> T tab(TabActivity tabs, String tag) {
        TabHost host = tabs.getTabHost();
        ShadowTabHost shadow = shadowOf(host);
        return start(shadowOf(shadow.getSpecByTag(tag)).getContentAsIntent());
    }

    /** Takes a photo through SelectPicActivity, as a user would, and hands it back to the caller that asked for it. */
    public static void takePhoto(Activity caller) throws Exception {
        ShadowActivity.IntentForResult pick = askedFor(caller);
        Activity select = start(pick.intent);
        // The provider must be registered before the tap, because the capture intent's file Uri
        // passes through it.
        mediaScanner();
        select.findViewById(R.id.btn_take_photo).performClick();
        // SelectPicActivity asks the camera for a result; askedFor also removes that intent from
        // its plain started list.
        camera(select, askedFor(select).intent);
        shadowOf(caller).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** The camera's part: writes a JPEG where the ACTION_IMAGE_CAPTURE intent asks, and answers the activity that asked. */
    public static void camera(Activity asker, Intent capture) throws Exception {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The 40×30 image is written at the path of the output Uri. The result carries no data,
        // because the photo is in the file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        shadowOf(asker).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The gallery's part: offers a JPEG under a content Uri and answers the ACTION_PICK intent with it; returns its bytes. */
    public static byte[] gallery(Activity asker, Intent pick) throws Exception {
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        // The Uri is fixed, so each call serves the same content Uri.
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // The stream is read once by the app. The returned bytes come from the same buffer, so a
        // caller can compare them with what the app read.
        shadowOf(asker.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(picture.toByteArray()));
        shadowOf(asker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        return picture.toByteArray();
    }

    /** Registers the device's media scanner, which the camera intent needs (see MediaScanner). */
    public static void mediaScanner() {
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
    }

    /**
     * The device's media scanner, which Robolectric lacks: under targetSdkVersion 23 the camera intent's
     * file:// output passes through it (Intent.maybeConvertFileToContentUri); it answers with the file's own Uri.
     */
    public static final class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            // The answer is the path's own file Uri, so the camera intent keeps pointing at the
            // same file.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        /**
         * Only call() answers; the other operations return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
