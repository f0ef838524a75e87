/*
 * Callback that receives the id of a rule whose clock time has come.
 */
package cn.zalvetec.device.rule.service.timer;

public interface TimerListener {
    void onTimerTriggered(String ruleId);
}
