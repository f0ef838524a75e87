package cn.zalvetec.xiot.spec.rule.condition.time;

import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.rule.condition.AbstractCondition;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import java.util.Map;

/**
 * The cron seconds, minutes and hours fields, e.g. "0 30 7". Its timer fires the rule, so the
 * check itself always holds.
 */
public record ClockCondition(String clock) implements AbstractCondition {
    @Override
    public boolean check(Map<PropertyID, Object> values, EventOperation event, DayService day) {
        // Inside an "or", this makes the whole condition hold for every property change or event.
        return true;
    }
}
