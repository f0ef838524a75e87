/*
 * Two in-memory tables with no link between them. Rules are keyed by id and stored as encoded
 * JSON. Triggers are a flat list of rows, one for each property or event condition in a rule's
 * trigger. Adding, updating or removing a rule does not touch its trigger rows, so a caller keeps
 * the two tables in step. Every call returns an already completed future.
 */
package cn.zalvetec.device.rule.spi.database;

import cn.zalvetec.xiot.spec.codec.vertx.rule.RuleCodec;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.rule.condition.AbstractCondition;
import cn.zalvetec.xiot.spec.rule.condition.ComplexCondition;
import cn.zalvetec.xiot.spec.rule.condition.EventCondition;
import cn.zalvetec.xiot.spec.rule.condition.PropertyCondition;
import cn.zalvetec.xiot.spec.rule.execute.trigger.Trigger;
import cn.zalvetec.xiot.spec.xid.EventID;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Keeps both tables in memory. Rules are kept as their JSON, so every read hands out a new copy
 * that the executor may change (an ANY value resolved) without changing the stored rule.
 */
public class MemoryRuleDatabase implements IRuleDatabase {
    /**
     * LinkedHashMap keeps insertion order, so getAll lists rules in the order they were first
     * added; an update keeps a rule's place.
     */
    private final Map<String, JsonObject> rules = new LinkedHashMap<>();
    /**
     * A rule whose trigger has two property or event conditions owns two rows here.
     */
    private final List<Trigger> triggers = new ArrayList<>();
    private final RuleTable rule = new Rules();
    private final TriggerTable trigger = new Triggers();

    @Override
    public RuleTable rule() {
        return rule;
    }

    @Override
    public TriggerTable trigger() {
        return trigger;
    }

    private class Rules implements RuleTable {
        @Override
        public Future<Void> addOne(Rule rule) {
            // A duplicate id is refused instead of overwritten; updateOne is the call that
            // replaces a rule.
            if (rules.containsKey(rule.id())) {
                return Future.failedFuture("rule exists: " + rule.id());
            }
            rules.put(rule.id(), RuleCodec.encode(rule));
            return Future.succeededFuture();
        }

        @Override
        public Future<Void> updateOne(Rule rule) {
            // getOne serves as the existence check: an unknown id fails with "rule not found" and
            // leaves the map unchanged. The decoded copy it returns is discarded.
            return getOne(rule.id()).map(x -> {
                rules.put(rule.id(), RuleCodec.encode(rule));
                return null;
            });
        }

        @Override
        public Future<Rule> getOne(String ruleId) {
            JsonObject json = rules.get(ruleId);
            return json == null ? Future.failedFuture("rule not found: " + ruleId) : Future.succeededFuture(RuleCodec.decode(json));
        }

        @Override
        public Future<List<Rule>> getMany(List<String> ruleIds) {
            // Repeated ids are dropped and unknown ones skipped, so the call never fails. For
            // example, [a, a, x] with only a stored gives [a]. The result follows the order of the
            // given ids.
            return Future.succeededFuture(ruleIds.stream().distinct().filter(rules::containsKey)
                .map(id -> RuleCodec.decode(rules.get(id))).collect(Collectors.toList()));
        }

        @Override
        public Future<List<Rule>> getAll() {
            return getMany(new ArrayList<>(rules.keySet()));
        }

        @Override
        public Future<Void> removeOne(String ruleId) {
            // Removing an unknown id still succeeds.
            rules.remove(ruleId);
            return Future.succeededFuture();
        }

        @Override
        public Future<Void> removeMany(List<String> ruleIds) {
            // Removing through the key set view deletes the entries from the map itself.
            rules.keySet().removeAll(ruleIds);
            return Future.succeededFuture();
        }

        @Override
        public Future<Void> removeAll() {
            rules.clear();
            return Future.succeededFuture();
        }
    }

    private class Triggers implements TriggerTable {
        @Override
        public Future<Void> addOne(Rule rule) {
            // Only the trigger is indexed; conditions in the constraint get no rows.
            addRows(rule.id(), rule.content().trigger());
            return Future.succeededFuture();
        }

        private void addRows(String ruleId, AbstractCondition condition) {
            // Walks the condition tree depth first, following nested and/or conditions; clock and
            // day conditions add no rows.
            if (condition instanceof PropertyCondition c) {
                // Property rows store the piid as the iid and event rows store the eiid, so one
                // lookup by did, siid and iid serves both kinds.
                triggers.add(new Trigger(ruleId, Trigger.Type.PROPERTY, c.did(), c.siid(), c.piid()));
            } else if (condition instanceof EventCondition c) {
                triggers.add(new Trigger(ruleId, Trigger.Type.EVENT, c.did(), c.siid(), c.eiid()));
            } else if (condition instanceof ComplexCondition c) {
                c.conditions().forEach(x -> addRows(ruleId, x));
            }
        }

        @Override
        public Future<List<Trigger>> getMany(PropertyID pid) {
            return getMany(pid.did(), pid.siid(), pid.piid());
        }

        @Override
        public Future<List<Trigger>> getMany(EventID eid) {
            return getMany(eid.did(), eid.siid(), eid.eiid());
        }

        /**
         * Scans every row and compares did, siid and iid only; Trigger.Type takes no part in the
         * match.
         */
        private Future<List<Trigger>> getMany(String did, int siid, int iid) {
            return Future.succeededFuture(triggers.stream()
                .filter(t -> t.did().equals(did) && t.siid() == siid && t.iid() == iid)
                .collect(Collectors.toList()));
        }

        @Override
        public Future<Void> removeOne(String ruleId) {
            return removeMany(List.of(ruleId));
        }

        @Override
        public Future<Void> removeMany(List<String> ruleIds) {
            // Drops every row of each listed rule; ids that have no rows are ignored.
            triggers.removeIf(t -> ruleIds.contains(t.ruleId()));
            return Future.succeededFuture();
        }

        @Override
        public Future<Void> removeAll() {
            triggers.clear();
            return Future.succeededFuture();
        }
    }
}
