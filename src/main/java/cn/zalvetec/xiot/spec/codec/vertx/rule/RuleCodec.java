/*
 * Converts rules to and from JSON objects in which every condition and operation carries a "type"
 * word. encode writes the id, the trigger, an optional constraint and the operations. decode reads
 * the same shape back, recursing through "and"/"or" conditions. Property values pass through
 * unchanged, except the three marker values, which become objects holding only a type. Each decode
 * builds new objects.
 */
package cn.zalvetec.xiot.spec.codec.vertx.rule;

import cn.zalvetec.xiot.spec.error.IotError;
import cn.zalvetec.xiot.spec.operation.AbstractOperation;
import cn.zalvetec.xiot.spec.operation.ActionOperation;
import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.operation.RuleOperation;
import cn.zalvetec.xiot.spec.operation.SleepOperation;
import cn.zalvetec.xiot.spec.operation.value.AnyValue;
import cn.zalvetec.xiot.spec.operation.value.AutoscalingValue;
import cn.zalvetec.xiot.spec.operation.value.ReverseValue;
import cn.zalvetec.xiot.spec.rule.Rule;
import cn.zalvetec.xiot.spec.rule.RuleContent;
import cn.zalvetec.xiot.spec.rule.condition.AbstractCondition;
import cn.zalvetec.xiot.spec.rule.condition.ComplexCondition;
import cn.zalvetec.xiot.spec.rule.condition.EventCondition;
import cn.zalvetec.xiot.spec.rule.condition.PropertyCondition;
import cn.zalvetec.xiot.spec.rule.condition.time.ClockCondition;
import cn.zalvetec.xiot.spec.rule.condition.time.CustomDayCondition;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A rule to and from its JSON; an unknown type word throws IotError.
 */
public class RuleCodec {
    public static Rule decode(JsonObject json) {
        // An absent constraint key decodes to a null constraint; encode leaves the key out when
        // the constraint is null, so the two match.
        JsonObject constraint = json.getJsonObject("constraint");
        return new Rule(json.getString("id"), new RuleContent(
            decodeCondition(json.getJsonObject("trigger")),
            constraint == null ? null : decodeCondition(constraint),
            decodeList(json.getJsonArray("operations"), RuleCodec::decodeOperation)));
    }

    public static JsonObject encode(Rule rule) {
        JsonObject json = new JsonObject().put("id", rule.id()).put("trigger", encodeCondition(rule.content().trigger()));
        if (rule.content().constraint() != null) {
            json.put("constraint", encodeCondition(rule.content().constraint()));
        }
        return json.put("operations", encodeList(rule.content().operations(), RuleCodec::encodeOperation));
    }

    public static JsonArray encode(List<Rule> rules) {
        return encodeList(rules, RuleCodec::encode);
    }

    private static AbstractCondition decodeCondition(JsonObject json) {
        String type = json.getString("type");
        // A switch on a null String throws a NullPointerException, so a condition without "type"
        // fails before reaching the default branch.
        return switch (type) {
            // siid and piid are unboxed to int, so a missing one throws instead of giving zero.
            case "property" -> new PropertyCondition(json.getString("did"), json.getInteger("siid"), json.getInteger("piid"),
                decodeValue(json.getValue("value")));
            case "event" -> new EventCondition(json.getString("did"), json.getInteger("siid"), json.getInteger("eiid"));
            case "clock" -> new ClockCondition(json.getString("clock"));
            case "day" -> new CustomDayCondition(json.getString("day"));
            // The type word itself becomes the operator, and encodeCondition writes the operator
            // back as the type, so the pair round-trips.
            case "and", "or" -> new ComplexCondition(type, decodeList(json.getJsonArray("conditions"), RuleCodec::decodeCondition));
            default -> throw new IotError("unknown condition type: " + type);
        };
    }

