/*
 * Walks Auxiliarymaterial's upload flow from the Workplant grid with the server's replacement
 * running. The first test does this for three tiles: it picks a project, takes a photo and uploads
 * it. It then expects the app to reopen Auxiliarymaterial on its list tab, showing that one photo,
 * which the server stored. The second test checks the refusals in order: no photo, then no
 * project, then an upload while the server is down. Each refusal must leave the form open and its
 * button usable.
 */
package com.example.qfzs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.example.qfzs.gridimg.ImageAndText;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Auxiliarymaterial's forms: a photo uploaded for a picked project shows in the form's list. */
@RunWith(RobolectricTestRunner.class)
public class MaterialFormTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    @Test
    public void eachEndpointStoresThePhotoThatTheFormsListShows() throws Exception {
        Workplant work = Host.workplant("pm", "pm123");
        // tile, materialtype, project row: auxilarymtupload, materialcheck, managercheck
        int[][] forms = { { 2, 1, 40 }, { 9, 11, 41 }, { 12, 21, 42 } };
        for (int[] form : forms) {
            Auxiliarymaterial aux = Host.tap(work, R.id.menu_personal_GV, form[0]);
            assertEquals(Auxiliarymaterial.TAB_MTUPLOAD, aux.getTabHost().getCurrentTabTag());
            AuxiliaryUpload upload = Host.tab(aux, Auxiliarymaterial.TAB_MTUPLOAD);
            String address = Host.pickProject(upload, R.id.My_auxili_findproject, form[2]);
            assertEquals(address, ((TextView) upload.findViewById(R.id.My_auxili_selected_project)).getText().toString());
            // The camera button asks SelectPicActivity for a result, which takePhoto then answers
            // with a written JPEG.
            upload.findViewById(R.id.AuxiliaryUpload_Camera_Btn).performClick();
            Host.takePhoto(upload);
            upload.findViewById(R.id.AuxiliaryFileUpload_Btn).performClick();
            // The upload screen finishing is the sign that the server answered.
            Host.waitFor(upload::isFinishing);
            assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

            // The upload screen's last start is Auxiliarymaterial again, now opened on the list
            // tab for this material type.
            Auxiliarymaterial again = Host.next(upload);
            assertEquals(String.valueOf(form[1]), again.getIntent().getStringExtra("materialtype"));
            assertEquals(Auxiliarymaterial.TAB_MTLIST, again.getTabHost().getCurrentTabTag());
            AuxiliaryList list = Host.tab(again, Auxiliarymaterial.TAB_MTLIST);
            assertEquals(address, ((TextView) list.findViewById(R.id.My_selectedproject_list)).getText().toString());
            GridView grid = list.findViewById(R.id.auxiliary_gridViewImg);
            Host.waitFor(() -> grid.getAdapter() != null);
            assertEquals(1, grid.getCount());
            ImageViewActivity big = Host.tap(list, R.id.auxiliary_gridViewImg, 0);
            String img = big.getIntent().getStringExtra("imgurl");
            // The grid's image URL is Constants.IMG_URL followed by the name handed to
            // ImageViewActivity.
            assertEquals(Constants.IMG_URL + img, ((ImageAndText) grid.getItemAtPosition(0)).getImageUrl());
            assertTrue(img, new File(System.getProperty("qfzs.store"), "uploads/" + img).isFile());
        }
    }

    @Test
    public void missingPhotoOrProjectIsToldAndNothingIsSent() throws Exception {
        Workplant work = Host.workplant("pm", "pm123");
        AuxiliaryUpload upload = Host.tab(Host.tap(work, R.id.menu_personal_GV, 2), Auxiliarymaterial.TAB_MTUPLOAD);
        // Nothing is picked yet, so the photo is the first thing checked.
        upload.findViewById(R.id.AuxiliaryFileUpload_Btn).performClick();
        assertEquals("请上传图片", ShadowToast.getTextOfLatestToast());

        upload.findViewById(R.id.AuxiliaryUpload_Camera_Btn).performClick();
        Host.takePhoto(upload);
        // the picker left without a choice hands back no data
        upload.findViewById(R.id.My_auxili_findproject).performClick();
        ShadowActivity.IntentForResult asked = Host.askedFor(upload);
        // A cancelled picker hands back no data, so the project stays unset.
        shadowOf(upload).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        upload.findViewById(R.id.AuxiliaryFileUpload_Btn).performClick();
        assertEquals("请选择项目", ShadowToast.getTextOfLatestToast());
        assertTrue(upload.findViewById(R.id.AuxiliaryFileUpload_Btn).isEnabled());
        assertFalse(upload.isFinishing());

        // an upload that does not reach the server is told, and can be sent again
        Host.pickProject(upload, R.id.My_auxili_findproject, 3);
        // offline stops the server, lets the failing upload settle, then starts the server again
        // before the assertions below.
        Host.offline(() -> {
            upload.findViewById(R.id.AuxiliaryFileUpload_Btn).performClick();
            Host.waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
            return null;
        });
        assertTrue(upload.findViewById(R.id.AuxiliaryFileUpload_Btn).isEnabled());
        assertFalse(upload.isFinishing());
    }
}
