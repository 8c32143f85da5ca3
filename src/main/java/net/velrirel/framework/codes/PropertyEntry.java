/*
 * Mutable holder that pairs a code name, description and comment with an integer value and a
 * hidden flag.
 */
package net.velrirel.framework.codes;

public class PropertyEntry {

    public String szCodeName;
    public String szDescription;
    public String szComment;
    public int nValue;

    public boolean bHidden = false;

    public PropertyEntry() {
    }

}
