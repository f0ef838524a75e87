/*
 * Compares the current value of one property, looked up by its PropertyID, with the expected
 * value.
 */
package cn.zalvetec.xiot.spec.rule.condition;

import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.operation.value.AnyValue;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public record PropertyCondition(String did, int siid, int piid, Object value) implements AbstractCondition {
    public PropertyID pid() {
        return new PropertyID(did, siid, piid);
    }

    @Override
    public List<PropertyID> getPropertyIDs() {
        return List.of(pid());
    }

    @Override
    public boolean check(Map<PropertyID, Object> values, EventOperation event, DayService day) {
        Object actual = values.get(pid());
        // An AnyValue expectation holds as soon as the property has any non-null value.
        if (value instanceof AnyValue) {
            return actual != null;
        }
        // Numbers compare as doubles, so an expected 1 matches an actual 1.0 or 1L.
        if (value instanceof Number expected && actual instanceof Number number) {
            return expected.doubleValue() == number.doubleValue();
        }
        // Otherwise plain equality is used; a property absent from the map has a null actual
        // value, which matches only an expected null.
        return Objects.equals(value, actual);
    }
}
