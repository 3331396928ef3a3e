/*
 * Loads a few sonics effects and two test plug-ins into a bundle, then applies each one through
 * the action that createActionFor picks for it, on a stereo sine file with [FROM, TO) selected.
 * open builds the file and the action. apply answers the effect dialog, runs the action, and
 * checks the new length and that the samples outside the selection are untouched. undo steps back
 * and requires the exact input. The file is a per-test field, so each test calls open once.
 */
package ch.tachyon.sonics.action.effect;

import static ch.tachyon.sonics.ActionFixture.*;
import static org.junit.Assert.*;

import ch.tachyon.sonics.ActionPool;
import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.edit.UndoAction;
import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginBundleImpl;
import ch.tachyon.tunnel.engine.gui.EffectControlPanel;
import ch.tachyon.tunnel.host.effect.*;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.spec.IRequiredBeforeAfter;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Effects applied through their actions to a part of a stereo file, set in their dialogs; needs a display. */
public class EffectActionsTest {

    /** Doubles its input; wants 4096 samples before, which must not reach the file. */
    public static class McDoubler implements IMultiChanPushEffect, IRequiredBeforeAfter {
        /**
         * Each call writes a new doubled copy of its block; empty blocks write nothing.
         */
        public void process(float[][] input, int length, IMultiChanAudioSink sink) {
            float[][] output = new float[input.length][length];
            for (int c = 0; c < input.length; c++) for (int i = 0; i < length; i++) output[c][i] = 2 * input[c][i];
            if (length > 0) sink.writeSamples(output);
        }
        public boolean canWriteFasterThanRead() { return false; }
        /**
         * FROM is 8192, so the 4096 samples asked for before the selection exist in the file;
         * apply then checks that none of them is changed.
         */
        public long getRequiredSamplesBefore(IProcessingInfo info) { return 4096; }
        public long getRequiredSamplesAfter(IProcessingInfo info) { return 0; }
    }

    /** Doubles its input 100 frames late, and says so. */
    public static class McDelay implements IMultiChanEffect, ILatency {
        /**
         * The last 100 frames of the previous block, one row per channel, so the effect handles at
         * most two channels.
         */
        private final float[][] last = new float[2][100];
        public void process(float[][] data) {
            for (int c = 0; c < data.length; c++) {
                // Each block is shifted right by 100 frames and starts with the previous block's
                // tail, so output frame i is input frame i − 100 across block borders; blocks must
                // hold at least 100 frames.
                float[] chan = data[c], tail = Arrays.copyOfRange(chan, chan.length - 100, chan.length);
                System.arraycopy(chan, 0, chan, 100, chan.length - 100);
                System.arraycopy(last[c], 0, chan, 0, 100);
                for (int i = 0; i < chan.length; i++) chan[i] *= 2;
                last[c] = tail;
            }
        }
        /**
         * Reporting the same 100 frames lets the host remove the delay, which doubles checks by
         * requiring exactly twice each selected sample.
         */
        public int getLatency(IoDirection direction) { return 100; }
    }

    /**
     * The selection [8192, 20480) is 12288 frames, with 8192 before it and 9520 after it in a
     * 30000-frame file.
     */
    private static final int N = 30000, FROM = 8192, TO = 20480;
    /**
     * Keyed by the simple class name and shared by all tests, since the plug-ins load once per
     * class.
     */
    private static final Map<String, Effect> EFFECTS = new HashMap<String, Effect>();

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** A bundle that lists the plug-ins, whose classes come from the class path, as the toolbox loads it. */
    @BeforeClass
    public static void loadPlugins() throws Exception {
        File list = new File(folder.getRoot(), "META-INF/services/ch.tachyon.tunnel.Plugins");
        list.getParentFile().mkdirs();
        String effects = "ch.tachyon.sonics.effect.";
        // The service list names six classes: four sonics effects and the two test plug-ins nested
        // above.
        Files.write(list.toPath(), Arrays.asList(effects + "amplitude.Amplify", effects + "channels.Headphonize",
                effects + "pitchtime.Resample", effects + "pitchtime.old.SimpleHalfTempo", McDoubler.class.getName(),
                McDelay.class.getName()));
        PluginBundleImpl bundle = new PluginBundleImpl(folder.getRoot(), true);
        for (IEffect plugin : bundle.loadAllPlugins(Arrays.asList(ISingleChanEffect.class, ISimpleEffect.class,
                ISingleChanPullEffect.class, ISingleChanPushEffect.class, IPushEffect.class))) {
            // The regex strips everything up to the last dot or dollar, so
            // ch.tachyon.sonics.effect.amplitude.Amplify becomes Amplify and
            // EffectActionsTest$McDoubler becomes McDoubler.
            EFFECTS.put(plugin.getClassName().replaceAll(".*[.$]", ""), new Effect(plugin, bundle));
        }
        bundle.releaseLoader();
    }

