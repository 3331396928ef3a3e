/*
 * Wraps small plugins that double every sample in host-side bridges from PluginsImpl.getPlugin.
 * Each bridge is driven through its host interface in chunks of CHUNK frames, and the test checks
 * the bridge class, output length and every value. Other tests compare multi-threaded runs with
 * single-threaded ones and check that puller threads end after stopProcessing. The last two load a
 * class from a bundle folder and wrap the plugins named in a plugin list file. process owns the
 * read counter and growing output arrays that its anonymous source and sink share.
 */
package ch.tachyon.tunnel.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.tachyon.sonics.effect.pitchtime.HalfTempo;
import ch.tachyon.sonics.effect.pitchtime.old.TempoDividerAccu;
import ch.tachyon.sonics.effect.pitchtime.old.TempoDividerNuma;
import ch.tachyon.sonics.effect.scientific.PullFft;
import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugins below double their input; the simple ones want chunks of 64 frames while the host
 * sends chunks of 100, so their bridges must rebuffer and hide the added latency.
 */
public class PluginsImplTest {

    /**
     * 100 is not a multiple of the 64-frame chunks the simple plugins ask for.
     */
    private static final int CHUNK = 100;

    /**
     * Doubles in place and returns the same arrays. Callers can pass a fresh copy and use the
     * return value as the output.
     */
    static float[][] twice(float[]... data) {
        for (float[] chan : data) for (int i = 0; i < chan.length; i++) chan[i] *= 2;
        return data;
    }

    public static class ScSimple implements ch.tachyon.tunnel.plugin.ISimpleEffect, IFixedChunkLength {
        public void process(float[] data) { twice(data); }
        public int getFixedChunkLength() { return 64; }
    }

    public static class McSimple implements IMultiChanEffect, IFixedChunkLength {
        public void process(float[][] data) { twice(data); }
        public int getFixedChunkLength() { return 64; }
    }

