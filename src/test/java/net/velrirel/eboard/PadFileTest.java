package net.velrirel.eboard;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.util.Pair;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The .pad read/write rules: what DrawingFile and PageDraw write must read back the same. */
@RunWith(RobolectricTestRunner.class)
public class PadFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DrawingFile.backgroundType = 0;
    }

    private ShapeDocument stroke(int color, float width, int start, float... xy) {
        ShapeDocument doc = new ShapeDocument(PageDraw.nextSequence());
        doc.header.mode = 0;
        doc.header.originX = color;
        doc.header.scale = width;
        doc.header.startTime = start;
        doc.header.endTime = 300;
        for (int i = 0; i + 1 < xy.length; i += 2) {
            ShapeRecord r = new ShapeRecord();
            r.type = i == 0 ? 9 : 10;
            r.startX = xy[i];
            r.startY = xy[i + 1];
            r.duration = 100;
            doc.shapes.add(r);
        }
        return doc;
    }

    private PageDraw page(ShapeDocument... docs) {
        PageDraw page = new PageDraw();
        page.width = 800;
        page.height = 600;
        for (ShapeDocument d : docs) page.shapes.add(new Pair<Path, ShapeDocument>(new Path(), d));
        return page;
    }

    private DrawingFile reload(File pad, File cache) {
        DrawingFile read = new DrawingFile(cache.getPath(), app);
        assertTrue(read.loadFile(pad.getPath(), true));
        return read;
    }

    @Test public void pagesStrokesAndSoundReadBack() throws Exception {
        File mp3 = tmp.newFile("note.mp3");
        byte[] sound = new byte[3000];
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i * 7);
        Files.write(mp3.toPath(), sound);
        File pad = new File(tmp.getRoot(), "note.pad");

        DrawingFile file = new DrawingFile(tmp.newFolder("w").getPath(), app);
        file.setBackgroundType(1);
        file.canvasWidth = 800;
        file.canvasHeight = 600;
        file.addPage(page(stroke(0xffff0000, 4.5f, 0, 10, 20, 30, 40, 50, 60), stroke(0xff0000ff, 2f, 700, 1, 2)));
        file.addPage(page(stroke(0xff00ff00, 8f, 1500, 5, 5, 6, 6)));
        file.saveWithInfo(pad.getPath(), mp3.getPath(), "me", 0, 800, 600, "note");

        File cache = tmp.newFolder("cache");
        DrawingFile read = reload(pad, cache);
        assertEquals(2, read.getPageCount());
        assertEquals(1.4f, read.version, 0f);
        assertEquals(800, read.canvasWidth);
        assertEquals(600, read.canvasHeight);
        PageDraw p0 = read.getPage(0);
        assertEquals(2, p0.shapes.size());
        ShapeDocument d = p0.shapes.get(0).second;
        assertEquals(0xffff0000, d.header.originX);
        assertEquals(4.5f, d.header.scale, 0f);
        assertEquals(3, d.shapes.size());
        assertEquals(50f, d.shapes.get(2).startX, 0f);
        assertEquals(60f, d.shapes.get(2).startY, 0f);
        assertEquals(700, p0.shapes.get(1).second.header.startTime);
        assertEquals(1, p0.shapes.get(1).second.shapes.size());
        ShapeDocument d1 = read.getPage(1).shapes.get(0).second;
        assertEquals(1500, d1.header.startTime);
        assertEquals(6f, d1.shapes.get(1).startY, 0f);

        File sound2 = new File(read.getCachedFile(null));
        assertArrayEquals(sound, Files.readAllBytes(sound2.toPath()));
    }

    @Test public void singlePageOldVersionHasNoAttributeBlock() throws Exception {
        File pad = new File(tmp.getRoot(), "old.pad");
        DrawingFile file = new DrawingFile(1.0f, app);
        file.tempFilePath = tmp.getRoot().getPath();
        file.addPage(page(stroke(0xff000000, 1f, 0, 1, 1, 2, 2)));
        file.save(pad.getPath(), 0, 0);
        // 356-byte header + one 4-byte page size, no 16-byte attribute block
        byte[] bytes = Files.readAllBytes(pad.toPath());
        assertEquals(1, ByteUtils.readInt(bytes, 352));
        DrawingFile read = reload(pad, tmp.newFolder("c"));
        assertEquals(1.0f, read.version, 0f);
        assertEquals(1, read.getPageCount());
        assertEquals(2, read.getPage(0).shapes.get(0).second.shapes.size());
    }

    @Test public void eraseTimeIsKeptOnlyWhileErasing() throws Exception {
        ShapeDocument doc = stroke(0xff000000, 1f, 0, 1, 1);
        doc.header.eraseTimeValue = 900;
        File f = tmp.newFile("shape");
        try (FileOutputStream out = new FileOutputStream(f)) { doc.save(out); }
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            assertFalse(new ShapeDocument(in, 0, 0, 0).eraseActive);
        }
        doc.eraseActive = true;
        try (FileOutputStream out = new FileOutputStream(f)) { doc.save(out); }
        try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
            ShapeDocument back = new ShapeDocument(in, 0, 0, 0);
            assertTrue(back.eraseActive);
            assertEquals(900, back.eraseTime);
            assertFalse(back.shouldDraw(950));
            assertTrue(back.shouldDraw(899));
        }
    }

    @Test public void eraserStrokeIsSavedWithItsStartMovesAndEnd() throws Exception {
        DrawView view = new DrawView(app);
        view.setColor(Color.BLACK);
        view.setShape(14);                       // the eraser
        view.eraze_start(10, 10);
        view.eraze_move(50, 10);
        view.eraze_move(90, 10);
        view.eraze_up();
        DrawingFile file = new DrawingFile(tmp.getRoot().getPath(), app);
        file.addPage(view.getPage());
        File pad = new File(tmp.getRoot(), "eraser.pad");
        file.save(pad.getPath(), 0, 0);

        ShapeDocument back = reload(pad, tmp.newFolder("c")).getPage(0).shapes.get(0).second;
        assertEquals(14, back.header.mode);
        assertEquals(4, back.shapes.size());
        int[] types = {0, 2, 2, 1};
        for (int i = 0; i < 4; i++) assertEquals(types[i], back.shapes.get(i).type);
        assertEquals(90f, back.shapes.get(3).startX, 0f);
    }

    @Test public void floatsAreLittleEndianIntsBigEndian() {
        assertArrayEquals(new byte[] {0, 0, 1, 2}, ByteUtils.intToBytes(258));
        assertEquals(1.5f, ByteUtils.readFloat(ByteUtils.floatToBytes(1.5f), 0), 0f);
        assertEquals(0x3f, ByteUtils.floatToBytes(1.5f)[3]);
    }

    @Test public void damagedPageSizeStopsLoading() throws Exception {
        File pad = new File(tmp.getRoot(), "bad.pad");
        DrawingFile file = new DrawingFile(tmp.getRoot().getPath(), app);
        file.addPage(page(stroke(0xff000000, 1f, 0, 1, 1)));
        file.addPage(page(stroke(0xff000000, 1f, 0, 1, 1)));
        file.save(pad.getPath(), 0, 0);
        byte[] bytes = Files.readAllBytes(pad.toPath());
        // second entry of the page size table (after the 356 header and 16 attribute bytes)
        System.arraycopy(ByteUtils.intToBytes(-1), 0, bytes, 356 + 16 + 4, 4);
        Files.write(pad.toPath(), bytes);
        assertEquals(1, reload(pad, tmp.newFolder("c")).getPageCount());
    }

    @Test public void timelineAndShapeContentsReadBack() throws Exception {
        PageDraw page = page(stroke(0xff000000, 1f, 0, 1, 1, 2, 2));
        page.setStartTime(0);
        page.setEndTime(800);        // 1000 ms or less keeps the entry open
        page.setEndTime(2500);
        page.setStartTime(4000);
        page.setEndTime(6000);
        page.setShapeContent("[{\"key\":\"1\",\"value\":\"hello\"}]".getBytes(), 258, 7);
        page.setShapeContent("<svg/>".getBytes(), 257, 9);
        DrawingFile file = new DrawingFile(tmp.getRoot().getPath(), app);
        file.addPage(page);
        File pad = new File(tmp.getRoot(), "content.pad");
        file.save(pad.getPath(), 0, 0);

        PageDraw back = reload(pad, tmp.newFolder("c")).getPage(0);
        assertEquals(2, back.timeline.size());
        assertEquals(2500, back.timeline.get(0).endTime);
        assertEquals(4000, back.timeline.get(1).startTime);
        assertEquals(6000, back.timeline.get(1).endTime);
        assertEquals(1, back.shapes.size());
        assertEquals(2, back.contents.size());
        assertEquals("<svg/>", new String(back.getShapeContent(9).data));
        assertEquals(257, back.getShapeContent(9).type);
        assertTrue(new String(back.getShapeContent(7).data).contains("hello"));
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)   // a real JPEG background
    public void backgroundStaysWhenAnOpenedPageGetsNewContentAndIsSavedAgain() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        PageDraw page = page(stroke(0xff000000, 1f, 0, 1, 1));
        page.setBackgroundImageDirect(red, true);
        DrawingFile file = new DrawingFile(tmp.getRoot().getPath(), app);
        file.addPage(page);
        File pad = new File(tmp.getRoot(), "bg.pad");
        file.save(pad.getPath(), 0, 0);

        DrawingFile opened = reload(pad, tmp.newFolder("c"));
        PageDraw changed = opened.getPage(0);
        changed.setShapeContent("[{\"key\":\"1\",\"value\":\"hi\"}]".getBytes(), 258, 7);
        assertEquals(40, changed.getBackgroundImage().getWidth());
        File again = new File(tmp.getRoot(), "again.pad");
        opened.save(again.getPath(), 0, 0);

        PageDraw back = reload(again, tmp.newFolder("d")).getPage(0);
        Bitmap background = back.getBackgroundImage();
        assertEquals(40, background.getWidth());
        assertEquals(30, background.getHeight());
        assertTrue(new String(back.getShapeContent(7).data).contains("hi"));
    }
}
