package cn.zalvetec.device.rule.spi.database;

import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.rule.execute.trigger.Trigger;
import cn.zalvetec.xiot.spec.xid.EventID;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;

import java.util.List;

/**
 * Two tables: rules by id, and trigger rows used to find rules by a reported property or event.
 */
public interface IRuleDatabase {
    RuleTable rule();

    TriggerTable trigger();

    interface RuleTable {
        /**
         * Fails on an id already there.
         */
        Future<Void> addOne(Rule rule);

        /**
         * Fails on an unknown id, as getOne does.
         */
        Future<Void> updateOne(Rule rule);

        /**
         * Fails on an unknown id.
         */
        Future<Rule> getOne(String ruleId);

        Future<List<Rule>> getMany(List<String> ruleIds);

        Future<List<Rule>> getAll();

        Future<Void> removeOne(String ruleId);

        Future<Void> removeMany(List<String> ruleIds);

        Future<Void> removeAll();
    }

    /**
     * A rule's rows are the property and event conditions of its trigger.
     */
    interface TriggerTable {
        Future<Void> addOne(Rule rule);

        /**
         * Rows whose did, siid and piid all match, one row per matching condition.
         */
        Future<List<Trigger>> getMany(PropertyID pid);

        Future<List<Trigger>> getMany(EventID eid);

        /**
         * Touches only this table; the rule table keeps the rule.
         */
        Future<Void> removeOne(String ruleId);

        Future<Void> removeMany(List<String> ruleIds);

        Future<Void> removeAll();
    }
}
