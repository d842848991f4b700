package jp.ralravex.smaad.advertiser.ltv.state;

import jp.ralravex.smaad.util.model.Entity;

public class LtvState extends Entity {

    private String token = null;
    private long   lastSeen = 0L;
    private int launchCount = 0;
    private int sessionCount = 0;

    public String getToken() {
        return token;
    }

    public void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }
    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
    public void setToken(String token) {
        this.token = token;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public int getLaunchCount() {
        return launchCount;
    }
    public int getSessionCount() {
        return sessionCount;
    }
}
