/*
 * Drives the share screen end to end under Robolectric. Each test builds a signed-in session with
 * WatchSession.band(), stores a workout on that session's web service, and reaches ShareActivity
 * through openShare, which follows the share button on the workout's Activities row. The tests
 * then check four things: the overlay image request the screen sends, a background taken from a
 * gallery file or downloaded from a local HTTP server, the image handed to the system chooser, and
 * the title field's line limit. AppHarness.settle and waitFor give the screen's background work
 * time to finish before each assertion.
 */
package com.obsatro.mysports.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.obsatro.ble.util.PathUtil;
import com.obsatro.mysports.MySportsApplication;
import com.obsatro.mysports.R;
import com.obsatro.mysports.WatchSession;
import com.obsatro.stubs.AppHarness;
import com.obsatro.stubs.web.WebServiceStandIn;
import com.obsatro.stubs.watch.ShadowWatchDevice;
import com.obsatro.stubs.watch.ShadowWatchGatt;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static com.obsatro.mysports.WatchSession.EMAIL;
import static com.obsatro.mysports.WatchSession.workout;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class, shadows = {ShadowWatchGatt.class, ShadowWatchDevice.class})
public class ShareActivityTest {

    @Test
    public void aWorkoutIsSharedOnAGalleryPictureWithItsGpsTrace() throws Exception {
        WatchSession band = WatchSession.band();
        int id = band.web.addWorkout(EMAIL, "{\"activity_type_id_tt\":0,\"start_datetime\":\"2024-03-10T08:00:00+0000\","
                + "\"aggregates\":{\"distance_total\":5000,\"active_time_total\":1500},"
                + "\"track\":[[52.0,4.0],[52.01,4.02],[52.02,4.0]]}", null);
        ShareActivity share = openShare(band);
        ImageView trace = share.findViewById(R.id.overlay_image);
        // The trace drawable is set only after the overlay image has been fetched, so the test
        // waits up to 10 seconds before reading the request log.
        AppHarness.waitFor(() -> trace.getDrawable() != null, 10000);
        // The first request to the workout's image path carries the width, colour and line
        // thickness the screen asks for as query parameters.
        WebServiceStandIn.Received overlay = band.web.received("/service/activity/" + id + "/image").get(0);
        assertEquals("256", overlay.query.get("width"));
        assertEquals("FFFFFF", overlay.query.get("colour"));
        assertEquals("6", overlay.query.get("thickness"));

        File picture = new File(Environment.getExternalStorageDirectory(), "beach.png");
        // A blank 300 by 200 PNG in external storage serves as the gallery pick; only the change
        // of drawable is checked below, not its pixels.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        share.findViewById(R.id.open_camera_button).performClick();
        // The camera button starts a chooser for a result, and the intent inside its EXTRA_INTENT
        // is the GET_CONTENT request checked next.
        ShadowActivity.IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ImageView photo = share.findViewById(R.id.background_image);
        // The drawable is kept before the result arrives so the assertion below can prove, by
        // identity, that it was replaced.
        Drawable before = photo.getDrawable();
        // Returning the result against the chooser's own intent routes the file URI to the screen
        // as the answer to that request.
        shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHarness.settle(200);
        assertNotSame(before, photo.getDrawable());

        share.findViewById(R.id.btn_social_share).performClick();
        // Sharing composes the image and then starts a chooser; 500 ms of settling lets that
        // finish before the started activity is read.
        AppHarness.settle(500);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent send = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        // The streamed URI must name an existing, non-empty file; a missing file reports length 0,
        // so this check fails for it too.
        assertTrue(new File(image.getPath()).length() > 0);
    }

    @Test
    public void aPictureOpenedFromAWebAddressIsDownloadedAsTheBackground() throws Exception {
        WatchSession band = WatchSession.band();
        band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        ShareActivity share = openShare(band);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to this path is answered with status 200, the exact PNG length and the PNG
        // bytes.
        server.createContext("/beach.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The server is stopped in finally, even when an assertion fails, so it does not stay
        // bound after the test.
        try {
            share.findViewById(R.id.open_camera_button).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(share).getNextStartedActivityForResult();
            ImageView photo = share.findViewById(R.id.background_image);
            Drawable before = photo.getDrawable();
            Uri url = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/beach.png");
            shadowOf(share).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(url));
            AppHarness.settle(200);
            // The downloaded bytes must reach tmpBackgroundImage.png in the share path unchanged,
            // compared byte for byte with what the server sent.
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(PathUtil.getSharePath(), "tmpBackgroundImage.png").toPath()));
            assertNotSame(before, photo.getDrawable());
        } finally {
            server.stop(0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutAPhotoTheWorkoutIsSharedOnTheSharingBackground() throws Exception {
        WatchSession band = WatchSession.band();
        band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        ShareActivity share = openShare(band);

        share.findViewById(R.id.btn_social_share).performClick();
        AppHarness.settle(500);
        // The first started activity is the chooser; the send intent inside it carries the stream
        // of the shared image.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared file is read back as an image; the sampled point (10, 200) needs it to be at
        // least 11 pixels wide and 201 high.
        BufferedImage image = ImageIO.read(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertEquals(0xFF37474F, image.getRGB(10, 200)); // sharing_background.png's one colour
    }

    @Test
    public void aTitleOfMoreThanThreeLinesPastedIntoTheEmptyTitleIsUndone() {
        WatchSession band = WatchSession.band();
        band.web.addWorkout(EMAIL, workout(0, "2024-03-10T08:00:00+0000", 5000, 1800), null);
        EditText title = openShare(band).findViewById(R.id.top_text);
        // Four lines appended at once to the empty title are refused as a whole, leaving it empty
        // rather than cut down to three lines.
        title.getText().append("Sunday\nlong\nrun\nalong the beach");
        assertEquals("", title.getText().toString());
    }

    /** Opens the share screen from the share button of the workout's row on the Activities page. */
    private static ShareActivity openShare(WatchSession band) {
        band.openHome();
        // The list must reach three rows before the row at position 2 is swiped open to expose its
        // share button.
        AppHarness.waitFor(() -> band.activities().getAdapter().getItemCount() == 3, 10000);
        band.swipeOpen(2).findViewById(R.id.share_button).performClick();
        Intent open = shadowOf(band.app).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from the very intent the button started, so it receives whatever
        // extras name the workout.
        return Robolectric.buildActivity(ShareActivity.class, open).setup().get();
    }
}
