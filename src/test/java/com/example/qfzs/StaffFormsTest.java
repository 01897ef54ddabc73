/*
 * Tests for the forms that staff open from Workplant's tiles: attendance and going-out cards,
 * marketing records, supervisor photos, and material forms together with the delivery screens that
 * list them. Each test signs in as a role, taps the tile by its position in that role's menu,
 * fills the form, and submits it. The server's stored records, read through Host.records(), show
 * what was sent. A form's own checks answer at once with a toast. Server failures answer later
 * with a toast, and the screen stays open so the user can retry.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.qfzs.gridimg.ImageAndText;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Attendance and going out, marketing, supervisor photos and deliveries, each started from its Workplant tile. */
@RunWith(RobolectricTestRunner.class)
public class StaffFormsTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    private static <T extends Activity> T tile(String name, String password, int tile) {
        // The tile index is a position in this role's menu, which differs from role to role.
        return Host.tap(Host.workplant(name, password), R.id.menu_personal_GV, tile);
    }

    /** Clicks the view and returns the toast it gave, if any. */
    private static String click(Activity screen, int id) {
        // Reset first, so a null result means this click gave no toast.
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void photo(Activity screen, int button) throws Exception {
        click(screen, button);
        Host.takePhoto(screen);
    }

    /** Clicks the upload and waits for the screen to finish; returns the record the server stored last. */
    private static Map<String, String> upload(Activity screen, int button) throws Exception {
        // No toast at the click means the form passed its own checks; the success toast comes only
        // once the upload ends and the screen finishes.
        assertEquals(null, click(screen, button));
        Host.waitFor(screen::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> records = Host.records();
        // The newest record is taken as the one this upload stored.
        return records.get(records.size() - 1);
    }

    /** Asserts the record holds each "key=value". */
    private static void assertStored(Map<String, String> record, String... fields) {
        for (String field : fields) {
            // Split with a limit of 2, so a value that itself holds "=" stays whole.
            String[] kv = field.split("=", 2);
            assertEquals(record.toString(), kv[1], record.get(kv[0]));
        }
    }

    @Test
    public void attendanceIsToldToTakeAPhotoThenStoresIt() throws Exception {
        CardActivity card = tile("yx", "yx123", 0);
        assertEquals("刷卡考勤", card.getTitle().toString());
        // Uploading before a photo is taken is refused on the screen.
        assertEquals("请上传图片", click(card, R.id.CardFileUpload_Btn));
        photo(card, R.id.CardUpload_Camera_Btn);
        Map<String, String> stored = upload(card, R.id.CardFileUpload_Btn);
        // The user's name and staff number come from the signed-in account; activitytype 1 comes
        // from the tile.
        assertStored(stored, "op=cardupload", "nickname=孙小姐", "number=QF005", "activitytype=1");
        assertTrue(stored.containsKey("img"));
    }

    @Test
    public void saleRegistIsToldOfAMissingNameOrPhoneAndStoresAFilledForm() throws Exception {
        SaleRegist sale = tile("yx", "yx123", 2);
        type(sale, R.id.sale_telephone_one, "13700000001");
        assertEquals("请填写客户姓名和电话", click(sale, R.id.slae_submit));
        type(sale, R.id.sale_clientName, "钱多多");
        type(sale, R.id.sale_telephone_one, "");
        assertEquals("请填写客户姓名和电话", click(sale, R.id.slae_submit));
        type(sale, R.id.sale_telephone_one, "13700000001");
        type(sale, R.id.sale_telephone_two, "13700000002");
        type(sale, R.id.sale_address, "和平里3号");
        type(sale, R.id.sale_remark, "想做厨房");
        // Spinner position 3 is stored as "朋友介绍".
        sale.<Spinner>findViewById(R.id.Spinner_way).setSelection(3);
        click(sale, R.id.slae_submit);
        Host.waitFor(sale::isFinishing);
        assertEquals("提交成功!", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> records = Host.records();
        assertStored(records.get(records.size() - 1), "op=saleregist", "nickname=孙小姐", "number=QF005", "actiontype=1",
                "clientname=钱多多", "address=和平里3号", "telephoneone=13700000001", "telephonetwo=13700000002",
                "way=朋友介绍", "remark=想做厨房");
    }

    @Test
    public void supervisorPhotoNeedsAProjectAndAPhotoThenTheProjectListsIt() throws Exception {
        Supervisor supervisor = tile("jl", "jl123", 3);
        assertEquals("请选择项目", click(supervisor, R.id.SupervisorFileUpload_Btn));
        // Position 3 in the project picker is project 4, as the stored projectid shows.
        String address = Host.pickProject(supervisor, R.id.sup_list_findproject, 3);
        assertEquals(address, supervisor.<TextView>findViewById(R.id.sup_selected_project).getText().toString());
        assertEquals("请上传图片", click(supervisor, R.id.SupervisorFileUpload_Btn));
        type(supervisor, R.id.supervisor_explain, "防水层完好");
        photo(supervisor, R.id.SupervisorUpload_Camera_Btn);
        Map<String, String> stored = upload(supervisor, R.id.SupervisorFileUpload_Btn);
        assertStored(stored, "op=supervisorupload", "nickname=刘监理", "number=QF003", "projectid=4", "address=" + address,
                "actiontype=2", "explain=防水层完好");
        // Asks the server directly whether project 4's photo list now names the stored image.
        assertTrue(post("photoyeslist", "projectid=4").contains("\"" + stored.get("img") + "\""));
    }

    /** Uploads a photo that is gone before it is sent: told, the screen stays to try again, and a new photo goes. */
    private static Map<String, String> failThenRetry(Activity screen, int camera, int button) throws Exception {
        photo(screen, camera);
        // Deletes every file the camera left, so the file the form points at is gone when it
        // uploads.
        for (File taken : screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            assertTrue(taken.delete());
        }
        click(screen, button);
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // After a failure the upload button is enabled again and the screen stays open, so the
        // retry can go through.
        assertTrue(screen.findViewById(button).isEnabled());
        photo(screen, camera);
        return upload(screen, button);
    }

    @Test
    public void failedSubmissionsAreToldAndLeaveTheFormToTryAgain() throws Exception {
        CardActivity card = tile("jl", "jl123", 1);
        assertEquals("外出登记", card.getTitle().toString());
        // For "jl", tile 1 is the going-out card, so activitytype is 2.
        assertStored(failThenRetry(card, R.id.CardUpload_Camera_Btn, R.id.CardFileUpload_Btn), "op=cardupload", "activitytype=2");
        Supervisor supervisor = tile("jl", "jl123", 2);
        // Position 0 in the picker is project 1; tile 2 for "jl" is the spot-check photo form,
        // actiontype 1.
        Host.pickProject(supervisor, R.id.sup_list_findproject, 0);
        assertStored(failThenRetry(supervisor, R.id.SupervisorUpload_Camera_Btn, R.id.SupervisorFileUpload_Btn),
                "op=supervisorupload", "actiontype=1", "projectid=1");
        SaleRegist sale = tile("yx", "yx123", 2);
        type(sale, R.id.sale_clientName, " "); // passes the form's check, and the server refuses it
        type(sale, R.id.sale_telephone_one, "13700000001");
        click(sale, R.id.slae_submit);
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("提交失败!", ShadowToast.getTextOfLatestToast());
        assertFalse(sale.isFinishing());
    }

    /** The server's answer to a form POST. */
    private static String post(String endpoint, String form) throws Exception {
        // Posts straight to the server at the app's service URL, without going through any screen.
        HttpURLConnection http = (HttpURLConnection) new URL(Constants.SERVICE_URL + endpoint).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Picks the project on the MtDistribution screen and returns what its grid shows then: "title img" each. */
    private static List<String> distribution(MtDistribution screen, int item) {
        GridView grid = screen.findViewById(R.id.auxiliary_gridViewImg);
        // The old adapter is kept so the wait can tell when the pick has replaced it.
        Object before = grid.getAdapter();
        ShadowToast.reset();
        Host.pickProject(screen, R.id.My_findproject_list, item);
        // Either a new adapter or a toast ends the wait; a project with no pictures gives only the
        // toast.
        Host.waitFor(() -> grid.getAdapter() != before || ShadowToast.getLatestToast() != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            ImageAndText cell = (ImageAndText) grid.getAdapter().getItem(i);
            // Strips the image base URL, so each cell compares with the bare name that the server
            // stored.
            shown.add(cell.getText() + " " + cell.getImageUrl().replace(Constants.IMG_URL, ""));
        }
        // The "暂无图片" toast must appear exactly when the grid shows nothing.
        assertEquals("toast with " + shown, shown.isEmpty() ? "暂无图片" : null, ShadowToast.getTextOfLatestToast());
        return shown;
    }

    /** Uploads a photo form through the tile's Auxiliarymaterial for the project; returns the stored image. */
    private static String form(Workplant menu, int tile, int item) throws Exception {
        // The material tile opens a tabbed screen; the form itself is its "MTUPLOAD_ACTIVITY" tab.
        AuxiliaryUpload upload = Host.tab(Host.tap(menu, R.id.menu_personal_GV, tile), "MTUPLOAD_ACTIVITY");
        Host.pickProject(upload, R.id.My_auxili_findproject, item);
        photo(upload, R.id.AuxiliaryUpload_Camera_Btn);
        return upload(upload, R.id.AuxiliaryFileUpload_Btn).get("img");
    }

    @Test
    public void deliveriesShowTheFormsNotYetCheckedThenTheAcceptancePhotos() throws Exception {
        Workplant menu = Host.workplant("admin", "admin123");
        int project = 37; // an address that no other test uses
        // For "admin", tile 21 is the unchecked-deliveries screen and tile 20 the checked one.
        MtDistribution unchecked = Host.tap(menu, R.id.menu_personal_GV, 21);
        assertEquals(List.of(), distribution(unchecked, project));
        String delivery = form(menu, 4, project); // 主材配送单
        // Once a delivery form is stored, the project's unchecked list shows it with its image.
        assertEquals(List.of("主材配送单 " + delivery), distribution(unchecked, project));
        String acceptance = form(menu, 11, project); // 主材验收
        // After the acceptance form the delivery is no longer unchecked, and the acceptance photo
        // appears on the checked screen; each screen is opened fresh.
        assertEquals(List.of(), distribution(Host.tap(menu, R.id.menu_personal_GV, 21), project));
        assertEquals(List.of("主材验收 " + acceptance), distribution(Host.tap(menu, R.id.menu_personal_GV, 20), project));
    }
}
