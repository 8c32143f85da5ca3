package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.activity.PathFindViewer;
import net.velrirel.framework.crop.CropImageActivity;
import net.velrirel.framework.items.TextItem;
import net.velrirel.framework.sync.UrlBuilder;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import restsyncware.TestServer;

/** The editor's camera, PDF and crop attachments reach the server when the bulletin is published. */
@RunWith(RobolectricTestRunner.class)
public class CloudboardAttachmentTest {
    private GlobalVelrirel app;
    private String url;

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        url = TestServer.start(app);
        TestServer.signIn(app, url, "ann@example.com", "secret");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.prepareStorage();
        for (String folder : new String[] {"Temporary", "Outbox", "Drawing", "Thumbnail"})
            CommonVariables.setStorageDirecotory(folder);
        // the player's MediaPlayer, idle with no sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
    }

    /** FileProvider keeps its roots for the process, but each test has its own storage folders. */
    @After
    public void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A new bulletin with subject and body; the "more" icon's selector picks item; returns the started intent. */
    private static Intent choose(CloudboardContentEditor editor, int item) {
        ((EditText) editor.findViewById(R.id.subject_text)).setText("Trip");
        ((EditText) editor.findViewById(R.id.content_edit)).setText("Pictures of the trip");
        editor.findViewById(R.id.edit_more_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    /** The selector's camera choice; the camera app writes a 640 x 400 JPEG to the FileProvider Uri it is given. */
    private Intent takePhoto(CloudboardContentEditor editor) throws Exception {
        Intent camera = choose(editor, 3);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.velrirel.story.recorder.camera", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        return camera;
    }

    /** Publishes through the menu and returns the one record the server lists. */
    private Message2 publish(CloudboardContentEditor editor) throws Exception {
        editor.onOptionsItemSelected(new RoboMenuItem(10));
        CloudboardContentEditorTest.settle(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<Message2> listed = CloudboardContentEditorTest.published(url);
        assertEquals(1, listed.size());
        return listed.get(0);
    }

    /** The first page of the record's drawing, downloaded back from RestStorage and read as the players read it. */
    private PageDraw uploadedPage(Message2 record) throws Exception {
        File pad = new File(app.getCacheDir(), "uploaded.pad");
        for (Attachment a : record.attachments)
            if (a.displayName.endsWith(".pad"))
                try (InputStream in = new URL(UrlBuilder.getDownloadUrl(a.fileReference, app, "WithNote", false)).openStream()) {
                    Files.write(pad.toPath(), in.readAllBytes());
                }
        DrawingFile drawing = new DrawingFile(app.getCacheDir().getPath(), app);
        assertTrue(drawing.loadFile(pad.getPath(), true));
        assertEquals(1, drawing.getPageCount());
        return drawing.getPage(0);
    }

    @Test
    public void cameraPhotoIsUploaded() throws Exception {
        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class).setup().get();
        Intent camera = takePhoto(editor);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);

        PageDraw page = uploadedPage(publish(editor));
        assertEquals(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).getName(), page.fileName);
        // the page carries the photo, as a thumbnail of at most 512 pixels
        assertEquals(512, page.getBackgroundImage().getWidth());
        assertEquals(320, page.getBackgroundImage().getHeight());
    }

    /** Stands in for the platform's PDF engine, which Robolectric lacks: one 300 x 200 point page. */
    @Implements(PdfRenderer.class)
    public static class OnePagePdf {
        @RealObject private PdfRenderer renderer;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) {}

        @Implementation
        protected int getPageCount() {
            return 1;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {}
    }

    @Implements(PdfRenderer.Page.class)
    public static class PdfPage {
        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {}

        @Implementation
        protected int getWidth() {
            return 300;
        }

        @Implementation
        protected int getHeight() {
            return 200;
        }

        @Implementation
        protected void render(Bitmap destination, android.graphics.Rect clip, android.graphics.Matrix transform, int mode) {}

        @Implementation
        protected void close() {}
    }

    /** The selector's PDF choice: the user taps trip.pdf in the file browser, and the editor gets it. */
    private static void attachPdf(CloudboardContentEditor editor) {
        Intent find = choose(editor, 1);
        assertEquals("pdf", find.getStringExtra("Extention"));
        // the file browser lists the storage root after 100 ms; the user taps the PDF
        PathFindViewer viewer = Robolectric.buildActivity(PathFindViewer.class, find).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView list = viewer.findViewById(WithNoteResourceIds.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object row = ((TextItem) list.getItemAtPosition(i)).getTag();
            if ("trip.pdf".equals(((app.mail.activesync.attachment.Attachment) row).contentId))
                list.performItemClick(null, i, i);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(editor).receiveResult(find, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
    }

    @Test
    @Config(shadows = {OnePagePdf.class, PdfPage.class})
    public void pdfPageIsUploaded() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "trip.pdf").toPath(), "%PDF-1.4\n".getBytes());
        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class).setup().get();
        // the pages render on the calling thread and arrive through the player's handler
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        attachPdf(editor);
        shadowOf(Looper.getMainLooper()).idle();

        PageDraw page = uploadedPage(publish(editor));
        assertEquals(512, page.getBackgroundImage().getWidth());
        assertEquals(341, page.getBackgroundImage().getHeight());
    }

    /** Stands in for the platform's PDF engine refusing the file, as it does a corrupt or password-protected one. */
    @Implements(PdfRenderer.class)
    public static class RefusedPdf {
        static Exception refusal;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws Exception {
            throw refusal;
        }
    }

    /** Attaches a trip.pdf that the PDF engine refuses with refusal, rendered on a worker thread as on a device; returns the toast then shown. */
    private String refusedPdfToast(Exception refusal) throws Exception {
        RefusedPdf.refusal = refusal;
        Files.write(new File(Environment.getExternalStorageDirectory(), "trip.pdf").toPath(), "not a PDF".getBytes());
        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class).setup().get();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        attachPdf(editor);
        worker.shutdown();
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    @Config(shadows = RefusedPdf.class)
    public void corruptPdfShowsError() throws Exception {
        assertEquals("Error! file not in PDF format or corrupted",
                refusedPdfToast(new IOException("file not in PDF format or corrupted")));
    }

    @Test
    @Config(shadows = RefusedPdf.class)
    public void passwordPdfShowsError() throws Exception {
        assertEquals("Error! password required or incorrect password",
                refusedPdfToast(new SecurityException("password required or incorrect password")));
    }

    @Test
    public void croppedPhotoIsUploaded() throws Exception {
        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class).setup().get();
        Intent camera = takePhoto(editor);
        // nothing in the editor sets bCaptureCrop: set it as a crop request would, so the photo goes to cropping
        Field crop = CloudboardContentEditor.class.getDeclaredField("bCaptureCrop");
        crop.setAccessible(true);
        crop.setBoolean(editor, true);
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);

        Intent cropping = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), cropping.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        shadowOf(cropper).clickMenuItem(R.id.save);
        shadowOf(editor).receiveResult(cropping, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // the centred 400 x 400 square of the photo, as a 512 pixel thumbnail
        PageDraw page = uploadedPage(publish(editor));
        assertEquals(512, page.getBackgroundImage().getWidth());
        assertEquals(512, page.getBackgroundImage().getHeight());
    }
}
