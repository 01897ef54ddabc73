/*
 * Robolectric tests of the Personal (my-info) tab, run against the local server that Host starts
 * once for the class. Each test signs in as the "pm" staff user and switches to that tab. It then
 * clicks one of the tab's rows and takes the activity that the click started from Host.next.
 * Screens that show a page in a WebView are checked by fetching the last URL they loaded with
 * Host.fetch, because Robolectric does not render pages. The list helper holds the path shared by
 * the notice and service lists: open the list, wait for its rows, compare the titles, and return
 * the screen so a row can be tapped.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.qfzs.adapter.ProjectStruct;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    private static Personal personal() {
        // Signs in afresh on each call, so every test gets its own home screen and its own saved
        // user row.
        return Host.tab(Host.<HomeActivity>signIn("pm", "pm123"), HomeActivity.TAB_MYINFO);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String loaded(Activity screen) {
        // Robolectric's WebView only records what it was asked to load, so tests read that URL
        // rather than rendered content.
        return shadowOf((WebView) screen.findViewById(R.id.noticedetail_webview)).getLastLoadedUrl();
    }

    /** Opens a list screen from Personal, waits for its rows and checks their titles. */
    private static Activity list(int entry, String... titles) {
        Personal personal = personal();
        personal.findViewById(entry).performClick();
        Activity screen = Host.next(personal);
        ListView list = screen.findViewById(R.id.notice_list);
        // The adapter is set only when the list's background load returns, so a null adapter means
        // the rows are still loading.
        Host.waitFor(() -> list.getAdapter() != null);
        // The footer row counts in getCount, so it is subtracted: for example, three notices plus
        // one footer gives 4 - 1 = 3 titles.
        assertEquals(titles.length, list.getCount() - list.getFooterViewsCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((ProjectStruct) list.getItemAtPosition(i)).getPname());
        }
        return screen;
    }

    @Test
    public void showsTheUserAndTheCheckedVersionWhichOpensVersionInfo() throws Exception {
        Personal personal = personal();
        // Keeps the loading dialog shown while the version is checked; the version label is read
        // only after that dialog closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("王经理", text(personal, R.id.My_logintoast));
        assertEquals("工程部", text(personal, R.id.My_department));
        assertEquals("项目经理", text(personal, R.id.My_position));
        assertEquals("13800000002", text(personal, R.id.My_telphone));
        Host.waitFor(() -> !loading.isShowing());
        // Trimmed because the label's text carries spacing around the version.
        assertEquals("版本1.01", text(personal, R.id.My_version_number).trim());
        personal.findViewById(R.id.My_list_version).performClick();
        VersionInfo info = Host.next(personal);
        // The extras that VersionInfo receives decide its page: versiontype "0" together with the
        // same number the server reports gives the "latest version" text.
        assertEquals("0", info.getIntent().getStringExtra("versiontype"));
        assertEquals("1.01", info.getIntent().getStringExtra("vNumber"));
        String html = Host.fetch(loaded(info));
        assertTrue(html, html.contains("当前版本：1.01") && html.contains("您使用的已是最新版本"));
    }

    @Test
    public void noticesAreListedAndATapOpensThatNotice() throws Exception {
        Activity notices = list(R.id.My_list_notice, "春节放假通知", "工地安全检查安排", "新版装修千里眼上线");
        // Position 1 is the second title, whose id 2 must appear both in the extra and in the
        // detail URL.
        NoticeDetail detail = Host.tap(notices, R.id.notice_list, 1);
        assertEquals("2", detail.getIntent().getStringExtra("noticeid"));
        assertEquals(Constants.SERVICE_URL + "newsdetail/id/2", loaded(detail));
        String html = Host.fetch(loaded(detail));
        assertTrue(html, html.contains("工地安全检查安排") && html.contains("请各项目经理提前做好准备。"));
    }

    @Test
    public void servicesAreListedAndATapOpensThatService() throws Exception {
        Activity services = list(R.id.My_list_server, "水电维修", "墙面翻新", "家居保洁");
        // The services list uses the notice list's layout and the same "noticeid" extra name;
        // position 2 is id 3.
        ServerDetail detail = Host.tap(services, R.id.notice_list, 2);
        assertEquals("3", detail.getIntent().getStringExtra("noticeid"));
        assertEquals(Constants.SERVICE_URL + "serverdetail/id/3", loaded(detail));
        String html = Host.fetch(loaded(detail));
        assertTrue(html, html.contains("家居保洁") && html.contains("装修完工后开荒保洁"));
    }

    @Test
    public void aboutLoadsTheAboutPage() throws Exception {
        Personal personal = personal();
        personal.findViewById(R.id.My_list_about).performClick();
        String html = Host.fetch(loaded(Host.<AboutActivity>next(personal)));
        assertTrue(html, html.contains("关于装修千里眼") && html.contains("客户可随时查看工程进度"));
    }

    @Test
    public void signOutDeletesTheUserAndOpensSignIn() {
        Personal personal = personal();
        personal.findViewById(R.id.My_list_logout).performClick();
        // Signing out must empty the user table before the sign-in screen opens, so the saved
        // login is gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(
                new MySqlHelper(personal, "qfzs.db", null, 1).getReadableDatabase(), "user"));
        Intent next = shadowOf(personal).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
