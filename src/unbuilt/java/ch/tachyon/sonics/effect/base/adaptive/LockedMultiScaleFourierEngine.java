/*
 * Runs a single-channel, multi-layer Fourier pipeline on fixed-size chunks. A Fork splits each
 * chunk into layers, one Spoon per layer analyses its layer into a spectrum, an ISpectrumProcessor
 * edits those spectra in place, and one Cup per layer adds its resynthesised signal back into the
 * chunk buffer. When anti-leakage or a source is needed, the raw input is delayed by the fork
 * latency and analysed by extra source spoons so both spectra line up in time. Calls must run in
 * this order: setSpecs and optionally setFork, startProcessing, createSerialSections or
 * setSerialSections, beginProcessing, then process once per chunk and finally stopProcessing. Each
 * stage pushes work with a serial clock, syncs its serial section, then collects results.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.sonics.effect.utils.buffer.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

public class LockedMultiScaleFourierEngine implements IFourierEngine {

    /**
     * The names are built from the class name so that createSerialSections and setSerialSections
     * address the same three sections, one each for spoon analysis, cup synthesis and the source
     * delayer.
     */
    private static final String SPOON_SERIAL_SECTION_NAME = 
        LockedMultiScaleFourierEngine.class.getName() + " spoon";
    private static final String CUP_SERIAL_SECTION_NAME = 
            LockedMultiScaleFourierEngine.class.getName() + " cup";
    private static final String DELAYER_SERIAL_SECTION_NAME = 
            LockedMultiScaleFourierEngine.class.getName() + " delayer";


    //parameters
    private FourierSpec specs;

    //processing data
    private int nbBins;
    /**
     * A one-slot channel array reused on every chunk to hand the single input buffer to the fork.
     */
    private float[][] mChan;            //for calling fork
    private Fork fork;
    /**
     * True when startProcessing built the fork; only then does this engine init it and create or
     * fetch its serial sections, while a fork given through setFork is driven by its owner.
     */
    private boolean ownFork = true;
    private Spoon[] spoons;
    private ConcurrentDelayBuffer orgDelayer;
    /**
     * Entries stay null for layers that need no source analysis, so every loop over this array
     * checks for null.
     */
    private Spoon[] orgSpoons;
    private Cup[] cups;

    //intermediate data
    private Cmplx[][] spectrums;
    private Cmplx[][] orgSpectrums;
    /**
     * Holds the bin-wise complex sum of all layers; sourcePhi keeps its phase for lockPhases.
     */
    private Cmplx[] source;         //use in lockPhases
    private float[] sourcePhi;      //use in lockPhases
    /**
     * Receives the input delayed by the fork latency; it stays null when neither anti-leakage nor
     * a source is enabled, and analyze then gets null.
     */
    private float[] delayed;
    /**
     * Spoon clock of the current chunk, passed to the processor as the frame time.
     */
    private transient long clock;
    

    private ISerialSection spoonSerialSection;
    private ISerialSection cupSerialSection;
    private ISerialSection delayerSerialSection;

    
    /*
     * Init
     */
    public void setSpecs(FourierSpec specs) {
        this.specs = specs;
    }

    /**
     * Must come before startProcessing, which otherwise creates its own fork.
     */
    public void setFork(Fork fork) {
        this.fork = fork;
        ownFork = false;
    }

    
    /*
     * Start processing
     */
    public void startProcessing(IProcessingInfo info) {

        if (fork == null) {
            //TODO nb channels
            fork = new Fork(1, specs.getSharpInfo());
            ownFork = true;
        }

        int nbLayers = specs.getNbLayers();

        spoons = new Spoon[nbLayers];
        orgSpoons = new Spoon[nbLayers];
        if (specs.isIncludeSynthesis()) {
            cups = new Cup[nbLayers];
        }

        for (int i=0; i<nbLayers; i++) {
            spoons[i] = new Spoon(specs.getSharpInfo(), i);
            // Layer 0 gets a source spoon only when the source is required, because the
            // anti-leakage clamp in analyze starts at layer 1.
            if ((i>0 && specs.getAntiLeakage()) || specs.getRequiresSource()) {
                orgSpoons[i] = new Spoon("org", specs.getSharpInfo(), i);
            }
            if (cups != null) {
                cups[i] = new Cup(specs.getSharpInfoOut(), i, specs.getPostFftProcessor());
            }
        }
    }

    /**
     * Delaying by the fork latency aligns the raw input with the fork's layer outputs; capacity
     * adds one input chunk per step of allowed serial skew, e.g. latency 2048, input 512, skew 3
     * gives 2048 + 1536 = 3584.
     */
    private void setupSrcDelayer(IMtContext mtContext) {
        int delayAmount = fork.getLatency();
        int inputSize = fork.getInputSize();
        orgDelayer = new ConcurrentDelayBuffer(delayAmount,
                delayAmount + (inputSize* mtContext.getSerialRunningMaxSkew()),
                inputSize);
    }

    /**
     * Returns the fixed input length required by the Fork.
     * The real input chunk length is a multiple of the returned value. 
     */
    public int getFixedChunkLength() {
        return fork.getInputSize();
    }

    /**
     * Reads cups[0], so it needs synthesis and startProcessing. Example with fork latency 1000,
     * time scale 1.5, cup latency 512, block 1024 and no Fourier latency: 1500 + 512 + 256 = 2268.
     */
    public int getLatency() {
        int result = 
            (int)(fork.getLatency() * specs.getTimeScale() + 0.5f) +
            cups[0].getLatency();
        if (specs.getFourierLatency() != null) {
            result += specs.getFourierLatency().getFourierLatency(
                    getDistanceBetweenFrames(0), 0, 0);
        }
        //the scaled block has a shift depending on the layer analog
        //to the effectiveHopSize.
        //the last layer is always unmodified
        result += (int)((cups[0].getBlockSize()/2.0f) * (specs.getTimeScale()-1.0f) + 0.5f);
        return result;
    }
    
    public int getSpoonLatency() {
        return spoons[0].getAnalysisLatency();
    }

    public int getNbScales() {
        return specs.getNbLayers();
    }
    
    /**
     * Every layer shares the sharp block and hop size, so there is one resolution and one hop per
     * scale.
     */
    public int getNbResolutions() {
        return 1;
    }


    public int getNbBins(int layer) {
    	return getNbBins();
    }

    public int getNbBins() {
        // Bins come from the sharp block size, matching the spectrum length: 1024 gives 513.
        return specs.getSharpInfo().blockSize/2 + 1;
    }

    public int getEffectiveResolution(int layer) {
        return (int) (specs.getSharpInfo().layerInfo[layer].getAnalysisResolution() + 0.5f);
    }
    
    public int getNumHops(int scale) {
        return 1;
    }

    public int getInputHopSize() {
        return specs.getSharpInfo().hopSize;
    }
    
    public int getDistanceBetweenFrames(int res) {
        return specs.getSharpInfo().hopSize;
    }

    

    /*
     * Begin processing
     */
    public void beginProcessing(IProcessingInfo info) {

        mChan = new float[1][];
        
        // Must match getNbBins, since fillAveragedPhases and lockPhases loop over exactly this
        // many bins.
        nbBins = specs.getSharpInfo().blockSize/2 + 1;

        int nbLayers = specs.getNbLayers();
        spectrums = new Cmplx[nbLayers][];
        orgSpectrums = new Cmplx[nbLayers][];
        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            delayed = new float[fork.getInputSize()];
            source = Cmplx.newArray(nbBins);
            sourcePhi = new float[nbBins];
        }


        if (ownFork) {
            fork.init();
        }

        for (Spoon s : spoons) {
            s.init();
        }

        for (Spoon s : orgSpoons) {
            if (s != null) {
                s.init();
            }
        }

        if (cups != null) {
            for (Cup c : cups) {
                c.init();
            }
        }
    }

    
    /*
     * Process
     */
    public float[] process(float[] data, ISpectrumProcessor processor) {

        mChan[0] = data;
        fork.process(mChan);

        // Pushing before sync and popping after it lets each thread's chunk enter the buffer in
        // serial order before the delayed samples for the same clock are read.
        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            long delayerClock = delayerSerialSection.getClock();
            orgDelayer.push(data, delayerClock);
            delayerSerialSection.sync();
            orgDelayer.pop(delayed, delayerClock);
        }

        analyze(0, delayed);

        process(processor);

        // Synthesis overwrites the input buffer in place, so the caller's chunk is replaced by the
        // output.
        return synthesize(data);
    }



    /**
     * Multi-resolution analysis.
     * After a call to this method, getSpectrum() methods can be
     * called to access the result spectrum.
     * The delayedSource must be calculated externally.
     */
    public Cmplx[][] analyze(int chan, float[] delayedSource) {
        int nbLayers = specs.getNbLayers();
        
        //è anche qui da asserire single channel
        for (int i=0; i<nbLayers; i++) {
            // Each pre step gets its fork layer with the current clock; results are collected only
            // after the section's sync.
            spoons[i].preProcess(fork.getOutput(i, chan), spoonSerialSection.getClock());
        }

        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            for (int i=0; i<nbLayers; i++) {
                if (orgSpoons[i] != null) {
                    orgSpoons[i].preProcess(delayedSource, spoonSerialSection.getClock());
                }
            }
        }

        // Read before sync so it equals the clock the pre steps were given.
        clock = spoonSerialSection.getClock();
        spoonSerialSection.sync();

        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            for (int i=0; i<nbLayers; i++) {
                if (orgSpoons[i] != null) {
                    orgSpectrums[i] = orgSpoons[i].postProcess();
                }
            }
        }

        for (int i=0; i<nbLayers; i++) {
            spectrums[i] = spoons[i].postProcess();
        }

        // A bin louder than the source is scaled down to the source level, e.g. signal 4 and
        // source 3 give a factor 0.75; since magnitudes are non-negative, a zero signal bin never
        // reaches the division.
        if (specs.getAntiLeakage()) {

            for (int res=1; res<nbLayers; res++) {
                Cmplx[] orgSpectrum = orgSpectrums[res];
                Cmplx[] spectrum = spectrums[res];

                for (int i=0; i<spectrum.length; i++) {
                    float sigMag = spectrum[i].magApprox();
                    float srcMag = orgSpectrum[i].magApprox();
                    if (srcMag < sigMag) {
                        spectrum[i].mul(srcMag / sigMag);
                    }
                }
            }

            // Averaging must see the clamped spectra before lockPhases rewrites their phases.
            fillAveragedPhases(spectrums);
            lockPhases(spectrums);
        }

        return spectrums ;
    }

    private void process(ISpectrumProcessor processor) {
        for (int layer=0; layer<spectrums.length; layer++) {

            // The output spectrum is always the layer's own spectrum, edited in place, and only
            // the source side switches.
            Cmplx[] analyzeSpectrum = specs.getRequiresSource()
                    ? orgSpectrums[layer]
                    : spectrums[layer];

            processor.process(0, layer,                             //chan, scale
                    analyzeSpectrum, spectrums[layer],    //srcSpectrum, outSpectrum,
                    0, clock);                                 //layer, time
        }
    }

    /**
     * Multi-resolution synthesis.
     * @return the output buffer holding the synthesized signal
     */
    private float[] synthesize(float[] output) {

        int nbLayers = specs.getNbLayers();

        // Cleared because every cup adds into the buffer.
        Arrays.fill(output, 0.0f);

        long clock = cupSerialSection.getClock();
        for (int i = 0; i < nbLayers; i++) {
            cups[i].preProcessAdd(spectrums[i], clock);
        }

        // All cups take their spectra with one shared clock before the sync, then each adds its
        // layer to the output.
        cupSerialSection.sync();

        for (int i = 0; i < nbLayers; i++) {
            cups[i].postProcessAdd(output, clock);
        }

        return output;
    }

    /**
     * Returns the first spectrum the spoon holds for that layer.
     */
    public Cmplx[] getSpectrum(int layer) {
        return spoons[layer].getSpectrums()[0];
    }


    /**
     * Summing complex values weights each layer by its magnitude: layer 0 at (1, 0) and layer 1 at
     * (0, 3) sum to (1, 3), whose phase of about 1.25 rad sits nearer the stronger layer.
     */
    private void fillAveragedPhases(Cmplx[][] spectrums) {
        
        Cmplx[] spectrum = spectrums[0];
        for (int i=0; i<nbBins; i++) {
            source[i].set(spectrum[i]);
        }

        for (int scale=1; scale<specs.getNbLayers(); scale++) {
            spectrum = spectrums[scale];
            for (int i=0; i<nbBins; i++) {
                source[i].add(spectrum[i]);
            }
        }

        for (int i=0; i<nbBins; i++) {
            sourcePhi[i] = source[i].phiApprox();
        }
    }

    private void lockPhases(Cmplx[][] spectrums) {
        for (Cmplx[] spectrum: spectrums) {
            for (int i=0; i<nbBins; i++) {
                Cmplx s = spectrum[i];
                float srcPhi = sourcePhi[i];
                // After the polar conversion im holds the phase, so replacing it keeps each bin's
                // magnitude and imposes the common phase.
                s.toPolarApprox();
                s.im = srcPhi;
                s.toCartesianApprox();
            }
        }
    }

    /**
     * Stop processing
     */
    public void stopProcessing() {
        // A fork given through setFork is released too, so startProcessing builds a new own fork
        // unless setFork is called again.
        mChan = null;
        fork = null;
        spoons = null;
        orgSpoons = null;
        orgDelayer = null;
        delayed = null;
        cups = null;
        spectrums = null;
        orgSpectrums = null;
        source = null;
        sourcePhi = null;
    }

    /**
     * Create the serial sections.
     * @param factory the serial section factory to be used to create the sections.
     */
    public void createSerialSections(ISerialSectionFactory factory) {
        
        if (ownFork) {
            fork.createSerialSections(factory);
        }

    	// The spoon section carries no user data; the cup section exists only when synthesis is
    	// included.
    	spoonSerialSection = factory.createSerialSection(SPOON_SERIAL_SECTION_NAME, null);
        if (specs.isIncludeSynthesis()) {
        	cupSerialSection  = factory.createSerialSection(CUP_SERIAL_SECTION_NAME, null);
        }
    	
        for (Spoon s : spoons) {
            s.createSerialSections(factory);
        }
    	
        for (Spoon s: orgSpoons) {
            if (s!=null) {
                 s.createSerialSections(factory);
            }
        }
        
        if (this.cups != null) {
            for (Cup s : cups) {
                s.createSerialSections(factory);
            }
        }

        // The delayer is built here because its capacity needs the MT context's skew, and it is
        // attached as user data so setSerialSections can recover the same instance.
        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            setupSrcDelayer(factory.getMtContext());
            delayerSerialSection = factory.createSerialSection(DELAYER_SERIAL_SECTION_NAME, orgDelayer);
        }
    }

    /**
     * Receives the serial sections.
     * @param pool the serial section pool to be used to retrieve the sections.
     */
    public void setSerialSections(ISerialSectionPool pool) {
    	
        // Counterpart of createSerialSections, fetching the sections from the pool by the same
        // names.
        if (ownFork) {
            fork.setSerialSections(pool);
        }

        spoonSerialSection = pool.getSerialSection(SPOON_SERIAL_SECTION_NAME);
        cupSerialSection  = pool.getSerialSection(CUP_SERIAL_SECTION_NAME);
    	
        for (Spoon s : spoons) {
            s.setSerialSections(pool);
        }
    	
        for (Spoon s: orgSpoons) {
            if (s!=null) {
                 s.setSerialSections(pool);
            }
        }
        
        if (cups != null) {
            for (Cup s : cups) {
                s.setSerialSections(pool);
            }
        }


        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            delayerSerialSection = pool.getSerialSection(DELAYER_SERIAL_SECTION_NAME);
            // The delayer comes from the section's user data instead of being built again.
            orgDelayer = (ConcurrentDelayBuffer)delayerSerialSection.getUserData();
        }
    }
}
