package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import activesync.contacts.Contact;
import activesync.contacts.PhoneEntry;
import app.mail.activesync.Attachment;
import app.mail.activesync.Message2;
import app.util.Base64Strings;
import app.util.ItemCategory;
import app.util.SyncAction;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.MemberListViewer;
import net.velrirel.framework.codes.ContactField;
import net.velrirel.framework.controls.ShapeLayout;
import net.velrirel.framework.controls.TitleSpinnerHorizontal;
import net.velrirel.framework.eboard.controls.FileMultiTransferProgressControl;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.ResultXmlWriter;
import net.velrirel.framework.withnote.cells.FeedItem;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** A bulletin on the server opens in BaseContentActivity: its bookmark, subscribe, share, mail, download, edit and delete actions. */
@RunWith(RobolectricTestRunner.class)
public class BaseContentActivityTest {
    /** The grey bookmark icon, the value the code pins. */
    private static final int NOT_BOOKMARKED = 2131231128;

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static BaseContentActivity open(GlobalVelrirel app, String id) throws InterruptedException {
        Intent intent = new Intent(app, BaseContentActivity.class).putExtra("ID", id).putExtra("Inbox", "5:1")
                .putExtra("IndexPage", 4);
        BaseContentActivity activity = Robolectric.buildActivity(BaseContentActivity.class, intent).setup().get();
        TextView subject = activity.findViewById(R.id.subject);
        until(() -> "Spring concert".equals(subject.getText().toString()));
        assertEquals("Spring concert", subject.getText().toString());
        return activity;
    }

    /** Signs ann in on a fresh server stand-in and posts her bulletin to group 5:1; returns its id. */
    private static String postNote(GlobalVelrirel app) throws Exception {
        return postNote(app, "ann@example.com");
    }

    /** The same, the bulletin posted by poster (a member registered here when not ann). */
    private static String postNote(GlobalVelrirel app, String poster) throws Exception {
        app.GetStorageSetting();
        String url = TestServer.start(app);
        TestServer.signIn(app, url, "ann@example.com", "secret");
        if (!poster.equals("ann@example.com")) TestServer.register(url, poster, "secret");

        Message2 note = new Message2();
        // in Base64, as the editor sends them
        note.subject = Base64Strings.encodeBase64NoWrap("Spring concert");
        note.sender.emailAddress = poster;
        note.body.content = Base64Strings.encodeBase64("See you there");
        note.category = "uid-spring";
        Replies replies = new Replies();
        ResultXmlWriter post = new ResultXmlWriter(replies);
        post.SetConnectPoint(url, null, poster, "secret", "WithNote");
        post.SetClass(ItemCategory.DEFAULT);
        post.SetCollectionId("5:1");
        post.RequestRecord(post.GetConnectUrl("Sync"), "POST", post.SendRecord(note, "Add"), SyncAction.SYNC_CREATE);
        List<Message2> sent = replies.await(post).records();
        return sent.get(0).m_key.serverId;
    }

