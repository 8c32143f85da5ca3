// Stand-in for the obfuscated Google Drive service class that CommonVariables.serviceDrive is typed with; nothing uses it.
package d.d.c.b.a;

public class a_2 {
}
