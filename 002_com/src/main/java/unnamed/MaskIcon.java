package unnamed;

import android.content.ComponentName;
import android.content.Context;

// One launcher icon choice: its id, picture, label and the launcher component that shows it.
public class MaskIcon {
    public final int id;
    public final int iconRes;
    public final int nameRes;
    public final ComponentName component;

    public MaskIcon(Context context, int id, int iconRes, int nameRes, String className) {
        this.id = id;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.component = new ComponentName(context, className);
    }
}
