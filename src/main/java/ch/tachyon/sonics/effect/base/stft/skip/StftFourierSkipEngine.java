/*
 * Runs short-time Fourier analysis and synthesis on every channel around a spectrum processor that
 * may return any number of frames per hop. Calls must come in order: setSpecs, then
 * startProcessing (which negotiates the chunk length and builds one analyzer and one synthesizer
 * per channel), then beginProcessing, before any process call. Each process call analyzes all
 * channels, sums them into one source spectrum per hop, and hands each hop to the processor. The
 * returned frames are queued, and only full groups of numHops frames are synthesized back to
 * samples. Frames beyond the last full group wait in the queue for the next call.
 */
package ch.tachyon.sonics.effect.base.stft.skip;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IPostFftProcessor;
import ch.tachyon.sonics.effect.base.fourier.skip.IFourierSkipEngine;
import ch.tachyon.sonics.effect.base.fourier.skip.ISpectrumSkipProcessor;
import ch.tachyon.sonics.effect.base.stft.StftAnalyzer;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.LinkedList;
import java.util.Queue;

import org.welrano.common.math.Cmplx;

public class StftFourierSkipEngine implements IFourierSkipEngine {
    
    private FourierSpec specs;

    private int nbChans;

    /**
     * Copied into each synthesizer only inside startProcessing, so changing it afterwards does not
     * reach synthesizers that already exist.
     */
    private int skipFrames = 1;

    private StftAnalyzer[] analyzers;

    private StftSynthesizer[] synthesizers;

    /**
     * Indexed [channel][hop], while hopSpectrums is indexed [hop][channel]; both hold references
     * to the same frame arrays, never copies, and are reused as transposed views on every call.
     */
    private Cmplx[][][] chanSpectrums;

    private Cmplx[][][] hopSpectrums;

    private Cmplx[][] sources;

    /**
     * FIFO of processor output frames, each indexed [channel][bin]; it carries leftover frames
     * from one process call to the next.
     */
    private Queue<Cmplx[][]> outputSpectrums;

    @Override
    public void setSpecs(FourierSpec specs) {
        this.specs = specs;
    }

    @Override
    public int getSkipFrames() {
        return skipFrames;
    }

    @Override
    public void setSkipFrames(int skipFrames) {
        this.skipFrames = skipFrames;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        // negociate production block size
        int hopSize = specs.getInputHopSize();
        // Trace: with hop 256 and preferred size 1000, numHops = 3 and 768 is offered; if the host
        // answers 1024 it becomes 4, but an answer of 1000 keeps 3.
        int numHops = 1;
        if (specs.getMultihop()) {
            if (specs.getPreferredHopSize() != null) {
                int chunkLength = specs.getPreferredHopSize();
                numHops = chunkLength / hopSize;
                if (numHops < 1) {
                    numHops = 1;
                }
                int ioSize = hopSize * numHops;
                int negotiatedSize = info.negociateFixedChunkLength(ioSize);
                // A negotiated size is accepted only if it is a whole number of hops; otherwise
                // the offered hop count stands.
                if (negotiatedSize % hopSize == 0) {
                    numHops = negotiatedSize / hopSize;
                }
            } else {
                // A zero or negative host preference leaves numHops at 1, and the result of this
                // negotiation is ignored.
                int chunkLength = info.getHostPreferredChunkLength();
                if (chunkLength > 0) {
                    numHops = chunkLength / hopSize;
                    if (numHops < 1) {
                        numHops = 1;
                    }
                }

                int ioSize = hopSize * numHops;
                info.negociateFixedChunkLength(ioSize);
            }
        }

        this.nbChans = info.getNumberOfChannels();

        final IPostFftProcessor postFftProcessor = this.specs.getPostFftProcessor();

        this.analyzers = new StftAnalyzer[nbChans];
        this.synthesizers = new StftSynthesizer[nbChans];
        for (int chan = 0; chan < nbChans; chan++) {
            this.analyzers[chan] = new StftAnalyzer(specs.getBaseResolution(), hopSize, numHops, specs.getAnalysisWindow(), true);
            // Anonymous subclass that runs the optional post-FFT processor on each time-domain
            // frame right after the inverse transform, through the captured final local.
            this.synthesizers[chan] = new StftSynthesizer(specs.getBaseResolution(), specs.getOutputHopSize(), numHops, specs.getModifiedWindow(), specs
                    .getSynthesisWindow(), specs.getSynthesisShrink(), true) {
                @Override
                protected void backwardFFT(Cmplx[] spectrum, float[] output) {
                    super.backwardFFT(spectrum, output);
                    if (postFftProcessor != null) {
                        postFftProcessor.postProcess(output);
                    }
                }
            };
            this.synthesizers[chan].setSkipFrames(this.skipFrames);
        }

        this.chanSpectrums = new Cmplx[nbChans][numHops][];
        this.hopSpectrums = new Cmplx[numHops][nbChans][];
        // Sources are allocated once here and zeroed again on every process call, so getNbBins
        // needs specs to be set.
        this.sources = Cmplx.newArray(numHops, getNbBins());
        this.outputSpectrums = new LinkedList<Cmplx[][]>();
    }

    @Override
    public int getFixedChunkLength() {
        // Taken from channel 0, which is valid because every channel's analyzer is built with the
        // same parameters.
        return analyzers[0].getInputSize();
    }

