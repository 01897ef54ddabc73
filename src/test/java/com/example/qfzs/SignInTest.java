/*
 * Tests for the sign-in screen, MainActivity. A staff user must reach the home tabs with their row
 * saved in the local "user" table, and a client must reach ClientAct, which loads the client's
 * address. An empty field is refused on the screen, while a wrong password is refused by the
 * server; in both cases a toast is shown and no screen is started.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    private static MainActivity submit(String name, String password) {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // clicks.
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText(name);
        ((EditText) login.findViewById(R.id.userPassword)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void staffReachesTheHomeTabsWithTheirRowSaved() {
        HomeActivity home = Host.signIn("pm", "pm123");
        // Opens the app's own database, "qfzs.db" at version 1, to read the row that sign-in
        // stored.
        Cursor user = new MySqlHelper(home, "qfzs.db", null, 1).getReadableDatabase().rawQuery("select * from user", null);
        assertTrue(user.moveToNext());
        assertEquals(1, user.getInt(user.getColumnIndex("keyID")));
        assertEquals("pm", user.getString(user.getColumnIndex("username")));
        assertEquals("项目经理", user.getString(user.getColumnIndex("position")));
    }

    @Test
    public void clientReachesClientAct() {
        ClientAct client = Host.signIn("client1", "client123");
        // The address arrives from the server after ClientAct opens, so the test waits for the
        // label to fill.
        Host.waitFor(() -> ((TextView) client.findViewById(R.id.client_address)).getText().length() > 0);
        assertEquals("幸福花园1栋2单元202室", ((TextView) client.findViewById(R.id.client_address)).getText().toString());
    }

    @Test
    public void emptyFieldAndWrongPasswordAreTold() {
        MainActivity login = submit("pm", "");
        // An empty password is caught before any request, so the toast is already there without
        // waiting.
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        // Cleared so that the wait below can only be met by the toast for the wrong password.
        ShadowToast.reset();
        login = submit("pm", "wrong");
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
