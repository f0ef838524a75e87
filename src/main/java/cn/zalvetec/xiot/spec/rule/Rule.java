/*
 * Record pairing a rule id with its content: trigger, constraint and operations.
 */
package cn.zalvetec.xiot.spec.rule;

public record Rule(String id, RuleContent content) {
}
