/*
 * Tests for SelectPicActivity, reached from a client's repair form. choose() signs in as a client
 * and opens the repair screen, and that screen's camera button starts the picture chooser. Picking
 * from the gallery must copy the picture to a file and return that file's path as "photo_path"
 * with RESULT_OK. Cancelling must finish the chooser with RESULT_CANCELED.
 */
package com.example.qfzs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Choosing a picture from the gallery, and cancelling, as the client's repair form asks for one. */
@RunWith(RobolectricTestRunner.class)
public class SelectPicTest {
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    private static SelectPicActivity choose(ClientAct client) {
        client.findViewById(R.id.client_repair).performClick();
        ProjectRepair repair = Host.next(client);
        repair.findViewById(R.id.Repair_Camera_Btn).performClick();
        // The chooser is the activity started by the repair screen's camera button; Host.next
        // starts it.
        return Host.next(repair);
    }

    @Test
    public void aPickedPictureIsCopiedToAFileWhosePathGoesBack() throws Exception {
        SelectPicActivity select = choose(Host.signIn("client1", "client123"));
        select.findViewById(R.id.btn_pick_photo).performClick();
        // Host.askedFor returns the request that the chooser started for a result, here the
        // gallery pick.
        ShadowActivity.IntentForResult gallery = Host.askedFor(select);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Host.gallery answers that request with a picture and returns the picture's bytes for
        // comparison.
        byte[] picture = Host.gallery(select, gallery.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        File copy = new File(shadowOf(select).getResultIntent().getStringExtra("photo_path"));
        // The file named by "photo_path" must hold exactly the picked bytes.
        assertArrayEquals(picture, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelHandsBackNoPicture() {
        SelectPicActivity select = choose(Host.signIn("client1", "client123"));
        select.findViewById(R.id.btn_cancel).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
    }
}