    @Override
    public int getLatency() {
        int result = this.synthesizers[0].getLatency();
        if (this.specs.getFourierLatency() != null)
            result += this.specs.getFourierLatency().getFourierLatency(this.synthesizers[0].getHopSize(), 0, 0);

        // Adds half a block per unit of stretch, rounded to nearest: a 2048 block with time scale
        // 1.5 gives 1024 * 0.5 + 0.5, so 512 extra samples.
        result += (int) ((this.synthesizers[0].getBlockSize() / 2.0f * (this.specs.getTimeScale() - 1.0f)) + 0.5f);

        return result;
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
    public int getNbBins(int layer) {
        return getNbBins();
    }

    @Override
    public int getNbBins() {
        // Real FFT bins including DC and Nyquist, e.g. 1024 gives 513. The analyzers round the base
        // resolution up to a power of two.
        return specs.getFftResolution() / 2 + 1;
    }

    @Override
    public int getEffectiveResolution(int layer) {
        return specs.getBaseResolution();
    }

    @Override
    public int getNumHops(int scale) {
        return analyzers[0].getNumHops();
    }

    @Override
    public int getInputHopSize() {
        return analyzers[0].getInputSize();
    }

    @Override
    public int getDistanceBetweenFrames(int res) {
        return analyzers[0].getHopSize();
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        for (int chan = 0; chan < this.analyzers.length; chan++) {
            this.analyzers[chan].init();
            this.synthesizers[chan].init(this.analyzers[chan]);
        }
    }

    @Override
    public float[][] process(final float[][] data, ISpectrumSkipProcessor processor) {
        // Read before analysis and used to give each hop a running frame index, clock * numHops +
        // k: clock 5, numHops 4, k 2 gives 22.
        final long clock = this.analyzers[0].getClock();
        final int numHops = this.analyzers[0].getNumHops();
        final int nbBins = getNbBins();
        
        // do the analysis
        for (int chan = 0; chan < nbChans; chan++) {
            Cmplx[][] spectrums = this.analyzers[chan].analyze(data[chan]);
            assert spectrums.length == numHops;

            for (int k = 0; k < numHops; k++) {
                this.chanSpectrums[chan][k] = spectrums[k];
            }
        }

        // ---- process it

        // compute the multihop source spectrums
        for (int k = 0; k < numHops; k++) {
            // Sources accumulate across channels below, so they must start from zero on each call.
            for (int i = 0; i < nbBins; i++) {
                sources[k][i].set(0.0f, 0.0f);
            }
        }
        for (int chan = 0; chan < nbChans; chan++) {
            for (int k = 0; k < numHops; k++) {
                for (int i = 0; i < nbBins; i++) {
                    // Each source bin is the complex sum of that bin over all channels.
                    sources[k][i].add(this.chanSpectrums[chan][k][i]);
                }
            }
        }

        // rearrange by hop
        for (int k = 0; k < numHops; k++) {
            for (int chan = 0; chan < nbChans; chan++) {
                this.hopSpectrums[k][chan] = this.chanSpectrums[chan][k];
            }
        }

        // process hops
        for (int k = 0; k < numHops; k++) {
            // process
            Cmplx[][][] outputs = processor.process(0, 0, this.sources[k], this.hopSpectrums[k], k, clock * numHops + k);

            // append output to pending output spectrums
            for (int n = 0; n < outputs.length; n++) {
                // Frames go into the queue in the order returned, hop after hop, so the synthesis
                // below regroups them by arrival order and not by the hop that produced them.
                this.outputSpectrums.add(outputs[n]);
            }
        }

        // ---- rebuild output channels
        final int numOutputSteps = this.outputSpectrums.size() / numHops;
        // The output size comes from whole packets only: with 4 hops and 9 queued frames it holds
        // 2 chunks, and 1 frame stays queued; fewer queued frames than hops give a zero-length
        // output.
        final float[][] output = new float[nbChans][getFixedChunkLength() * numOutputSteps];

        // process the output spectrums
        int outputOffset = 0;
        while (this.outputSpectrums.size() >= numHops) {
            // retrieve by packet of hops
            for (int n = 0; n < numHops; n++) {
                Cmplx[][] outputSpectrum = this.outputSpectrums.remove();
                for (int chan = 0; chan < nbChans; chan++) {
                    this.hopSpectrums[n][chan] = outputSpectrum[chan];
                }
            }

            // rearrange by channel
            for (int chan = 0; chan < nbChans; chan++) {
                for (int k = 0; k < numHops; k++) {
                    this.chanSpectrums[chan][k] = this.hopSpectrums[k][chan];
                }
            }

            // do the synthesis
            for (int chan = 0; chan < nbChans; chan++) {
                // Synthesis writes into the caller's input buffer, which is then copied out, so
                // the input samples are overwritten; the offset step below relies on that buffer
                // being exactly one fixed chunk long.
                this.synthesizers[chan].synthesize(this.chanSpectrums[chan], data[chan]);
                System.arraycopy(data[chan], 0, output[chan], outputOffset, data[chan].length);
            }
            // advance to next segment
            outputOffset += data[0].length;
        }
        return output;
    }

    @Override
    public void stopProcessing() {
        // Specs are dropped too, so both setSpecs and startProcessing must run again before any
        // further processing.
        this.analyzers = null;
        this.synthesizers = null;
        this.specs = null;
        this.chanSpectrums = null;
        this.hopSpectrums = null;
        this.sources = null;
        this.outputSpectrums = null;
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        // Must run after startProcessing, since the analyzers and synthesizers exist only from
        // then on.
        for (int chan = 0; chan < nbChans; chan++) {
            this.analyzers[chan].createSerialSections(factory);
            this.synthesizers[chan].createSerialSections(factory);
        }
    }

    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        for (int chan = 0; chan < nbChans; chan++) {
            this.analyzers[chan].setSerialSections(pool);
            this.synthesizers[chan].setSerialSections(pool);
        }
    }
}
