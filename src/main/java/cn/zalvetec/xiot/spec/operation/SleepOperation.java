/*
 * Holds only a count of seconds, written and read under "seconds" by RuleCodec.
 */
package cn.zalvetec.xiot.spec.operation;

public class SleepOperation extends AbstractOperation {
    private final int seconds;

    public SleepOperation(int seconds) {
        this.seconds = seconds;
    }

    public int seconds() {
        return seconds;
    }
}
