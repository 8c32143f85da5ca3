/*
 * One drawn stroke: a type, start and end points, a style and a duration, stored as seven 4-byte
 * values in the order toBytes writes and fromBytes reads. The getters map stored coordinates into
 * a view of a given size and scale.
 */
package net.velrirel.eboard;

import android.util.Log;

public class ShapeRecord
{
	public int 	type;
	public float startX;
	public float startY;
	public float endX;
	public float endY;
	public int  style;
    public int  duration;

	
	public ShapeRecord()
	{
		
	}
	
	public ShapeRecord(byte [] buffer, int offset)
	{
		fromBytes(buffer, offset);
	}
	
    /**
     * All fields are primitives, so the field-by-field copy shares no state with this record.
     */
    public ShapeRecord copy()
    {
        ShapeRecord dst = new ShapeRecord();

        dst.type = this.type;
        dst.startX = this.startX;
        dst.startY = this.startY;
        dst.endX = this.endX;
        dst.endY = this.endY;
        dst.style = this.style;
        dst.duration = this.duration;

        return dst;
    }

	public byte [] toBytes()
	{
		int    offset = 0;
		byte [] bytes = new byte[4 * 7];
		
		System.arraycopy(ByteUtils.intToBytes(type), 0, bytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtils.floatToBytes(startX), 0, bytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtils.floatToBytes(startY), 0, bytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtils.floatToBytes(endX), 0, bytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtils.floatToBytes(endY), 0, bytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtils.intToBytes(style), 0, bytes, offset, 4);
		offset += 4;
		System.arraycopy(ByteUtils.intToBytes(duration), 0, bytes, offset, 4);
		
		return(bytes);
	}
	
	/**
	 * Reads 28 bytes from offset; the buffer must hold at least offset + 28 bytes.
	 */
	protected void fromBytes(byte [] buffer, int offset)
	{
		type = ByteUtils.readInt(buffer, offset);	
		offset += 4;
		startX = ByteUtils.readFloat(buffer, offset);	
		offset += 4;
		startY = ByteUtils.readFloat(buffer, offset);	
		offset += 4;
		endX = ByteUtils.readFloat(buffer, offset);	
		offset += 4;
		endY = ByteUtils.readFloat(buffer, offset);	
		offset += 4;
		style = ByteUtils.readInt(buffer, offset);	
		offset += 4;
		duration = ByteUtils.readInt(buffer, offset);	
	}
	
	/**
	 * Larger of the horizontal and vertical spans, each divided by its origin value: spans 100 and
	 * 50 with origins 200 and 200 give 0.5.
	 */
	public float 	getScaledExtent(float originX, float originY)
	{
		float extx, exty;
		
		extx = Math.abs((endX - startX)) / originX;
		exty = Math.abs((endY - startY)) / originY;

		return(Math.max(extx, exty));
	}

	public float getStartX(float width, float originX, float scale, float pass)
	{
        float   lengthX, ex;

        lengthX = Math.abs((endX - startX)/scale);

        Log.d(".......", String.format("..getStartX... %f (%f) %f %f -> %f %f", scale, lengthX, width, originX, startX, endX));

        // The start is stretched by width over the scale-reduced span, then shifted by half the
        // growth from scaling: startX 10, endX 110, scale 2 and width 500 give lengthX 50 and 10 *
        // 10 + 250 = 350. A zero span divides by zero and gives an infinite or NaN float.
        ex = startX * (width / lengthX) + (((scale * width) - width) /2.0f) ;

		return(ex);
	}
	
	public float getStartY(float height, float originY, float scale, float pass)
	{
        float   lengthY, ey;

        lengthY = Math.abs((endY - startY)/scale);

        Log.d(".......", String.format("..getStartY... %f (%f) %f %f -> %f %f", scale, lengthY, height, originY, startY, endY));

        // Same mapping as getStartX, applied to the vertical values.
        ey = startY * (height / lengthY) + (((scale * height) - height) /2.0f) ;

		return(ey);
	}
	
}
