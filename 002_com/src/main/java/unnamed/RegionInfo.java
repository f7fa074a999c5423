package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/** A region of the node list: its id, name, icon url, DNS code, group and nodes. */
public class RegionInfo {
    public int id;
    public String name;
    public String url;
    public String code;
    public String group;
    public CopyOnWriteArrayList<NodeInfo> nodes = new CopyOnWriteArrayList<>();
}
