/*
 * Wraps the alarm records that StreamingApp serializes to JSON as the body of one POST per
 * non-empty partition; the list stays null until it is set.
 */
package uml.tech.bigdata.bean;

import java.util.List;

public class TerminalRemoveAlarmUpdateByDidParam extends BaseParam{
    private List<TerminalRemoveAlarm> terminalRemoveAlarmList;

    public List<TerminalRemoveAlarm> getTerminalRemoveAlarmList() {
        return terminalRemoveAlarmList;
    }

    public void setTerminalRemoveAlarmList(List<TerminalRemoveAlarm> terminalRemoveAlarmList) {
        this.terminalRemoveAlarmList = terminalRemoveAlarmList;
    }
}
