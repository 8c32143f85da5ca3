package net.velrirel.framework.withnote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import app.mail.activesync.Message2;
import app.util.Base64Strings;
import app.util.ItemCategory;
import app.util.SyncAction;
import app.util.SyncRecord;
import net.velrirel.framework.sync.ResultXmlWriter;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** The member's own bulletin, opened from the channel, is fetched from the server and shown. */
@RunWith(RobolectricTestRunner.class)
public class PreviewContentActivityTest {
    @Test
    public void ownBulletinIsFetchedAndShown() throws Exception {
        ((GlobalVelrirel) RuntimeEnvironment.getApplication()).GetStorageSetting();
        String url = TestServer.start(RuntimeEnvironment.getApplication());
        TestServer.signIn(RuntimeEnvironment.getApplication(), url, "ann@example.com", "secret");

        Message2 note = new Message2();
        note.subject = Base64Strings.encodeBase64NoWrap("Spring concert");
        note.body.content = Base64Strings.encodeBase64("Doors open at seven");
        note.sender.emailAddress = "ann@example.com";
        note.category = "uid-spring";
        Replies replies = new Replies();
        ResultXmlWriter post = new ResultXmlWriter(replies);
        post.SetConnectPoint(url, null, "ann@example.com", "secret", "WithNote");
        post.SetClass(ItemCategory.DEFAULT);
        post.SetCollectionId("0:1");
        post.RequestRecord(post.GetConnectUrl("Sync"), "POST", post.SendRecord(note, "Add"), SyncAction.SYNC_CREATE);
        String serverId = replies.await(post).<SyncRecord>records().get(0).m_key.serverId;

        // as OwnerBulletinFragment.contentNavigate opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewContentActivity.class)
                .putExtra("ID", serverId).putExtra("Inbox", "0").putExtra("IndexPage", 4).putExtra("Type", 0);
        PreviewContentActivity preview = Robolectric.buildActivity(PreviewContentActivity.class, intent).setup().get();
        TextView subject = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            subject = preview.findViewById(R.id.subject);
            if (subject != null && subject.getText().length() > 0) break;
            Thread.sleep(50);
        }
        assertEquals("Spring concert", subject.getText().toString());
        assertEquals("Doors open at seven", ((TextView) preview.findViewById(R.id.content_edit)).getText().toString());
        assertEquals("ann@example.com", ((TextView) preview.findViewById(R.id.from)).getText().toString());
    }
}
