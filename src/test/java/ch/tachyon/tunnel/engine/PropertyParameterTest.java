/*
 * Checks how the effect bridge turns plug-in getter/setter pairs, or a parameter list the plug-in
 * supplies itself, into host parameters whose metadata comes from annotations or from properties.
 * Each test plug-in goes through init and then load, after which its fields must hold the range
 * defaults. The exposed parameters are then checked for order, unit, scale, range and transform.
 * setParameterValue and setValue take the transformed value, while setInternalValue takes the
 * value stored in the plug-in field and must reject anything outside the range.
 */
package ch.tachyon.tunnel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.tachyon.tunnel.engine.bridges.ScEffectFromScEffect;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.IDynamicMetaData;
import ch.tachyon.tunnel.plugin.opt.thread.DummyMtContext;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class PropertyParameterTest {

    public enum Mode { A, B, C }

    /** Parameters are the getter/setter pairs; annotations may also come from properties. */
    public static class Gain implements ISimpleEffect {
        /**
         * Fields are public so the test can read what the bridge wrote through the setters.
         */
        public float gain;
        public int overlap;
        public Mode mode = Mode.A;
        /**
         * plain has no annotations; its range comes only from properties and has no default, so
         * load leaves it at 7.
         */
        public int plain = 7;

        @Order(2) @Range(minValue = -10, maxValue = 10, defaultValue = 2) @Unit("dB") @Scale(ScaleType.LOGARITHMIC)
        public float getGain() { return gain; }
        public void setGain(float gain) { this.gain = gain; }

        /**
         * The range 1 to 5 applies to the internal value; with the power-of-two transform the host
         * sees 2 to 32.
         */
        @Order(1) @Range(minValue = 1, maxValue = 5, defaultValue = 3) @Transform(PowerOfTwoTransform.class)
        public int getOverlap() { return overlap; }
        public void setOverlap(int overlap) { this.overlap = overlap; }

        /**
         * A default of 1 on an enum selects the constant with ordinal 1, here B.
         */
        @Range(minValue = 0, maxValue = 2, defaultValue = 1)
        public Mode getMode() { return mode; }
        public void setMode(Mode mode) { this.mode = mode; }

        public int getPlain() { return plain; }
        public void setPlain(int plain) { this.plain = plain; }

        /**
         * A getter without a setter does not become a parameter: only four names are listed.
         */
        public int getReadOnly() { return 0; }

        public void process(float[] data) {}
    }

    /** Lists its single parameter itself, with the annotations of {@link #sizeSpec()}. */
    public static class Dynamic implements ISimpleEffect, IDynamicMetaData {
        public int size;

        @Range(minValue = 1, maxValue = 5, defaultValue = 2) @Transform(PowerOfTwoTransform.class) @Unit("samples")
        public void sizeSpec() {}

        /**
         * The single parameter is built by hand; its annotations are read by reflection from
         * sizeSpec, and getValue and setValue touch the size field directly.
         */
        public List<ParameterInfo<IPlugin>> getParameters() {
            ParameterInfo<IPlugin> info = new ParameterInfo<IPlugin>() {
                public String getJavaName() { return "size"; }
                public String getDisplayName() { return "Size"; }
                public <E extends Annotation> E getAnnotation(Class<E> annoType) {
                    try {
                        return Dynamic.class.getMethod("sizeSpec").getAnnotation(annoType);
                    } catch (NoSuchMethodException ex) {
                        throw new AssertionError(ex);
                    }
                }
                public Class<?> getType() { return int.class; }
                public Object getValue(IPlugin plugin) { return ((Dynamic) plugin).size; }
                // The cast needs a boxed Integer, so the bridge must pass internal values already
                // converted to int.
                public void setValue(IPlugin plugin, Object value) { ((Dynamic) plugin).size = (Integer) value; }
            };
            return Collections.singletonList(info);
        }

        public void process(float[] data) {}
    }

    private static final ProcessingInfo INFO = new ProcessingInfo(1, 44100f, 24, 1024);

    /**
     * init must come before load; the tests rely on load having applied the range defaults to the
     * fields.
     */
    private static ScEffectFromScEffect load(IPlugin plugin, Properties properties) {
        ScEffectFromScEffect effect = new ScEffectFromScEffect();
        effect.init(plugin, plugin, new DummyMtContext(), properties);
        effect.load(INFO);
        return effect;
    }

    /**
     * Passes only when setInternalValue throws IllegalArgumentException; the AssertionError from
     * fail is not caught, so an accepted value fails the test.
     */
    private static void assertRejected(IParameter parameter, Object internalValue) {
        try {
            parameter.setInternalValue(internalValue);
            fail("accepted " + internalValue + " for " + parameter.getName());
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void annotatedProperties() {
        Properties properties = new Properties();
        // Keys take the form parameter.Annotation or parameter.Annotation.member, giving plain a
        // unit and a range that its code lacks.
        properties.setProperty("plain.Unit", "Hz");
        properties.setProperty("plain.Range.minValue", "0");
        properties.setProperty("plain.Range.maxValue", "100");
        Gain plugin = new Gain();
        ScEffectFromScEffect effect = load(plugin, properties);

        // Range defaults are converted to the parameter type: float, int, enum ordinal.
        assertEquals(2f, plugin.gain, 0f);
        assertEquals(3, plugin.overlap);
        assertEquals(Mode.B, plugin.mode);
        assertEquals(7, plugin.plain);

        List<String> names = new ArrayList<String>();
        for (IParameter parameter : effect.getParameters()) {
            names.add(parameter.getName());
        }
        // The two parameters without Order come first, then Order 1 and Order 2.
        assertEquals("[mode, plain, overlap, gain]", names.toString());
        IParameter plain = effect.getParameters().get(1);
        IParameter overlap = effect.getParameters().get(2);
        IParameter gain = effect.getParameters().get(3);

        assertEquals("dB", gain.getUnit());
        assertEquals(ScaleType.LOGARITHMIC, gain.getScaleType());
        // overlap has no Scale annotation and reports linear.
        assertEquals(ScaleType.LINEAR, overlap.getScaleType());
        assertEquals("Hz", plain.getUnit());
        assertEquals(100.0, plain.getRange().maxValue(), 0.0);

        // The transform maps the internal value 3 to 2^3 both ways.
        assertEquals(8, overlap.getValue(INFO));
        // 16 is 2^4, so the field receives 4.
        effect.setParameterValue("overlap", 16);
        assertEquals(4, plugin.overlap);
        assertEquals(16, effect.getParameterValue("overlap"));

        // 6 is above the internal maximum 5, 10.5 is above the gain maximum 10, and 101 is above
        // the maximum 100 from properties; 100 itself is accepted, so the maximum is inclusive.
        assertRejected(overlap, 6);
        assertRejected(gain, 10.5f);
        assertRejected(plain, 101);
        plain.setInternalValue(100);
        assertEquals(100, plugin.plain);

        Dynamic dynamic = new Dynamic();
        IParameter size = load(dynamic, new Properties()).getParameters().get(0);
        assertEquals(2, dynamic.size);
        assertEquals("samples", size.getUnit());
        // The default internal value 2 is reported as 2^2 = 4.
        assertEquals(4, size.getValue(INFO));
        // 32 is 2^5, the top of the internal range.
        size.setValue(32, INFO);
        assertEquals(5, dynamic.size);
        // 0 is below the internal minimum 1.
        assertRejected(size, 0);
    }
}
