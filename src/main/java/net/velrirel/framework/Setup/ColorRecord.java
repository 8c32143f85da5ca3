/*
 * Mutable holder pairing a display title with a color string; the no-argument constructor leaves
 * both null.
 */
package net.velrirel.framework.Setup;

public  class ColorRecord {
    public String title;
    public String color;

    public ColorRecord() {

    }

    public ColorRecord(final String title, final String color) {
        this.title = title;
        this.color = color;
    }
}
