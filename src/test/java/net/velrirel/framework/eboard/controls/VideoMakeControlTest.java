package net.velrirel.framework.eboard.controls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.android.cong.mediaeditdemo.audiomux.LameUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import net.velrirel.eboard.controls.MenuCommand;
import net.velrirel.framework.eboard.CaptureDrawer;

@RunWith(RobolectricTestRunner.class)
public class VideoMakeControlTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void framesOfANoteAndItsSoundBecomeAnMp4() throws Exception {
        // one second of sound
        File mp3 = tmp.newFile("note.mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            LameUtil.a(44100, 1, 44100, 32);
            short[] pcm = new short[4410];
            byte[] buf = new byte[20000];
            for (int k = 0; k < 10; k++) {
                for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (6000 * Math.sin((k * pcm.length + i) * 0.06));
                out.write(buf, 0, LameUtil.encode(pcm, pcm, pcm.length, buf));
            }
            out.write(buf, 0, LameUtil.flush(buf));
            LameUtil.close();
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("idle")));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        CaptureDrawer page = new CaptureDrawer(activity);
        VideoMakeControl maker = new VideoMakeControl(activity);
        root.addView(page, new FrameLayout.LayoutParams(320, 180));
        root.addView(maker);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        File capture = new File(tmp.getRoot(), "capture");
        File video = new File(tmp.getRoot(), "note.mp4");
        Handler host = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == MenuCommand.CAPTURE_FRAME)
                page.saveCanvas(String.format("%s/frame_%06d.jpg", capture, msg.arg1), 320, 180);
            return true;
        });
        maker.setControl(video.getPath(), capture.getPath(), mp3.getPath(), 0, 0, 0, 0, 0, true, false, host);
        maker.startPlay();
        for (int i = 0; i < 1500 && !(video.exists() && !maker.IsAlive()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }

        assertTrue(video.exists());
        String box = new String(Files.readAllBytes(video.toPath()), "ISO-8859-1");
        assertTrue(box.contains("moov"));
        assertTrue(box.contains("vide"));
        assertTrue(box.contains("soun"));
    }
}
