/*
 * Holds the integer codes and value fields for shape edits: a Message's what carries a shape type,
 * its arg1 a property code, and its obj an instance of this class holding the new value.
 */
package net.velrirel.framework.Shape;

public class ShapeOptions {
    public static int NONE = 0;

    public static int SHAPE_LINE_TYPE = 1;
    public static int SHAPE_POLYGON_TYPE = 2;
    public static int SHAPE_CIRCLE_TYPE = 3;

    /**
     * Property codes reuse 1 to 3 from the shape types; they never clash, because each is read
     * from a different Message field.
     */
    public static int STROKE_SELECT = 1;
    public static int STROKE_COLOR = 2;
    public static int STROKE_WIDTH = 3;

    public static int FILL_SELECT = 4;
    public static int FILL_COLOR = 5;

    public static int PATH_CLOSE_SELECT = 6;
    public static int LINE_COUNT_SELECT = 7;
    public static int ROTATE_SELECT = 8;
    public static int START_ANGLE_SELECT = 9;
    public static int END_ANGLE_SELECT = 10;

    public static int WIDTH_SELECT = 11;
    public static int HEIGHT_SELECT = 12;

    public int shapeType = SHAPE_POLYGON_TYPE;

    public boolean strokeUsed = false;
    public int strokeWidth = 5;
    public int strokeColor = 5;

    public boolean fillUsed = false;
    public int fillWidth = 5;
    public int fillColor = 5;

    public int lineCount = 5;

    public boolean closePathUsed = false;
    public float rotate = 0.0f;
    public float startAngle = 0.0f;
    public float endAngle = 0.0f;

    public float width = 0.0f;
    public float height = 0.0f;

    public float scale = 1.0f;
}