    private final Session session = new Session();
    private final Controller controller = new Controller(session, null);
    private final AudioFile file = new AudioFile();
    private final float[][] input = new float[2][N];

    /** The action of the plug-in, for a new stereo file selected over [FROM, TO). */
    private EffectActionBase<?> open(String plugin, Class<?> type) throws Exception {
        EffectActionBase<?> action = EffectActionBase.createActionFor(EFFECTS.get(plugin));
        // Fails the test if the factory chose a different action class from the one the test is
        // about.
        assertTrue(type.isInstance(action));
        action.setController(controller);
        for (int c = 0; c < 2; c++) {
            // Sines of amplitude 0.4 at 0.06 rad per sample on the left and 0.09 on the right, so
            // the two channels differ.
            for (int i = 0; i < N; i++) input[c][i] = (float) (0.4 * Math.sin(i * (c + 2) * 0.03));
            file.getData().addChannel(c);
        }
        file.setSampleRate(44100);
        file.getData().write(null, 0, input, N);
        file.getData().commit();
        file.getData().baseUndoRedoPoint();
        session.addFile(file);
        session.setCurrentFile(file);
        SelectionInfo sInfo = file.getSelection();
        sInfo.addSelection(new TimeRangeSelection(sInfo, FROM, TO, file.getAllChannelsMask()));
        return action;
    }

    /** Applies the action, set in its dialog; what lies around the selection stays. */
    private float[][] apply(EffectActionBase<?> action, int newLength, Consumer<Container> dialog) throws Exception {
        // Registered before the action runs, so the dialog is answered when it appears: the
        // consumer sets the controls, then the default button confirms.
        answer(c -> c instanceof EffectControlPanel, c -> {
            dialog.accept((Container) c);
            SwingUtilities.getRootPane(c).getDefaultButton().doClick();
        });
        action.actionPerformed(null);
        ActionPool.waitForAllActions(null, false);
        SwingUtilities.invokeAndWait(() -> { });
        float[][] result = new float[2][(int) file.getLength()];
        file.getData().read(null, 0, result, result[0].length);
        // The length may be off by newLength/1000 frames (integer division), for example 12 for
        // 12288 or 6 for the 6144 of Resample.
        assertEquals(N - (TO - FROM) + newLength, result[0].length, newLength / 1000);
        // shift is the change in length, for example +12288 when the push effect doubles the
        // selection; it moves the expected position of the part after TO.
        int shift = result[0].length - N;
        for (int c = 0; c < 2; c++) {
            assertArrayEquals(Arrays.copyOf(input[c], FROM), Arrays.copyOf(result[c], FROM), 0f);
            assertArrayEquals(Arrays.copyOfRange(input[c], TO, N), Arrays.copyOfRange(result[c], TO + shift, N + shift), 0f);
        }
        return result;
    }

    private void undo(int times) throws Exception {
        for (int i = 0; i < times; i++) run(controller, new UndoAction(session));
        float[][] result = new float[2][(int) file.getLength()];
        // The result array has the file's current length, so the deep comparison also fails unless
        // undo brought the length back to N.
        file.getData().read(null, 0, result, N);
        assertArrayEquals(input, result);
    }

    /** Sets the first number of the dialog. */
    private static Consumer<Container> spin(double value) {
        return panel -> {
            // Assumes that the panel's second child holds the first parameter, with its spinner as
            // the last component.
            Container control = (Container) panel.getComponent(1);
            ((JSpinner) control.getComponent(control.getComponentCount() - 1)).setValue(value);
        };
    }

    private void doubles(String plugin, Class<?> type) throws Exception {
        float[][] result = apply(open(plugin, type), TO - FROM, panel -> { });
        for (int c = 0; c < 2; c++) {
            for (int i = FROM; i < TO; i++) assertEquals(2 * input[c][i], result[c][i], 0f);
        }
        undo(1);
    }

    @Test
    public void singleChannelKeepsItsParametersForTheSession() throws Exception {
        EffectActionBase<?> amplify = open("Amplify", ApplySingleChanEffectAction.class);
        // an action made after the file opened knows it too
        EffectActionBase<?> madeLater = EffectActionBase.createActionFor(EFFECTS.get("Amplify"));
        madeLater.setController(controller);
        // 6 dB as a linear factor, about 1.995.
        float gain = (float) Math.pow(10, 6 / 20.0);
        float[][] once = apply(madeLater, TO - FROM, spin(6.0));
        // the second dialog opens on 6 dB again
        float[][] twice = apply(amplify, TO - FROM, panel -> { });
        for (int i = FROM; i < TO; i++) {
            assertEquals(input[1][i] * gain, once[1][i], 1e-6f);
            // The second apply runs on the already amplified file, so the left channel is scaled
            // by gain twice.
            assertEquals(input[0][i] * gain * gain, twice[0][i], 1e-6f);
        }
        undo(2);
    }

