package net.velrirel.framework.withnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Path;
import android.os.Looper;
import android.util.Pair;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.mail.activesync.Message2;
import app.transfer.ViewIds;
import app.service.contact.FolderType;
import app.util.SyncAction;
import net.velrirel.eboard.DrawingFile;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeDocument;
import net.velrirel.eboard.ShapeRecord;
import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.eboard.controls.DrawingContentPlayerControl;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

@RunWith(RobolectricTestRunner.class)
public class DrawingPlayerTest {

    @Test
    public void playbackOfASavedNoteReachesItsEnd() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.doSetDataSource(DataSource.toDataSource("idle"));
            players.add(shadow);
        });

        // a note of one stroke at 0.5 s and two seconds of sound, kept where the player reads it
        File temporary = new File(GlobalVelrirel.getStorageFilename("Temporary"));
        temporary.mkdirs();
        File mp3 = new File(GlobalVelrirel.getStorageFilename("Drawing"), "play1.mp3");
        mp3.getParentFile().mkdirs();
        Files.write(mp3.toPath(), new byte[8000]);
        ShapeDocument stroke = new ShapeDocument(PageDraw.nextSequence());
        stroke.header.originX = 0xff000000;
        stroke.header.scale = 5;
        stroke.header.startTime = 500;
        for (int i = 0; i < 3; i++) {
            ShapeRecord r = new ShapeRecord();
            r.type = i == 0 ? 9 : 1;
            r.startX = 100 + i * 50;
            r.startY = 200;
            r.duration = 100;
            stroke.shapes.add(r);
        }
        PageDraw page = new PageDraw();
        page.width = 480;
        page.height = 800;
        page.shapes.add(new Pair<Path, ShapeDocument>(new Path(), stroke));
        DrawingFile note = new DrawingFile(temporary.getPath(), app);
        note.setBackgroundType(1080);
        note.addPage(page);
        note.saveWithInfo(new File(temporary, "play1.pad").getPath(), mp3.getPath(), "me", 0, 800, 480, "play1");

        Message2 record = new Message2();
        record.category = "play1";
        record.m_key.serverId = "1";
        CommonVariables.RestDataSync.SetSyncRecord(FolderType.INBOX_FOLDER, SyncAction.SYNC_EXISTS, record);

        DrawingPlayer player = Robolectric.buildActivity(DrawingPlayer.class,
                new Intent(app, DrawingPlayer.class).putExtra("UID", "play1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DrawingContentPlayerControl control = player.findViewById(R.id.player_control);
        assertTrue(control.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(control.isPlaying());
        ShadowMediaPlayer sound = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, sound.getState());
        assertEquals(2000, sound.getCurrentPositionRaw());
        assertEquals(1, control.getCurrentTouchView().getPage().shapes.size());
    }

    @Test
    public void thePageBarAtItsEndShowsTheNotesLastPage() throws Exception {
        GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));
        File temporary = new File(GlobalVelrirel.getStorageFilename("Temporary"));
        temporary.mkdirs();
        DrawingFile note = new DrawingFile(temporary.getPath(), app);
        for (int i = 0; i < 2; i++) {
            PageDraw page = new PageDraw();
            page.width = 480;
            page.height = 800;
            note.addPage(page);
        }
        note.save(new File(temporary, "pages2.pad").getPath(), 800, 480);
        Message2 record = new Message2();
        record.category = "pages2";
        record.m_key.serverId = "2";
        CommonVariables.RestDataSync.SetSyncRecord(FolderType.INBOX_FOLDER, SyncAction.SYNC_EXISTS, record);

        DrawingPlayer player = Robolectric.buildActivity(DrawingPlayer.class,
                new Intent(app, DrawingPlayer.class).putExtra("UID", "pages2")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar pages = player.findViewById(ViewIds.page_seek_bar);
        pages.setProgress(pages.getMax());
        assertEquals("2/2", ((TextView) player.findViewById(ViewIds.page_divideView)).getText().toString());
    }
}
