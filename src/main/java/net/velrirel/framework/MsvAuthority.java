package net.velrirel.framework;

/**
 * Must match the authority declared for the search history provider.
 */
public class MsvAuthority {

    /** Authority of the search history content provider. */
    public static final String CONTENT_AUTHORITY = "net.velrirel.framework.materialsearchview.searchhistorydatabase";
}
