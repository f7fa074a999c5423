/*
 * Holds a grid menu entry: its id and its icon and label resource ids.
 */
package unnamed;

public class GridMenuItem {
    public final int id;
    public final int iconRes;
    public final int nameRes;

    public GridMenuItem(int id, int iconRes, int nameRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }
}
