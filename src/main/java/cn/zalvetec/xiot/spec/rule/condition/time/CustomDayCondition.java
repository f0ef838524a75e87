/*
 * Decides whether today's date matches a cron day pattern by completing it to a Quartz expression
 * fixed at noon and testing noon of today.
 */
package cn.zalvetec.xiot.spec.rule.condition.time;

import cn.zalvetec.xiot.spec.error.IotError;
import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.rule.condition.AbstractCondition;
import cn.zalvetec.xiot.spec.time.service.DayService;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import java.text.ParseException;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.quartz.CronExpression;

/**
 * The cron day-of-month, month and day-of-week fields, e.g. "? * MON-FRI".
 */
public record CustomDayCondition(String day) implements AbstractCondition {
    @Override
    public boolean check(Map<PropertyID, Object> values, EventOperation event, DayService day) {
        try {
            // Noon in the system zone always fits the fixed "0 0 12" fields, so only the day
            // fields decide.
            Date noon = Date.from(day.today().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
            // For example, "? * MON-FRI" becomes "0 0 12 ? * MON-FRI": a Friday gives true and a
            // Saturday gives false.
            return new CronExpression("0 0 12 " + this.day).isSatisfiedBy(noon);
        } catch (ParseException e) {
            // A pattern Quartz cannot parse becomes an IotError that names the pattern.
            throw new IotError("bad day: " + this.day);
        }
    }
}
