package cn.zalvetec.xiot.spec.operation.value;

/**
 * A marker put where a value goes; the engine resolves it when the rule runs.
 */
public record AnyValue() {
}
