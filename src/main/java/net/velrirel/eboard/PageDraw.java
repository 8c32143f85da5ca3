/*
 * Reads and writes one drawing page in a binary layout and keeps its shapes, timeline and content
 * blocks in memory. readPage parses a header, the timeline, a table of running shape sizes, the
 * shapes, and then a content area. That area holds an optional appended media document followed by
 * id/type/length blocks. writePage emits the same order, and getHeaderSize, getContentLength and
 * getTotalLength must agree with both. Block bytes come from inline data, a temp file or the page
 * file at a recorded offset. The external flag and savedShapeCount track unsaved edits, and a
 * static sequence is raised to the highest id read.
 */
package net.velrirel.eboard;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.util.Log;
import android.util.Pair;

import app.file.FileUtils;
import app.util.DateUtil;
import app.util.RestSyncClient;
import app.util.StringUtils;
import net.velrirel.framework.BasicApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * Holds one page: header fields, timeline entries, shapes each paired with an empty Path, and
 * content blocks. Edits mark the page changed through external. writePage clears that flag and
 * records savedShapeCount, so isChanged reports false until the next edit.
 */
public class PageDraw {
    /**
     * Bare file name of the page's background or document; readPage, writePage and the setters
     * strip any directory from it before use.
     */
    public String fileName;
    /**
     * Set only while empty, so it keeps the name from before the first rename; getChangedFilename
     * compares it with fileName.
     */
    public String previousFileName;
    // the file whose image is on screen now (in memory only)
    public String loadedFileName;

    /**
     * Stored and restored as a plain int in the header; setBackground, setContent and convertScale
     * overwrite it.
     */
    public int mode;
    /**
     * Fallback size: writePage and setBackground copy these into width and height whenever those
     * are still zero.
     */
    private int baseWidth;
    private int baseHeight;

    public int width;
    public int height;
    public int originX;
    public int originY;
    public int originZ;
    /**
     * Option bits tested by hasOption and written back into the header unchanged.
     */
    public int flags;
    public int backgroundColor;
    // height kept for bars above the page when it was drawn (in memory only)
    public int margin;
    public Date created;
    /**
     * Both dates start at the same loader timestamp; readPage replaces both from the header, while
     * writePage resets only modified before saving.
     */
    public Date modified = created = DateUtil.LOADED_AT;
    /**
     * Count as read from a header above version 1.1; only readPage sets it, and writePage writes
     * timeline.size() instead.
     */
    public int timelineCount = 0;
    /**
     * Shape count at the last read or successful write; isChanged compares it with shapes.size()
     * to detect added or removed shapes.
     */
    private int savedShapeCount = 0;
    /**
     * When false, readPage stops after the shapes and leaves the content area unread.
     */
    private boolean readAll = false;

    /**
     * One recorded interval; shapeIndex is the shape count when the interval opened and is not
     * stored in the file.
     */
    public class TimelineEntry {
        public int startTime;
        public int endTime;
        public int shapeIndex;
    }

    /**
     * One content record, stored on disk as a 12-byte header of id, type and length followed by
     * length bytes. data holds the bytes inline; when it is null the bytes come from filePath if
     * set, or else from the page file at offset.
     */
    public class ContentBlock {
        public int id;
        public int type;
        public int length;
        public byte[] data;
        public String filePath;
        public long offset;
    }


    /**
     * Doubles as the unsaved-changes flag read by isChanged. setShapeContent and clearing a
     * background set it, the background setters copy their argument into it, and a completed
     * writePage clears it.
     */
    protected boolean external;

    /**
     * shapeCount and contentSize mirror the header; writePage recomputes both from shapes and
     * getContentLength before writing them.
     */
    public int shapeCount;
    public int contentSize;

    /**
     * Shared by all pages. readPage and readContents raise it to the highest shape version or
     * content id seen, and nextSequence hands out the next value: loading ids 3 and 7 makes the
     * next call return 8.
     */
    private static int sequence;
    /**
     * Chooses the header layout: above 1.1 the timeline carries a count, and at 1.2 or higher the
     * document type sits in the name field. It also feeds isContentSupported when no document is
     * set.
     */
    public float fileVersion = 1.4f;
    public int documentType = 0;

    public int flagsA;
    public int flagsB;

    /**
     * Interval opened by setStartTime and not yet closed; it joins the timeline only when
     * setEndTime closes it.
     */
    private TimelineEntry currentEntry = null;
    public ArrayList<TimelineEntry> timeline = new ArrayList<TimelineEntry>();
    public ArrayList<Pair<Path, ShapeDocument>> shapes = new ArrayList<Pair<Path,ShapeDocument>>();
    public ArrayList<ContentBlock> contents = new ArrayList<ContentBlock>();

    /**
     * Block with type 13 and id 0, kept apart from contents and written before the other blocks in
     * the content area.
     */
    private ContentBlock backgroundImage;
    /**
     * Source of temp paths, the page file path and the supported-content mask; when null, the
     * application temporary storage and a mask derived from fileVersion are used instead.
     */
    private DrawingFile document;

