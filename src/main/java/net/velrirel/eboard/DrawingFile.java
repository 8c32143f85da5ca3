/*
 * Reads and writes a drawing document as one binary file: a 356-byte header, an optional 16-byte
 * attribute block, a table of page sizes, the page bodies written by PageDraw, and optionally an
 * embedded media file. writeFile and readFile mirror each other byte for byte. The version and the
 * contentType bit flags decide whether the attribute block and the media block are present. The
 * media block is framed by a 12-byte header and a 12-byte trailer. On load, the media block is
 * unpacked into a FileCache directory, and getCachedFile later looks it up there. backgroundType
 * is static, so one value is shared by every instance.
 */
package net.velrirel.eboard;

import android.content.Context;
import android.util.Log;

import app.file.FileUtils;
import app.util.DateUtil;
import app.util.StringUtils;

import net.velrirel.framework.BasicApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DrawingFile {

	/**
	 * These are distinct powers of two, so code combines them by addition, which equals a bitwise
	 * OR; for example, 1+2+4 is 7.
	 */
	public static int typeNone = 0;
	public static int typeBasic = 1;
	public static int typeExtended = 2;
	public static int typeAdvanced = 4;
	public static int typeMedia = 8;
	/**
	 * Static, so setBackgroundType on any instance changes what isValidBackgroundType and
	 * saveWithInfo see for all instances.
	 */
	public static int backgroundType = 0;

	public float version;
	public int canvasWidth;
	public int canvasHeight;
	public int zoomLevel;
	public int scrollPosition;
	public int contentType;
	public int drawMode;
	public int drawExtra;
	public String filePath;
	public ArrayList<PageDraw> pages;
	public String tempFilePath;
	
	public boolean mediaOk = false;

	private Context context;
	/**
	 * On disk this counts the pages plus one when the attribute block is present; while the page
	 * table is being handled, it holds the page count alone.
	 */
	private int entryCount;
	/**
	 * Either 0 or 16; readFile adds it to the offset to step past the attribute block.
	 */
	private int drawHeaderSize = 0;
	private Date createdDate;
	private Date modifiedDate;
	private String mediaPath;
	private String author;
	private String fileTitle;


	/**
	 * A missing or empty filename counts as success with nothing appended. Otherwise the file is
	 * written between a 12-byte header and a 12-byte trailer, and any exception returns false.
	 */
	private boolean writeMedia(FileOutputStream stream, String filename) {

        Log.d("..........", String.format("writeMedia -> %s", filename));

		if ( !StringUtils.isEmpty(filename) ) {
			if(!FileUtils.fileExists(filename)){
				return true;
			}
			File aFile = new File(filename);

			if (!aFile.exists()) {
				return false;
			}

			long datasize = aFile.length();
			byte buffer[] = new byte[12];
            Log.d("..........", String.format("writeMedia -> %s -> %d", filename, datasize));

			try {
                Log.d("..........", String.format("writeMedia => %d %d", stream.getChannel().position(), stream.getChannel().size()));
				// The header is a 4-byte marker followed by an 8-byte length, both big-endian;
				// extractMedia rejects the block unless it finds this same marker.
				System.arraycopy(ByteUtils.intToBytes(0x34218907), 0, buffer, 0, 4);
				System.arraycopy(ByteUtils.longToBytes(datasize), 0, buffer, 4, 8);

				stream.write(buffer);

				FileInputStream aStream = new FileInputStream(aFile);
				byte copyBuffer[] = new byte[8192];
				int numRead;
				// Copies the media file in 8192-byte chunks, so the whole file is never held in
				// memory.
				while (( numRead = aStream.read(copyBuffer, 0, 8192)) != -1) {
					stream.write(copyBuffer, 0, numRead);
				}
				aStream.close();
				// The trailer reuses the same buffer in reverse order: the length first, then the
				// marker.
				System.arraycopy(ByteUtils.longToBytes(datasize), 0, buffer, 0, 8);
				System.arraycopy(ByteUtils.intToBytes(0x34218907), 0, buffer, 8, 4);
				stream.write(buffer);
				return true;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	public DrawingFile(Context activity) {
		// Defaults to format version 1.4.
		this(1.4f,activity);
	}

	public DrawingFile(float aversion, Context activity) {
		this.modifiedDate = createdDate = DateUtil.LOADED_AT;
		this.pages = new ArrayList<PageDraw>();
		this.context = activity;
		this.version = aversion;
		this.drawMode = 0;
		// version must already be set, because defaultContentType reads it.
		this.contentType = defaultContentType();
		this.drawExtra = 0;
		this.tempFilePath = BasicApplication.getStorageFilename("Temporary");
	}
	
	public DrawingFile(String tempPath, Context activity) {
		this.modifiedDate = createdDate = DateUtil.LOADED_AT;
		this.pages = new ArrayList<PageDraw>();
		this.context = activity;
		this.version = 1.4f;
		this.drawMode = 0;
		this.contentType = defaultContentType();
		this.drawExtra = 0;
		this.tempFilePath = tempPath;
	}

	private int defaultContentType() {
        Log.d("........", String.format("... GetDefaultType : %f %d", version, backgroundType));
		if (version >= 1.4f ) {
			// For example, 1.4 gives 7, 1.3 gives 3, 1.2 gives 2, and anything lower gives 0.
			return (typeBasic + typeExtended + typeAdvanced);
		}
		else if (version >= 1.3f) {
			return (typeBasic + typeExtended);
		}
		else if (version >= 1.2f ) {
			return (typeExtended);
		} else
    		return typeNone;
	}
	
	/**
	 * Matches defaultContentType except that there is no 1.2 branch, so 1.2 maps to typeNone here.
	 */
	public static int typeForVersion(float version) {
        Log.d("........", String.format("... GetDefaultType : %f %d", version, backgroundType));
		if (version >= 1.4f ) {
			return (typeBasic + typeExtended + typeAdvanced);
		}
		else if (version >= 1.3f) {
			return (typeBasic + typeExtended);
		}
		else
    		return typeNone;
	}

    public static boolean isValidBackgroundType() {
        Log.d("...............", String.format("IsValidBackgroundType %d", backgroundType));
        // Both bounds are exclusive, so 0 and negative values are invalid.
        return (backgroundType > 0 && backgroundType < 0x15E0);
    }

    /**
     * Expects offset to point just past the last page. It checks the marker, copies datasize bytes
     * into the cache under filename, then reads the 12-byte trailer. Success requires only that a
     * full 12 bytes are read after the copy.
     */
    private boolean extractMedia(FileInputStream stream, int offset, String filename) {

		try {
            Log.d("...........", String.format("extractMedia %d", offset));
			stream.getChannel().position(offset);

			byte buffer[] = new byte[12];
			if (stream.read(buffer,0,12) != 12){
                Log.d("...........", String.format("extractMedia ... %d", offset));
                return  false;}
			int media = ByteUtils.readInt(buffer,0);
			long datasize = ByteUtils.readLong(buffer,4);
			Log.d("...........", String.format("extractMedia %x %d %d", media, datasize, offset));
			if ( media != 0x34218907 ) 
				return false;
            Log.d("...........", String.format("extractMedia %x %d %d", media, datasize, offset));

			String path = null;
			
			// The cache directory is chosen the same way as in getCachedFile and getTempPath.
			if(tempFilePath != null){
				path = tempFilePath;
			}
			else{
				path = BasicApplication.getStorageFilename("Temporary");
			}
			FileCache cache = new FileCache(context,path);
			// copyToCache reads from the stream's current position, so afterwards the stream sits
			// at the trailer.
			cache.copyToCache(stream, (int)datasize, filename);

            Log.d("...........", String.format("extractMedia %x %d %d", media, datasize, offset));

			if (stream.read(buffer,0,12) != 12){
                return  false;
            }
			long mediaSize = ByteUtils.readLong(buffer, 0);
			media = ByteUtils.readInt(buffer, 8);
			return true;

		} catch (IOException ie) {
			ie.printStackTrace();
		}
		return false;
	}

	protected void writeFile(FileOutputStream fos) throws IOException {
		byte buffer[] = new byte[356];
		byte attrbuffer[] = null;
		byte pagebuffer[] = null;
        Arrays.fill(buffer, (byte)0);
		// Both the created and the modified dates come from DateUtil.LOADED_AT.
		modifiedDate = DateUtil.LOADED_AT;
		entryCount = this.pages.size();
        // For example, 3 pages at version 1.4 store 4 in the header; with no pages, the count
        // stays 0 and no attribute block or page table is written.
        if ( version >= 1.2f && !this.pages.isEmpty() )
			entryCount += 1;

		String path = mediaPath;
            Log.d("...............", String.format("DRAW FILEMANAGER WRITE START. %d %d %d %d %d", entryCount, canvasWidth, canvasHeight,zoomLevel, scrollPosition));

		// The buffer is zero-filled, so a title shorter than 256 bytes stays null-terminated for
		// readFile; longer titles are cut at 256 bytes, and the author at 64.
		if ( !StringUtils.isEmpty(mediaPath) ) {
			String title;
			if ( !StringUtils.isEmpty(fileTitle) ) {
				title = String.format("%s.%s", fileTitle, FileUtils.getFileExtension(mediaPath));
			} else {
				title = FileUtils.getFileName(mediaPath);
			}
			byte titleBytes[] = title.getBytes();
			System.arraycopy(titleBytes , 0, buffer, 0,Math.min(titleBytes.length, 256));
		}
		if ( !StringUtils.isEmpty(author) ) {
			byte authorBytes[] = author.getBytes();
			System.arraycopy(authorBytes,0, buffer, 256, Math.min(authorBytes.length, 64));
		}
		// Dates are stored as epoch milliseconds, big-endian.
		System.arraycopy(ByteUtils.longToBytes(createdDate.getTime()), 0, buffer, 320, 8);
		System.arraycopy(ByteUtils.longToBytes(modifiedDate.getTime()), 0, buffer, 328, 8);

		System.arraycopy(ByteUtils.intToBytes(canvasWidth), 0, buffer, 336, 4);
		System.arraycopy(ByteUtils.intToBytes(canvasHeight), 0, buffer, 340, 4);
		System.arraycopy(ByteUtils.intToBytes(zoomLevel), 0, buffer, 344, 4);
		System.arraycopy(ByteUtils.intToBytes(scrollPosition), 0, buffer, 348, 4);
		System.arraycopy(ByteUtils.intToBytes(entryCount), 0, buffer, 352, 4);

		// The attribute block is written only when the count exceeds 1, that is, with two or more
		// pages, or with one page at version 1.2 or later.
		if (entryCount > 0) {
			if (entryCount > 1) {
				attrbuffer = new byte[16];
				this.drawHeaderSize = 16;
				System.arraycopy(ByteUtils.floatToBytes(version), 0, attrbuffer, 0, 4);
				System.arraycopy(ByteUtils.intToBytes(contentType), 0, attrbuffer, 4, 4);
				System.arraycopy(ByteUtils.intToBytes(drawExtra), 0, attrbuffer, 8, 4);
				System.arraycopy(ByteUtils.intToBytes(drawMode), 0, attrbuffer, 12, 4);
                Log.d("...............", String.format("DRAW FILEMANAGER WRITE DRAW MODE. %f %x %d", version, contentType, drawMode));


				// The header value at 352 was already copied with the extra entry, so dropping
				// back to the page count here affects only the page table; below 1.2 the count is
				// never incremented or decremented.
				if (version >= 1.2f)
					entryCount--;
			}

			// readFile advances its offset by each of these sizes, so they must equal the bytes
			// that writePage emits.
			pagebuffer = new byte[entryCount * 4];
			for (int index = 0;index < entryCount; index++) {
				PageDraw lineDraw = pages.get(index);
				lineDraw.setDocument(this);
				int size = lineDraw.getTotalLength();
                Log.d("...............", String.format("PAGEDRAW FILEMANAGER WRITE READY [%d] %d", index, size));
				System.arraycopy(ByteUtils.intToBytes(size),0,pagebuffer,index * 4,4);
			}
		}

		try {
			fos.write(buffer);
			if (attrbuffer != null){
				fos.write(attrbuffer);
			}
			if (pagebuffer != null){
				fos.write(pagebuffer);
                Log.d("...............", String.format("PAGEDRAW COUNT FILEMANAGER WRITE %d", pages.size()));
				int pagecount = 0;
				for (PageDraw page : this.pages) {
					Log.d("...............", String.format("PAGEDRAW FILEMANAGER WRITE [%d] %d", pagecount, page.getTotalLength()));
                    page.setDocument(this);
					page.writePage(fos,this.version);
                    pagecount++;
				}
			}
			
			mediaOk = false;
			// Media is appended only when typeBasic (which needs version 1.3) or typeMedia is
			// supported; otherwise mediaOk stays false.
			if ( supportsContent(typeBasic ) ) {
				mediaOk = writeMedia(fos, path);
			} else if ( supportsContent(typeMedia)){
				mediaOk = writeMedia(fos, path);
			}
		} catch (IOException ie) {
			ie.printStackTrace();
			// The exception is rethrown so that save reports the failure.
			throw ie;
		}
	}

	public void clearPages() {
		this.pages.clear();
	}

	/**
	 * Returns false when the file could not be written in full.
	 */
	public boolean save(String filename, int aZoom,int scrollX) {
		// These are set before writeFile, so they go into the header; the stream is closed even
		// when writing fails.
		this.zoomLevel = aZoom;
		this.scrollPosition = scrollX;

        Log.d("...............", String.format("Save FILEMANAGER WRITE %s", filename));

		try {
			File outputFile = new File(filename);
            Log.d("...............", String.format("Save WRITE %s", filename));

			FileOutputStream fos = new FileOutputStream(outputFile);
            Log.d("...............", String.format("Save WRITE %s", filename));
			try {
				this.writeFile(fos);
				Log.d("...............", String.format("Save WRITE %s", filename));
			} finally {
				fos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean hasChangedPages() {
        Log.d("...........", String.format("CHANGED PAGES %d", pages.size()));
		// Stops at the first changed page.
		for (int i=0; i < this.pages.size(); i++) {
			if ( this.pages.get(i).isChanged()) {
                Log.d("...........", String.format("CHANGED PAGES FIND %d", i));
                Log.d("...........", String.format("CHANGED PAGES %s", "true"));
				return true;
			}
		}
        Log.d("...........", String.format("CHANGED PAGES %s", "false"));
		return false;
	}

	/**
	 * Every bit of aComponent must be set in contentType. Flags that include typeAdvanced also
	 * need version 1.4, flags that include typeBasic need 1.3, and typeMedia alone has no version
	 * check. For example, contentType 3 at 1.3 supports 1 but not 4.
	 */
	public boolean supportsContent(int aComponent ) {
        Log.d("........", String.format("IsContentSurpport DrawingFileManager : (%f) %x (%x) -> %d", version, aComponent,  contentType, backgroundType) + ":" + ((version >= 1.3f) && (contentType & aComponent) == aComponent));
		if ( (aComponent & typeAdvanced) == typeAdvanced) {
			return (version >= 1.4f) && (contentType & aComponent) == aComponent;
		} else if ( (aComponent & typeBasic) == typeBasic) {
			return (version >= 1.3f) && (contentType & aComponent) == aComponent;
		} else 
			return ((contentType & aComponent) == aComponent);
	}

	/**
	 * readFile catches IOExceptions itself, so a read that stops partway still returns true here;
	 * only other exceptions, or a missing file, give false.
	 */
	public boolean loadFile( String filename, boolean readAll) {
        Log.d("...........", String.format("MANAGER FILE LOAD %s %s %s", filename, false, readAll? "true":"false"));
		try {
			File inputFile = new File(filename);
			if ( !inputFile.exists() ) {
                Log.d("...........", String.format("FILE LOAD %s %s %s", filename, false, readAll? "true":"false"));
				return false;
			}
			this.filePath = filename;
			FileInputStream fis = new FileInputStream(inputFile);
			this.readFile(fis,readAll);
			fis.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
            Log.d("...........", String.format("FILE LOAD NOT %s %s %s", filename, false, readAll? "true":"false"));
            Log.d("...........", String.format("FILE LOAD  %s", e.getMessage()));
			return false;
		}
	}

	public boolean saveWithInfo( String filenameToSave, String fileToBind, String aAuthor, int aMediaType,int aZoom,int scrollX, String title) {
		this.fileTitle = title;
		this.mediaPath = fileToBind;
		this.author = aAuthor;
        // For example, at version 1.4 with a valid background, mp4 media gives 8+2+4 = 14 and
        // other media gives 1+2+4 = 7.
        if ( version >= 1.3f && isValidBackgroundType()) {
            this.contentType = detectMediaType() + typeExtended;
            if ( version >= 1.4f )
                this.contentType += typeAdvanced;
        } else {
            this.contentType = 0;
        }

        Log.d("...............", String.format("Save TYPE FILEMANAGER WRITE (%d) %x", backgroundType,  contentType));
        Log.d("...............",  "FILENAME:" + filenameToSave);
        Log.d("...............",  "MEDIA:" + fileToBind);
        Log.d("...............",  "AUTHOR:" + aAuthor);
		return this.save(filenameToSave,aZoom,scrollX);
	}

	public void addPage(PageDraw aPage) {
		// A null page is ignored.
		if (aPage == null)
			return;
		pages.add(aPage);
	}

	public void deleteFile(String filename) {
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
	}

	protected void readFile(FileInputStream fis, boolean readAll) {
		byte buffer[] = new byte[356];
		byte attrbuffer[] = null;
		byte pagebuffer[] = null;
        Arrays.fill(buffer, (byte)0);

		try {
			int offset = 0;
			fis.read(buffer,0,356);
			offset = 356;
			// The stored title becomes mediaPath, and it is also the file name used in the cache.
			this.mediaPath = new String(buffer,0, ByteUtils.nullTerminatedLength(buffer,0,256));
			this.author = new String(buffer,256,ByteUtils.nullTerminatedLength(buffer,256,64));
			if (!StringUtils.isEmpty(mediaPath)){
				this.mediaPath = FileUtils.getFileName(mediaPath);
			}
			createdDate = new Date (ByteUtils.readLong(buffer,320));
			modifiedDate = new Date (ByteUtils.readLong(buffer,328));
			canvasWidth = ByteUtils.readInt(buffer,336);
			canvasHeight = ByteUtils.readInt(buffer,340);
			zoomLevel = ByteUtils.readInt(buffer,344);
			scrollPosition = ByteUtils.readInt(buffer,348);

			entryCount = ByteUtils.readInt(buffer,352);

            Log.d("...............", String.format("DRAW FILEMANAGER READ START %d %d %d %d %d",entryCount, canvasWidth, canvasHeight,zoomLevel, scrollPosition));

			// A count outside 1 to 255 skips the pages and media entirely, but the detected media
			// flag is still ORed in below.
			if (entryCount > 0 && entryCount < 256) {
				if (entryCount > 1) {
					attrbuffer = new byte[16];
					drawHeaderSize = 16;
					// For example, a count of 4 at 1.4 reads this block at 356, leaves 3 pages,
					// puts the page table at 372, and starts the first page at 384.
					fis.getChannel().position(offset);
					fis.read(attrbuffer,0, drawHeaderSize);
					// The version is read little-endian, matching floatToBytes in writeFile.
					this.version = ByteUtils.readFloat(attrbuffer,0);
					this.contentType = ByteUtils.readInt(attrbuffer, 4);
					this.drawExtra = ByteUtils.readInt(attrbuffer, 8);
					this.drawMode = ByteUtils.readInt(attrbuffer, 12);
				if (version >= 1.2f)
					entryCount--;
				} else 
					version = 1.0f;
				offset += drawHeaderSize;
                Log.d("...............", String.format("DRAW FILEMANAGER START [%d] DRAW MODE... (%x) %f -> %d", entryCount,  contentType, version, drawMode));
					
				pagebuffer = new byte[entryCount * 4];
				fis.getChannel().position(offset);
				fis.read(pagebuffer,0, entryCount * 4);

				offset += entryCount *4;
				for (int index = 0; index < entryCount;index++) {
					int pageSize = ByteUtils.readInt(pagebuffer, index * 4);
                    Log.d("...............", String.format("DRAW FILEMANAGER CONTINUE [%d] %d -> %d", index, offset, pageSize));
					// A size above 5 MiB (5242880 bytes), or one that is zero or negative, ends
					// the loop, and the remaining pages are not read.
					if ( pageSize > 5 * 1024 * 1024 || pageSize <= 0 )
							break;
					PageDraw lineDraw = new PageDraw(fis, offset, pageSize, readAll, version, this);
					pages.add(lineDraw);
                    Log.d("...............", String.format("...DRAW FILEMANAGER READ [%d] [%d] INDEX %d", pages.size(), lineDraw.getTotalLength(), lineDraw.documentType));
					offset += pageSize;
				}
                Log.d("...............", String.format("DRAW FILEMANAGER END -> %d -> %f %f", offset, version, 1.2f));
				if ( supportsContent(typeBasic)) {
					this.mediaOk = this.extractMedia(fis,offset, this.mediaPath);
				} else if (supportsContent(typeMedia)) {
					this.mediaOk = this.extractMedia(fis,offset, this.mediaPath);
				}
			}
			// contentType is widened by the media type detected from mediaPath's extension; no
			// bits are cleared.
			contentType |= detectMediaType();
		} catch (IOException ie) {
			ie.printStackTrace();
			return;
		}
	}


	public void setBackgroundType(int aType) {
		// This writes the shared static value; an invalid value also clears this instance's
		// contentType.
		backgroundType = aType;
		if (!isValidBackgroundType() ) {
			contentType = typeNone;
		}
        Log.d("...............", String.format("setBackgroundType %d %d %d", backgroundType, aType, contentType));
	}

	public void setContentType(int aType) {
		this.contentType = aType;
	}

	public void setDrawMode(int aMode) {
        Log.d("...............", String.format("DRAW FILEMANAGER DRAW MODE  %d", aMode));
		this.drawMode = aMode;
	}

	public void setDrawExtra(int aExtra) {
		this.drawExtra = aExtra;
	}

	public int getDrawMode() {
		return this.drawMode;
	}

	public int getDrawExtra() {
		return this.drawExtra;
	}

	public boolean isMediaOk() {
		return this.mediaOk;
	}

	/**
	 * Returns the cached copy of mediaPath if one exists; otherwise it returns original unchanged.
	 */
	public String getCachedFile(String original) {
		String path = null;
		if(tempFilePath != null){
			path = tempFilePath;
		}
		else{
			path = BasicApplication.getStorageFilename("Temporary");
		}
		String cachePath = new FileCache(context,path).getCachedFilePath(this.mediaPath);
		if ( !StringUtils.isEmpty(cachePath) ) { 
			return cachePath;
		}

		return original;
	}

	public Context getContext() {
		return this.context;
	}

	public int detectMediaType() {
		// This local shadows the field, so detectMediaType never changes the instance's
		// contentType.
		int contentType = DrawingFile.typeNone;
        if ( version < 1.3f) {
			return DrawingFile.typeNone;
        }
		contentType = typeBasic;

		// An mp4 extension selects typeMedia; any other media is typeBasic.
		if (StringUtils.isEqualOrBothEmpty(FileUtils.getFileExtension(mediaPath),"mp4"))
			contentType = typeMedia;
		return contentType;
	}
	
	public PageDraw getPage(int pageIndex)
	{
		// An out-of-range index returns null rather than throwing.
		if(pageIndex >= 0 && pageIndex < this.pages.size())
			return this.pages.get(pageIndex);
		
		return null;
	}
	
	public int getPageCount()
	{
		return this.pages.size();
	}

	public String getTempPath() {
		if(tempFilePath != null){
			return tempFilePath;
		}
		else{
			return BasicApplication.getStorageFilename("Temporary");
		}
	}
}
