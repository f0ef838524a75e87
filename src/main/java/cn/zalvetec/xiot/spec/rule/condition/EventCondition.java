/*
 * Holds only when an event is being checked and its EventID equals one built from did, siid and
 * eiid. With a null event it never holds, and property values play no part.
 */
package cn.zalvetec.xiot.spec.rule.condition;

import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.xid.EventID;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import java.util.Map;

public record EventCondition(String did, int siid, int eiid) implements AbstractCondition {
    @Override
    public boolean check(Map<PropertyID, Object> values, EventOperation event, DayService day) {
        return event != null && event.eid().equals(new EventID(did, siid, eiid));
    }
}
