/*
 * Robolectric tests of the client's screens, run against a server that Host.startServer starts
 * once before the class. Each test signs in as client1, opens a screen from the client page, and
 * checks both what the screens show and what the server stored, looked up through Host.records by
 * operation name and a field value. Values typed in tests carry System.nanoTime() so a record from
 * this run can be told apart from earlier ones. The supervisor's side is played by posting a
 * multipart form directly over HttpURLConnection.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.qfzs.gridimg.ImageAndText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
    /**
     * Address of client1's project; it is expected on the client page and the detail screen, and
     * it is also sent with each progress photo.
     */
    private static final String ADDRESS = "幸福花园1栋2单元202室";

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** Signs in as client1 and waits for the project that getclientinfo gives. */
    private static ClientAct client() {
        ClientAct client = Host.signIn("client1", "client123");
        // A non-empty address is taken as the sign that the project info has arrived, so the other
        // fields can be read after this returns.
        Host.waitFor(() -> text(client, R.id.client_address).length() > 0);
        return client;
    }

    /**
     * Clicks the entry view and returns the screen that Host.next gives; the type of the caller's
     * variable chooses T.
     */
    private static <T extends Activity> T open(ClientAct client, int entry) {
        client.findViewById(entry).performClick();
        return Host.next(client);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Path store(String name) {
        // Rooted at the directory named by the qfzs.store system property; Paths.get throws
        // NullPointerException if that property is unset.
        return Paths.get(System.getProperty("qfzs.store"), name);
    }

    /** The last stored form of the given op whose field has the given value. */
    private static Map<String, String> record(String op, String field, String value) throws Exception {
        Map<String, String> found = null;
        // Keeps scanning after a match, so the last stored record wins when several have the same
        // op and value.
        for (Map<String, String> rec : Host.records()) {
            if (op.equals(rec.get("op")) && value.equals(rec.get(field))) {
                found = rec;
            }
        }
        assertNotNull(op + " with " + field + "=" + value + " is stored", found);
        return found;
    }

    /** The supervisor's part: a progress photo (actiontype 2) of project 1, posted as Supervisor posts it. */
    private static String postProgressPhoto(String explain) throws Exception {
        // The body is built by hand: six text parts, then a photo part holding a 40 by 30 JPEG
        // written by ImageIO, then the closing boundary with its trailing dashes.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = { { "nickname", "刘监理" }, { "number", "QF003" }, { "projectid", "1" }, { "address", ADDRESS },
                { "actiontype", "2" }, { "explain", explain } };
        for (String[] f : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"p.jpg\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", body);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection http = (HttpURLConnection) new URL(Constants.SERVICE_URL + "supervisorupload").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = http.getOutputStream()) {
            body.writeTo(out);
        }
        assertEquals(200, http.getResponseCode());
        // The explain text is unique to each call, so it finds this post's record; its img value
        // is the stored file name, which the grid shows after Constants.IMG_URL.
        return record("supervisorupload", "explain", explain).get("img");
    }

    @Test
    public void showsTheClientAndTheProjectInfo() {
        ClientAct client = client();
        assertEquals("张伟", text(client, R.id.client_name));
        assertEquals("13900000001", text(client, R.id.client_telphone));
        assertEquals(ADDRESS, text(client, R.id.client_address));
        ProjectInfo info = open(client, R.id.client_projectdetail);
        // Waits until the completion-date line holds more than its label, which means the detail
        // values have been filled in.
        Host.waitFor(() -> text(info, R.id.projectdetail_five).length() > "竣工日期：".length());
        assertEquals("客户：张伟", text(info, R.id.projectdetail_one));
        assertEquals("电话：13900000001", text(info, R.id.projectdetail_two));
        assertEquals("地址：" + ADDRESS, text(info, R.id.projectdetail_three));
        assertEquals("开工日期：2024-02-04", text(info, R.id.projectdetail_four));
        assertEquals("竣工日期：2024-05-04", text(info, R.id.projectdetail_five));
    }

    @Test
    public void progressPhotosShowInTheGridAndOpenBig() throws Exception {
        // A project that no one photographed: nothing to show, and the user is told.
        ProjectSplist none = Host.start(new Intent(RuntimeEnvironment.getApplication(), ProjectSplist.class).putExtra("projectid", "58"));
        // Project 58 has no photos here: the screen shows a toast and never sets an adapter on the
        // grid.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("暂无图片", ShadowToast.getTextOfLatestToast());
        assertNull(((GridView) none.findViewById(R.id.clientptsplist_gridViewImg)).getAdapter());

        // Two photos are posted in order, so once the grid loads they must be its last two items,
        // first and then img.
        String first = postProgressPhoto("splist-" + System.nanoTime()), img = postProgressPhoto("splist-" + System.nanoTime());
        ProjectSplist photos = open(client(), R.id.clent_spldetail);
        GridView grid = photos.findViewById(R.id.clientptsplist_gridViewImg);
        Host.waitFor(() -> grid.getAdapter() != null);
        // With, say, 6 items last is 5, so first is expected at 4 and img at 5.
        int last = grid.getAdapter().getCount() - 1;
        assertEquals(Constants.IMG_URL + first, ((ImageAndText) grid.getAdapter().getItem(last - 1)).getImageUrl());
        assertEquals(Constants.IMG_URL + img, ((ImageAndText) grid.getAdapter().getItem(last)).getImageUrl());
        ImageViewActivity big = Host.tap(photos, R.id.clientptsplist_gridViewImg, last);
        // The big-image screen receives the stored name without the IMG_URL prefix.
        assertEquals(img, big.getIntent().getStringExtra("imgurl"));
        ImageView image = big.findViewById(R.id.bigimageView);
        // Ending the wait on the failure toast as well makes a failed load stop the wait early,
        // and the assertNotNull below then fails.
        Host.waitFor(() -> image.getDrawable() != null || "图片加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(image.getDrawable());
    }

    @Test
    public void complaintIsToldWhenEmptyAndStoredWithProjectAndType() throws Exception {
        ProjectComplaints complaints = open(client(), R.id.client_complaints);
        complaints.findViewById(R.id.Complaints_Sub).performClick();
        assertEquals("请填写投诉内容", ShadowToast.getTextOfLatestToast());

        String content = "墙面开裂-" + System.nanoTime();
        ((Spinner) complaints.findViewById(R.id.Spinner_Complaints)).setSelection(4);
        ((EditText) complaints.findViewById(R.id.Complaints_EditText)).setText(content);
        complaints.findViewById(R.id.Complaints_Sub).performClick();
        Host.waitFor(complaints::isFinishing);
        assertEquals("操作成功!", ShadowToast.getTextOfLatestToast());
        Map<String, String> stored = record("complaintsub", "content", content);
        assertEquals("1", stored.get("projectid"));
        assertEquals("施工卫生投诉", stored.get("title"));

        // A submit that the server refuses (no project) is not taken for a success.
        ProjectComplaints refused = Host.start(new Intent(RuntimeEnvironment.getApplication(), ProjectComplaints.class).putExtra("projectid", ""));
        ((EditText) refused.findViewById(R.id.Complaints_EditText)).setText("无项目");
        refused.findViewById(R.id.Complaints_Sub).performClick();
        Host.waitFor(() -> "数据读取失败!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
    }

    @Test
    public void repairIsStoredAsTextAloneAndWithThePhoto() throws Exception {
        ClientAct client = client();
        ProjectRepair text = open(client, R.id.client_repair);
        text.findViewById(R.id.RepairUpload_Btn).performClick();
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        String plain = "水管漏水-" + System.nanoTime();
        ((EditText) text.findViewById(R.id.repair_editText)).setText(plain);
        text.findViewById(R.id.RepairUpload_Btn).performClick();
        Host.waitFor(text::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> stored = record("repairsubmit", "content", plain);
        assertEquals("1", stored.get("projectid"));
        // A text-only repair leaves the img field out of the stored record.
        assertNull(stored.get("img"));

        // A repair that the server refuses (no project) is not taken for a success.
        ProjectRepair refused = Host.start(new Intent(RuntimeEnvironment.getApplication(), ProjectRepair.class).putExtra("projectid", ""));
        ((EditText) refused.findViewById(R.id.repair_editText)).setText("无项目");
        refused.findViewById(R.id.RepairUpload_Btn).performClick();
        Host.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());

        ProjectRepair photo = open(client, R.id.client_repair);
        photo.findViewById(R.id.Repair_Camera_Btn).performClick();
        // Host.takePhoto gives the screen a photo after the camera button is clicked; the preview
        // must then show it.
        Host.takePhoto(photo);
        assertNotNull(((ImageView) photo.findViewById(R.id.RepairImgView)).getDrawable());
        String withPhoto = "插座松动-" + System.nanoTime();
        ((EditText) photo.findViewById(R.id.repair_editText)).setText(withPhoto);
        photo.findViewById(R.id.RepairUpload_Btn).performClick();
        Host.waitFor(photo::isFinishing);
        stored = record("repairsubmit", "content", withPhoto);
        assertEquals("1", stored.get("projectid"));
        // The stored img value names a file in the store's uploads folder; decoding it and
        // checking its width shows that a readable image of the expected size arrived.
        BufferedImage uploaded = ImageIO.read(new File(store("uploads").toFile(), stored.get("img")));
        assertEquals(40, uploaded.getWidth());
    }

    @Test
    public void opensServicesAndSignsOut() {
        ClientAct client = client();
        client.findViewById(R.id.client_list_server).performClick();
        // Robolectric records started activities instead of showing them, so the services button
        // is checked through the next started intent.
        assertEquals(ServerList.class.getName(), shadowOf(client).getNextStartedActivity().getComponent().getClassName());
        client.findViewById(R.id.client_logout).performClick();
        // Signing out must leave the user table of qfzs.db empty and finish the client screen.
        assertEquals(0, DatabaseUtils.queryNumEntries(new MySqlHelper(client, "qfzs.db", null, 1).getReadableDatabase(), "user"));
        assertTrue(client.isFinishing());
    }
}
