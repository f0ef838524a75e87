package cn.zalvetec.xiot.spec.operation;

/**
 * Runs another rule, without checking its conditions.
 */
public class RuleOperation extends AbstractOperation {
    private final String ruleId;

    public RuleOperation(String ruleId) {
        // Stores only the id; whether such a rule exists is not checked here.
        this.ruleId = ruleId;
    }

    public String ruleId() {
        return ruleId;
    }
}
