/*
 * Tests for the talk tab. It lists the staff member's projects in pages and can search them, and
 * tapping a project opens TackList, which shows that project's discussion in a WebView. TackList's
 * add button opens TackNew, which posts text and an optional photo. After a successful post
 * TackNew starts TackList again. The helpers chain these steps: talk() opens the tab, add() goes
 * to TackNew, and post() returns to a new TackList whose page is fetched from the server and
 * checked.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.example.qfzs.adapter.ProjectStruct;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The home's talk tab: projects listed, paged and searched; a project's discussion read and posted to. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTalkTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    private static ProjectTalk talk() {
        ProjectTalk talk = Host.tab(Host.signIn("pm", "pm123"), HomeActivity.TAB_TALK);
        ListView list = talk.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter() != null);
        return talk;
    }

    /** The discussion page that TackList loaded, as the server serves it. */
    private static String page(TackList tacks) throws Exception {
        // Host.fetch gets the HTML at the URL that the WebView was last told to load.
        return Host.fetch(shadowOf((WebView) tacks.findViewById(R.id.my_webview)).getLastLoadedUrl());
    }

    /** Taps TackList's add button and starts TackNew. */
    private static TackNew add(TackList tacks) {
        tacks.findViewById(R.id.add_btn_talklist).performClick();
        return Host.next(tacks);
    }

    /** Posts the text, waits for TackNew to go back to TackList and starts that. */
    private static TackList post(TackNew post, String text) {
        ((EditText) post.findViewById(R.id.newtalk_editText)).setText(text);
        post.findViewById(R.id.TalkNewUpload_Btn).performClick();
        // A one-element array lets the waiting lambda store the intent it found.
        Intent[] back = new Intent[1];
        Host.waitFor(() -> (back[0] = shadowOf(post).getNextStartedActivity()) != null);
        assertEquals(TackList.class.getName(), back[0].getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes the return bring TackList forward and close what sits
        // above it, rather than stacking another copy.
        assertTrue((back[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Robolectric records started intents without launching them, so the test starts TackList
        // itself from that intent.
        return Host.start(back[0]);
    }

    private static void search(Activity screen, String keyword) {
        ((EditText) screen.findViewById(R.id.My_project_search_text)).setText(keyword);
        screen.findViewById(R.id.My_project_search_btn).performClick();
    }

    @Test
    public void textAndPhotoPostsShowOnTheProjectsDiscussion() throws Exception {
        // Position 47 is project 48; its id and address travel as extras to TackList and then on
        // to TackNew.
        TackList tacks = Host.tap(talk(), R.id.list, 47);
        String address = "碧水蓝天6栋1单元101室";
        assertEquals("48", tacks.getIntent().getStringExtra("projectid"));
        assertEquals(address, tacks.getIntent().getStringExtra("address"));

        TackNew text = add(tacks);
        assertEquals(address, text.getIntent().getStringExtra("address"));
        tacks = post(text, "水电改造已完成");
        TackNew photo = add(tacks);
        photo.findViewById(R.id.TalkNew_Camera_Btn).performClick();
        Host.takePhoto(photo);
        tacks = post(photo, "瓷砖已进场");

        String page = page(tacks);
        // Both posts must be on the page, with the text post first; 0 < first also rules out a
        // missing post, which would give -1.
        int first = page.indexOf("水电改造已完成"), second = page.indexOf("瓷砖已进场");
        assertTrue(page, page.contains("<h2>" + address + "</h2>") && 0 < first && first < second);
        // Only the photo post carries an image: nothing between the two posts holds <img, and an
        // <img follows the second post.
        assertTrue(page, !page.substring(first, second).contains("<img") && page.indexOf("<img", second) > 0);
    }

    @Test
    public void emptyPostIsToldAndNotSent() {
        TackNew post = add(Host.tap(talk(), R.id.list, 46));
        post.findViewById(R.id.TalkNewUpload_Btn).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        // Empty text is refused on the screen with a toast, and no activity is started.
        assertNull(shadowOf(post).getNextStartedActivity());
    }

    @Test
    public void aSearchAfterAFailedFirstLoadShowsWhatItFound() throws Exception {
        HomeActivity home = Host.signIn("pm", "pm123");
        // The first load runs while the server is unreachable, so the list is left without rows; a
        // later search must still fill it.
        ProjectTalk talk = Host.offline(() -> Host.tab(home, HomeActivity.TAB_TALK));
        ListView list = talk.findViewById(R.id.list);
        search(talk, "碧水蓝天");
        // Seven matching projects plus the footer row.
        Host.waitFor(() -> list.getAdapter() != null && list.getCount() == 7 + 1);
        assertTrue(((ProjectStruct) list.getItemAtPosition(0)).getPname().startsWith("碧水蓝天"));
    }

    @Test
    public void aPostThatTheServerRefusesIsToldAndStays() {
        // Started directly with an empty address, so the post names no project and the server
        // refuses it.
        TackNew post = Host.start(new Intent(RuntimeEnvironment.getApplication(), TackNew.class).putExtra("address", ""));
        ((EditText) post.findViewById(R.id.newtalk_editText)).setText("无项目");
        post.findViewById(R.id.TalkNewUpload_Btn).performClick();
        Host.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(post).getNextStartedActivity());
    }

    @Test
    public void moreAndSearchRefillTheList() {
        ProjectTalk talk = talk();
        ListView list = talk.findViewById(R.id.list);
        assertEquals(50 + 1, list.getCount());
        assertEquals(View.VISIBLE, Host.footer(list).getVisibility());
        Host.footer(list).findViewById(R.id.loadMoreButton).performClick();
        Host.waitFor(() -> list.getCount() == 58 + 1);
        assertEquals(58, ((ProjectStruct) list.getItemAtPosition(57)).getPid());
        assertEquals(View.GONE, Host.footer(list).getVisibility());

        // An empty keyword is refused with a toast before any search is sent.
        search(talk, "");
        assertEquals("请填写检索关键词!", ShadowToast.getTextOfLatestToast());
        search(talk, "碧水蓝天");
        list.requestLayout(); // the list is laid out again while the search runs: it must show what it was told of
        list.layout(0, 0, 480, 800);
        Host.waitFor(() -> list.getCount() == 7 + 1);
        for (int i = 0; i < 7; i++) {
            assertTrue(((ProjectStruct) list.getItemAtPosition(i)).getPname().startsWith("碧水蓝天"));
        }
        search(talk, "无此小区");
        Host.waitFor(() -> "查不到数据!".equals(ShadowToast.getTextOfLatestToast()));
        // Only the footer is left: a search with no match empties the list and says so in a toast.
        assertEquals(1, list.getCount());
    }
}