    /**
     * Copies the page's media file into the stream in three parts: a 12-byte header of type then
     * length, the raw bytes, and a 12-byte trailer of length then type. The appended size is
     * therefore length + 24, matching getDocumentLength and what extractMedia skips. Returns true
     * without writing when no such file exists, and false for an empty file or a write error.
     */
    private boolean appendDocument(FileOutputStream pfd) {
        String storagePath = getStorageDir();
        Log.d("..........", String.format("writeDocument => %s %s", storagePath, fileName));
        String path = String.format("%s/%s", storagePath, FileUtils.getFileName(fileName));
        if (StringUtils.isEmpty(path) || !FileUtils.fileExists(path)) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            Log.d("..........", String.format("not writeDocument => %s", path));
            return false;
        }
        long length = file.length();
        if (length <= 0) {
            Log.d("..........", String.format("not writeDocument => (%d) %s", length, path));
            return false;
        }
        byte[] header = new byte[12];
        try {
            Log.d("..........", String.format("... writeDocument => %d -> %d %d", length, pfd.getChannel().position(), pfd.getChannel().size()));
            System.arraycopy(ByteUtils.intToBytes(DrawingFile.typeAdvanced), 0, header, 0, Integer.SIZE / 8);
            System.arraycopy(ByteUtils.longToBytes(length), 0, header, Integer.SIZE / 8, Long.SIZE / 8);
            pfd.write(header);

            FileInputStream ifs = new FileInputStream(file);
            int count = 0;
            int maxBuffer = 8192;
            byte[] buffer = new byte[maxBuffer];
            // Copies in 8192-byte chunks until end of file, writing exactly the count returned by
            // each read.
            while ((count = ifs.read(buffer, 0, maxBuffer)) != -1) {
                pfd.write(buffer, 0, count);
            }
            ifs.close();

            // The trailer reuses the header buffer with the two fields in reverse order.
            System.arraycopy(ByteUtils.longToBytes(length), 0, header, 0, Long.SIZE / 8);
            System.arraycopy(ByteUtils.intToBytes(DrawingFile.typeAdvanced), 0, header, Long.SIZE / 8, Integer.SIZE / 8);

            pfd.write(header);

            Log.d("..........", String.format("... writeDocument => %d -> %d %d", length, pfd.getChannel().position(), pfd.getChannel().size()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Reads the whole file into an array sized from the file length, or returns null when the file
     * does not exist. On an IO error the stack trace is logged and the array sized from the length
     * is still returned.
     */
    private byte[] readFileBytes(String path) {
        byte[] bytes = null;
        if( FileUtils.fileExists(path) ) {
            File file = new File(path);
            int length = (int) file.length();

            bytes = new byte[length];
            try {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                in.read(bytes, 0, length);
                in.close();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }

    /**
     * Type 258 content is always served from memory. Otherwise a block with its own file path is
     * read whole from that file. If not, the block is reloaded from the page file at its offset.
     */
    private byte[] getContentBytes(ContentBlock content) {
        if( content.type == 258 ) {
            return content.data;
        }

        String path = getContentFilename(content);
        if( !StringUtils.isEmpty(content.filePath) ) {
            return readFileBytes(path);
        }
        else {
            return loadContentFromFile(content);
        }
    }

    /**
     * A block without its own path resolves to the document's page file, or to an empty string
     * when no document is set; loadContentFromFile treats that empty string as unavailable.
     */
    private String getContentFilename(ContentBlock content) {
        Log.d(".....", String.format("GetFilename : %s -> %s", content.filePath, document != null ? document.filePath : ""));
        return StringUtils.isEmpty(content.filePath) ? (document != null ? document.filePath : "") : content.filePath;
    }

    /**
     * Builds "<temp dir>/<id>.<bare name>", so name "page1.jpg" with id 0 gives "<temp
     * dir>/0.page1.jpg". setBackgroundImage calls it twice with the same arguments, so the saved
     * file and block.filePath name the same path.
     */
    private String buildTempFilename(String filename, int id) {
        return String.format("%s/%d.%s",
                             (document != null ? document.tempFilePath :
                              BasicApplication.getStorageFilename("Temporary")),
                             id, FileUtils.getFileName(filename));
    }

    /**
     * Checks for the page's media file under the storage directory, the same path appendDocument
     * copies from.
     */
    private boolean existsDocument() {
        String storagePath = getStorageDir();
        String path = String.format("%s/%s", storagePath, FileUtils.getFileName(fileName));
        Log.d("..........", String.format("existDocument -> %s", path));
        return !StringUtils.isEmpty(path) && FileUtils.fileExists(path);
    }

    /**
     * Reads the 12-byte media header at position and requires its type to equal
     * DrawingFile.typeAdvanced. When a document is set it hands length bytes to the file cache,
     * then reads the 12-byte trailer. Returns the span covered, 24 + length, so readContents can
     * start its block walk after the media; a short read, another type or an IO error yields -1.
     */
    private long extractMedia(FileInputStream fis, int position, String filename) {
        long length;
        try {
            Log.d("...........", String.format("extractMedia %d", position));
            fis.getChannel().position(position);

            byte[] header = new byte[Integer.SIZE / 8 + Long.SIZE / 8];
            if( fis.read(header, 0, header.length) != header.length) {
                return -1;
            }

            int type = ByteUtils.readInt(header, 0);
            length = ByteUtils.readLong(header, Integer.SIZE / 8);

            Log.d("...........", String.format("extractMedia %x %d %d", type, length, position));
            if( type != DrawingFile.typeAdvanced ) {
                return -1;
            }

            Log.d("...........", String.format("extractMedia %x %d %d", type, length, position));
            getStorageDir();
            if (document != null) {
                String tempPath = document.getTempPath();
                FileCache cache = new FileCache(document.getContext(), tempPath);

                cache.copyToCache(fis, (int)length, filename);
            }
            Log.d("...........", String.format("extractMedia %x %d %d", type, length, position));

            if (fis.read(header, 0, header.length) != header.length) {
                return -1;
            }

            // trailer: length followed by type
            ByteUtils.readLong(header, 0);
            ByteUtils.readInt(header, Long.SIZE / 8);

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return Long.SIZE / 8 * 3 + length;
    }

    /**
     * Size the appended media takes in the content area: the file length plus 24 bytes of header
     * and trailer, or 0 when the file is missing or empty. A 1000-byte file gives 1024.
     */
    private long getDocumentLength() {
        long length = 0;
        {
            String tempPath = getStorageDir();

            Log.d("..........", String.format("writeDocument -> %s %s", tempPath, fileName));
            String path = String.format("%s/%s", tempPath, FileUtils.getFileName(fileName));
            if (!StringUtils.isEmpty(path) && FileUtils.fileExists(path)) {
                File file = new File(path);
                if (!file.exists()) {
                    return 0;
                }
                length = file.length();
                if (length > 0) {
                    length += Long.SIZE / 8 * 3;
                }
            }
            Log.d("..........", String.format("LENGTH writeDocument -> %d", length));
        }

        return length;
    }

    /**
     * Pre-increments the shared counter, so the first call on a fresh counter returns 1.
     */
    public static int nextSequence() {
        int next = ++sequence;
        Log.d(".................", String.format("SEQUENCE %d %d", next, sequence));
        return next;
    }

    /**
     * Header layout: a 256-byte name field, 8 ints, 2 longs, the timeline, then flagsA, flagsB,
     * contentSize and shapeCount. The base 328 bytes assume one 8-byte timeline entry. When fileVersion
     * is above 1.1 the timeline is a count int plus 8 bytes per entry, giving 324 + 8 * entries:
     * 348 for 3 entries, 324 for none. The result depends on timeline.size(), so the reader and
     * writer must call it only while the timeline matches what is on disk.
     */
    private int getHeaderSize()
    {
        // file name, 8 ints, 2 dates, one timeline entry and 4 trailing ints
        int headerSize = Character.SIZE / 8 * 128 + 8 * (Integer.SIZE / 8) + 2 * (Long.SIZE / 8)
                + 2 * (Integer.SIZE / 8) + 4 * (Integer.SIZE / 8);
        if( fileVersion > 1.1f ) {
            headerSize += (timeline.size() - 1) * 2 * (Integer.SIZE / 8) + Integer.SIZE / 8;
        }
        return headerSize;
    }

    /**
     * File version 1.4 selects the variable-length timeline and the document type stored in the name
     * field.
     */
    public PageDraw() {
        backgroundColor = Color.parseColor("#000000");
        external = false;
        fileVersion = 1.4f;
    }

    /**
     * readPage overwrites flags from the header, so pageSize survives only if reading fails before
     * that field. fileVersion must be set before readPage because it selects the header layout.
     */
    public PageDraw(FileInputStream fis, int position, int pageSize, boolean readAll, float fileVersion, DrawingFile document) {
        this.flags = pageSize;
        this.readAll = readAll;
        this.fileVersion = fileVersion;
        this.document = document;

        Log.d("...............", String.format("DRAW FILEMANAGER READ PageDraw -> %d %d %d -> %f",
                                              1, position, pageSize, fileVersion));

        readPage(fis, position);
    }

    /**
     * Parses a page starting at offset in this order: header fields, timeline, the running-size
     * table, each shape, and, when readAll holds, the content area. An IO error is logged and
     * leaves the fields read so far in place.
     */
    public void readPage(FileInputStream fis, int offset) {
        // The buffer is sized before the timeline is read. On a new page the timeline is empty, so
        // this is 4324 bytes above fileVersion 1.1 and 4328 otherwise. That bound limits how many
        // timeline entries the check below accepts.
        int maxBuffer = getHeaderSize() + 4000;
        byte[] bytes = new byte[maxBuffer];

        Arrays.fill(bytes, (byte)0);
        try {
            fis.getChannel().position(offset);

            Log.d("...............", String.format("DRAW FILEMANAGER READ offset -> %d", offset));
            // A short read leaves the rest of the new buffer zero, so fields past the end of the
            // file read as 0.
            fis.read(bytes, 0, bytes.length);

            int maxLength = Character.SIZE / 8 * 128;
            // The name ends at the first zero byte inside the 256-byte field.
            int nameLength = ByteUtils.nullTerminatedLength(bytes, 0, maxLength);

            int index = 0;
            fileName = new String(bytes, 0, nameLength);

            index += maxLength;
            width = ByteUtils.readInt(bytes, index);

            index += Integer.SIZE / 8;
            height = ByteUtils.readInt(bytes, index);

            index += Integer.SIZE / 8;
            mode = ByteUtils.readInt(bytes, index);

            index += Integer.SIZE / 8;
            originX = ByteUtils.readInt(bytes, index);

            index += Integer.SIZE / 8;
            originY = ByteUtils.readInt(bytes, index);

            index += Integer.SIZE / 8;
            originZ = ByteUtils.readInt(bytes, index);

            index += Integer.SIZE / 8;
            flags = ByteUtils.readInt(bytes, index);

            index += Integer.SIZE / 8;
            backgroundColor = ByteUtils.readInt(bytes, index);


            index += Integer.SIZE / 8;
            long time = ByteUtils.readLong(bytes, index);
            created = new Date(time);

            index += Long.SIZE / 8;
            time = ByteUtils.readLong(bytes, index);
            modified = new Date(time);

            index += Long.SIZE / 8;
            // The stored size also becomes the base size used later when width or height is zero.
            baseWidth = width;
            baseHeight = height;

            if (!StringUtils.isEmpty(fileName)) {
                fileName = FileUtils.getFileName(fileName);
            }
            Log.d("..........", String.format("PAGE READ FILENAME %s", fileName));

            Log.d("...............", String.format("..DRAW FILEMANAGER READ HEADER.. -> %d %d -> %d %d",
                                                  width, height, originX, originY));
            if( fileVersion > 1.1f ) {
                timelineCount = ByteUtils.readInt(bytes, index);

                index += Integer.SIZE / 8;
                // For a fresh object the buffer is 4324 bytes and index is 308 here, so the room
                // is (4324 - 308 - 16) / 8 = 500 entries. A negative or larger count aborts
                // through the catch before any shape is read.
                int timelineRoom = (bytes.length - index - 4 * (Integer.SIZE / 8)) / (2 * (Integer.SIZE / 8));
                if (timelineCount < 0 || timelineCount > timelineRoom) {
                    throw new IOException(String.format("Invalid timeline count %d", timelineCount));
                }
                if ( fileVersion >= 1.2f && !StringUtils.isEmpty(fileName)) {
                    // the document type is kept in the last int of the file name field
                    documentType = ByteUtils.readInt(bytes, maxLength - Integer.SIZE / 8);
                }

                Log.d("...............", String.format("DRAW FILEMANAGER READ TIMELINE -> (%f) (%d) %d",
                                                      fileVersion, documentType, timelineCount));
                for( int i = 0; i < timelineCount; ++i ) {
                    TimelineEntry entry = new TimelineEntry();

                    entry.startTime = ByteUtils.readInt(bytes, index);
                    index += Integer.SIZE / 8;

                    entry.endTime = ByteUtils.readInt(bytes, index);
                    index += Integer.SIZE / 8;

                    timeline.add(entry);
                }
                Log.d("...............", String.format("DRAW FILEMANAGER READ TIMELINE -> %d %d",
                                                      timelineCount, timeline.size()));
            }
            else {
                // Versions 1.1 and below store exactly one entry and no count.
                TimelineEntry entry = new TimelineEntry();
                entry.startTime = ByteUtils.readInt(bytes, index);
                index += Integer.SIZE / 8;
                entry.endTime = ByteUtils.readInt(bytes, index);
                index += Integer.SIZE / 8;
                timeline.add(entry);
            }

            Log.d("...............", String.format("DRAW FILEMANAGER READ count -> %d %d",
                                                  shapeCount, contentSize));
            // Four ints follow the timeline in the order writePage emits them.
            flagsA = ByteUtils.readInt(bytes, index);
            index += Integer.SIZE / 8;

            flagsB = ByteUtils.readInt(bytes, index);
            index += Integer.SIZE / 8;

            contentSize = ByteUtils.readInt(bytes, index);
            index += Integer.SIZE / 8;

            shapeCount = ByteUtils.readInt(bytes, index);
            index += Integer.SIZE / 8;

            Log.d("...............", String.format("DRAW FILEMANAGER READ count -> %d %d", 
                                                  shapeCount, contentSize));
            // getHeaderSize now counts the timeline just loaded, so shapeStart lands after the
            // header and the size table. At version 1.4 with 3 entries and 2 shapes this is 348 +
            // 8 = 356.
            int shapeStart = getHeaderSize() + shapeCount * (Integer.SIZE / 8);
            index = shapeStart;
            // A count of zero, or of 10240 and more, skips shape loading; savedShapeCount then
            // keeps its previous value.
            if( shapeCount > 0 && shapeCount < 10 * 1024 ) {
                byte[] shapeBytes = new byte[shapeCount * (Integer.SIZE / 8)];

                // The size table directly follows the header.
                fis.getChannel().position(offset + getHeaderSize());
                fis.read(shapeBytes, 0, shapeCount * (Integer.SIZE / 8));

                for (int i = 0; i < shapeCount; ++i) {
                    // stored sizes are running totals from the start of the shape data
                    int byteSize = ByteUtils.readInt(shapeBytes, i * (Integer.SIZE / 8));

                    // Each shape is built from the stream at offset + index, and the next start
                    // comes from the running total rather than from where the stream was left.
                    // Sizes 40 and 60 are stored as 40 and 100, so shapes start at shapeStart and
                    // shapeStart + 40, and the content area starts at shapeStart + 100.
                    ShapeDocument shape = new ShapeDocument(fis, offset + index, 0, 0);
                    if (sequence < shape.header.version) {
                        sequence = shape.header.version;
                    }

                    Log.d("...............", String.format("DRAW SHAPE READ (%d) (%d) -> (%d) %x %f",
                                                          sequence, shape.header.version, shape.header.mode, shape.header.originX, shape.header.scale));
                    shapes.add(new Pair<Path, ShapeDocument>(new Path(), shape));
                    index = shapeStart + byteSize;
                }

                savedShapeCount = shapes.size();
            }

            Log.d("...............", String.format("BITMAP TEMPORARY PATH... -> [%s] (%d %d) %d -> %d (%s)",
                                                  fileName, shapeCount, savedShapeCount, contentSize, offset + shapeStart,
                                                  readAll ? "true" : "false"));
            // Content is read only with readAll set and a size that is positive and under 10 MiB.
            // index now points past the last shape, where writePage put the content area.
            if( contentSize > 0 && contentSize < 10 * 1024 * 1024 && readAll ) {
                readContents(fis, offset + index);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.d("...............", String.format("DRAW FILEMANAGER READ ERROR -> %d", maxBuffer));
        }
    }

    /**
     * Reads the 12-byte block header of id, type and length at offset, and records offset for
     * later reloads. Data is loaded only when load is set, the length is positive and under 5 MiB,
     * and the type is below 264; otherwise data stays null while length keeps the stored value.
     * Returns null on an IO error.
     */
    public ContentBlock readContent(FileInputStream fis, long offset, boolean load) {
        int maxBuffer = Integer.SIZE / 8 * 3;
        byte[] bytes = new byte[maxBuffer];
        ContentBlock block;

        try {
            fis.getChannel().position(offset);
            fis.read(bytes, 0, bytes.length);
            block = new ContentBlock();

            Log.d("............", String.format("readContent OFFSET : %d -> %s", offset, (load ? "TRUE" : "FALSE")));
            block.offset = offset;

            int index = 0;

            block.id = ByteUtils.readInt(bytes, index);
            index += Integer.SIZE / 8;

            block.type = ByteUtils.readInt(bytes, index);
            index += Integer.SIZE / 8;

            block.length = ByteUtils.readInt(bytes, index);
            index += Integer.SIZE / 8;

            Log.d("............", String.format("readContent OFFSET : %d %d (%d) %d", offset,
                                                block.type, block.id, block.length));

            if( block.length > 0 && load && block.type < 264 && block.length < 5 * 1024 * 1024 ) {
                block.data = new byte[block.length];
                fis.read(block.data, 0, block.data.length);
                Log.d("............", String.format("readContent OFFSET : %d %d %d", offset, block.type, block.length));
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            block = null;
        }

        return block;
    }


    /**
     * Walks the content area from offset: an optional media document first, then up to 256 blocks,
     * each advancing index by its length plus 12. The walk stops once fewer than 12 bytes remain
     * before contentSize. document must be non-null here, because the first log call reads its
     * contentType.
     */
    public void readContents(FileInputStream fis, int offset) {
        Log.d("..........", String.format("BITMAP CONTENT CONTENT ... %d %d -> %d %d %d",
                                          contentSize, offset, documentType, document.contentType, DrawingFile.typeAdvanced));
        if( contentSize > 0 ) {
            int index = 0;

            // When documentType is 1 and typeAdvanced is supported, the media is skipped by its
            // size; a failed extraction restarts the walk at 0.
            if (documentType == 1 && isContentSupported(DrawingFile.typeAdvanced)) {
                index = (int) extractMedia(fis, offset, fileName);
                if (index < 0) {
                    index = 0;
                }

                Log.d("..........", String.format("BITMAP CONTENT CONTENT ... %d -> %d", index, offset));
            }

            int counter = 0;
            while ( index < contentSize && counter < 256 && index + (Integer.SIZE / 8) * 3 <= contentSize ) {
                ContentBlock block = readContent(fis, offset + index, true);
                if (block == null) {
                    Log.d("..........", String.format("BITMAP CONTENT BREAK ... %d %d -> %d %d %d",
                                                      contentSize, offset, documentType, document.contentType,
                                                      DrawingFile.typeAdvanced));
                    return;
                }

                // A block with id 0 and type 13 is the background. With extended support its bytes
                // are dropped but offset and length stay, so getContentBytes reloads it from the
                // page file on demand.
                if (block.type == 13 && block.id == 0) {
                    backgroundImage = block;
                    if (isContentSupported(DrawingFile.typeExtended)) {
                        ContentBlock content = backgroundImage;
                        content.data = null;
                        Log.d("..........", String.format("BITMAP CONTENT CONTENT NULL ... %d -> %d %d", content.id, content.offset, content.length));
                    }

                    Log.d("..........", String.format("BITMAP CONTENT CONTENT ... %d -> %d %d",
                                                      backgroundImage.id, backgroundImage.offset, backgroundImage.length));
                } else if (block.id > 0) {
                    if (sequence < block.id) {
                        sequence = block.id;
                    }

                    contents.add(block);
                    Log.d("..........", String.format("BITMAP CONTENT CONTENTS SIZE %d -> %d",
                                                      block.id, contents.size()));
                }
                // Advancing by the stored length keeps the walk aligned even when data was not
                // loaded, as for a 6 MiB block.
                index += block.length + (Integer.SIZE / 8) * 3;
                ++counter;
            }
        }
    }

    /**
     * Zeros timing on every shape header and timeline entry but keeps the entries, so getDuration
     * returns 0 until times are set again.
     */
    public void resetState() {
        for(Pair<Path, ShapeDocument> pair : shapes ) {
            pair.second.header.startTime = 0;
            pair.second.header.endTime = 0;
            pair.second.header.eraseTimeValue = 0;
        }

        for( TimelineEntry entry : timeline ) {
            entry.startTime = 0;
            entry.endTime = 0;
        }
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * A null bitmap clears the background and marks the page changed only if a background was set.
     * A non-null bitmap builds a new block only when external is true; otherwise it just copies
     * false into the changed flag and keeps the existing background.
     */
    public void setBackgroundImage(Bitmap bitmap, boolean external) {
        if( bitmap == null ) {
            if( backgroundImage != null ) {
                this.external = true;
            }
            backgroundImage = null;
        }
        else {
            Log.d("......", String.format("1 setBackgroundImage (%d) -> %s", documentType, external ? "TRUE" : "FALSE"));
            this.external = external;
            if (external) {
                Log.d("......", String.format("2 setBackgroundImage (%d %d) (%d) -> %s", bitmap.getWidth(), bitmap.getHeight(), DrawingFile.backgroundType, fileName));

                long length = 0;
                // The temp-file route is skipped when there is no name, or when documentType is
                // positive and advanced content is supported; the JPEG then goes inline.
                if (!StringUtils.isEmpty(fileName) && !(documentType > 0 && isContentSupported(DrawingFile.typeAdvanced))) {
                    // With extended support the image is scaled against the larger of the two
                    // limits and always saved to a temp file.
                    if (isContentSupported(DrawingFile.typeExtended)) {
                        bitmap = scaleBitmap(bitmap, Math.max(DrawingFile.backgroundType, ImageUtils.maxDimension));

                        String path = buildTempFilename(fileName, documentType);
                        Log.d("......", String.format("3 setBackgroundImage -> %s", path));

                        length = saveBitmapToFile(bitmap, path);
                        Log.d("......", String.format("RESIZE setBackgroundImage -> %d %d %d %d", length, bitmap.getWidth(), bitmap.getHeight(), ByteUtils.toJpegBytes(bitmap).length));
                    } else {
                        // Otherwise the smaller limit applies, and a file is written only when the
                        // background type is valid and exceeds maxDimension.
                        bitmap = scaleBitmap(bitmap, Math.min(DrawingFile.backgroundType, ImageUtils.maxDimension));

                        if( DrawingFile.isValidBackgroundType() && DrawingFile.backgroundType > ImageUtils.maxDimension ) {
                            String path = buildTempFilename(fileName, documentType);
                            Log.d("......", String.format("4 setBackgroundImage -> %s", path));

                            length = saveBitmapToFile(bitmap, path);
                        }
                        Log.d("......", String.format("RESIZE setBackgroundImage -> %d %d %d %d", length, bitmap.getWidth(), bitmap.getHeight(), ByteUtils.toJpegBytes(bitmap).length));
                    }
                }
                ContentBlock block = new ContentBlock();
                block.type = 13;
                // A saved file of positive size makes the block refer to it by path. A length of
                // 0, meaning no file or a failed save, stores the JPEG bytes inline instead.
                if (length > 0) {
                    block.data = null;
                    block.length = (int) length;
                    block.filePath = buildTempFilename(fileName, documentType);
                } else {
                    block.data = ByteUtils.toJpegBytes(bitmap);
                    block.length = block.data.length;
                }
                block.id = 0;
                Log.d("......", String.format("setBackgroundImage : %d -> %s", length, block.filePath));

                backgroundImage = block;
            }
        }
    }

    /**
     * Replaces the background name and geometry. For a non-external background a positive existing
     * origin wins over the argument, so a position set earlier survives; width and height take the
     * base size only while they are zero.
     */
    public void setBackground(String filename, int baseWidth, int baseHeight, int mode, int originX, int originY, int originZ, boolean external) {
        if ( StringUtils.isEmpty(previousFileName) ) {
            previousFileName = fileName;
        }
        fileName = FileUtils.getFileName(filename);

        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;

        this.mode = mode;

        if( !external && this.originX > 0 ) {
            originX = this.originX;
        }
        this.originX = originX;

        if( !external && this.originY > 0 ) {
            originY = this.originY;
        }
        this.originY = originY;

        this.originZ = originZ;

        this.external = external;

        if (width == 0) {
            width = baseWidth;
        }

        if (height == 0) {
            height = baseHeight;
        }

        Log.d("...............", String.format("DRAW FILEMANAGER READ SCREEN setBackground (%s) -> (%s) (%d) %d %d -> %d %d",
                                              fileName, external ? "TRUE" : "FALSE", mode, width, height, this.originX, this.originY));
        Log.d("..................", String.format("setBackground FILENAME (%s) [%s] PREVIOUS %s", !external ? "FALSE" : "TRUE", filename, previousFileName));
    }


    /**
     * Sets name, size and document type; unlike setBackground, width and height are always
     * overwritten and also become the base size.
     */
    public void setContent(String filename, int width, int height, int mode, int documentType) {
        if ( StringUtils.isEmpty(previousFileName) ) {
            previousFileName = fileName;
        }
        fileName = FileUtils.getFileName(filename);

        this.width = width;
        this.height = height;

        this.mode = mode;
        this.baseWidth = width;
        this.baseHeight = height;

        this.documentType = documentType;

        Log.d("...............", String.format("DRAW FILEMANAGER READ SCREEN setContent (%s) -> (%d) %d %d -> %d %d",
                                              fileName, mode, this.width, this.height, originX, originY));
    }

    /**
     * Shapes whose header canvasWidth is 258 (text and image shapes) keep their record coordinates; the header scale (pen width) is scaled
     * for every shape.
     */
    public void convertScale(int width, int height, int mode, float scale) {
        this.width = width;
        this.height = height;
        this.mode = mode;

        for( Pair<Path, ShapeDocument> pair : shapes ) {
            if( pair.second.header.canvasWidth != 258 ) {
                Iterator<ShapeRecord> iter = pair.second.shapes.iterator();
                while( iter.hasNext() ) {
                    ShapeRecord shape = iter.next();
                    shape.startX *= scale;
                    shape.startY *= scale;
                    shape.endX *= scale;
                    shape.endY *= scale;
                }
            }
            Log.d("..................", String.format("setConvertScale (%d) -> %f", pair.second.header.canvasWidth, scale));
            // Scaling multiplies the stored values in place, so two calls with 0.5 leave
            // coordinates and pen width at 0.25 of the original.
            pair.second.header.scale *= scale;
        }
    }

    public void setDocument(DrawingFile document) {
        this.document = document;
    }

    /**
     * Closes the open interval only when stamp is more than 1000 past its start. An entry started
     * at 5000 stays open at 5800 and closes at 6200, joining the timeline once. Until then endTime
     * stays at Integer.MAX_VALUE and the entry stays out of the timeline.
     */
    public void setEndTime(int stamp) {
        if( currentEntry == null ) {
            return;
        }

        Log.d("............", String.format("PAGEDRAW TIMELINE setEndTime : %d %d -> %d %d",
                                            currentEntry.shapeIndex, shapes.size(), stamp, currentEntry.endTime));
        if( stamp - currentEntry.startTime > 1000 ) {
            currentEntry.endTime = stamp;

            Log.d("............", String.format("PAGEDRAW TIMELINE setEndTime : %d %d -> %d",
                                                currentEntry.startTime, currentEntry.endTime, timeline.size()));
            if( !timeline.contains(currentEntry) ) {
                timeline.add(currentEntry);
            }

            currentEntry = null;
        }
    }

    public void setDocumentType(int type) {
        this.documentType = type;
    }

    /**
     * Stores bytes for the content block whose id is index, creating the block if it is missing. A
     * new block, or a changed length or type, marks the page changed. An index of 0 or below is
     * ignored, because readContents keeps only blocks with a positive id.
     */
    public void setShapeContent(byte[] data, int type, int index) {
        if (index <= 0) {
            return;
        }

        ContentBlock content = null;
        for( ContentBlock block : contents ) {
            if( block.id == index ) {
                content = block;
                break;
            }
        }

        if( content == null ) {
            content = new ContentBlock();
            contents.add(content);
            external = true;
        }
        else {
            if( content.length != (data != null ? data.length : 0) || content.type != type ) {
                external = true;
            }
        }

        content.type = type;
        content.id = index;
        // With extended support, image content is written to a uniquely named temp file and
        // content.length takes the file size. On success only the temp path remains. On failure
        // the bytes stay inline and the temp path is dropped.
        if( type == 13 && isContentSupported(DrawingFile.typeExtended) ) {
            content.data = null;

            String filePath = String.format("%s.%s", RestSyncClient.GetNewUID(), "jpg");
            content.filePath = buildTempFilename(filePath, index);

            long length = saveBytesToFile(data, content.filePath);
            if( (content.length = (int)length) <= 0 ) {
                content.data = data;
                content.filePath = null;
                content.length = data != null ? data.length : 0;
            }
        }
        else {
            content.data = data;
            content.length = data != null ? data.length : 0;
        }

        Log.d("...", String.format("ShapeContent : %s -> %d %d", content.data == null ? "TRUE" : "FALSE", content.type, content.length));
    }

    /**
     * Opens or reuses the pending interval with an open end at Integer.MAX_VALUE and remembers how
     * many shapes existed. Calling it again before setEndTime restarts the same entry.
     */
    public void setStartTime(int stamp) {
        Log.d("............", String.format("PAGEDRAW TIMELINE setStartTime : %d", stamp));
        if( currentEntry == null ) {
            currentEntry = new TimelineEntry();
        }

        currentEntry.startTime = stamp;
        currentEntry.endTime = Integer.MAX_VALUE;
        currentEntry.shapeIndex = shapes.size();
    }

    /**
     * Like setBackgroundImage but always stores the bitmap inline as JPEG bytes, with no scaling,
     * no temp file and no branch on the external argument.
     */
    public void setBackgroundImageDirect(Bitmap bitmap, boolean external) {
        if( bitmap == null ) {
            if( backgroundImage != null ) {
                this.external = true;
            }
            backgroundImage = null;
        }
        else {
            Log.d("......", String.format("1 setBackgroundImage (%d) -> %s", documentType, external ? "TRUE" : "FALSE"));
            this.external = external;

            ContentBlock block = new ContentBlock();
            block.type = 13;
            block.data = ByteUtils.toJpegBytes(bitmap);
            block.length = block.data.length;
            block.id = 0;
            Log.d("......", String.format("setBackgroundImage : %d -> %s", block.length, block.filePath));

            backgroundImage = block;
        }
    }

    /**
     * Writes the page at the stream's current position in the order readPage expects: header,
     * running shape sizes, shapes, then the content area when contentSize is positive. Only a
     * fully written page clears the changed flag and updates savedShapeCount; an IO error returns
     * early and leaves both untouched.
     */
    public void writePage(FileOutputStream fos, float fileVersion) {
        // fileVersion selects the header layout, so it is set before the header is sized
        this.fileVersion = fileVersion;
        byte[] bytes = new byte[getHeaderSize()];

        Arrays.fill(bytes, (byte)0);

        modified = DateUtil.LOADED_AT;
        shapeCount = shapes.size();

        Log.d("..........", String.format("PAGE WHITE %f -> %d", fileVersion, shapeCount));

        try {
            long offset = fos.getChannel().size();
            Log.d("..........", String.format("PAGE WHITE FILENAME (%d) %s", offset, fileName));
        }
        catch (IOException e) {}

        if (!StringUtils.isEmpty(fileName)) {
            fileName = FileUtils.getFileName(fileName);
            byte[] bytesFileName = fileName.getBytes();
            int maxLength = Character.SIZE / 8 * 128;

            // The name goes at the start of the 256-byte field; the last int of that field holds
            // documentType when fileVersion is at least 1.2.
            System.arraycopy(bytesFileName, 0, bytes, 0, Math.min(bytesFileName.length, maxLength));

            if (documentType > 0 && fileVersion >= 1.2f) {
                System.arraycopy(ByteUtils.intToBytes(this.documentType), 0, bytes, maxLength - Integer.SIZE / 8, Integer.SIZE / 8);
            }
        }

        Log.d("..........", String.format("...PAGE WHITE FILENAME %s", fileName));

        // contentSize is fixed here from getContentLength. readContents bounds its block walk by
        // this value, so it must equal what writeContents emits.
        contentSize = getContentLength();
        if (width == 0) {
            width = baseWidth;
        }

        if (height == 0) {
            height = baseHeight;
        }

        int index = Character.SIZE / 8 * 128;
        System.arraycopy(ByteUtils.intToBytes(width), 0, bytes, index, Integer.SIZE / 8);

        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.intToBytes(height), 0, bytes, index, Integer.SIZE / 8);

        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.intToBytes(mode), 0, bytes, index, Integer.SIZE / 8);

        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.intToBytes(originX), 0, bytes, index, Integer.SIZE / 8);

        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.intToBytes(originY), 0, bytes, index, Integer.SIZE / 8);

        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.intToBytes(originZ), 0, bytes, index, Integer.SIZE / 8);

        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.intToBytes(flags), 0, bytes, index, Integer.SIZE / 8);

        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.intToBytes(backgroundColor), 0, bytes, index, Integer.SIZE / 8);

        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.longToBytes(created.getTime()), 0, bytes, index, Long.SIZE / 8);

        index += Long.SIZE / 8;
        System.arraycopy(ByteUtils.longToBytes(modified.getTime()), 0, bytes, index, Long.SIZE / 8);

        index += Long.SIZE / 8;
        // Must agree with getHeaderSize(), which uses the same fileVersion threshold to size this
        // buffer.
        if( fileVersion > 1.1f ) {
            System.arraycopy(ByteUtils.intToBytes(timeline.size()), 0, bytes, index, Integer.SIZE / 8);

            Log.d("..........", String.format("BITMAP TEMPORARY WRITE TIMELINE  %d", timeline.size()));
            index += Integer.SIZE / 8;
            for (int i = 0; i < timeline.size(); ++i) {
                TimelineEntry entry = timeline.get(i);

                System.arraycopy(ByteUtils.intToBytes(entry.startTime), 0, bytes, index, Integer.SIZE / 8);
                index += Integer.SIZE / 8;
                System.arraycopy(ByteUtils.intToBytes(entry.endTime), 0, bytes, index, Integer.SIZE / 8);
                index += Integer.SIZE / 8;
            }

            Log.d("..........", String.format("BITMAP TEMPORARY WRITE TIMELINE %d", timeline.size()));
        }
        else {
            // At version 1.1 and below only the pending interval is stored, not the timeline list;
            // with nothing pending both times are 0.
            int startTime = currentEntry != null ? currentEntry.startTime : 0;
            int endTime = currentEntry != null ? currentEntry.endTime : 0;

            Log.d("..........", String.format("BITMAP TEMPORARY WRITE %d  %d", getHeaderSize(), Integer.SIZE / 8));
            System.arraycopy(ByteUtils.intToBytes(startTime), 0, bytes, index, Integer.SIZE / 8);

            index += Integer.SIZE / 8;
            System.arraycopy(ByteUtils.intToBytes(endTime), 0, bytes, index, Integer.SIZE / 8);
            index += Integer.SIZE / 8;
        }

        System.arraycopy(ByteUtils.intToBytes(flagsA), 0, bytes, index, Integer.SIZE / 8);
        index += Integer.SIZE / 8;
        System.arraycopy(ByteUtils.intToBytes(flagsB), 0, bytes, index, Integer.SIZE / 8);
        index += Integer.SIZE / 8;

        System.arraycopy(ByteUtils.intToBytes(contentSize), 0, bytes, index, Integer.SIZE / 8);
        index += Integer.SIZE / 8;

        System.arraycopy(ByteUtils.intToBytes(shapeCount), 0, bytes, index, Integer.SIZE / 8);
        index += Integer.SIZE / 8;

        byte[] shapeSize = null;
        if( shapeCount > 0 ) {
            shapeSize = new byte[shapeCount * (Integer.SIZE / 8)];

            // Running totals: sizes 40 and 60 are written as 40 and 100, which readPage adds to
            // shapeStart to find each shape.
            int size = 0;
            for( int i = 0; i < shapeCount; ++i ) {
                size += shapes.get(i).second.byteSize();
                System.arraycopy(ByteUtils.intToBytes(size), 0, shapeSize, i * (Integer.SIZE / 8), Integer.SIZE / 8);
            }
        }

        try {
            fos.write(bytes);

            if( shapeSize != null ) {
                fos.write(shapeSize);
            }

            Iterator<Pair<Path, ShapeDocument>> iter = shapes.iterator();
            while( iter.hasNext() ) {
                Pair<Path, ShapeDocument> pair = iter.next();
                pair.second.save(fos);
            }
            if( contentSize > 0 ) {
                writeContents(fos);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }

        external = false;
        savedShapeCount = shapeCount;
    }

    /**
     * Writes one block header and its bytes. With extended support, inline data resets length to
     * its own size. With no inline data, the bytes are fetched from the temp file or the page file
     * and adopted only if their count equals length. content.offset is set to the header's
     * position so later reloads find the block here.
     */
    public void writeContent(FileOutputStream fos, ContentBlock content) {
        byte[] bytes = new byte[Integer.SIZE / 8 * 3];

        Arrays.fill(bytes, (byte)0);
        if (isContentSupported(DrawingFile.typeExtended) && content.data != null) {
            if( content.data.length != content.length ) {
                Log.d("..........", String.format("BITMAP CONTENT WHITE POSITION --- %d %d %d", contentSize, content.length, content.data.length));
                content.length = content.data.length;
            }
        }

        Log.d("..........", String.format("BITMAP CONTENT WHITE POSITION %d %d %d %d", contentSize, content.id, content.type, content.length));
        if( content.length > 0 && content.data == null ) {
            byte[] data = getContentBytes(content);
            if( data != null ) {
                Log.d("..........", String.format("BITMAP CONTENT WHITE LENGTH %d %d", contentSize, content.length, data.length));
                if( content.length == data.length ) {
                    content.data = data;
                    Log.d("..........", String.format("BITMAP CONTENT WHITE LENGTH NOT %d %d", contentSize, content.length, data.length));
                }
            }
        }

        try {
            content.offset = fos.getChannel().position();

            Log.d("..........",String.format("BITMAP CONTENT OFFSET (%d)", fos.getChannel().position()));
            int index = 0;
            System.arraycopy(ByteUtils.intToBytes(content.id), 0, bytes, index, Integer.SIZE / 8);

            index += Integer.SIZE / 8;
            System.arraycopy(ByteUtils.intToBytes(content.type), 0, bytes, index, Integer.SIZE / 8);

            index += Integer.SIZE / 8;
            System.arraycopy(ByteUtils.intToBytes(content.length), 0, bytes, index, Integer.SIZE / 8);

            fos.write(bytes);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // If no bytes were obtained, length zero bytes are written, so the block still spans
        // length + 12 and contentSize stays accurate.
        if( content.length > 0 ) {
            try {
                fos.write(content.data != null ? content.data : new byte[content.length]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d("..........", String.format("BITMAP CONTENT WRITE TRACE POSITION %d %d %d -> %d",
                                          content.id, content.type, content.length, content.offset));
    }

    public void writeContents(FileOutputStream fos) {
        Log.d("..........", String.format("DOCUMENT CONTENT WRITE %d -> %s", contentSize, fileName));
        if( contentSize > 0 ) {
            // The media document goes first, matching readContents, which extracts it before the
            // block walk.
            if( documentType > 0 && isContentSupported(DrawingFile.typeAdvanced) ) {
                if( documentType == 1 ) {
                    appendDocument(fos);
                }
                else {
                    existsDocument();
                }
            }

            // The id is forced to 0 so readContents picks this block out as the background.
            ContentBlock bmBackground = backgroundImage;
            if (bmBackground != null) {
                bmBackground.id = 0;
                writeContent(fos, bmBackground);
            }

            Log.d("..........", String.format("BITMAP WRITECONTENT %d", contents.size()));
            for( ContentBlock block : contents ) {
                writeContent(fos, block);
            }
        }
    }

    /**
     * Returns the earlier name when it differs from the current one or when the current one is
     * empty; returns null when there was no earlier name or the two match.
     */
    public String getChangedFilename() {
        String filename = null;
        if ( StringUtils.isEmpty(previousFileName) ) {
            return filename;
        }
        else if( StringUtils.isEmpty(fileName) ) {
            return previousFileName;
        }

        if( previousFileName.compareTo(fileName) != 0 ) {
            filename = previousFileName;
        }

        return filename;
    }

    /**
     * Re-reads a block from its file at content.offset and returns the data only when the stored
     * length matches. Blocks of 5 MiB or more, or of type 264 and above, come back without data,
     * so the result is null for them.
     */
    public byte[] loadContentFromFile(ContentBlock content) {
        Log.d("...........", String.format("DRAW FILE LOAD %s", getContentFilename(content)));
        String path = getContentFilename(content);
        if ( StringUtils.isEmpty(path) ) {
            return null;
        }

        try {
            File file = new File(path);
            if( !file.exists() ) {
                 Log.d("...........", String.format("FILE NOT LOAD %s %s %s", path, "false", readAll ? "true" : "false"));
                return null;
            }

            Log.d("...........", String.format("GetShapeContent %d %d", content.offset, content.length));
            FileInputStream fis = new FileInputStream(file);
            ContentBlock block = readContent(fis, content.offset, true);

            Log.d("...........", String.format("GetShapeContent %d %d %d", block != null ? block.length : -1, content.offset, content.length));
            byte[] bytes = block != null && block.length == content.length ? block.data : null;

            fis.close();

            return bytes;
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns 0 when stamp lies inside a timeline entry or inside the pending interval, and -1
     * otherwise. Because delta starts at -1, the nearest-end branch replaces it only when stamp
     * equals an entry's endTime, which also gives 0. Entry [100, 200) with stamp 250 gives -1.
     */
    public int getTimeDelta(int stamp) {
        int delta = -1;
        for( TimelineEntry entry : timeline ) {
            if( entry.startTime <= stamp && entry.endTime > stamp ) {
                delta = 0;
                break;
            }
            else if( Math.abs(delta) > Math.abs(stamp - entry.endTime) ) {
                delta = stamp - entry.endTime;
            }
        }

        return delta != 0 && currentEntry != null && (currentEntry.startTime <= stamp && currentEntry.endTime > stamp) ? 0 : delta;
    }

    /**
     * True after any edit that set external, or when shapes were added or removed since the last
     * read or write.
     */
    public boolean isChanged() {
        Log.d("..............", String.format("CHANGED %d %d %d", savedShapeCount, shapeCount, shapes.size()));
        return external || savedShapeCount != shapes.size();
    }

    /**
     * Without a document the supported mask comes from fileVersion, and every bit of type must be
     * present in it.
     */
    public boolean isContentSupported(int type) {
        Log.d("........", String.format("IsContentSurpport PageDraw : %x -> %f %d", type, fileVersion, DrawingFile.backgroundType));
        if (document != null) {
            return document.supportsContent(type);
        }

        int supportedTypes = DrawingFile.typeForVersion(fileVersion);

        // With a mask of 0b0110, type 0b0010 passes and type 0b0011 fails.
        return ((supportedTypes & type) == type);
    }

    /**
     * Writes the background's bytes to fullPath. Returns -1 with no background; 0 when it is
     * empty, its bytes cannot be found or writing fails; and otherwise the written file's length.
     */
    public long saveBackgroundImage(String fullPath) {
        Log.d("........", String.format("SaveBackgroundImage -> %s", fullPath));
        if (backgroundImage == null) {
            return -1;
        }

        Log.d(".........", String.format("..BITMAP getBackgroundImage : %d", backgroundImage.length));
        if (backgroundImage != null && backgroundImage.length > 0) {
            Log.d(".........", String.format("BITMAP getBackgroundImage : %d %d", backgroundImage.offset, backgroundImage.length));
            byte[] bytes = getContentBytes(backgroundImage);
            if (bytes != null) {
                File file = new File(fullPath);
                try {
                    file.createNewFile();
                    OutputStream fOut = new FileOutputStream(file);
                    fOut.write(bytes);
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }

                return file.length();
            }
        }

        return 0;
    }

    /**
     * Writes the bitmap as JPEG at quality 100. Returns the file length, or 0 on failure, which
     * setBackgroundImage treats as not saved.
     */
    public long saveBitmapToFile(Bitmap bitmap, String fullPath) {
        File file = new File(fullPath);
        try {
            file.createNewFile();
            OutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return file.length();
    }

    /**
     * Returns the written file's length, or 0 on failure; setShapeContent then keeps the bytes
     * inline.
     */
    public long saveBytesToFile(byte[] bytes, String fullPath) {
        Log.d("........", String.format("SaveBytesToFile -> %s", fullPath));
        File file = new File(fullPath);
        try {
            file.createNewFile();
            OutputStream fOut = new FileOutputStream(file);
            fOut.write(bytes);
            fOut.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return file.length();
    }

    /**
     * Decodes the stored background only with extended support. Otherwise, or when decoding yields
     * nothing, inline JPEG data is decoded through getThumbnail. A file-backed background without
     * extended support gives null.
     */
    public Bitmap getBackgroundImage() {
        Bitmap bitmap = null;
        Log.d(".........", String.format("BITMAP getBackgroundImage : %d", bitmap != null ? bitmap.getByteCount() : 0));
        if (backgroundImage == null) {
            return null;
        }

        Log.d(".........", String.format("..BITMAP getBackgroundImage : %d", backgroundImage.length));
        if (backgroundImage != null && backgroundImage.length > 0) {
            Log.d(".........", String.format("BITMAP getBackgroundImage : %d %d", backgroundImage.offset, backgroundImage.length));
            if (isContentSupported(DrawingFile.typeExtended)) {
                byte[] bytes = getContentBytes(backgroundImage);
                if (bytes != null) {
                    bitmap = ByteUtils.decodeBitmap(bytes);
                    Log.d(".........", String.format("BITMAP getBackgroundImage : -> %d %d",
                            bitmap != null ? bitmap.getWidth() : 0, bitmap != null ? bitmap.getHeight() : 0));
                }
            }
        }
        if (bitmap == null && backgroundImage.data != null) {
            bitmap = getThumbnail();
        }

        return bitmap;
    }

    /**
     * Length of the first timeline entry only; 0 when the timeline is empty.
     */
    public int getDuration() {
        int duration = 0;
        if( timeline.size() > 0 ) {
            TimelineEntry entry = timeline.get(0);
            duration = entry.endTime - entry.startTime;
        }

        return duration;
    }

    /**
     * Uses the same path scheme as appendDocument and existsDocument: the storage directory plus
     * the bare file name.
     */
    public String getFilePath() {
        Log.d("..........", String.format("getFilename -> %s %s", getStorageDir(), FileUtils.getFileName(fileName)));
        return String.format("%s/%s", getStorageDir(), FileUtils.getFileName(fileName));
    }

    private String getStorageDir() {
        return document != null ? document.getTempPath() : BasicApplication.getStorageFilename("Temporary");
    }

    /**
     * Predicts the bytes writePage emits: header, 4 bytes per shape for the size table, the shape
     * bytes and the content area. At version 1.4 with an empty timeline, shapes of 40 and 60 bytes
     * and no content, this is 324 + 8 + 100 = 432.
     */
    public int getTotalLength() {
        int totalLength = getHeaderSize();
        totalLength += shapes.size() * (Integer.SIZE / 8);

        for (int i = 0; i < shapes.size(); ++i) {
            totalLength += shapes.get(i).second.byteSize();
        }

        Log.d("...............", String.format("DRAW FILEMANAGER READ LENGTH [%d] [%d] [%d] [%d]",
                                              totalLength, getHeaderSize(), shapes.size(), getContentLength()));
        totalLength += getContentLength();

        return totalLength;
    }

    /**
     * Sums three parts: the media document, the background block and every content block. The
     * media counts only for documentType 1 with advanced support, the same condition under which
     * writeContents appends it. Each block adds 12 header bytes plus its length, so a 500-byte
     * background and one 300-byte block give 824.
     */
    public int getContentLength() {
        Log.d("..........", String.format("writeDocument -> %d %d", documentType, 0));
        int length = 0;
        if (documentType > 0 && isContentSupported(DrawingFile.typeAdvanced) && documentType == 1) {
            length += getDocumentLength();
        }

        if (backgroundImage != null) {
            length += backgroundImage.length + (Integer.SIZE / 8) * 3;
        }

        for (int i = 0; i < contents.size(); ++i) {
            ContentBlock content = contents.get(i);
            length += content.length + (Integer.SIZE / 8) * 3;
        }

        Log.d("..........", String.format("writeDocument => %d %d", documentType, length));
        return length;
    }

    public int getStartTime() {
        return timeline.size() > 0 ? timeline.get(0).startTime : 0;
    }

    public int getVersion() {
        return 0;
    }

    /**
     * Scales so the longer side becomes at most dimension, keeping the aspect ratio. 4000x3000
     * with 2048 gives ratio 2048 / 4000 = 0.512 and a 2048x1536 result, while a 1000x800 image
     * stays 1000x800. Returns null if scaling throws.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int dimension) {
        try {
            int width, height;
            if( bitmap.getHeight() > bitmap.getWidth() ) {
                width = Math.min(dimension, bitmap.getHeight());
                height = bitmap.getHeight();
            }
            else {
                width = Math.min(dimension, bitmap.getWidth());
                height = bitmap.getWidth();
            }
            float ratio = width / (float) height;

            return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * ratio), (int)(bitmap.getHeight() * ratio), true);
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the block whose id is index; without a match it falls back to the last type-258
     * block seen, or null. With contents [type 258 id 2, type 13 id 5] and index 9 it returns the
     * id 2 block.
     */
    public ContentBlock getShapeContent(int index) {
        ContentBlock content = null;
        for( ContentBlock block : contents ) {
            if( block.id == index ) {
                content = block;
                break;
            }
            else if( block.type == 258 ) {
                content = block;
            }
        }

        if( content != null ) {
            Log.d("...", String.format("getShapeContent : %s (%d/%d/%d) -> %d %d",
                                       content.data == null ? "TRUE" : "FALSE", contents.size(), index, content.id, content.type, content.length));
        }
        else {
            Log.d("...", String.format("getShapeContent : %d %d", contents.size(), index));
        }

        return content;
    }

    /**
     * For a file-backed background with extended support, decodes it and caps its size at
     * maxDimension through scaleBitmap. Otherwise it decodes the inline JPEG; it returns null when
     * no background exists or nothing could be decoded.
     */
    public Bitmap getThumbnail() {
        Bitmap backgroundImage = null;
        Log.d(".........", String.format("BITMAP getThumbnail : %d", backgroundImage != null ? backgroundImage.getByteCount() : 0));

        if (this.backgroundImage == null) {
            return null;
        }

        Log.d(".........", String.format("BITMAP getThumbnail : %d", this.backgroundImage.length));

        ContentBlock background = this.backgroundImage;
        if (background.data == null && background.length > 0) {
            Log.d(".........", String.format("BITMAP getThumbnail : %d", this.backgroundImage.length));
            if (isContentSupported(DrawingFile.typeExtended)) {
                byte[] bytes = getContentBytes(this.backgroundImage);
                if (bytes != null) {
                    Log.d(".........", String.format("BITMAP getThumbnail : -> %d", bytes.length));

                    backgroundImage = ByteUtils.decodeBitmap(bytes);
                    if (backgroundImage != null) {
                        Log.d(".........", String.format("BITMAP getThumbnail : -> %d %d", backgroundImage.getWidth(), backgroundImage.getHeight()));
                        if (backgroundImage.getWidth() <= ImageUtils.maxDimension && backgroundImage.getHeight() <= ImageUtils.maxDimension) {
                            return backgroundImage;
                        }

                        return scaleBitmap(backgroundImage, ImageUtils.maxDimension);
                    }
                }
            }
        }

        return this.backgroundImage.data != null ? ByteUtils.decodeBitmap(this.backgroundImage.data) : backgroundImage;
    }

    /**
     * True only when every bit of option is set: flags 0b0110 pass option 0b0010 and fail option
     * 0b0011.
     */
    public boolean hasOption(int option) {
        return (flags & option) == option;
    }

    public int getBarHeight() {
        return margin;
    }

    public float getFileVersion() {
        return fileVersion;
    }
}
