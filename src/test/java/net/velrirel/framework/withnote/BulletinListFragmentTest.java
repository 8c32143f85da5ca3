package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.mail.activesync.Message2;
import app.util.Base64Codec;
import app.util.RestSyncClient;
import app.util.SyncAction;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupContentsActivity;
import net.velrirel.framework.controls.CommentSimpleEditorControl;
import net.velrirel.framework.controls.ShapeLayout;
import net.velrirel.framework.items.EditableItem;
import net.velrirel.framework.items.NavigateItem;
import net.velrirel.framework.poll.PollEditor;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.MessageSync;
import net.velrirel.framework.withnote.cells.BulletinItem;
import net.velrirel.framework.withnote.cells.FeedItem;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.framework.eboard.controls.DrawingContentPlayerControl;
import net.velrirel.eboard.PageDraw;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import restsyncware.TestServer;

/**
 * A bulletin posted to a workgroup is listed in the group's contents and opens in the viewer: its
 * note plays, it takes comments (also with a picture), likes, edits and deletion; the list's pull
 * fetches what was posted meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class BulletinListFragmentTest {

    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Publishes a bulletin to group 7 as its contents screen's create button does: the editor
     * with a local drawing (one page, two seconds of sound), a subject and a body.
     */
    static void publish(String subject, String body) throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        for (String folder : new String[] {"Temporary", "Outbox", "Drawing", "Thumbnail"})
            CommonVariables.setStorageDirecotory(folder);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.doSetDataSource(DataSource.toDataSource("idle"));
            sounds.add(shadow);
        });
        File mp3 = new File(GlobalVelrirel.getStorageFilename("Drawing/D1.mp3"));
        Files.write(mp3.toPath(), new byte[2000]);
        DrawingFile drawing = new DrawingFile(GlobalVelrirel.getStorageFilename("Temporary"), app);
        drawing.addPage(new PageDraw());
        drawing.saveWithInfo(GlobalVelrirel.getStorageFilename("Drawing/D1.pad"), mp3.getPath(), "ann@example.com", 0, 800, 600, "D1");

        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class,
                new Intent(app, CloudboardContentEditor.class).putExtra("Inbox", "7")).setup().get();
        ((EditText) editor.findViewById(R.id.subject_text)).setText(subject);
        ((EditText) editor.findViewById(R.id.content_edit)).setText(body);
        editor.findViewById(R.id.menu_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("UID", "D1"));
        editor.onOptionsItemSelected(new RoboMenuItem(10));
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(editor.isFinishing());
    }

    private WorkgroupContentsActivity group;
    private static final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    /** Posts a bulletin to group 7 and shows the group's contents; returns their bulletin list. */
    private ListView list() throws Exception {
        return list(true);
    }

    private ListView list(boolean posted) throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        app.prepareStorage();   // as the start screen does
        app.GetStorageSetting();
        app.syncCheck = true;
        TestServer.signIn(app, TestServer.start(app), "ann@example.com", "secret");

        if (posted) publish("Field trip", "Bring boots");

        group = Robolectric.buildActivity(WorkgroupContentsActivity.class,
                new Intent(app, WorkgroupContentsActivity.class).putExtra("ID", "7")).setup().visible().get();
        settle();
        return (ListView) group.findViewById(R.id.list);
    }

    /** Opens the listed bulletin as a tap does. */
    private BulletinContentViewer open() throws Exception {
        return open(list());
    }

    private BulletinContentViewer open(ListView list) throws Exception {
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(group).getNextStartedActivity();
        assertEquals(BulletinContentViewer.class.getName(), open.getComponent().getClassName());

        BulletinContentViewer viewer = Robolectric.buildActivity(BulletinContentViewer.class, open).setup().visible().get();
        settle();
        return viewer;
    }

    /** The user's pull down on the screen, from the top of the group's page. */
    private void pull() throws Exception {
        int[] page = new int[2];
        group.findViewById(R.id.pager).getLocationInWindow(page);
        group.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, page[1] + 10, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, page[1] + 300, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 100, page[1] + 300, 0));
        settle();
    }

    private static String subject(ListView list, int row) {
        return ((Message2) ((BulletinItem) list.getAdapter().getItem(row)).getTag()).subject;
    }

    @Test
    public void groupBulletinOpensAndTakesAComment() throws Exception {
        BulletinContentViewer viewer = open();
        assertEquals("Bring boots", ((TextView) viewer.findViewById(R.id.content_edit)).getText().toString());

        ((CommentSimpleEditorControl) viewer.findViewById(R.id.editor)).setContent("See you at nine");
        viewer.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(1, ((ListView) viewer.findViewById(R.id.comment_list)).getAdapter().getCount());
    }

    /** A comment that fails to go out after an earlier one was sent stays in the editor, and the failure is shown. */
    @Test
    public void commentThatFailsAfterASentOneStaysInTheEditor() throws Exception {
        BulletinContentViewer viewer = open();
        CommentSimpleEditorControl editor = viewer.findViewById(R.id.editor);
        editor.setContent("See you at nine");
        viewer.findViewById(R.id.sendButton).performClick();
        settle();
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        // the server can no longer be reached
        ((GlobalVelrirel) viewer.getApplication()).getAuthRecord().resolveService("WithNote", 0).restUrl = "http://127.0.0.1:" + closed.getLocalPort();
        editor.setContent("Running late");
        viewer.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals("Running late", editor.getText());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The author's long press on their own comment, confirmed, deletes it, also from the bulletin reopened. */
    @Test
    public void authorsLongPressDeletesTheirComment() throws Exception {
        BulletinContentViewer viewer = open();
        ((CommentSimpleEditorControl) viewer.findViewById(R.id.editor)).setContent("See you at nine");
        viewer.findViewById(R.id.sendButton).performClick();
        settle();
        ListView comments = viewer.findViewById(R.id.comment_list);
        comments.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, comments(viewer));
        // reopened, the bulletin does not list it again
        BulletinContentViewer again = Robolectric.buildActivity(BulletinContentViewer.class, viewer.getIntent()).setup().visible().get();
        settle();
        assertEquals(0, comments(again));
    }

    /** A sticker the keyboard puts into the comment editor is attached to the comment as a picture, and the viewer stays open. */
    @Test
    public void keyboardStickerGoesOutWithTheComment() throws Exception {
        BulletinContentViewer viewer = open();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri sticker = Uri.parse("content://com.example.keyboard/sticker.png");
        shadowOf(viewer.getContentResolver()).registerInputStream(sticker, new java.io.ByteArrayInputStream(png.toByteArray()));
        EditText text = ((CommentSimpleEditorControl) viewer.findViewById(R.id.editor)).getEditText();
        android.view.inputmethod.EditorInfo info = new android.view.inputmethod.EditorInfo();
        androidx.core.view.inputmethod.InputConnectionCompat.commitContent(text.onCreateInputConnection(info), info,
                new androidx.core.view.inputmethod.InputContentInfoCompat(sticker, new android.content.ClipDescription("sticker", new String[] {"image/png"}), null), 0, null);
        assertTrue(!viewer.isFinishing());
        viewer.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(1, comments(viewer));
        assertEquals(ItemBridge.IMAGE, ((MailMessage) ((FeedItem) ((ListView) viewer.findViewById(R.id.comment_list)).getAdapter().getItem(0)).getTag()).nMessageType);
    }

    private static int comments(Activity viewer) {
        return ((ListView) viewer.findViewById(R.id.comment_list)).getAdapter().getCount();
    }

    /** Reopened, the bulletin lists its comment at once from the device's cache, before the server answers, and once. */
    @Test
    public void reopenedBulletinListsItsCommentFromTheCache() throws Exception {
        BulletinContentViewer viewer = open();
        ((CommentSimpleEditorControl) viewer.findViewById(R.id.editor)).setContent("See you at nine");
        viewer.findViewById(R.id.sendButton).performClick();
        settle();

        ActivityController<BulletinContentViewer> again = Robolectric.buildActivity(BulletinContentViewer.class, viewer.getIntent()).create();
        TextView subject = (TextView) again.get().findViewById(R.id.subject);
        // the bulletin's fetch answers and is shown; the comment search that this starts has not answered yet
        for (int i = 0; i < 400 && subject.getText().length() == 0; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(25);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(1, comments(again.get()));
        again.start().resume().visible();
        settle();
        assertEquals(1, comments(again.get()));
    }

    /** A comment sent from the member's other device is listed once, though the viewer asks for comments twice as it opens. */
    @Test
    public void commentFromAnotherDeviceIsListedOnce() throws Exception {
        ListView list = list();
        comment(list, "Count me in");

        assertEquals(1, comments(open(list)));
    }

    /** Sends a comment on the listed bulletin from the member's other device. */
    private void comment(ListView list, String text) throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) group.getApplication();
        MailMessage comment = new MailMessage();
        comment.From = app.createParticipant();
        comment.szGroupID = ((Message2) ((BulletinItem) list.getAdapter().getItem(0)).getTag()).m_key.serverId;
        comment.szMessage = Base64Codec.encode(text.getBytes());
        comment.szMessageID = RestSyncClient.GetNewUID();
        TestServer.Replies replies = new TestServer.Replies();
        MessageSync sync = new MessageSync(replies);
        sync.SetConnectPoint(app.GetServiceLoginInfo("WithNote", false));
        sync.SetClassString("Comment");
        sync.SetCollectionId(comment.szGroupID);
        sync.InsertRecord(comment);
        replies.await(sync);
    }

    /** After a full page of 25 comments the viewer lists a more row; a tap on it brings the newer ones. */
    @Test
    public void moreRowBringsTheNextPageOfComments() throws Exception {
        ListView list = list();
        for (int i = 1; i <= 26; i++) comment(list, "Comment " + i);
        ListView comments = open(list).findViewById(R.id.comment_list);
        assertEquals("Comment 25", ((MailMessage) ((FeedItem) comments.getAdapter().getItem(0)).getTag()).szMessage);
        assertTrue(comments.getAdapter().getItem(25) instanceof NavigateItem);

        comments.performItemClick(null, 25, 25);
        settle();
        assertEquals("Comment 26", ((MailMessage) ((FeedItem) comments.getAdapter().getItem(0)).getTag()).szMessage);
    }

    /** Paused and resumed, the viewer handles a push broadcast once. */
    @Test
    public void resumedViewerHandlesAPushOnce() throws Exception {
        ListView list = list();
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityController<BulletinContentViewer> viewer = Robolectric.buildActivity(BulletinContentViewer.class, shadowOf(group).getNextStartedActivity()).setup().visible();
        settle();
        viewer.pause().resume();
        GlobalVelrirel app = (GlobalVelrirel) group.getApplication();
        app.talkPushCount = 3;
        app.sendBroadcast(new Intent("android.intent.action.PushMessage"));
        settle();
        assertEquals(2, app.talkPushCount);
    }

    @Test
    public void likeIsCountedAndASecondTapWithdrawsIt() throws Exception {
        BulletinContentViewer viewer = open();
        ShapeLayout like = (ShapeLayout) viewer.findViewById(R.id.like_icon);
        like.performClick();
        settle();
        assertEquals(R.drawable.icon_blue_like, like.getImageResource());
        assertEquals("1", like.getTitle());
        like.performClick();
        settle();
        assertEquals(R.drawable.icon_normal_like, like.getImageResource());
        assertEquals("", like.getTitle());
    }

    @Test
    public void deletedBulletinClosesWithItsId() throws Exception {
        BulletinContentViewer viewer = open();
        viewer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_delete));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(true, viewer.isFinishing());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(SyncAction.SYNC_DELETE.ordinal(), result.getIntExtra("SyncType", -1));
    }

    /** The comment editor's camera picture is uploaded on send; the comment carries it, also when the bulletin is reopened. */
    @Test
    public void pictureCommentIsUploadedAndListedWithIt() throws Exception {
        BulletinContentViewer viewer = open();
        // FileProvider keeps the roots of the first test's storage for the process
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.gd_attach).performClick();
        // the attach panel's second icon is the camera; its dialog's first item a picture
        ((GridView) ((ViewGroup) viewer.findViewById(R.id.horizontal_pager)).getChildAt(0)).performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File shot = new File(((CommentSimpleEditorControl) viewer.findViewById(R.id.editor)).getCaptureFilename());
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(viewer).receiveResult(camera, Activity.RESULT_OK, null);
        viewer.findViewById(R.id.sendButton).performClick();
        settle();
        assertEquals(1, ((ListView) viewer.findViewById(R.id.comment_list)).getAdapter().getCount());

        BulletinContentViewer again = Robolectric.buildActivity(BulletinContentViewer.class, viewer.getIntent()).setup().visible().get();
        settle();
        FeedItem row = (FeedItem) ((ListView) again.findViewById(R.id.comment_list)).getAdapter().getItem(0);
        MailMessage comment = (MailMessage) row.getTag();
        assertEquals(ItemBridge.IMAGE, comment.nMessageType);
        assertTrue(comment.Attachments.get(0).fileReference.endsWith("/" + shot.getName()));
        // the row's picture came down from RestStorage
        assertTrue(new File(row.syncTasker.imagePath).length() > 0);
    }

    /** A file picked in the attach panel goes out with the comment, whose row names the file. */
    @Test
    public void fileCommentIsListedWithTheFilesName() throws Exception {
        BulletinContentViewer viewer = open();
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.gd_attach).performClick();
        // the attach panel's fifth icon picks a file
        ((GridView) ((ViewGroup) viewer.findViewById(R.id.horizontal_pager)).getChildAt(0)).performItemClick(null, 4, 4);
        Intent pick = shadowOf(viewer).getNextStartedActivity();
        File report = new File(GlobalVelrirel.getStorageFilename("Temporary/report.pdf"));
        Files.write(report.toPath(), "%PDF-1.4".getBytes());
        shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        viewer.findViewById(R.id.sendButton).performClick();
        settle();

        ListView comments = viewer.findViewById(R.id.comment_list);
        assertEquals(1, comments.getAdapter().getCount());
        View row = comments.getAdapter().getView(0, null, comments);
        assertEquals("report.pdf", ((TextView) row.findViewById(R.id.image_view_text)).getText().toString());
    }

    /** A file picked after a location was picked and then passed over goes out as a file, not as that location. */
    @Test
    public void fileCommentAfterAPassedOverLocationIsNoLocation() throws Exception {
        BulletinContentViewer viewer = open();
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.gd_attach).performClick();
        // the second page's sixth icon picks a place
        ((GridView) ((ViewGroup) viewer.findViewById(R.id.horizontal_pager)).getChildAt(1)).performItemClick(null, 5, 5);
        File card = new File(GlobalVelrirel.getStorageFilename("Temporary/location.png"));
        try (FileOutputStream out = new FileOutputStream(card)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("filename", card.getPath())
                .putExtra("address", "1 Main St").putExtra("latitude", 12.5).putExtra("longitude", 45.25));
        // a file instead: the first page's fifth icon
        viewer.findViewById(R.id.gd_attach).performClick();
        ((GridView) ((ViewGroup) viewer.findViewById(R.id.horizontal_pager)).getChildAt(0)).performItemClick(null, 4, 4);
        File report = new File(GlobalVelrirel.getStorageFilename("Temporary/report.pdf"));
        Files.write(report.toPath(), "%PDF-1.4".getBytes());
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        viewer.findViewById(R.id.sendButton).performClick();
        settle();
        MailMessage comment = (MailMessage) ((FeedItem) ((ListView) viewer.findViewById(R.id.comment_list)).getAdapter().getItem(0)).getTag();
        assertEquals(ItemBridge.PDF, comment.nMessageType);
    }

    /** A file the system chooser gives as a content link goes out with the comment under its own name, with its bytes. */
    @Test
    public void chosenContentFileGoesOutWithItsNameAndBytes() throws Exception {
        BulletinContentViewer viewer = open();
        Uri picked = chosenDocument(viewer);
        // an image button handed to the viewer's comment callback opens the system chooser
        viewer.commentCallback.selectView(new android.widget.ImageButton(viewer));
        shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        viewer.findViewById(R.id.sendButton).performClick();
        settle();

        ListView comments = viewer.findViewById(R.id.comment_list);
        assertEquals(1, comments.getAdapter().getCount());
        assertEquals("report.pdf", ((TextView) comments.getAdapter().getView(0, null, comments).findViewById(R.id.image_view_text)).getText().toString());
        // the server holds the file's bytes under the comment's reference
        String reference = ((MailMessage) ((FeedItem) comments.getAdapter().getItem(0)).getTag()).Attachments.get(0).fileReference;
        assertEquals("%PDF-1.4", storedFile((GlobalVelrirel) viewer.getApplication(), reference));
    }

    /** A picked PDF behind a documents provider's content link, as the system chooser gives it. */
    static Uri chosenDocument(Context context) {
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        Uri picked = Uri.parse("content://" + Documents.AUTHORITY + "/document/42");
        shadowOf(context.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream("%PDF-1.4".getBytes()));
        return picked;
    }

    /** The text the server stand-in holds under an uploaded file's reference. */
    static String storedFile(GlobalVelrirel app, String reference) throws Exception {
        java.net.URL stored = new java.net.URL(String.format("%s/RestStorage/VirtualDownload?filename=%s&Basic=%s", app.m_szRestUrl,
                Base64Codec.encode(reference.getBytes()), new app.file.BasicCredentials().encode("ann@example.com", "secret")));
        return new String(stored.openStream().readAllBytes());
    }

    /** A documents provider, as the system chooser's links point to: it names each picked file report.pdf. */
    public static class Documents extends android.content.ContentProvider {
        static final String AUTHORITY = "com.example.documents";
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"report.pdf"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A poll started from the viewer's attach panel (its second page) is sent as a comment; another
     * member taps it, votes in the item popup and sees the result.
     */
    @Test
    public void pollFromTheAttachPanelIsVotedOnByAnotherMember() throws Exception {
        BulletinContentViewer viewer = open();
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.gd_attach).performClick();
        // the second page's fifth icon is the poll
        ((GridView) ((ViewGroup) viewer.findViewById(R.id.horizontal_pager)).getChildAt(1)).performItemClick(null, 4, 4);
        Intent create = shadowOf(viewer).getNextStartedActivity();
        PollEditor editor = Robolectric.buildActivity(PollEditor.class, create).setup().get();
        ((EditText) editor.findViewById(R.id.subjectedit)).setText("Lunch?");
        ListView options = editor.findViewById(R.id.list);
        ((EditableItem) options.getItemAtPosition(0)).text = "Soup";
        ((EditableItem) options.getItemAtPosition(1)).text = "Salad";
        editor.onOptionsItemSelected(new RoboMenuItem(9));
        shadowOf(viewer).receiveResult(create, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        viewer.findViewById(R.id.sendButton).performClick();
        settle();

        GlobalVelrirel app = (GlobalVelrirel) viewer.getApplication();
        TestServer.signIn(app, app.m_szRestUrl, "bob@example.com", "secret");
        BulletinContentViewer bobs = Robolectric.buildActivity(BulletinContentViewer.class, viewer.getIntent()).setup().visible().get();
        settle();
        ListView comments = bobs.findViewById(R.id.comment_list);
        comments.getAdapter().getView(0, null, comments).findViewById(R.id.gd_image).performClick();
        settle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(bobs.getSystemService(Context.WINDOW_SERVICE))).getViews();
        View popup = windows.get(windows.size() - 1);
        RadioGroup choices = popup.findViewById(R.id.radioitems);
        assertEquals("Salad", ((RadioButton) choices.getChildAt(1)).getText().toString());
        ((RadioButton) choices.getChildAt(1)).setChecked(true);
        popup.findViewById(R.id.vote_button).performClick();
        settle();
        ViewGroup results = popup.findViewById(R.id.itemslayout);
        assertEquals("1 votes", ((TextView) results.getChildAt(1).findViewById(R.id.votetext)).getText().toString());
        assertEquals("0 votes", ((TextView) results.getChildAt(0).findViewById(R.id.votetext)).getText().toString());
    }

    /** The viewer's edit opens the editor on the bulletin; a changed subject is saved to the server and shown. */
    @Test
    public void editedSubjectIsSavedAndShown() throws Exception {
        BulletinContentViewer viewer = open();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        CloudboardContentEditor editor = Robolectric.buildActivity(CloudboardContentEditor.class, edit).setup().get();
        EditText subject = (EditText) editor.findViewById(R.id.subject_text);
        assertEquals("Field trip", subject.getText().toString());
        subject.setText("Field trip moved");
        editor.onOptionsItemSelected(new RoboMenuItem(10));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(viewer).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        assertEquals("Field trip moved", ((TextView) viewer.findViewById(R.id.subject)).getText().toString());
        // back in the group's list a pull brings the change
        pull();
        ListView list = (ListView) group.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Field trip moved", subject(list, 0));
    }

    /** A pull on the list, empty at first, fetches what was posted meanwhile, one page of the "records per page" setting at a time, newest on top. */
    @Test
    public void pullFetchesNewBulletinsPageByPage() throws Exception {
        ListView list = list(false);
        assertEquals(0, list.getAdapter().getCount());
        publish("Field trip", "Bring boots");
        publish("Bus times", "At eight");
        publish("Lunch", "Bring your own");
        publish("Home", "At five");
        ((GlobalVelrirel) group.getApplication()).m_nReceiveRecords = 2;
        pull();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Bus times", subject(list, 0));
        pull();
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Home", subject(list, 0));
        assertEquals("Field trip", subject(list, 3));
    }

    /** Turned, the group's contents still list the bulletin, and a tap on it still opens it. */
    @Test
    public void turnedGroupStillListsAndOpensItsBulletin() throws Exception {
        list();
        boolean loaded = CommonVariables.IsApplicationLoaded;
        CommonVariables.IsApplicationLoaded = true;   // as the app's start sets it
        try {
            ActivityController<WorkgroupContentsActivity> host = Robolectric.buildActivity(WorkgroupContentsActivity.class, group.getIntent()).setup().visible();
            settle();
            host.recreate();   // the device is turned
            settle();
            group = host.get();
            open((ListView) group.findViewById(R.id.list));
            shadowOf(group).receiveResult(new Intent(group, BulletinContentViewer.class), Activity.RESULT_OK, new Intent());   // back from it
            settle();
        } finally {
            CommonVariables.IsApplicationLoaded = loaded;
        }
    }

    /** The bulletin's note comes down from RestStorage into the viewer's player, which plays it with its sound. */
    @Test
    public void noteOfTheBulletinPlays() throws Exception {
        BulletinContentViewer viewer = open();
        DrawingContentPlayerControl player = (DrawingContentPlayerControl) viewer.findViewById(R.id.player_control);
        // the note came down into the bulletin's inbox folder
        assertEquals(1, new File(GlobalVelrirel.getStorageFilename("Inbox/0")).list((dir, name) -> name.endsWith(".pad")).length);
        // the two seconds of sound have played to their end while the viewer settled
        assertEquals(2000, player.getDuration().getTime());
        ShadowMediaPlayer sound = sounds.get(sounds.size() - 1);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, sound.getState());
        assertEquals(2000, sound.getCurrentPositionRaw());
    }
}
