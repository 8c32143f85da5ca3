/*
 * Holds one shared default value, a public mutable static integer set to 1.
 */
package net.velrirel.main;

public class PushConstants {

	public static int DEFAULT = 1;
}
