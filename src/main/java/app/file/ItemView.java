package app.file;

/**
 * A list row view made by a CellTemplate's newView: prepared once, then bound to each item it shows.
 */
public interface ItemView {
    CellTemplate getObject();

    void prepareItemView();

    void setObject(CellTemplate object);
}
