/*
 * Tests that ViewerActivity shows an attachment fetched from the test server. It stores two PNG
 * attachments through Uploads.attach, one with a thumbnail and one without. It then opens the
 * viewer with the attachment URL as the "src" extra and waits until the image view holds the
 * full-size bitmap. The assertions cover the thumbnail in the image loader's disk cache, the
 * height of the shown image, the back button finishing the screen, and the image still arriving
 * when no thumbnail exists.
 */
package com.bravilia.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import backend.Store;
import backend.Uploads;

import com.bravilia.android.Backend;
import com.bravilia.android.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * The pixels stay blank; only the dimensions matter, because they tell the thumbnail (40 wide)
     * from the full image (400 wide).
     */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** the viewer on an image as the app addresses a post's attachment; waits for the full image */
    private ViewerActivity view(String src) {
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class).putExtra("src", src)).setup().get();
        ImageView image = viewer.findViewById(R.id.image);
        // Waiting for width 400 skips any thumbnail drawn first. Both full images are 400 wide, so
        // this wait serves both cases.
        Backend.waitUntil("the full image", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400);
        return viewer;
    }

    @Test
    public void showsTheThumbThenTheImageFromTheServersUploads() throws IOException {
        Store store = backend.server.store();
        Store.User alice = store.addUser("alice", "alice@example.org", "secret123");
        // Attachment URLs are this prefix plus the name that Uploads.attach returns.
        String site = "https://www.bravilia.com/uploads/user_" + alice.id + "/attach/";
        String withThumb = site + Uploads.attach(store, alice.id, png(400, 300), png(40, 30));
        String noThumb = site + Uploads.attach(store, alice.id, png(400, 200), null);

        ViewerActivity viewer = view(withThumb);
        // The thumbnail is cached under the image URL with "_thumb" appended, so the file existing
        // shows it was fetched.
        assertTrue(ImageLoader.getInstance().getDiskCache().get(withThumb + "_thumb").exists());
        // A height of 300 confirms the shown bitmap is the 400×300 image, not its 40×30 thumbnail.
        assertEquals(300, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap().getHeight());
        viewer.findViewById(R.id.viewerBtnBack).performClick();
        assertTrue(viewer.isFinishing());

        // a missing thumb: the image still comes
        view(noThumb);
        // view returned, so the full image loaded, although no thumbnail was ever cached.
        assertFalse(ImageLoader.getInstance().getDiskCache().get(noThumb + "_thumb").exists());
    }
}
