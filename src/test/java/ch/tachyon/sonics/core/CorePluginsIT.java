/*
 * Loads the plug-ins of the packaged core jar through a plug-in bundle, the way the toolbox does,
 * and checks them against the jar's service list. The first case takes the class names from the
 * service file, loads every plug-in under the host interfaces, and for each index compares class
 * name, non-empty name, category and description annotations, and the host interface that the
 * plug-in's style and threading should select. The second case stores the session defaults of one
 * effect instance, loads a second instance and checks that the stored values, an enum of the
 * plug-in jar among them, reach it only once the defaults are loaded.
 */
package ch.tachyon.sonics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.tachyon.sonics.TachyonSonics;
import ch.tachyon.tunnel.engine.PluginBundleImpl;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.thread.IMultiStep;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.welrano.common.utils.AppUtils;

/**
 * The plug-ins of the packaged plugins/Core-Plugins.jar, loaded as the toolbox loads them.
 */
public class CorePluginsIT {

    /**
     * An instance field, so JUnit builds a fresh bundle for each test method.
     */
    private final PluginBundleImpl bundle = new PluginBundleImpl(
            new File(AppUtils.getApplicationDirectory(TachyonSonics.class), EffectLoader.CORE_PLUGINS_JAR), true);

    @Test
    public void everyListedPluginComesWithItsDocAndTheHostInterfaceOfItsStyle() throws Exception {
        ClassLoader loader = bundle.getClassLoader(true);
        // The whole service file is read as UTF-8, trimmed so that leading or trailing whitespace
        // yields no empty name, and split on runs of whitespace into class names.
        List<String> listed = Arrays.asList(new String(loader.getResourceAsStream(
                "META-INF/services/ch.tachyon.tunnel.Plugins").readAllBytes(), "UTF-8").trim().split("\\s+"));
        // The toolbox's interfaces, and the multi-channel pull one of StreamProcessor
        List<IEffect> effects = bundle.loadAllPlugins(Arrays.<Class<? extends IEffect>>asList(ISingleChanEffect.class,
                ISimpleEffect.class, ISingleChanPullEffect.class, ISingleChanPushEffect.class, IPushEffect.class,
                IPullEffect.class));
        // The service list names 44 plug-ins, and loading must give one effect per name, in the
        // same order, since index i of both lists is compared.
        assertEquals(44, listed.size());
        assertEquals(listed.size(), effects.size());
        for (int i = 0; i < effects.size(); i++) {
            IEffect effect = effects.get(i);
            Class<?> plugin = loader.loadClass(listed.get(i));
            assertEquals(plugin.getName(), effect.getClassName());
            assertFalse(effect.getName().isEmpty());
            Category category = plugin.getAnnotation(Category.class);
            Description description = plugin.getAnnotation(Description.class);
            // A plug-in without the annotation must report null, not an empty string.
            assertEquals(category == null ? null : category.value(), effect.getCategory());
            assertEquals(description == null ? null : description.value(), effect.getDescription());
            // Plug-ins that can run on several threads are pushed; an in-place one is else used in place
            boolean parallel = IMultiStep.class.isAssignableFrom(plugin)
                    || plugin.isAnnotationPresent(MultiThreading.class) && bundle.getMtContext().isMultiCore();
            // The plug-in side interfaces are written with their full names to tell them from the
            // host interfaces imported with the same simple names; the chain checks single-channel
            // simple, then multi-channel, then push, then pull, and falls through to the
            // multi-channel host pull interface.
            Class<?> host = ch.tachyon.tunnel.plugin.ISimpleEffect.class.isAssignableFrom(plugin)
                    ? parallel ? ISingleChanPushEffect.class : ISingleChanEffect.class
                    : IMultiChanEffect.class.isAssignableFrom(plugin) ? parallel ? IPushEffect.class : ISimpleEffect.class
                    : ch.tachyon.tunnel.plugin.IPushEffect.class.isAssignableFrom(plugin) ? ISingleChanPushEffect.class
                    : ch.tachyon.tunnel.plugin.IPullEffect.class.isAssignableFrom(plugin) ? ISingleChanPullEffect.class
                    : IPullEffect.class;
            // The plug-in class name is the assert message, so a failure names the plug-in.
            assertEquals(plugin.getName(), host, effect.getInterface());
        }
        // Looked up by its service name, which relies on the same index alignment as the loop.
        IEffect butterworth = effects.get(listed.indexOf("ch.tachyon.sonics.effect.filters.ButterworthBandPass"));
        assertEquals("Butterworth Filter/Filters", butterworth.getName() + "/" + butterworth.getCategory());
    }

    @Test
    public void parameterValuesAreKeptForTheNextInstance() throws Exception {
        String vocoder = "ch.tachyon.sonics.effect.pitchtime.TimeStretchVocoder";
        ProcessingInfo info = new ProcessingInfo(2, 44100f, 24, 4096);
        IEffect first = bundle.loadPlugin(IPullEffect.class, vocoder);
        first.load(info);
        // Changed from the default of 1.0 that a fresh instance reports.
        first.setParameterValue("ratio", 2.0);
        // An enum of the plug-in jar, which the storage must resolve through the bundle's loader
        Object harmonics = Enum.valueOf(type(first, "mode"), "HARMONICS");
        first.setParameterValue("mode", harmonics);
        EffectPresets.storeEffectSessionDefaults(bundle, first);

        IEffect second = bundle.loadPlugin(IPullEffect.class, vocoder);
        second.load(info);
        // Storing the defaults does not by itself change a newly loaded instance.
        assertEquals(1.0, second.getParameterValue("ratio"));
        EffectPresets.loadEffectSessionDefaults(bundle, second);
        assertEquals(2.0, second.getParameterValue("ratio"));
        // Equal only if the stored enum was resolved to the same class the plug-in jar's loader
        // gives.
        assertEquals(harmonics, second.getParameterValue("mode"));
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Class<Enum> type(IEffect effect, String name) {
        // Linear search by name; an unknown name fails the test with an AssertionError carrying
        // that name.
        for (IParameter parameter : effect.getParameters()) {
            if (parameter.getName().equals(name)) {
                return (Class<Enum>) parameter.getType();
            }
        }
        throw new AssertionError(name);
    }
}
