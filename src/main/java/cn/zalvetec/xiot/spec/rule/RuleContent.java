package cn.zalvetec.xiot.spec.rule;

import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.rule.condition.AbstractCondition;
import cn.zalvetec.xiot.spec.rule.condition.ComplexCondition;
import cn.zalvetec.xiot.spec.rule.condition.time.CustomDayCondition;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * When the trigger holds, and the constraint (may be null) holds too, the operations run.
 */
public record RuleContent(AbstractCondition trigger, AbstractCondition constraint, List<AbstractOperation> operations) {
    /**
     * Searches the trigger only, nested conditions included, never the constraint.
     */
    public boolean containsTrigger(Class<? extends AbstractCondition> type) {
        return find(trigger, type) != null;
    }

    /**
     * The first custom day in the trigger, else in the constraint, or null.
     */
    public CustomDayCondition getCustomDayCondition() {
        CustomDayCondition day = find(trigger, CustomDayCondition.class);
        return day != null ? day : find(constraint, CustomDayCondition.class);
    }

    /**
     * The value of the property given, if any, counts over the values.
     */
    public boolean check(PropertyOperation property, Map<PropertyID, Object> values, EventOperation event, DayService day) {
        // Copied so the caller's map is left unchanged. The new value replaces the stored one:
        // values {p: 1} with property p = 2 is checked with p = 2.
        Map<PropertyID, Object> all = new HashMap<>(values);
        if (property != null) {
            all.put(property.pid(), property.value());
        }
        // The constraint is checked only when the trigger holds, and a null constraint counts as
        // holding.
        return trigger.check(all, event, day) && (constraint == null || constraint.check(all, event, day));
    }

    /**
     * Depth first, returning the first match in list order. A null condition gives null.
     */
    private static <T> T find(AbstractCondition condition, Class<T> type) {
        if (type.isInstance(condition)) {
            return type.cast(condition);
        }
        if (condition instanceof ComplexCondition complex) {
            for (AbstractCondition c : complex.conditions()) {
                T found = find(c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
