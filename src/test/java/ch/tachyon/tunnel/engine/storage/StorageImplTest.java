/*
 * Checks that parameter values stored by StorageImpl into a byte stream restore the same values
 * into a second plug-in instance. It also checks that PluginStorage process data is shared by all
 * storages of one plug-in class while any of them holds channel storage, and is cleared once the
 * last one destroys its channel storage.
 */
package ch.tachyon.tunnel.engine.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ch.tachyon.tunnel.engine.PluginBundleImpl;
import ch.tachyon.tunnel.engine.PropertyParameterTest.Gain;
import ch.tachyon.tunnel.engine.PropertyParameterTest.Mode;
import ch.tachyon.tunnel.engine.bridges.ScEffectFromScEffect;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.plugin.opt.thread.DummyMtContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import org.junit.Test;

public class StorageImplTest {

    /**
     * Same init-then-load sequence as the bridge test, with empty properties, so the fields start
     * at their range defaults.
     */
    private static IEffect load(Gain plugin) {
        ScEffectFromScEffect effect = new ScEffectFromScEffect();
        effect.init(plugin, plugin, new DummyMtContext(), new Properties());
        effect.load(new ProcessingInfo(1, 44100f, 24, 1024));
        return effect;
    }

    @Test
    public void storeAndReload() throws Exception {
        Gain first = new Gain();
        IEffect effect = load(first);
        effect.setParameterValue("gain", -3.5f);
        effect.setParameterValue("mode", Mode.C);
        effect.setParameterValue("plain", 42);

        StorageImpl storage = new StorageImpl();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // All parameters are written, including overlap, which this test never sets.
        storage.storeParameterValues(effect.getParameters(), output);

        // A new instance starts from the range defaults and gets the stored values back.
        Gain second = new Gain();
        IEffect other = load(second);
        // mode is at its default B before loading, so reading C afterwards shows the stream was
        // applied.
        assertEquals(Mode.B, second.mode);
        storage.loadParameterValues(new ByteArrayInputStream(output.toByteArray()),
                new PluginBundleImpl(new File("no-such.jar"), false), other.getParameters());
        assertEquals(-3.5f, second.gain, 0f);
        assertEquals(Mode.C, second.mode);
        assertEquals(42, second.plain);
        // overlap was never changed, so 3 is both the default and the stored value.
        assertEquals(3, second.overlap);
    }

    @Test
    public void processDataSharedForOneRun() {
        // Two storages for the same plug-in class share one process-data slot.
        PluginStorage a = new PluginStorage(Gain.class);
        PluginStorage b = new PluginStorage(Gain.class);
        a.createChannelStorage();
        b.createChannelStorage();
        a.setProcessData(12);
        assertEquals(12, b.getProcessData(Integer.class));
        a.destroyChannelStorage();
        // a has stopped but b still holds channel storage, so the data survives.
        assertEquals(12, b.getProcessData(Integer.class));
        b.destroyChannelStorage();
        // The last instance to stop ends the run, so the next run starts empty.
        a.createChannelStorage();
        assertNull(a.getProcessData(Integer.class));
        a.destroyChannelStorage();
    }
}
