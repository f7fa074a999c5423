package unnamed;

import java.io.Serializable;

/** One withdrawal of the history list (the adapter's WithdrawInfo). type: 1 USDT wallet, 2 Alipay. */
public class WithdrawRecord implements Serializable {
    public String orderId;
    public int type;
    public String address;
    public double receivedAmount;
    public int network;
    public double fee;
    public String txHash;
    public int status;
    public long time;
    public int amount;
}
