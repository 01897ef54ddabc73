/*
 * Tests for paging on the client-projects tab. The list receives projects 50 to a page, with a
 * load-more footer that is hidden once a page shorter than 50 arrives. A page that fails to load
 * is asked for again on the next tap. projects() signs in and waits for the first page, and
 * Host.offline runs its block with the server out of reach.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.example.qfzs.adapter.ProjectStruct;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home's 客户项目 tab: the staff member's projects, page by page, each opening ProjectInfo. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    private static ProjectList projects(String name, String password) {
        ProjectList projects = Host.tab(Host.signIn(name, password), HomeActivity.TAB_CLIENT);
        ListView list = projects.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter() != null);
        return projects;
    }

    @Test
    public void moreLoadsPagesPast50AndATapOpensThatProject() {
        ProjectList projects = projects("pm", "pm123");
        ListView list = projects.findViewById(R.id.list);
        // 50 rows plus the footer; a full page leaves the footer visible because more rows may
        // follow.
        assertEquals(50 + 1, list.getCount());
        assertEquals(View.VISIBLE, Host.footer(list).getVisibility());
        Host.footer(list).findViewById(R.id.loadMoreButton).performClick();
        // The second page brings projects 51 to 58, which is only 8 rows, so paging ends and the
        // footer hides.
        Host.waitFor(() -> list.getCount() == 58 + 1);
        assertEquals(View.GONE, Host.footer(list).getVisibility());

        // Position 55 is the 56th project, since pids count up from 1 in list order.
        ProjectInfo info = Host.tap(projects, R.id.list, 55);
        assertEquals("56", info.getIntent().getStringExtra("projectid"));
        assertEquals("碧水蓝天7栋3单元301室", info.getIntent().getStringExtra("address"));
    }

    @Test
    public void aPageThatFailedIsAskedForAgainByTheNextMore() throws Exception {
        ListView list = projects("pm", "pm123").findViewById(R.id.list);
        Button more = Host.footer(list).findViewById(R.id.loadMoreButton);
        Host.offline(() -> {
            more.performClick();
            Host.waitFor(() -> "数据读取失败!".equals(ShadowToast.getTextOfLatestToast()));
            return null;
        });
        // After the failure the button shows its idle label again, so the next tap is taken as a
        // new request.
        assertEquals("点击查看更多...", more.getText().toString());
        more.performClick();
        Host.waitFor(() -> list.getCount() == 58 + 1);
        // The retried page starts at pid 51, so the failed page was requested again and not
        // skipped.
        assertEquals(51, ((ProjectStruct) list.getItemAtPosition(50)).getPid());
    }

    @Test
    public void oneShortPageShowsNoFooter() {
        ListView list = projects("gm", "gm123").findViewById(R.id.list);
        // "gm" has 5 projects; a first page shorter than 50 hides the footer straight away.
        assertEquals(5 + 1, list.getCount());
        assertEquals(View.GONE, Host.footer(list).getVisibility());
    }
}
