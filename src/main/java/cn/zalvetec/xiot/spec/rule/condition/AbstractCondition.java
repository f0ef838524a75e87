package cn.zalvetec.xiot.spec.rule.condition;

import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import java.util.List;
import java.util.Map;

public interface AbstractCondition {
    /**
     * The ids of every property condition in this one, nested ones too.
     */
    default List<PropertyID> getPropertyIDs() {
        // Event, clock and day conditions hold no property ids.
        return List.of();
    }

    /**
     * Whether the condition holds for the property values, the event that occurred (or null) and
     * today.
     */
    boolean check(Map<PropertyID, Object> values, EventOperation event, DayService day);
}
