package ch.tachyon.tunnel.engine;

import static org.junit.Assert.assertEquals;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every plugin below doubles its input; the simple ones want chunks of 64 frames, while the host
 * sends chunks of 100, so their bridges must rebuffer and hide the added latency.
 */
public class PluginsImplTest {

    private static final int FRAMES = 1000, CHUNK = 100;

    public static class ScSimple implements ch.tachyon.tunnel.plugin.ISimpleEffect, IFixedChunkLength {
        public void process(float[] data) {
            for (int i = 0; i < data.length; i++) data[i] *= 2;
        }
        public int getFixedChunkLength() { return 64; }
    }

    public static class McSimple implements IMultiChanEffect, IFixedChunkLength {
        public void process(float[][] data) {
            for (float[] chan : data) new ScSimple().process(chan);
        }
        public int getFixedChunkLength() { return 64; }
    }

    public static class ScPull implements ch.tachyon.tunnel.plugin.IPullEffect {
        public int process(ISingleChanAudioSource source, float[] output) {
            int count = source.readSamples(output);
            new ScSimple().process(output);
            return count;
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class McPull implements IMultiChanPullEffect {
        public int process(IMultiChanAudioSource source, float[][] output) {
            int count = source.readSamples(output);
            new McSimple().process(output);
            return count;
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class ScPush implements ch.tachyon.tunnel.plugin.IPushEffect {
        public void process(float[] input, int length, ISingleChanAudioSink sink) {
            if (length > 0) {
                float[] output = Arrays.copyOf(input, length);
                new ScSimple().process(output);
                sink.writeSamples(output);
            }
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    public static class McPush implements IMultiChanPushEffect {
        public void process(float[][] input, int length, IMultiChanAudioSink sink) {
            if (length > 0) {
                float[][] output = new float[input.length][];
                for (int c = 0; c < input.length; c++) output[c] = Arrays.copyOf(input[c], length);
                new McSimple().process(output);
                sink.writeSamples(output);
            }
        }
        public boolean canWriteFasterThanRead() { return false; }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static float in(int chan, int frame) {
        return chan * 10000 + frame;
    }

    /** Loads the plugin as the host interface, runs FRAMES frames through it, checks the result. */
    private static void check(Class<? extends IEffect> host, Class<? extends IPlugin> plugin, String bridge) {
        IEffect effect = PluginsImpl.getPlugin(host, plugin, new MtContext());
        assertEquals(bridge, effect.getClass().getSimpleName());
        assertEquals(host, effect.getInterface());
        int nbChans = host.getSimpleName().startsWith("ISingleChan") ? 1 : 2;
        ProcessingInfo info = new ProcessingInfo(nbChans, 44100f, 24, ProcessingInfo.LENGTH_UNKNOWN, 256, CHUNK);
        effect.load(info);
        effect.startProcessing(info);
        final float[][] input = new float[nbChans][FRAMES];
        for (int c = 0; c < nbChans; c++) for (int i = 0; i < FRAMES; i++) input[c][i] = in(c, i);
        final List<float[][]> output = new ArrayList<float[][]>();
        int latency = 0;
        final int[] read = new int[1];
        IMultiChanAudioSource source = new IMultiChanAudioSource() {
            public int readSamples(float[][] target) {
                int count = Math.min(target[0].length, FRAMES - read[0]);
                for (int c = 0; c < target.length; c++) System.arraycopy(input[c], read[0], target[c], 0, count);
                read[0] += count;
                return count;
            }
            public AudioFormat getAudioFormat() { return null; }
        };
        if (effect instanceof ISingleChanEffect || effect instanceof ISimpleEffect) {
            latency = effect instanceof ISimpleEffect ? ((ISimpleEffect) effect).getLatency()
                    : ((ISingleChanEffect) effect).getLatency();
            for (int pos = 0; pos < FRAMES; pos += CHUNK) {
                float[][] chunk = new float[nbChans][CHUNK];
                source.readSamples(chunk);
                if (effect instanceof ISimpleEffect) ((ISimpleEffect) effect).process(chunk);
                else ((ISingleChanEffect) effect).process(chunk[0]);
                output.add(chunk);
            }
        } else if (effect instanceof IPullEffect || effect instanceof ISingleChanPullEffect) {
            int count;
            do {
                float[][] chunk = new float[nbChans][CHUNK];
                if (effect instanceof IPullEffect) {
                    count = ((IPullEffect) effect).process(source, chunk);
                } else {
                    count = ((ISingleChanPullEffect) effect).process(new ISingleChanAudioSource() {
                        public int readSamples(float[] target) { return source.readSamples(new float[][] { target }); }
                        public AudioFormat getAudioFormat() { return null; }
                    }, chunk[0]);
                }
                for (int c = 0; c < nbChans; c++) chunk[c] = Arrays.copyOf(chunk[c], count);
                output.add(chunk);
            } while (count == CHUNK);
        } else {
            IMultiChanAudioSink sink = new IMultiChanAudioSink() {
                public void writeSamples(float[][] samples) {
                    float[][] copy = new float[samples.length][];
                    for (int c = 0; c < samples.length; c++) copy[c] = samples[c].clone();
                    output.add(copy);
                }
            };
            int count;
            do {
                float[][] chunk = new float[nbChans][CHUNK];
                count = source.readSamples(chunk);
                if (effect instanceof IPushEffect) {
                    ((IPushEffect) effect).process(chunk, count, sink);
                } else {
                    ((ISingleChanPushEffect) effect).process(chunk[0], count, samples -> sink.writeSamples(new float[][] { samples }));
                }
            } while (count == CHUNK);
        }
        effect.stopProcessing();
        effect.unload();

        int pos = -latency;
        for (float[][] chunk : output) {
            for (int i = 0; i < chunk[0].length; i++, pos++) {
                for (int c = 0; c < nbChans; c++) {
                    assertEquals(bridge + " frame " + pos, pos < 0 ? 0 : 2 * in(c, pos), chunk[c][i], 0f);
                }
            }
        }
        assertEquals(bridge, FRAMES, pos + (latency > 0 ? latency : 0));
    }

    @Test
    public void bridgesProcessLikeThePlugin() {
        check(ISingleChanEffect.class, ScSimple.class, "ScEffectFromScEffect");
        check(ISingleChanPullEffect.class, ScSimple.class, "ScPullFromScEffect");
        check(ISingleChanPushEffect.class, ScSimple.class, "ScPushFromScEffect");
        check(ISingleChanPullEffect.class, ScPull.class, "ScPullFromScPull");
        check(ISingleChanPushEffect.class, ScPull.class, "ScPushFromScPull");
        check(ISingleChanPushEffect.class, ScPush.class, "ScPushFromScPush");
        check(ISingleChanPullEffect.class, ScPush.class, "ScPullFromScPush");
        check(ISimpleEffect.class, McSimple.class, "McEffectFromMcEffect");
        check(IPullEffect.class, McSimple.class, "McPullFromMcEffect");
        check(IPullEffect.class, McPull.class, "McPullFromMcPull");
        check(IPushEffect.class, McPush.class, "McPushFromMcPush");
        check(ISimpleEffect.class, ScSimple.class, "McEffectFromScEffect");
        check(IPullEffect.class, ScPull.class, "McPullFromScPull");
        check(IPushEffect.class, ScPush.class, "McPushFromScPush");
    }

    @Test
    public void bundleWrapsTheListedPlugins() throws Exception {
        File list = new File(folder.getRoot(), PluginsImpl.PLUGINS_RESOURCE);
        list.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(list);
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
        assertEquals(ISingleChanPushEffect.class, effects.get(1).getInterface());
        assertEquals(IPullEffect.class, bundle.loadPlugin(IPullEffect.class, McPull.class.getName()).getInterface());
    }
}