    public static class ScPull implements ch.tachyon.tunnel.plugin.IPullEffect {
        /**
         * The plugin returns the source's count so the bridge knows how many frames are valid.
         */
        public int process(ISingleChanAudioSource source, float[] output) {
            int count = source.readSamples(output);
            twice(output);
            return count;
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class McPull implements IMultiChanPullEffect {
        public int process(IMultiChanAudioSource source, float[][] output) {
            int count = source.readSamples(output);
            twice(output);
            return count;
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class ScPush implements ch.tachyon.tunnel.plugin.IPushEffect {
        public void process(float[] input, int length, ISingleChanAudioSink sink) {
            // Only the first length frames are copied, so the sink receives exactly length doubled
            // samples. [0] takes the single array back out of twice's varargs result.
            sink.writeSamples(twice(Arrays.copyOf(input, length))[0]);
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class McPush implements IMultiChanPushEffect {
        public void process(float[][] input, int length, IMultiChanAudioSink sink) {
            float[][] output = new float[input.length][];
            // Each channel is copied to length before doubling, so the input arrays are left
            // untouched.
            for (int c = 0; c < input.length; c++) output[c] = Arrays.copyOf(input[c], length);
            sink.writeSamples(twice(output));
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Streams the input through the effect in chunks of CHUNK frames, the way its host interface
     * is used, and returns the output; an in-place effect's latency is cut from its head.
     */
    private static float[][] process(final IEffect effect, final float[][] input) {
        final int nbChans = input.length;
        // The same chunk size is given in the ProcessingInfo as used by the loop below.
        ProcessingInfo info = new ProcessingInfo(nbChans, 44100f, 24, ProcessingInfo.LENGTH_UNKNOWN, 256, CHUNK);
        // Call order is load, startProcessing, the chunks, stopProcessing, then unload.
        effect.load(info);
        effect.startProcessing(info);
        // A one-element array, because the anonymous source must update the position and cannot
        // assign a captured local.
        final int[] read = new int[1];
        final IMultiChanAudioSource source = new IMultiChanAudioSource() {
            public int readSamples(float[][] target) {
                for (int c = 0; c < nbChans; c++) {
                    // copyOfRange pads with zeros past the input's end, so a read near the end
                    // fills the rest of target with zeros. For example, at read = 1000 it yields
                    // all zeros.
                    System.arraycopy(Arrays.copyOfRange(input[c], read[0], read[0] + target[c].length), 0, target[c], 0, target[c].length);
                }
                // Reports only real frames. For a 1000-frame input, ten reads return 100 and the
                // next returns 0.
                int count = Math.min(target[0].length, input[0].length - read[0]);
                read[0] += count;
                return count;
            }
            public AudioFormat getAudioFormat() { return null; }
        };
        final float[][] output = new float[nbChans][0];
        IMultiChanAudioSink sink = samples -> {
            for (int c = 0; c < nbChans; c++) {
                // Each batch is appended to every channel by growing the array and copying into
                // its new tail.
                output[c] = Arrays.copyOf(output[c], output[c].length + samples[c].length);
                System.arraycopy(samples[c], 0, output[c], output[c].length - samples[c].length, samples[c].length);
            }
        };
        // latency stays 0 except for in-place effects, where it is read on each chunk and the last
        // value is used.
        int latency = 0, count;
        do {
            float[][] chunk = new float[nbChans][CHUNK];
            // Pull effects read the source themselves. The single-channel case goes through an
            // adapter wrapping its array as a one-channel array.
            if (effect instanceof IPullEffect) {
                count = ((IPullEffect) effect).process(source, chunk);
            } else if (effect instanceof ISingleChanPullEffect) {
                count = ((ISingleChanPullEffect) effect).process(new ISingleChanAudioSource() {
                    public int readSamples(float[] target) { return source.readSamples(new float[][] { target }); }
                    public AudioFormat getAudioFormat() { return null; }
                }, chunk[0]);
            } else {
                // For push and in-place effects the host reads the chunk itself.
                count = source.readSamples(chunk);
                if (effect instanceof IPushEffect) {
                    ((IPushEffect) effect).process(chunk, count, sink);
                } else if (effect instanceof ISingleChanPushEffect) {
                    ((ISingleChanPushEffect) effect).process(chunk[0], count, samples -> sink.writeSamples(new float[][] { samples }));
                } else if (effect instanceof ISimpleEffect) {
                    // Latency is read before the chunk is processed.
                    latency = ((ISimpleEffect) effect).getLatency();
                    ((ISimpleEffect) effect).process(chunk);
                } else {
                    latency = ((ISingleChanEffect) effect).getLatency();
                    ((ISingleChanEffect) effect).process(chunk[0]);
                }
            }
            // Push effects have already written through the sink. The others write their chunk
            // trimmed to count, so the padded tail of a last short chunk is not kept.
            if (!(effect instanceof IPushEffect || effect instanceof ISingleChanPushEffect)) {
                for (int c = 0; c < nbChans; c++) chunk[c] = Arrays.copyOf(chunk[c], count);
                sink.writeSamples(chunk);
            }
        } while (count == CHUNK);
        effect.stopProcessing();
        effect.unload();
        // Drops the reported latency from the head. With 64, 936 of the 1000 frames remain.
        for (int c = 0; c < nbChans; c++) output[c] = Arrays.copyOfRange(output[c], latency, output[c].length);
        return output;
    }

    /**
     * Builds a multi-thread context with the given thread count and asserts that the returned
     * effect exposes the requested host interface.
     */
    private static IEffect wrap(Class<? extends IEffect> host, Class<? extends IPlugin> plugin, int nbThreads) {
        MtContext mtContext = new MtContext();
        mtContext.setNbThreads(nbThreads);
        IEffect effect = PluginsImpl.getPlugin(host, plugin, mtContext);
        assertEquals(host, effect.getInterface());
        return effect;
    }

    private static void check(Class<? extends IEffect> host, Class<? extends IPlugin> plugin, String bridge) {
        IEffect effect = wrap(host, plugin, 1);
        assertEquals(bridge, effect.getClass().getSimpleName());
        // Single-channel host interfaces get one channel, the others get two.
        float[][] input = new float[host.getSimpleName().startsWith("ISingleChan") ? 1 : 2][1000];
        // Sample i of channel c holds c·10000 + i, so a swapped or shifted sample shows. For
        // example, channel 1 sample 5 is 10005 and must come out as 20010.
        for (int c = 0; c < input.length; c++) for (int i = 0; i < 1000; i++) input[c][i] = c * 10000 + i;
        float[][] output = process(effect, input);
        // Only in-place bridges are expected to hide 64 frames. A push bridge over the 64-frame
        // plugin must deliver all 1000.
        int latency = effect instanceof ISimpleEffect || effect instanceof ISingleChanEffect ? 64 : 0;
        for (int c = 0; c < input.length; c++) {
            assertEquals(bridge, 1000 - latency, output[c].length);
            // Zero tolerance: every value is at most 10999, and doubling it is exact in float.
            for (int i = 0; i < output[c].length; i++) assertEquals(bridge, 2 * input[c][i], output[c][i], 0f);
        }
    }

    @Test
    public void bridgesProcessLikeThePlugin() {
        check(ISingleChanEffect.class, ScSimple.class, "ScEffectFromScEffect");
        check(ISingleChanPushEffect.class, ScSimple.class, "ScPushFromScEffect");
        check(ISingleChanPullEffect.class, ScPull.class, "ScPullFromScPull");
        check(ISingleChanPushEffect.class, ScPull.class, "ScPushFromScPull");
        check(ISingleChanPushEffect.class, ScPush.class, "ScPushFromScPush");
        check(ISingleChanPullEffect.class, ScPush.class, "ScPullFromScPush");
        check(ISimpleEffect.class, McSimple.class, "McEffectFromMcEffect");
        check(IPullEffect.class, McPull.class, "McPullFromMcPull");
        check(IPushEffect.class, McPush.class, "McPushFromMcPush");
        // A single-channel pull plugin under the multi-channel pull interface, on two channels.
        check(IPullEffect.class, ScPull.class, "McPullFromScPull");
    }

    @Test
    public void multiThreadedRunsGiveTheSingleThreadedResult() {
        float[][] tone = new float[1][30000];
        // A sine times a ramp that restarts every 3000 samples, giving ten ramps over 30000
        // samples.
        for (int i = 0; i < tone[0].length; i++) tone[0][i] = (float) Math.sin(i * 0.05) * (i % 3000) / 3000f;
        IEffect parallel = wrap(ISingleChanPushEffect.class, HalfTempo.class, 4);
        // The four-thread instance is kept in a variable so it can be checked for parallel running
        // after processing.
        assertArrayEquals(process(wrap(ISingleChanPushEffect.class, HalfTempo.class, 1), tone), process(parallel, tone));
        assertTrue(((PluginToHostWrapper<?>) parallel).isParallelized());
        assertArrayEquals(process(wrap(ISingleChanPullEffect.class, PullFft.class, 1), tone),
                process(wrap(ISingleChanPullEffect.class, PullFft.class, 4), tone));
        // The steps of TempoDividerNuma, run by the multi-thread wrapper, do what TempoDividerAccu does
        float[][] divided = process(wrap(ISingleChanPushEffect.class, TempoDividerNuma.class, 4), tone);
        // TempoDividerNuma's output is twice the input: 60000 frames.
        assertEquals(2 * tone[0].length, divided[0].length);
        assertArrayEquals(process(wrap(ISingleChanPushEffect.class, TempoDividerAccu.class, 1), tone), divided);
    }

    /** A push plug-in pulled by the host: its puller thread ends when the host stops early. */
    @Test
    public void pullerEndsWhenStoppedEarly() throws Exception {
        // A pull host over the push plugin. assertPullersEnd looks for the puller threads by the
        // "-Puller" suffix of their names.
        ISingleChanPullEffect effect = (ISingleChanPullEffect) wrap(ISingleChanPullEffect.class, ScPush.class, 1);
        ProcessingInfo info = new ProcessingInfo(1, 44100f, 24, ProcessingInfo.LENGTH_UNKNOWN, 256, CHUNK);
        effect.load(info);
        effect.startProcessing(info);
        // The first case stops without processing anything. The second stops after one processed
        // chunk.
        effect.stopProcessing();
        assertPullersEnd();
        effect.startProcessing(info);
        effect.process(new ISingleChanAudioSource() {
            // A source that always claims to fill the whole target, so it never ends by itself.
            public int readSamples(float[] target) { return target.length; }
            public AudioFormat getAudioFormat() { return null; }
        }, new float[CHUNK]);
        effect.stopProcessing();
        assertPullersEnd();
    }

    private static void assertPullersEnd() throws InterruptedException {
        // Scans every live thread, waiting up to 5 seconds for each puller before checking that it
        // is dead.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("-Puller")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** A parent-first bundle still finds the classes and resources that only its folder holds. */
    @Test
    public void parentFirstBundleFindsWhatOnlyItHolds() throws Exception {
        // Writes a class into the temporary folder and compiles it with the system Java compiler,
        // which returns 0 on success. With no output directory given, the class file lands beside
        // the source.
        File source = new File(folder.getRoot(), "OnlyInBundle.java");
        FileWriter writer = new FileWriter(source);
        writer.write("public class OnlyInBundle {}");
        writer.close();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.getPath()));
        ClassLoader loader = new PluginBundleImpl(folder.getRoot(), false).getClassLoader(true);
        assertEquals("OnlyInBundle", loader.loadClass("OnlyInBundle").getName());
        // The resource must resolve to the file inside the bundle folder.
        assertEquals(source.toURI().toURL(), loader.getResource("OnlyInBundle.java"));
    }

    @Test
    public void bundleWrapsTheListedPlugins() throws Exception {
        // The list file's parent directories are created first, since the resource path may
        // contain folders.
        File list = new File(folder.getRoot(), PluginsImpl.PLUGINS_RESOURCE);
        list.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(list);
        // The list holds a comment line, a name with a trailing comment, a blank line and an
        // unknown class name. Only McSimple and ScPush are expected to be wrapped, in list order.
        writer.write("# test plugins\n" + McSimple.class.getName() + "\n" + ScPush.class.getName()
                + "  # push\n\n" + McPull.class.getName() + "\nno.such.Plugin\n");
        writer.close();
        PluginBundleImpl bundle = new PluginBundleImpl(folder.getRoot(), true);
        // The toolbox's interfaces: the multi-channel pull plugin has no bridge to them.
        List<IEffect> effects = bundle.loadAllPlugins(Arrays.<Class<? extends IEffect>>asList(ISingleChanEffect.class,
                ISimpleEffect.class, ISingleChanPullEffect.class, ISingleChanPushEffect.class, IPushEffect.class));
        assertEquals(2, effects.size());
        assertEquals(McSimple.class.getName(), effects.get(0).getClassName());
        assertEquals(ISimpleEffect.class, effects.get(0).getInterface());
        // The push plugin is bridged to the single-channel push interface, one of those requested.
        assertEquals(ISingleChanPushEffect.class, effects.get(1).getInterface());
        // Asked for by name with the multi-channel pull interface, McPull is found and bridged.
        assertEquals(IPullEffect.class, bundle.loadPlugin(IPullEffect.class, McPull.class.getName()).getInterface());
    }
}