    private static JsonObject encodeCondition(AbstractCondition condition) {
        if (condition instanceof PropertyCondition c) {
            return property(c.did(), c.siid(), c.piid(), c.value());
        } else if (condition instanceof EventCondition c) {
            return type("event").put("did", c.did()).put("siid", c.siid()).put("eiid", c.eiid());
        } else if (condition instanceof ClockCondition c) {
            return type("clock").put("clock", c.clock());
        } else if (condition instanceof CustomDayCondition c) {
            return type("day").put("day", c.day());
        }
        // Any condition class not matched above is cast to ComplexCondition; an unknown class
        // throws ClassCastException, not IotError.
        ComplexCondition c = (ComplexCondition) condition;
        return type(c.operator()).put("conditions", encodeList(c.conditions(), RuleCodec::encodeCondition));
    }

    private static AbstractOperation decodeOperation(JsonObject json) {
        String type = json.getString("type");
        return switch (type) {
            case "property" -> new PropertyOperation(json.getString("did"), json.getInteger("siid"), json.getInteger("piid"),
                decodeValue(json.getValue("value")));
            case "action" -> new ActionOperation(json.getString("did"), json.getInteger("siid"), json.getInteger("aiid"));
            case "sleep" -> new SleepOperation(json.getInteger("seconds"));
            case "rule" -> new RuleOperation(json.getString("ruleId"));
            default -> throw new IotError("unknown operation type: " + type);
        };
    }

    private static JsonObject encodeOperation(AbstractOperation operation) {
        if (operation instanceof PropertyOperation o) {
            // PropertyOperation exposes the piid as iid(); it is written under "piid", the key
            // decodeOperation reads.
            return property(o.did(), o.siid(), o.iid(), o.value());
        } else if (operation instanceof ActionOperation o) {
            return type("action").put("did", o.did()).put("siid", o.siid()).put("aiid", o.aiid());
        } else if (operation instanceof SleepOperation o) {
            return type("sleep").put("seconds", o.seconds());
        } else if (operation instanceof RuleOperation o) {
            return type("rule").put("ruleId", o.ruleId());
        }
        // ArrayOperation and EventOperation match no branch above and end here.
        throw new IotError("not supported operation: " + operation.getClass().getName());
    }

    private static Object decodeValue(Object value) {
        if (value instanceof JsonObject json) {
            // A JSON object with no "type", or with any other word such as "x", falls to the
            // default and is kept as the plain JsonObject.
            switch (json.getString("type", "")) {
                case "any":
                    return new AnyValue();
                case "reverse":
                    return new ReverseValue();
                case "autoscaling":
                    return new AutoscalingValue();
                default:
                    return json;
            }
        }
        // Strings, numbers, booleans, arrays and null pass through unchanged.
        return value;
    }

    private static Object encodeValue(Object value) {
        if (value instanceof AnyValue) {
            return type("any");
        } else if (value instanceof ReverseValue) {
            return type("reverse");
        } else if (value instanceof AutoscalingValue) {
            return type("autoscaling");
        }
        // Any other value, including a JsonObject kept by decodeValue, is returned as it is, so
        // decoding and then encoding preserves it.
        return value;
    }

    private static JsonObject property(String did, int siid, int piid, Object value) {
        // Shared by property conditions and property operations, so both have the same keys.
        return type("property").put("did", did).put("siid", siid).put("piid", piid).put("value", encodeValue(value));
    }

    private static JsonObject type(String type) {
        return new JsonObject().put("type", type);
    }

    private static <T> List<T> decodeList(JsonArray array, Function<JsonObject, T> decode) {
        // Every element must be a JSON object; any other element throws ClassCastException.
        return array.stream().map(x -> decode.apply((JsonObject) x)).collect(Collectors.toList());
    }

    private static <T> JsonArray encodeList(List<T> list, Function<T, JsonObject> encode) {
        return new JsonArray(list.stream().map(encode).collect(Collectors.toList()));
    }
}