    @Test
    public void bookmarkIsKeptOnTheServer() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        markIsKept(app, postNote(app), R.id.bookmark_icon, NOT_BOOKMARKED, R.drawable.ic_bookmark_border_blue);
    }

    /** Taps the note's mark icon, which turns from unmarked to marked, and finds it marked on reopening. */
    private static void markIsKept(GlobalVelrirel app, String id, int icon, int unmarked, int marked) throws Exception {
        ShapeLayout mark = open(app, id).findViewById(icon);
        assertEquals(unmarked, mark.getImageResource());
        mark.performClick();
        until(() -> mark.getImageResource() != unmarked);
        assertEquals(marked, mark.getImageResource());

        ShapeLayout again = open(app, id).findViewById(icon);
        assertEquals(marked, again.getImageResource());
    }

    /** The screen closes with a delete result only once the server answers the delete with status 1. */
    @Test
    public void deleteFromTheMenuRemovesTheNoteAndCloses() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String id = postNote(app);

        BaseContentActivity activity = open(app, id);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(id, result.getStringExtra("ID"));
        assertEquals(SyncAction.SYNC_DELETE.ordinal(), result.getIntExtra("SyncType", -1));
    }

    /** Another member's note: the reader icon subscribes (Estimate Type 3), and the mark is there on reopening. */
    @Test
    public void subscribeIsKeptOnTheServer() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        markIsKept(app, postNote(app, "bob@example.com"), R.id.readers_icon, R.drawable.ic_readers_border_gray, R.drawable.ic_readers_border_blue);
    }

    /** Share offers the note's subject and player link to a chooser. */
    @Test
    public void shareOffersTheLinkToAChooser() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String id = postNote(app);

        BaseContentActivity activity = open(app, id);
        activity.findViewById(R.id.share_icon).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Spring concert", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(app.m_szUrl + "/Embed/CanvasPlayer?filename=Bulletin/0/"));
        assertTrue(link, link.endsWith("/" + id + "/uid-spring"));
    }

    /** Mail: the members picked in the member list get a mail with the note's subject, text and link. */
    @Test
    public void mailGoesToThePickedMembers() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String id = postNote(app);

        BaseContentActivity activity = open(app, id);
        activity.findViewById(R.id.friends_icon).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberListViewer.class.getName(), pick.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(pick, 0));
        // the member list hands the checked members back as it does (RecipientAdd), in its search reply's form
        Contact bob = new Contact();
        bob.fullName = "Bob";
        bob.emails.add(new PhoneEntry());
        bob.emails.get(0).value = "bob@example.com";
        ArrayList<Contact> picked = new ArrayList<>(List.of(bob));
        CommonVariables.RestDataSync.SetObject(ContactField.ATTENDEE, SyncAction.SYNC_COPY, picked);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, send.getAction());
        assertEquals("mailto:\"Bob\"<bob@example.com>", Uri.decode(send.getData().toString()));
        assertEquals("Spring concert", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("See you there\r\n\r\n" + app.m_szUrl + "/Embed/CanvasPlayer"));
    }

    /** A file the system chooser gives as a content link goes out with a comment under its own name, with its bytes. */
    @Test
    public void chosenContentFileGoesOutWithItsNameAndBytes() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        BaseContentActivity activity = open(app, postNote(app));
        CommonVariables.setStorageDirecotory("Temporary");   // as the main screen makes it at start
        Uri picked = BulletinListFragmentTest.chosenDocument(activity);
        // an image button handed to the note's comment callback opens the system chooser
        NoteDetailFragment note = (NoteDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        note.commentCallback.selectView(new android.widget.ImageButton(activity));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        activity.findViewById(R.id.sendButton).performClick();
        android.widget.ListView comments = activity.findViewById(R.id.comment_list);
        until(() -> comments.getAdapter().getCount() > 0);

        assertEquals(1, comments.getAdapter().getCount());
        // the server holds the file's bytes under the comment's reference, named as the file
        String reference = ((MailMessage) ((FeedItem) comments.getAdapter().getItem(0)).getTag()).Attachments.get(0).fileReference;
        assertTrue(reference, reference.endsWith("/report.pdf"));
        assertEquals("%PDF-1.4", BulletinListFragmentTest.storedFile(app, reference));
    }

    /** Ann's drawing note D1, sent as the editor's publish step sends it (upload, then the record); returns its id. */
    private static String publishDrawing(GlobalVelrirel app) throws Exception {
        app.GetStorageSetting();
        TestServer.signIn(app, TestServer.start(app), "ann@example.com", "secret");
        // a drawing note plays where it is shown: its sound, as the player finds it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        // the folders the main screen makes at start
        app.prepareStorage();
        for (String folder : new String[] {"Temporary", "Outbox", "Drawing"}) CommonVariables.setStorageDirecotory(folder);
        File pad = new File(GlobalVelrirel.getStorageFilename("Temporary/D1.pad"));
        DrawingFile drawing = new DrawingFile(pad.getParent(), app);
        drawing.addPage(new PageDraw());
        drawing.saveWithInfo(pad.getPath(), null, "ann@example.com", 0, 800, 600, "D1");

        Message2 note = new Message2();
        note.subject = Base64Strings.encodeBase64NoWrap("Spring concert");
        note.body.content = Base64Strings.encodeBase64("See you there");
        note.sender.emailAddress = "ann@example.com";
        note.category = "D1";
        note.lectureType = 3;
        Files.write(new File(pad.getParent(), "D1.jpg").toPath(), new byte[300]);
        for (String name : new String[] {"D1.pad", "D1.jpg"}) {
            Attachment file = new Attachment();
            file.displayName = name;
            file.contentId = pad.getParent();
            file.fileReference = app.getString(R.string.VIRTUAL_MYFOLDER_TEMPORARY_PATH) + "/" + name;
            file.estimatedSize = new File(pad.getParent(), name).length();
            note.attachments.add(file);
        }
        Replies sent = new Replies();
        FileMultiTransferProgressControl transfer = new FileMultiTransferProgressControl(app);
        transfer.setCallbackMenuHandler(sent);
        transfer.sendBulletin(note, note.lectureType);
        until(() -> !sent.messages.isEmpty());
        assertEquals(1, sent.messages.get(0).arg1);
        return note.m_key.serverId;
    }

    /** Download fetches the drawing from RestStorage into Drawing/ and opens it on the drawing board. */
    @Test
    public void downloadFetchesTheDrawingAndOpensTheBoard() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String id = publishDrawing(app);
        // as on another device: no local copy
        File pad = new File(GlobalVelrirel.getStorageFilename("Drawing/D1.pad"));
        assertTrue(!pad.exists());

        BaseContentActivity activity = open(app, id);
        // transfers run one round at a time, so the board must wait for the picture's download
        List<Runnable> transfers = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(transfers::add);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_content_download));
        until(() -> {
            List<Runnable> round = new ArrayList<>(transfers);
            transfers.clear();
            round.forEach(Runnable::run);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        assertTrue(pad.exists());
        // its picture, downloaded beside it, goes to the outbox under the name the code gives it
        assertEquals(300, new File(GlobalVelrirel.getStorageFilename("Outbox/vnote.D1.jpg")).length());
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawingBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(pad.getPath(), board.getStringExtra("Filename"));
        assertEquals("D1", board.getStringExtra("UID"));
    }

    /** Edit opens the editor on the note; a changed subject, published, is what the server then holds. */
    @Test
    public void editChangesTheNoteOnTheServer() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        String id = publishDrawing(app);

        BaseContentActivity activity = open(app, id);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_content_update));
        IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CloudboardContentEditor.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(id, edit.intent.getStringExtra("ID"));
        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class, edit.intent).setup().get();
        EditText subject = editor.findViewById(R.id.subject_text);
        assertEquals("Spring concert", subject.getText().toString());

        subject.setText("Autumn fair");
        editor.onOptionsItemSelected(new RoboMenuItem(10));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CloudboardContentEditorTest.settle(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent reopen = new Intent(app, BaseContentActivity.class).putExtra("ID", id).putExtra("Inbox", "5:1");
        TextView shown = Robolectric.buildActivity(BaseContentActivity.class, reopen).setup().get().findViewById(R.id.subject);
        until(() -> "Autumn fair".equals(shown.getText().toString()));
        assertEquals("Autumn fair", shown.getText().toString());
    }

    /** Edit with only the category changed (position 2, "Question", code 2): that change is sent too. */
    @Test
    public void editOfTheCategoryAloneIsSent() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        BaseContentActivity activity = open(app, publishDrawing(app));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_content_update));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class, edit).setup().get();

        ((TitleSpinnerHorizontal) editor.findViewById(R.id.category_spinner)).setPosition(2);
        editor.onOptionsItemSelected(new RoboMenuItem(10));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null && !editor.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CloudboardContentEditorTest.settle(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(2, CloudboardContentEditorTest.published(app.m_szRestUrl).get(0).categoryId);
    }

    /** The menu's update entry shows the note in the share dialog's edit form. */
    @Test
    public void updateShowsTheNoteInTheShareDialog() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        BaseContentActivity activity = open(app, postNote(app));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_update));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Spring concert", ((EditText) dialog.findViewById(R.id.subject_text)).getText().toString());
        assertEquals("See you there", ((EditText) dialog.findViewById(R.id.content_edit)).getText().toString());
    }
}
