/*
 * Holds one page of recorded drawing: a 44-byte header of eleven 4-byte values followed by
 * shapeCount records of 28 bytes each, read by load from a file offset and written by save.
 * Alongside the header it keeps runtime erase state that shouldDraw checks to decide whether the
 * page shows at a playback time, and that undo, redo, setEraseActive and setEraseTime change.
 * findShapeAt walks the records forward in time and findLastBreak walks them backward.
 */
package net.velrirel.eboard;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ShapeDocument
{
	/**
	 * Non-static, so each header belongs to a ShapeDocument instance; the field order matches the
	 * byte order used by load and save.
	 */
	public class ShapeHeader
	{
		public int 		version;
		public int 		mode;
		public int 		originX;
		public int 		originY;
		public int 		canvasWidth;
		public float 	scale;
		public int 		startTime;
		public int 		endTime;
		public int 		eraseTimeValue;
		public int 		reserved;
		public int 		shapeCount;

        public ShapeHeader copy()
        {
            ShapeHeader dst = new ShapeHeader();

            dst.version = this.version;
            dst.mode = this.mode;
            dst.originX = this.originX;
            dst.originY = this.originY;
            dst.canvasWidth = this.canvasWidth;
            dst.scale = this.scale;
            dst.startTime = this.startTime;
            dst.endTime = this.endTime;
            dst.eraseTimeValue = this.eraseTimeValue;
            dst.reserved = this.reserved;
            dst.shapeCount = this.shapeCount;

            return dst;
        }
	}

	/**
	 * eraseTime is the playback time from which the page is hidden; with eraseActive false it is
	 * treated as temporary and shouldDraw clears it once the page is shown.
	 */
	public boolean 		eraseActive = false;
	public int 	   		eraseTime = 0;
	public int			lastIndex = 0;

	public ShapeHeader 	header = new ShapeHeader();
	public ArrayList<ShapeRecord> shapes = new ArrayList<ShapeRecord>();

	public int			shapeIndex;
	// records drawn up to and including this document (the board's running count, not stored)
	public int			totalCount;

    public ShapeDocument(int version)
    {
        header.version = version;
    }
	
	/**
	 * load replaces mode and version with the values stored in the file unless reading throws.
	 */
	public ShapeDocument(FileInputStream fis, int offset, int mode, int version)
	{
		header.mode = mode;
        header.version = version;
		load(fis, offset);
	}

    /**
     * Deep-copies the header and records; lastIndex and totalCount are not copied and stay 0 in
     * the result.
     */
    public ShapeDocument copy()
    {
        ShapeDocument dst = new ShapeDocument(0);

        dst.shapeIndex = this.shapeIndex;
        dst.header = this.header.copy();

        dst.shapes = new ArrayList<ShapeRecord>();
        for (ShapeRecord current : this.shapes)
            dst.shapes.add(current.copy());

        dst.eraseActive = this.eraseActive;
        dst.eraseTime = this.eraseTime;

        return dst;
    }


	public boolean shouldDraw(int renderTime)
	{
		if (eraseActive || header.eraseTimeValue > 0)
			Log.d("............", String.format(".....Drawing IsDisplay %d %d -> %d %d", eraseTime, renderTime, header.startTime, header.eraseTimeValue));

		// A positive eraseTime hides the page from that time on, e.g. eraseTime 5000 hides it for
		// renderTime 5000 and later; an inactive one set by setEraseTime lasts only until a call
		// that still shows the page.
		if (eraseTime > 0)
		{
			// don't display stuff at or after eraseTime
			if (eraseTime <= renderTime)
				return(false);

			// if not erasing, set the erasetime back so the whole thing renders
			if (!eraseActive)
				eraseTime = 0;

		}
		else if (header.startTime > 0 && header.mode == 1/*SHAPE_CLEAR*/)
		{
            Log.d("............", String.format(".....Drawing IsDisplay SHAPE_CLEAR %d %d -> %d %d", eraseTime, renderTime, header.startTime, header.eraseTimeValue));
			// A clear-mode page with a start time stays hidden until playback reaches that time.
			if (header.startTime > renderTime)
				return(false);
		}

		return(true);
	}
	
	/**
	 * 44 header bytes plus 28 per record: three shapes give 44 + 84 = 128.
	 */
	public int byteSize()
	{
		return(44 + shapes.size() * 7 * 4);
	}
	
	public void load(FileInputStream fis, int offset)
	{
		byte [] 		bytes = new byte[4*11];
		byte [] 		buffer;
		
		try 
		{
			// Seeks the stream's channel directly, so each document is read from the offset passed
			// in, not from wherever the stream was left.
			fis.getChannel().position(offset);
			fis.read(bytes, 0, bytes.length);	
			
			header.version = ByteUtils.readInt(bytes, 0);
			header.mode = ByteUtils.readInt(bytes, 4);
			header.originX = ByteUtils.readInt(bytes, 8);
			header.originY = ByteUtils.readInt(bytes, 12);
			header.canvasWidth = ByteUtils.readInt(bytes, 16);
			header.scale = ByteUtils.readFloat(bytes, 20);
			header.startTime = ByteUtils.readInt(bytes, 24);
			header.endTime = ByteUtils.readInt(bytes, 28);
			header.eraseTimeValue = ByteUtils.readInt(bytes, 32);
			header.reserved = ByteUtils.readInt(bytes, 36);
			header.shapeCount = ByteUtils.readInt(bytes, 40);

			// a stored erase time means the page was saved while erasing
			if (header.eraseTimeValue > 0)
			{
				// The restored erase is marked active, so shouldDraw keeps it across calls instead
				// of clearing it.
				eraseActive = true;
				eraseTime = header.eraseTimeValue;
                Log.d("...............", String.format("DRAW ERAZETIME header.. -> %d", header.eraseTimeValue));
			}

            Log.d("...............", String.format("DRAW FILEMANAGER READ ShapeDraw header.. -> (%d) (%d) (%d) %d -> %d %d %d", header.version, header.mode, header.canvasWidth, header.shapeCount, header.startTime, header.endTime, header.eraseTimeValue));

			// Records are read only for counts 1 to 10239; any other count leaves the list empty
			// while header.shapeCount keeps the stored value.
			if (header.shapeCount > 0 && header.shapeCount < 10240)
			{
				buffer = new byte[header.shapeCount * 7 * 4];
				// Records start right after the 44-byte header; record i is parsed from byte i*28
				// of the buffer.
				fis.getChannel().position(offset + 11 * 4);
				fis.read(buffer, 0, header.shapeCount * 7 * 4);
                Log.d("...............", String.format("DRAW FILEMANAGER READ ShapeDraw .. (%d) -> %d %d", header.shapeCount, offset + 11 * 4, offset + 11 * 4 + header.shapeCount * 7 * 4));
				
				for (int i = 0; i < header.shapeCount; i++)
				{
					shapes.add(new ShapeRecord(buffer, i * 7*4));
				}

			} 
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	public boolean redo(int offsetTime)
	{

		//  redo sets the erase time back to the stored erase time
        Log.d(".............", String.format("UNDO redoAssign %d %d %d %s", eraseTime, offsetTime, header.eraseTimeValue, eraseActive ? "true" : "false"));
        // Refuses when no erase time is set, when it lies after offsetTime, or when an active
        // erase already equals the stored value.
        if (eraseTime == 0)
			return(false);

		if (eraseTime > offsetTime)
			return(false);

		if (eraseActive && eraseTime == (header.eraseTimeValue))
			return(false);

        // The assignment eraseTime = header.eraseTimeValue sits inside this log call's arguments,
        // so this call performs the redo; removing the line drops it.
        Log.d(".............", String.format("..UNDO redoAssign %d %d %d %s", eraseTime = (header.eraseTimeValue), offsetTime, header.eraseTimeValue, !eraseActive ? "false" : "true"));
		
		return(true);
	}
	
	public void setEraseActive(boolean active, int offsetTime)
	{
		// Acts only when the state flips and an erase time exists: activating with eraseTime 3000
		// and offsetTime 4000 sets both eraseTimeValue and eraseTime to 4000, deactivating sets
		// both to 0.
		if (eraseActive != active && eraseTime > 0)
		{
			eraseActive = active;
			header.eraseTimeValue = (!active) ? 0 : offsetTime;
			eraseTime = header.eraseTimeValue;
		}
	}

	/**
	 * An active erase keeps its time; only an inactive page takes a new one.
	 */
	public void setEraseTime(int offsetTime)
	{
		if (!eraseActive)
			eraseTime = offsetTime;
	}

	public ShapeRecord getFirstShape()
	{
		if (shapes.size() > 0)
		{
			return(shapes.get(0));
		}
		return(null);
	}

	/**
	 * Returns the latest record of type 2 or 7; if none exists the loop ends holding the first
	 * record, and an empty list gives null. Types [1, 2, 3] return index 1; types [1, 3] return
	 * index 0.
	 */
	public ShapeRecord findLastBreak()
	{
		int 				type;
		ShapeRecord 		shape = null;

		for (int i = shapes.size() - 1; i >= 0; i--)
		{
			shape = shapes.get(i);
			type = shape.type;
			if (type == 2 || type == 7)
				break;
		}
		return(shape);
	}

	/**
	 * Each record starts at header.startTime plus the durations before it, and the last record
	 * starting at or before offsetms is returned: with startTime 1000 and durations 200, 300, 400,
	 * offsetms 1250 returns the second record and anything below 1000 returns null.
	 */
	public ShapeRecord findShapeAt(final long offsetms)
	{
		ShapeRecord 		shape = null;
		int 				ms = header.startTime;
		ShapeRecord 		current;

        for (int i = 0; i < shapes.size() && offsetms >= ms; i++)
        {
			current = shapes.get(i);
			ms += current.duration;
			Log.d(".....", String.format("shapeMoveAction %d/%d %d -> %d %d -> %d", i, shapes.size(), offsetms, header.startTime, current.duration, ms));
			shape = current;
        }

		return(shape);
	}

	public boolean undo(int offsetTime)
	{
        Log.d(".............", String.format("UNDO undoAssign %d %d %d %s", eraseTime, offsetTime, header.eraseTimeValue, eraseActive ? "true" : "false"));
		// Refuses while an active erase lies at or before offsetTime.
		if (eraseActive && header.eraseTimeValue > 0 && header.eraseTimeValue <= offsetTime)
			return(false);
		
        // The assignment eraseTime=offsetTime happens inside this log call's arguments, so the
        // undo depends on this line.
        Log.d(".............", String.format("..UNDO undoAssign %d %d %d %s", eraseTime=offsetTime, offsetTime, header.eraseTimeValue, !eraseActive ? "false" : "true"));
		
		return(true);
	}
	
	public void save(FileOutputStream fos)
	{
		byte[] 	dst = new byte[4*11];
		byte [] shapeBytes = null;
		byte [] bytes;

		// The count written always matches the list, whatever load stored.
		header.shapeCount = shapes.size();

        Log.d("...............", String.format("SHAPE SIZE WRITE %d %d %d", header.mode, header.canvasWidth, header.shapeCount));

		// the page header 
		System.arraycopy(ByteUtils.intToBytes(header.version), 0, dst, 0, 4);
		System.arraycopy(ByteUtils.intToBytes(header.mode), 0, dst, 4, 4);
		System.arraycopy(ByteUtils.intToBytes(header.originX), 0, dst, 8, 4);
		System.arraycopy(ByteUtils.intToBytes(header.originY), 0, dst, 12, 4);
		System.arraycopy(ByteUtils.intToBytes(header.canvasWidth), 0, dst, 16, 4);
		System.arraycopy(ByteUtils.floatToBytes(header.scale), 0, dst, 20, 4);
		System.arraycopy(ByteUtils.intToBytes(header.startTime), 0, dst, 24, 4);
		System.arraycopy(ByteUtils.intToBytes(header.endTime), 0, dst, 28, 4);
		// An inactive erase is saved as 0, so a later load will not restore it.
		System.arraycopy(ByteUtils.intToBytes((eraseActive) ? header.eraseTimeValue : 0 ), 0, dst, 32, 4);
		System.arraycopy(ByteUtils.intToBytes(header.reserved), 0, dst, 36, 4);
		System.arraycopy(ByteUtils.intToBytes(header.shapeCount), 0, dst, 40, 4);

		if (header.shapeCount > 0)
		{
			shapeBytes = new byte[header.shapeCount * 7 * 4];
			for (int i = 0; i < header.shapeCount; i++)
			{
				bytes = shapes.get(i).toBytes();
				System.arraycopy(bytes, 0, shapeBytes, i *7*4, 7*4);
			}
		}

		try
		{
			fos.write(dst);
			if (shapeBytes != null)
				fos.write(shapeBytes);

		}
		catch(IOException ioe)
		{
			// Write failures are rethrown unchecked, while load only prints its failures.
			throw new RuntimeException(ioe);
		}
	}
	
}
