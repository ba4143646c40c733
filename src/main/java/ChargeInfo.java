/**
 * Holds the numbers, contents, prompt, count and unit price for one charge entry, with a few state
 * fields.
 */
public final class ChargeInfo {

    /**
     * The strings start empty, so toString prints nothing for unset fields. A null passed to a
     * setter is printed as "null".
     */
    private String freeNumber = "";// 免费号码
    private String freeContent = "";// 免费内容
    private String chargeNumber = "";// 收费号码
    private String chargeContent = "";// 收费内容
    private String prompt = "";// 收费提示语
    private int feeCount;// 费用条数
    private int unitPrice;// 费用单价
    private boolean flag;// 标记
    /**
     * Like limit and time, stage starts at zero and is changed only through its setter.
     */
    private int stage = 0;
    private int limit = 0;
    private long time;

    /**
     * @return feeCount
     */
    public final int getFeeCount() {
        return feeCount;
    }

    /**
     * @return chargeContent
     */
    public final String getChargeContent() {
        return chargeContent;
    }

    /**
     * @return chargeNumber
     */
    public final String getChargeNumber() {
        return chargeNumber;
    }

    /**
     * @return unitPrice
     */
    public final int getUnitPrice() {
        return unitPrice;
    }

    /**
     * @return freeContent
     */
    public final String getFreeContent() {
        return freeContent;
    }

    /**
     * @return freeNumber
     */
    public final String getFreeNumber() {
        return freeNumber;
    }

    /**
     * @return prompt
     */
    public final String getPrompt() {
        return prompt;
    }

    /**
     * @param freeNumber 要设置的 freeNumber.
     */
    public final void setFreeNumber(String freeNumber) {
        this.freeNumber = freeNumber;
    }

    /**
     * @param freeContent 要设置的 freeContent.
     */
    public final void setFreeContent(String freeContent) {
        this.freeContent = freeContent;
    }

    /**
     * @param unitPrice 要设置的 unitPrice.
     */
    public final void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    /**
     * @param chargeNumber 要设置的 chargeNumber.
     */
    public final void setChargeNumber(String chargeNumber) {
        this.chargeNumber = chargeNumber;
    }

    /**
     * @param chargeContent 要设置的 chargeContent.
     */
    public final void setChargeContent(String chargeContent) {
        this.chargeContent = chargeContent;
    }

    /**
     * @param i 要设置的 feeCount.
     */
    public final void setFeeCount(int i) {
        this.feeCount = i;
    }

    /**
     * @param prompt 要设置的 prompt.
     */
    public final void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * @return flag
     */
    public final boolean isFlag() {
        return flag;
    }

    /**
     * @param b 要设置的 flag.
     */
    public final void setFlag(boolean b) {
        flag = b;
    }

    /**
     * @return Returns the stage.
     */
    public final int getStage() {
        return stage;
    }

    /**
     * @param stage The stage to set.
     */
    public final void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * @return Returns the limit.
     */
    public final int getLimit() {
        return limit;
    }

    /**
     * @param limit The limit to set.
     */
    public final void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * @return Returns the time.
     */
    public final long getTime() {
        return time;
    }

    /**
     * @param time The time to set.
     */
    public final void setTime(long time) {
        this.time = time;
    }

    /**
     * Each printed field goes on its own line, and the prompt is followed by a blank line. flag,
     * stage, limit and time are left out.
     */
    public final String toString() {
        StringBuffer sbf = new StringBuffer();

        sbf.append("\u514d\u8d39\u53f7\u7801:").append(freeNumber).append("\n");
        sbf.append("\u514d\u8d39\u5185\u5bb9:").append(freeContent).append("\n");
        sbf.append("\u6536\u8d39\u53f7\u7801:").append(chargeNumber).append("\n");
        sbf.append("\u6536\u8d39\u5185\u5bb9:").append(chargeContent).append("\n");
        sbf.append("\u6536\u8d39\u6761\u6570:").append(feeCount).append("\n");
        sbf.append("\u6536\u8d39\u5355\u4ef7:").append(unitPrice).append("\n");
        sbf.append("\u6536\u8d39\u63d0\u793a\u8bed:").append(prompt).append("\n\n");

        return sbf.toString();
    }
}
