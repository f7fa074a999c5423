package unnamed;

/** One earnings record of the promotion list (the adapter's PromotionInfo). */
public class PromotionDetail {
    public int userId;
    public String userName;
    public int amount;
    public int income;
    public int reward;
    public boolean isAgent;
    public String remark;
    public int level;
    public long time;
    public int type;
    public boolean isFirst;
    public String period;
    public int total;
    public String link;
}
