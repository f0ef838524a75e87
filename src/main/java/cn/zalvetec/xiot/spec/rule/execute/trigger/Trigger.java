package cn.zalvetec.xiot.spec.rule.execute.trigger;

/**
 * One row of the trigger table: the rule listens to the property or event did.siid.iid.
 */
public record Trigger(String ruleId, Type type, String did, int siid, int iid) {
    /**
     * For PROPERTY the iid is a piid; for EVENT it is an eiid.
     */
    public enum Type {
        PROPERTY, EVENT
    }
}
