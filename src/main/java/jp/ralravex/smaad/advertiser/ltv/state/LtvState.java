/*
 * Plain holder for a scene string, a long date value, a count and a status, each stored and
 * returned unchanged by its setter and getter, on top of what Entity provides.
 */
package jp.ralravex.smaad.advertiser.ltv.state;

import jp.ralravex.smaad.util.model.Entity;

public class LtvState extends Entity {

    /**
     * Defaults before any setter runs are a null scene and zero for the date, the count and the
     * status.
     */
    private String scene = null;
    private long   ltvDate = 0L;
    private int ltvCount = 0;
    private int status = 0;

    public String getScene() {
        return scene;
    }

    public void setLtvCount(int ltvCount) {
        this.ltvCount = ltvCount;
    }
    public void setLtvDate(long ltvDate) {
        this.ltvDate = ltvDate;
    }
    public void setScene(String scene) {
        this.scene = scene;
    }

    public long getLtvDate() {
        return ltvDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getLtvCount() {
        return ltvCount;
    }
    public int getStatus() {
        return status;
    }
}
