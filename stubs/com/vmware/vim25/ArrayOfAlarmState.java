// Replaces the VMware VI SDK binding (vim25), which no registry serves: array wrapper.
package com.vmware.vim25;

public class ArrayOfAlarmState {
    private AlarmState[] alarmState;

    public AlarmState[] getAlarmState() { return alarmState; }
    public void setAlarmState(AlarmState[] alarmState) { this.alarmState = alarmState; }
}
