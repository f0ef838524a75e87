/*
 * Unit tests for the rule spec. They cover the JSON codec's round trip and its refusal of unknown
 * types. They check RuleContent.check against trigger and constraint, with fixed days and given
 * values. They check Autoscaling's arithmetic and its errors.
 */
package cn.zalvetec.xiot.spec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zalvetec.xiot.spec.codec.vertx.rule.RuleCodec;
import cn.zalvetec.xiot.spec.device.Device;
import cn.zalvetec.xiot.spec.error.IotError;
import cn.zalvetec.xiot.spec.image.DeviceImage;
import cn.zalvetec.xiot.spec.operation.EventOperation;
import cn.zalvetec.xiot.spec.operation.PropertyOperation;
import cn.zalvetec.xiot.spec.rule.RuleContent;
import cn.zalvetec.xiot.spec.rule.execute.autoscaling.Autoscaling;
import cn.zalvetec.xiot.spec.xid.PropertyID;

import io.vertx.core.json.JsonObject;

import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SpecTest {
    /**
     * The rule holds each condition type, each operation type and each property value form the
     * codec is tested on.
     */
    private static final String RULE = """
        {"id": "r1",
         "trigger": {"type": "or", "conditions": [
           {"type": "property", "did": "knob1", "siid": 2, "piid": 1, "value": {"type": "any"}},
           {"type": "event", "did": "door1", "siid": 2, "eiid": 1},
           {"type": "clock", "clock": "0 30 7"}]},
         "constraint": {"type": "and", "conditions": [
           {"type": "day", "day": "? * MON-FRI"},
           {"type": "property", "did": "switch1", "siid": 2, "piid": 1, "value": 50}]},
         "operations": [
           {"type": "property", "did": "lamp1", "siid": 2, "piid": 1, "value": {"type": "reverse"}},
           {"type": "property", "did": "lamp1", "siid": 2, "piid": 2, "value": {"type": "autoscaling"}},
           {"type": "property", "did": "lamp1", "siid": 2, "piid": 2, "value": {"level": 3}},
           {"type": "action", "did": "speaker1", "siid": 3, "aiid": 1},
           {"type": "sleep", "seconds": 2},
           {"type": "rule", "ruleId": "r2"}]}""";

    @Test
    void codecGivesTheRuleBackAndRefusesAnUnknownType() {
        JsonObject json = new JsonObject(RULE);
        // Decoding and then encoding gives a JsonObject equal to the input.
        assertEquals(json, RuleCodec.encode(RuleCodec.decode(json)));
        // Only the clock's type value is followed by a comma, so just the type changes to "moon".
        assertThrows(IotError.class, () -> RuleCodec.decode(new JsonObject(RULE.replace("\"clock\",", "\"moon\","))));
        assertThrows(IotError.class, () -> RuleCodec.decode(new JsonObject(RULE.replace("\"sleep\"", "\"nap\""))));
    }

    @Test
    void checkHoldsForTriggerAndConstraint() {
        // The check arguments are: the property just reported, the known values, the event, and
        // the day supplier.
        RuleContent content = RuleCodec.decode(new JsonObject(RULE)).content();
        PropertyID knob = new PropertyID("knob1", 2, 1);
        PropertyID onOff = new PropertyID("switch1", 2, 1);
        // These are a weekday and a weekend day, to test the MON-FRI constraint.
        LocalDate friday = LocalDate.of(2026, 12, 11);
        LocalDate saturday = LocalDate.of(2026, 12, 12);
        // ANY holds when the knob has a value; the constraint takes 50.0 as 50
        assertTrue(content.check(null, Map.of(knob, 7, onOff, 50.0), null, () -> friday));
        // The same values fail on the weekend day, because the day constraint fails.
        assertFalse(content.check(null, Map.of(knob, 7, onOff, 50.0), null, () -> saturday));
        assertFalse(content.check(null, Map.of(knob, 7, onOff, 51), null, () -> friday));
        // the property given counts over the values
        assertTrue(content.check(new PropertyOperation("switch1", 2, 1, 50), Map.of(knob, 7, onOff, 1), null, () -> friday));
        // without the knob only the event (or the clock) can hold the trigger
        RuleContent noClock = RuleCodec.decode(new JsonObject(RULE.replace("{\"type\": \"clock\", \"clock\": \"0 30 7\"}",
            "{\"type\": \"event\", \"did\": \"door1\", \"siid\": 2, \"eiid\": 2}"))).content();
        assertFalse(noClock.check(null, Map.of(onOff, 50), null, () -> friday));
        // An eiid of 3 matches neither event in the trigger.
        assertFalse(noClock.check(null, Map.of(onOff, 50), new EventOperation("door1", 2, 3), () -> friday));
        assertTrue(noClock.check(null, Map.of(onOff, 50), new EventOperation("door1", 2, 1), () -> friday));
    }

    @Test
    void autoscalingMapsTheSourceRangeOntoTheSinkRange() {
        // The knob's range is 0..100 at 2.1; the lamp's is 1..255 at 2.2.
        DeviceImage knob = new DeviceImage().range(2, 1, 0, 100);
        DeviceImage lamp = new DeviceImage().range(2, 2, 1, 255);
        Autoscaling autoscaling = autoscaling(50, knob, lamp);
        autoscaling.compute();
        // 1 + 50 * 254 / 100 = 128.0. Both lamp ends are whole numbers, so the result is rounded
        // to the Long 128.
        assertEquals(128L, autoscaling.sink().value());
        assertThrows(IotError.class, () -> autoscaling("50", knob, lamp).compute());
        // The knob's image has no range at 2.2, so the sink's range lookup throws.
        assertThrows(IotError.class, () -> autoscaling(50, knob, knob).compute());
    }

    /**
     * Sets both images before returning, because compute reads them through range().
     */
    private static Autoscaling autoscaling(Object value, DeviceImage source, DeviceImage sink) {
        Autoscaling autoscaling = new Autoscaling(
            new Autoscaling.Context(new Device("knob1", "knob"), new PropertyID("knob1", 2, 1), value),
            new Autoscaling.Context(new Device("lamp1", "lamp"), new PropertyID("lamp1", 2, 2)));
        autoscaling.source().image(source);
        autoscaling.sink().image(sink);
        return autoscaling;
    }
}
