package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.auth.ServiceRecord;
import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;
import app.file.BasicCredentials;
import app.util.Base64Codec;
import app.util.Base64Strings;
import com.android.providers.media.MediaProvider;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.activity.PhotoPickerActivity;
import net.velrirel.framework.activity.PhotoPickerActivityTest;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.framework.controls.tagsedittext.TagsEditText;
import net.velrirel.framework.sync.ThumbnailLoader;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A bulletin written in the editor, with a picture page, is uploaded and stored on the server. */
@RunWith(RobolectricTestRunner.class)
public class CloudboardContentEditorTest {
    private String url;

    @Before
    public void setUp() throws Exception {
        url = TestServer.start(RuntimeEnvironment.getApplication());
        TestServer.signIn(RuntimeEnvironment.getApplication(), url, "ann@example.com", "secret");
    }

    static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Writes a bulletin as the user does, up to the publish step; with pickDrawing, on a local drawing. */
    private CloudboardContentEditor write(boolean pickDrawing) throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        // the folders the main screen makes at start
        app.prepareStorage();
        for (String folder : new String[] {"Temporary", "Outbox", "Drawing", "Thumbnail"})
            CommonVariables.setStorageDirecotory(folder);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        // a local drawing with its sound, as the drawing board saves it
        File mp3 = new File(GlobalVelrirel.getStorageFilename("Temporary/note.mp3"));
        Files.write(mp3.toPath(), new byte[2000]);
        DrawingFile drawing = new DrawingFile(GlobalVelrirel.getStorageFilename("Temporary"), app);
        drawing.addPage(new PageDraw());
        drawing.saveWithInfo(GlobalVelrirel.getStorageFilename("Drawing/D1.pad"), mp3.getPath(), "ann@example.com", 0, 800, 600, "D1");

        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class).setup().get();
        ((EditText) editor.findViewById(R.id.subject_text)).setText("Spring concert");
        ((EditText) editor.findViewById(R.id.content_edit)).setText("See you there");
        if (!pickDrawing) return editor;
        // the menu icon's selector: "presentation" opens the local drawings, which return the UID
        editor.findViewById(R.id.menu_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(LocalDrawingActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("UID", "D1"));

        return editor;
    }

    @Test
    public void publishedBulletinIsStoredOnTheServer() throws Exception {
        CloudboardContentEditor editor = write(true);
        // category from the CodeTable xml (position 2 is "Question", code 2) and one tag
        ((TitleSpinnerHorizontal) editor.findViewById(R.id.category_spinner)).setPosition(2);
        ((TagsEditText) editor.findViewById(R.id.tagsEditText)).addTag("music");
        editor.onOptionsItemSelected(new RoboMenuItem(10));
        settle(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        List<Message2> listed = published(url);
        assertEquals(1, listed.size());
        // subject and body travel in Base64, as the readers decode them
        assertEquals("Spring concert", Base64Strings.decodeBase64(listed.get(0).subject));
        assertEquals("See you there", Base64Strings.decodeBase64(listed.get(0).body.content));
        assertEquals(2, listed.get(0).attachments.size());
        assertEquals(2, listed.get(0).categoryId);
        assertEquals(1, listed.get(0).tags.size());
        assertEquals("music", Base64Strings.decodeBase64(listed.get(0).tags.get(0).value));
    }

    @Test
    public void galleryPhotoIsPublishedWithTheBulletin() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File photo = PhotoPickerActivityTest.photo(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg"), true);
        CloudboardContentEditor editor = write(false);
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the more icon's selector: "picture" opens the photo picker, whose checked paths come back
        editor.findViewById(R.id.edit_more_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(6, shadowOf(editor).getNextStartedActivityForResult().requestCode);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        PhotoPickerActivityTest.listed(picker);
        shadowOf((GridView) picker.findViewById(R.id.grid_view)).performItemClick(0);
        picker.onOptionsItemSelected(new RoboMenuItem(18));
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        editor.onOptionsItemSelected(new RoboMenuItem(10));
        settle(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        List<Message2> listed = published(url);
        assertEquals(1, listed.size());
        // the stand-in holds the photo itself among the bulletin's attachments
        byte[] bytes = Files.readAllBytes(photo.toPath());
        int held = 0;
        for (Attachment attachment : listed.get(0).attachments)
            if (Arrays.equals(bytes, new URL(String.format("%s/RestStorage/VirtualDownload?filename=%s&Basic=%s", url,
                    Base64Codec.encode(attachment.fileReference.getBytes()), new BasicCredentials().encode("ann@example.com", "secret")))
                    .openStream().readAllBytes())) held++;
        assertEquals(1, held);
    }

    @Test
    public void pastedLinkIsCrawledAndLeavesTheTextAsWritten() throws Exception {
        // the linked page, served on loopback
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger visits = new AtomicInteger();
        site.createContext("/concert", exchange -> {
            byte[] page = ("<html><head><title>Concert</title><meta property=\"og:description\" content=\"In the park\">"
                    + "<meta property=\"og:image\" content=\"/poster.png\"></head></html>").getBytes();
            visits.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        String link = "http://127.0.0.1:" + site.getAddress().getPort() + "/concert";
        try {
            CloudboardContentEditor editor = write(false);
            // the user pastes the link at the end of the body
            ((ClipboardManager) editor.getSystemService(Activity.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", link));
            EditText body = editor.findViewById(R.id.content_edit);
            body.setSelection(body.length());
            body.onTextContextMenuItem(android.R.id.paste);
            ProgressBar progress = editor.findViewById(R.id.content_progress);
            // the crawl shows the progress until the page is read
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, visits.get());
            assertEquals(View.INVISIBLE, progress.getVisibility());

            // a plain link (no YouTube share) keeps subject and body as written and adds no preview
            editor.onOptionsItemSelected(new RoboMenuItem(10));
            settle(editor);
            Message2 record = published(url).get(0);
            assertEquals("Spring concert", Base64Strings.decodeBase64(record.subject));
            assertEquals("See you there" + link, Base64Strings.decodeBase64(record.body.content));
            assertNull(record.preview);
        } finally {
            site.stop(0);
        }
    }

    /** The bulletins the server at url lists for ann. */
    static List<Message2> published(String url) throws InterruptedException {
        Replies replies = new Replies();
        ThumbnailLoader loader = new ThumbnailLoader(replies);
        loader.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
        loader.SetClassString("Mailbox");
        loader.SetCollectionId("ann@example.com");
        loader.PostSearch(loader.GetConnectUrl("Search"), 0, "", false);
        return replies.await(loader).records();
    }

    @Test
    public void failedPublishKeepsTheEditorOpen() throws Exception {
        CloudboardContentEditor editor = write(true);
        // the server is gone: the app's RestUrl points at a closed loopback port
        String dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort();
        }
        CommonVariables app = (CommonVariables) editor.getApplicationContext();
        app.setRestMasterUrl(dead);
        app.authRecord.configure(dead, null, null, null);
        for (ServiceRecord service : app.authRecord.getServices()) service.restUrl = dead;

        // the publish drawer's button asks the editor to send
        editor.findViewById(R.id.publish_icon).performClick();
        for (int i = 0; i < 200 && !editor.getString(R.string.REGISTER_MAILSEND_FAILED).equals(message()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(editor.getString(R.string.REGISTER_MAILSEND_FAILED), message());
        assertTrue(!editor.isFinishing());
    }

    private static String message() {
        CharSequence text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
        return text == null ? null : text.toString();
    }
}
