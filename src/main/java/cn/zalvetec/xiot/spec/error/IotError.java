/*
 * Unchecked exception carrying only a message; RuleCodec throws it for unknown types.
 */
package cn.zalvetec.xiot.spec.error;

public class IotError extends RuntimeException {
    public IotError(String message) {
        super(message);
    }
}
