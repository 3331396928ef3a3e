/*
 * Runs one analyzer/synthesizer pair around a spectrum processor. setSpecs comes first.
 * startProcessing negotiates the chunk length and picks a multi- or single-threaded pair, serial
 * sections are then created or attached if used, beginProcessing initialises both, process handles
 * one chunk at a time, and stopProcessing drops everything. Each chunk passes through the
 * analyzer, then the processor steps applied in place to every hop's spectrum, then the
 * synthesizer. Output goes into the input array unless time scaling needs its own buffer.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.IPostFftProcessor;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class StftFourierEngine implements IFourierEngine {
    private FourierSpec specs;

    private IStftAnalyzer analyzer;
    private IStftSynthesizer synthesizer;

    private float[] output;

    @Override
    public void setSpecs(FourierSpec s) {
        specs = s;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        int nhop = specs.getInputHopSize();
        // m is the number of hops per chunk; it stays 1 without multihop.
        int m = 1;
        if (specs.getMultihop()) {
            if (specs.getPreferredHopSize() != null) {
                int f = specs.getPreferredHopSize();
                // Example with hop 256 and preferred 1000: m is 3, asking for 768. If the host
                // answers 1024, m becomes 4; an answer that is not a multiple of 256 keeps 3.
                m = f / nhop;
                if (m < 1)
                    m = 1;
                int v = nhop * m;
                int s = info.negociateFixedChunkLength(v);
                if (s % nhop == 0) {
                    m = s / nhop;
                }
            } else {
                // A host preference of 2048 with hop 256 gives m 8. A preference of 0 or less
                // keeps m at 1.
                int go = info.getHostPreferredChunkLength();
                if (go > 0) {
                    m = go / nhop;
                    if (m < 1)
                        m = 1;
                }
                int v = nhop * m;
                info.negociateFixedChunkLength(v);
            }
        }

        // The post-processor is captured by both synthesizer subclasses and runs on each output
        // block right after its inverse FFT.
        final IPostFftProcessor postFftProcessor = specs.getPostFftProcessor();

        if (info.getMtContext().isMultiCore()) {
            analyzer = new StftAnalyzerMulti(specs.getBaseResolution(), nhop, m, specs.getAnalysisWindow(), true);
            synthesizer = new StftSynthesizerMulti(specs.getBaseResolution(), specs.getOutputHopSize(), m,
                    specs.getModifiedWindow(), specs.getSynthesisWindow(), specs.getSynthesisShrink(), true) {
                @Override
                protected void backwardFFT(Cmplx[] spectrum, float[] outBuffer) {
                    super.backwardFFT(spectrum, outBuffer);
                    if (postFftProcessor != null) {
                        postFftProcessor.postProcess(outBuffer);
                    }
                }
            };
        } else {
            // The single-threaded synthesizer is handed this analyzer instance.
            analyzer = new StftAnalyzerSingle(specs.getBaseResolution(), nhop, m, specs.getAnalysisWindow());
            synthesizer = new StftSynthesizerSingle(specs.getBaseResolution(), specs.getOutputHopSize(), m,
                    specs.getModifiedWindow(), specs.getSynthesisWindow(), specs.getSynthesisShrink(), true,
                    ((StftAnalyzerSingle) analyzer)) {
                @Override
                protected void backwardFFT(Cmplx[] spectrum, float[] outBuffer) {
                    super.backwardFFT(spectrum, outBuffer);
                    if (postFftProcessor != null) {
                        postFftProcessor.postProcess(outBuffer);
                    }
                }
            };
        }
    }

    @Override
    public int getFixedChunkLength() {
        // Chunk length is input hop times m, for example 256 * 4 = 1024.
        return analyzer.getInputSize(); // read frame size
    }

    @Override
    public int getLatency() {
        int latency = synthesizer.getLatency();
        if (specs.getFourierLatency() != null) {
            latency += specs.getFourierLatency().getFourierLatency(synthesizer.getHopSize(), 0, 0);
        }
        // time scale greater than 1.0 adds latency
        latency += (int) (0.5f + synthesizer.getBlockSize() / 2.0f * (specs.getTimeScale() - 1.0f));
        // Rounded to the nearest sample: block 1024 at time scale 1.5 adds (int)(0.5 + 256) = 256.
        // At 0.5 the term is (int)(-255.5) = -255, which reduces latency.
        return latency;
    }

    @Override
    public int getNbScales() {
        return 1;
    }

    @Override
    public int getNbResolutions() {
        return 1;
    }

    @Override
    public int getNbBins(int reslution) {
        return getNbBins();
    }

    @Override
    public int getNbBins() {
        // The analyzers round the base resolution up to a power of two.
        return specs.getFftResolution() / 2 + 1;
    }

    @Override
    public int getEffectiveResolution(int l) {
        return specs.getBaseResolution();
    }

    @Override
    public int getNumHops(int scale) {
        return analyzer.getNumHops();
    }

    @Override
    public int getInputHopSize() {
        return analyzer.getInputSize();
    }

    @Override
    public int getDistanceBetweenFrames(int res) {
        return analyzer.getHopSize(); // get hop size
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        analyzer.init();
        synthesizer.init();

        if (specs.getTimeScale() != 1.0f) {
            // A separate output is needed only when time scaling changes the length, for example a
            // 768 chunk at 1.5 gives 1152 samples.
            output = new float[(int) (0.5f + getFixedChunkLength() * specs.getTimeScale())];
        }
    }

    @Override
    public float[] process(float[] input, ISpectrumProcessor proc) {
        // The clock is read before analyze because the single-threaded analyzer increments it
        // inside that call.
        long ownClock = analyzer.getClock();
        int numHops = analyzer.getNumHops();
        Cmplx[][] spectrum = analyzer.analyze(input);

        assert (spectrum.length == numHops);

        for (int i = 0; i < proc.getNumSteps(); ++i) {
            for (int j = 0; j < spectrum.length; ++j) {
                // Each spectrum is processed in place with a global frame index; clock 5 with 4
                // hops gives frames 20 to 23. Every hop passes a step before afterStep runs.
                proc.process(0, 0, spectrum[j], spectrum[j], j, ownClock * numHops + j, i);
            }
            proc.afterStep(i, ownClock);
        }

        // Without time scaling, the result overwrites the caller's input array.
        float[] rv = output == null ? input : output;
        synthesizer.synthesize(spectrum, rv);

        return rv;
    }

    @Override
    public void stopProcessing() {
        // After this, setSpecs and startProcessing must run again before further use.
        analyzer = null;
        synthesizer = null;
        output = null;
        specs = null;
    }

    // serial
    @Override
    public void createSerialSections(ISerialSectionFactory ssf) {
        // Needs the objects built by startProcessing, and must run before beginProcessing because
        // the multi-threaded analyzer asserts its ring does not exist yet.
        analyzer.createSerialSections(ssf);
        synthesizer.createSerialSections(ssf);
    }

    @Override
    public void setSerialSections(ISerialSectionPool ssp) {
        analyzer.setSerialSections(ssp);
        synthesizer.setSerialSections(ssp);
    }
    // serial
}