    @Test
    public void multiChannelOnlyOnStereoInItsRates() throws Exception {
        // through the multi-thread wrapper, as a push effect, on a multi-core machine
        EffectActionBase<?> headphonize = open("Headphonize", EffectActionBase.class);
        assertTrue(headphonize instanceof ApplyMultiChanEffectAction || headphonize instanceof ApplyMultiChanPushEffectAction);
        SwingUtilities.invokeAndWait(() -> { });
        // The queue is flushed first so that the enabled state reflects the current stereo file.
        assertTrue(headphonize.isEnabled());
        float[][] result = apply(headphonize, TO - FROM, panel -> { });
        assertFalse(Arrays.equals(Arrays.copyOfRange(input[0], FROM, TO), Arrays.copyOfRange(result[0], FROM, TO)));
        undo(1);

        file.getData().removeChannel(1);
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(enabledOn(headphonize, file));

        // stereo again, below the 8 kHz of its @SampleRates
        file.getData().addChannel(1);
        file.setSampleRate(4000);
        assertFalse(enabledOn(headphonize, file));
    }

    private static boolean enabledOn(EffectActionBase<?> action, AudioFile file) throws Exception {
        // A fresh session and controller make the action work out its enabled state for this file;
        // the action keeps the new controller afterwards.
        Session other = new Session();
        action.setController(new Controller(other, null));
        other.addFile(file);
        other.setCurrentFile(file);
        SwingUtilities.invokeAndWait(() -> { });
        return action.isEnabled();
    }

    @Test
    public void multiChannelLatencyIsCompensated() throws Exception {
        doubles("McDelay", ApplyMultiChanEffectAction.class);
    }

    @Test
    public void multiChannelPushGetsTheSamplesBefore() throws Exception {
        doubles("McDoubler", ApplyMultiChanPushEffectAction.class);
    }

    @Test
    public void pullResamplesTheSelection() throws Exception {
        float[][] result = apply(open("Resample", ApplyPullEffectAction.class), (TO - FROM) / 2, spin(2.0));
        // Rate 2 halves the selection to 6144 frames, so output i matches input FROM + 2(i −
        // FROM); 100 frames at each end of the checked span are left out.
        for (int i = FROM + 100; i < (FROM + TO) / 2 - 100; i++) {
            assertEquals(input[1][FROM + 2 * (i - FROM)], result[1][i], 0.02f);
        }
        undo(1);
    }

    /** Ranges on different channels: each processed range keeps its own channels. */
    @Test
    public void eachRangeKeepsItsChannels() throws Exception {
        EffectActionBase<?> halfTempo = open("SimpleHalfTempo", ApplyPushEffectAction.class);
        SelectionInfo sInfo = file.getSelection();
        sInfo.clear();
        BitSet left = new BitSet(), right = new BitSet();
        left.set(0);
        right.set(1);
        // Two 4096-frame ranges: [8192, 12288) on the left channel and [16384, 20480) on the
        // right.
        sInfo.addSelection(new TimeRangeSelection(sInfo, FROM, FROM + 4096, left));
        sInfo.addSelection(new TimeRangeSelection(sInfo, TO - 4096, TO, right));
        answer(c -> c instanceof EffectControlPanel, c -> SwingUtilities.getRootPane(c).getDefaultButton().doClick());
        halfTempo.actionPerformed(null);
        ActionPool.waitForAllActions(null, false);
        SwingUtilities.invokeAndWait(() -> { });
        // After processing, the sorted ranges must still carry channel 0 and channel 1
        // respectively.
        assertEquals(left, sInfo.getSortedSelections().get(0).getChannels());
        assertEquals(right, sInfo.getSortedSelections().get(1).getChannels());
    }

    @Test
    public void pushDoublesTheLength() throws Exception {
        float[][] result = apply(open("SimpleHalfTempo", ApplyPushEffectAction.class), 2 * (TO - FROM), panel -> { });
        // the selection covers the result, as loud as the input
        assertEquals(FROM + 2 * (TO - FROM), file.getSelection().getBoundingStopPosition());
        double power = 0;
        for (int i = FROM; i < FROM + 2 * (TO - FROM); i++) power += result[0][i] * result[0][i];
        // A sine of amplitude 0.4 has an RMS of 0.4/√2 ≈ 0.283; the stretched part must stay
        // within 0.03 of it.
        assertEquals(0.4 / Math.sqrt(2), Math.sqrt(power / (2 * (TO - FROM))), 0.03);
        undo(1);
    }
}
