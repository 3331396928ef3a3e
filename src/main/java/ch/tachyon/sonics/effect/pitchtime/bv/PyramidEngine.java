/*
 * Multi-resolution engine that runs one SingleResEngine per pyramid resolution, each limited to a
 * band of bins bounded by the split frequencies, and sums their time-domain outputs. Input and
 * target sources are forked, so each resolution reads its own copy of the stream, and the outputs
 * of resolutions with lower latency are delayed to match the slowest one. It also acts as the
 * sub-engines' spectrum processor: each callback is forwarded to the outer processor with the
 * current resolution as the scale, then the bins outside that resolution's band are zeroed.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.stretch.StretchOptions;
import ch.tachyon.sonics.effect.utils.buffer.DelayBuffer;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.MultiChanAudioSourceFork;

public class PyramidEngine implements IFourierEngine, ISpectrumProcessor {

    private final double stretchRatio;
    private final StretchOptions options;
    
    private FourierSpec specs;
    private int nbChans;
    private int nbResolutions;
    
    // bin filtering
    private float sampleRate;
    /**
     * Band edges between adjacent resolutions: entry r separates resolution r from r + 1, so only
     * the first nbResolutions - 1 entries are read.
     */
    private float[] splitFreqs;
    /**
     * For each resolution, the first bin kept (inclusive), paired with stopBins as the first bin
     * dropped (exclusive).
     */
    private int[] startBins;
    private int[] stopBins;
    
    // data
    private MultiChanAudioSourceFork sourceFork;
    private MultiChanAudioSourceFork[] targetForks;
    
    private SingleResEngine[] engines;
    private float[][][] resOutputs;
    /**
     * The entry stays null for any resolution already at the maximum latency.
     */
    private DelayBuffer[][] delayers;
    
    public PyramidEngine(double stretchRatio, StretchOptions options) {
        this.stretchRatio = stretchRatio;
        this.options = options;
    }
    
    @Override
    public void setSpecs(FourierSpec specs) {
        this.specs = specs;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        nbChans = info.getNumberOfChannels();
        int[] resolutions = specs.getPyramidResolutions();
        nbResolutions = resolutions.length;
        
        // calculate bin boundaries for each spectrum
        sampleRate = info.getSampleRate();
        splitFreqs = specs.getSplitFreqs();
        startBins = new int[nbResolutions];
        stopBins = new int[nbResolutions];
        
        for (int res = 0; res < nbResolutions; res++) {
            int fftSize = resolutions[res];
            int startBin = 0;
            // The range 0 to fftSize/2 + 1 covers every bin of a real FFT, so the first resolution
            // keeps bins from 0 and the last keeps them up to Nyquist.
            int stopBin = fftSize / 2 + 1;
            
            if (res > 0) {
                // The lower edge comes from the previous split frequency and the upper edge from
                // this one, each mapped into this resolution's own bin grid. With two resolutions
                // and one split, resolution 0 keeps the bins below the split and resolution 1
                // keeps those from the split up to Nyquist.
                startBin = AudioMath.freq2bin(fftSize, splitFreqs[res - 1], sampleRate, 0);
            }
            
            if (res < nbResolutions - 1) {
                stopBin = AudioMath.freq2bin(fftSize, splitFreqs[res], sampleRate, 0);
            }
            
            startBins[res] = startBin;
            stopBins[res] = stopBin;
        }
        
        engines = new SingleResEngine[nbResolutions];
        for (int res = 0; res < nbResolutions; res++) {
            engines[res] = new SingleResEngine(stretchRatio, options, res);
            // Each sub-engine gets a single-resolution spec at its own size, with the shared
            // overlap truncated to int.
            FourierSpec resSpecs = new FourierSpec(resolutions[res], (int) specs.getOverlap());
            engines[res].setSpecs(resSpecs);
            engines[res].startProcessing(info);
        }
        
        resOutputs = new float[nbResolutions][][];
        for (int res = 0; res < nbResolutions; res++) {
            // Each resolution's output scratch holds one chunk of its sub-engine.
            int blockSize = engines[res].getFixedChunkLength();
            resOutputs[res] = new float[nbChans][blockSize];
        }
        
        int maxLatency = 0;
        for (int res = 0; res < nbResolutions; res++) {
            if (engines[res].getLatency() > maxLatency) {
                maxLatency = engines[res].getLatency();
            }
        }
        
        // delay resolutions with lower latency to compensate different latencies
        delayers = new DelayBuffer[nbResolutions][];
        for (int res = 0; res < nbResolutions; res++) {
            int latency = engines[res].getLatency();
            
            if (latency < maxLatency) {
                delayers[res] = new DelayBuffer[nbChans];
                // The extra delay equals the gap to the slowest resolution: latencies of 3072 and
                // 768 give 2304 for the second and none for the first.
                int delay = maxLatency - latency;
                for (int chan = 0; chan < nbChans; chan++) {
                    delayers[res][chan] = new DelayBuffer(delay);
                }
            }
        }
    }

    @Override
    public int getFixedChunkLength() {
        return engines[0].getFixedChunkLength();
    }

    @Override
    public int getLatency() {
        // Resolution 0's latency plus its compensation delay, which equals the maximum latency
        // whether or not resolution 0 is delayed.
        int result = engines[0].getLatency();
        
        if (delayers[0] != null) {
            result += delayers[0][0].getSize();
        }
        
        return result;
    }

    @Override
    public int getNbScales() {
        return nbResolutions;
    }

    @Override
    public int getNbResolutions() {
        return nbResolutions;
    }
    
    @Override
    public int getNbBins() {
        // No single bin count exists across resolutions, so callers use getNbBins(res).
        return -1;
    }

    @Override
    public int getNbBins(int res) {
        return engines[res].getNbBins();
    }

    @Override
    public int getNumHops(int scale) {
        return 1;
    }
    
    public int getAmDemodHopSize(int resolution) {
        // Each sub-engine is queried at its resolution index 0.
        return engines[resolution].getAmDemodHopSize(0);
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        for (SingleResEngine engine : engines) {
            engine.beginProcessing(info);
        }
    }
    
    /**
     * Set before each sub-engine call and read by the callback and by getCurrentInputHopSize, so
     * they hold meaningful values only during or after process.
     */
    transient ISpectrumProcessor currentProcessor;
    transient int currentRes;
    
    @Override
    public int process(IMultiChanAudioSource source, IMultiChanAudioSource[] targets, ISpectrumProcessor processor, float[][] output) {
        // Created once a run and bound to that run's first source. Each resolution reads through its own view,
        // getSource(res).
        if (sourceFork == null) {
            sourceFork = new MultiChanAudioSourceFork(source, nbResolutions, nbChans);
        }
        
        int nbTargets = targets.length;
        
        // Target forks are also built once per run, sized from the first call's targets array.
        if (targetForks == null) {
            targetForks = new MultiChanAudioSourceFork[nbTargets];
            for (int i = 0; i < nbTargets; i++) {
                targetForks[i] = new MultiChanAudioSourceFork(targets[i], nbResolutions, nbChans);
            }
        }

        // clear output
        for (int chan = 0; chan < nbChans; chan++) {
            // Cleared because each resolution adds into output rather than overwriting it.
            Arrays.fill(output[chan], 0f);
        }
        
        int result = 0;
        
        for (int res = 0; res < nbResolutions; res++) {
            // set current processor and resolution for callback
            currentProcessor = processor;
            currentRes = res;
            
            int blockSize = resOutputs[res][0].length;
            assert output[0].length % blockSize == 0;
            // Each resolution runs as many of its own chunks as fit in output; e.g. an output of
            // 4096 with a 1024 chunk gives 4 hops, while a resolution with a 4096 chunk gives 1.
            int numHops = output[0].length / blockSize;
            int offset = 0;
            int resResult = 0;
            
            IMultiChanAudioSource[] resTargets = new IMultiChanAudioSource[nbTargets];
            for (int i = 0; i < nbTargets; i++) {
                resTargets[i] = targetForks[i].getSource(res);
            }
            
            for (int k = 0; k < numHops; k++) {
                // Limits the sub-engine to this resolution's bin band before every hop.
                engines[res].setProcessingRange(startBins[res], stopBins[res]);
                resResult += engines[res].process(sourceFork.getSource(res), resTargets, this, resOutputs[res]);

                // delay output for latency compensation
                if (delayers[res] != null) {
                    for (int chan = 0; chan < nbChans; chan++) {
                        // Delayed in place, so the sum below adds the latency-compensated block.
                        delayers[res][chan].pushArray(resOutputs[res][chan]);
                    }
                }

                // add to global output
                for (int chan = 0; chan < nbChans; chan++) {
                    for (int i = 0; i < blockSize; i++) {
                        output[chan][i + offset] += resOutputs[res][chan][i];
                    }
                }
                
                offset += blockSize;
            }
            
            // take max
            result = Math.max(result, resResult);
        }
        
        return result;
    }

    // processing callback
    @Override
    public void process(int scale, Cmplx[] source, Cmplx[][] spectrums, BitSet incoherent, BitSet noSkipFrames) {
        // Sub-engines report scale 0; the real scale is the resolution being run, held in
        // currentRes.
        assert scale == 0;
        scale = currentRes;
        
        // The outer processor sees the resolution as the scale and may change the full spectrum;
        // the band limit is applied only after it returns.
        currentProcessor.process(currentRes, source, spectrums, incoherent, noSkipFrames);
        
        // clear out part of spectrum that is not processed
        int nbBins = source.length;
        int nbTracks = spectrums.length;
        
        for (int track = 0; track < nbTracks; track++) {
            // filter lower bins
            for (int i = 0; i < startBins[currentRes]; i++) {
                // Zeroes every track below startBins and from stopBins upward, so that
                // neighbouring resolutions do not both contribute the same frequencies.
                spectrums[track][i].clear();
            }
            
            // filter higher bins
            for (int i = stopBins[currentRes]; i < nbBins; i++) {
                spectrums[track][i].clear();
            }
        }
    }
    
    @Override
    public void stopProcessing() {
        sourceFork = null;
        targetForks = null;
        engines = null;
        resOutputs = null;
        delayers = null;
    }
    
    @Override
    public int getCurrentInputHopSize() {
        // Gives the hop size of the resolution being processed, or of the last one once process
        // has returned.
        return engines[currentRes].getCurrentInputHopSize();
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        // Needs startProcessing first, since the engines array is built there.
        for (SingleResEngine engine : engines) {
            engine.createSerialSections(factory);
        }
    }
    
    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        for (SingleResEngine engine : engines) {
            engine.setSerialSections(pool);
        }
    }
}
