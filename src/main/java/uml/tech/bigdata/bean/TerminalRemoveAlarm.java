/*
 * Holds one device's latest alarm record, with every value kept as a string. StreamingApp builds
 * one per device in each batch from parsed protocol fields and sends a list of them as JSON.
 */
package uml.tech.bigdata.bean;

public class TerminalRemoveAlarm {
    private String did;//设备id

    private String lastAlarmHappenTime;

    private String lastAlarmStatus;

    private String lastAlarmLon;

    private String lastAlarmLat;

    /**
     * Argument order matters: StreamingApp passes fields 3014, 2603, 2602 and 2601 by position as
     * time, status, longitude and latitude, so reordering these parameters would silently swap the
     * values.
     */
    public TerminalRemoveAlarm(String did, String lastAlarmHappenTime, String lastAlarmStatus, String lastAlarmLon, String lastAlarmLat) {
        this.did = did;
        this.lastAlarmHappenTime = lastAlarmHappenTime;
        this.lastAlarmStatus = lastAlarmStatus;
        this.lastAlarmLon = lastAlarmLon;
        this.lastAlarmLat = lastAlarmLat;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getLastAlarmHappenTime() {
        return lastAlarmHappenTime;
    }

    public void setLastAlarmHappenTime(String lastAlarmHappenTime) {
        this.lastAlarmHappenTime = lastAlarmHappenTime;
    }

    public String getLastAlarmStatus() {
        return lastAlarmStatus;
    }

    public void setLastAlarmStatus(String lastAlarmStatus) {
        this.lastAlarmStatus = lastAlarmStatus;
    }

    public String getLastAlarmLon() {
        return lastAlarmLon;
    }

    public void setLastAlarmLon(String lastAlarmLon) {
        this.lastAlarmLon = lastAlarmLon;
    }

    public String getLastAlarmLat() {
        return lastAlarmLat;
    }

    public void setLastAlarmLat(String lastAlarmLat) {
        this.lastAlarmLat = lastAlarmLat;
    }
}
