/*
 * Robolectric tests of FindMyProject as it is reached from a material form's list tab, run against
 * the server that Host.startServer starts once. formList signs in, taps a Workplant tile and
 * switches to the list tab. picker clicks the form's project field, starts the activity the form
 * asked for with a result, then waits for the first page. Row counts include one footer view, so a
 * page of 50 projects gives a count of 51.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.qfzs.adapter.ProjectStruct;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** FindMyProject, the project picker of the material forms: pick, pages, search. */
@RunWith(RobolectricTestRunner.class)
public class FindMyProjectTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** Signs in and opens the list tab of the form at Workplant tile N. */
    private static AuxiliaryList formList(String name, String password, int tile) {
        // The form sits at tile 2 for pm and at tile 3 for gm in these tests.
        Workplant work = Host.workplant(name, password);
        return Host.tab(Host.tap(work, R.id.menu_personal_GV, tile), Auxiliarymaterial.TAB_MTLIST);
    }

    /** Starts the picker from the list tab's project field and waits for its first page. */
    private static FindMyProject picker(AuxiliaryList forms) {
        forms.findViewById(R.id.My_findproject_list).performClick();
        FindMyProject find = Host.start(Host.askedFor(forms).intent);
        ListView list = find.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter() != null);
        return find;
    }

    private static void search(FindMyProject find, String keyword) {
        ((EditText) find.findViewById(R.id.My_project_search_text)).setText(keyword);
        find.findViewById(R.id.My_project_search_btn).performClick();
    }

    @Test
    public void pickedProjectGoesBackToTheFormWithItsIdAndAddress() {
        AuxiliaryList forms = formList("pm", "pm123", 2);
        forms.findViewById(R.id.My_findproject_list).performClick();
        ShadowActivity.IntentForResult asked = Host.askedFor(forms);
        FindMyProject find = Host.start(asked.intent);
        ListView list = find.findViewById(R.id.list);
        Host.waitFor(() -> list.getAdapter() != null);
        // In this data each pid is one above its position, so clicking position 44 returns
        // projectid 45.
        list.performItemClick(null, 44, 44);
        assertTrue(find.isFinishing());
        assertEquals(FindMyProject.RESULT_CODE, shadowOf(find).getResultCode());
        assertEquals("45", shadowOf(find).getResultIntent().getStringExtra("projectid"));
        assertEquals("翠湖雅居6栋1单元402室", shadowOf(find).getResultIntent().getStringExtra("address"));

        // Feeds the picker's result back into the form, which then shows the address; the picked
        // project has no photos, so the form's no-image toast follows.
        shadowOf(forms).receiveResult(asked.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        assertEquals("翠湖雅居6栋1单元402室", ((TextView) forms.findViewById(R.id.My_selectedproject_list)).getText().toString());
        Host.waitFor(() -> "暂无图片".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void moreLoadsPagesPast50ThenHidesTheFooter() {
        ListView list = picker(formList("pm", "pm123", 2)).findViewById(R.id.list);
        assertEquals(50 + 1, list.getCount());
        assertEquals(View.VISIBLE, Host.footer(list).getVisibility());
        Host.footer(list).findViewById(R.id.loadMoreButton).performClick();
        // The second page brings pm's total to 58 rows, with pid 58 in the last row; there is no
        // further page, so the footer is hidden.
        Host.waitFor(() -> list.getCount() == 58 + 1);
        assertEquals(58, ((ProjectStruct) list.getItemAtPosition(57)).getPid());
        assertEquals(View.GONE, Host.footer(list).getVisibility());

        // gm has 5 projects: one page, no footer
        ListView few = picker(formList("gm", "gm123", 3)).findViewById(R.id.list);
        // Five projects fit in one page, so the footer is hidden from the start.
        assertEquals(5 + 1, few.getCount());
        assertEquals(View.GONE, Host.footer(few).getVisibility());
    }

    @Test
    public void aSearchAfterAFailedFirstLoadShowsWhatItFound() throws Exception {
        AuxiliaryList forms = formList("pm", "pm123", 2);
        forms.findViewById(R.id.My_findproject_list).performClick();
        // Host.offline starts the picker while the server cannot be reached, so the first page
        // fails; the search must still fill the list with the 8 matches.
        FindMyProject find = Host.offline(() -> Host.start(Host.askedFor(forms).intent));
        ListView list = find.findViewById(R.id.list);
        search(find, "幸福花园");
        Host.waitFor(() -> list.getAdapter() != null && list.getCount() == 8 + 1);
        assertTrue(((ProjectStruct) list.getItemAtPosition(0)).getPname().startsWith("幸福花园"));
    }

    @Test
    public void searchStartsAtItsFirstPageAndTellsWhenNothingMatches() {
        FindMyProject find = picker(formList("pm", "pm123", 2));
        ListView list = find.findViewById(R.id.list);
        search(find, "");
        assertEquals("请填写检索关键词!", ShadowToast.getTextOfLatestToast());

        // Loading the second page first checks that a search restarts at page one: the list drops
        // from 58 rows to the 8 matches, and the footer is hidden.
        Host.footer(list).findViewById(R.id.loadMoreButton).performClick();
        Host.waitFor(() -> list.getCount() == 58 + 1);
        search(find, "幸福花园");
        Host.waitFor(() -> list.getCount() == 8 + 1);
        for (int i = 0; i < 8; i++) {
            assertTrue(((ProjectStruct) list.getItemAtPosition(i)).getPname().startsWith("幸福花园"));
        }
        assertEquals(View.GONE, Host.footer(list).getVisibility());

        search(find, "无此小区");
        Host.waitFor(() -> "查不到数据!".equals(ShadowToast.getTextOfLatestToast()));
        // A count of 1 is the footer alone, so the earlier matches were cleared.
        assertEquals(1, list.getCount());
    }
}
