/*
 * Combines conditions under an operator word. getPropertyIDs gathers the ids of every nested
 * condition in order and keeps duplicates.
 */
package cn.zalvetec.xiot.spec.rule.condition;

import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds when all ("and") or any ("or") of its conditions hold.
 */
public record ComplexCondition(String operator, List<AbstractCondition> conditions) implements AbstractCondition {
    @Override
    public List<PropertyID> getPropertyIDs() {
        return conditions.stream().flatMap(c -> c.getPropertyIDs().stream()).collect(Collectors.toList());
    }

    @Override
    public boolean check(Map<PropertyID, Object> values, EventOperation event, DayService day) {
        // Any operator other than "and" is evaluated as "or". With an empty list, "and" holds and
        // "or" does not, as allMatch and anyMatch give.
        return "and".equals(operator)
            ? conditions.stream().allMatch(c -> c.check(values, event, day))
            : conditions.stream().anyMatch(c -> c.check(values, event, day));
    }
}
