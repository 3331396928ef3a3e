package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IAnalysisSynthesisFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.utils.buffer.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

/**
 * Pyramid engine in which each layer has its own resolution and several hops per chunk. Layers are
 * indexed in the reverse of the fork's order.
 */
public class MultiScaleFourierEngine
    implements IFourierEngine, IAnalysisSynthesisFourierEngine {
    
    private static final String DELAYER_SERIAL_SECTION_NAME = 
            LockedMultiScaleFourierEngine.class.getName() + " delayer";


    //parameters
    private FourierSpec specs;
    
    //processing data
    private float[][] mChan;            //for calling fork
    private Fork fork;
    private boolean ownFork = true;
    private int chunkSize;
    private PyramidAnalyzer analyzer;
    private PyramidSynthesizer synthesizer;
    private ConcurrentDelayBuffer orgDelayer;
    private ISerialSection orgDelayerSection;
    private PyramidAnalyzer orgAnalyzer;
    
    //intermediate data
    private float[][] layers;
    private float[] delayed;
    private transient Cmplx[][][] spectrums;
    private transient Cmplx[][][] orgSpectrums;
    private transient long clock;
    
    
    /*
     * Init
     */
    public void setSpecs(FourierSpec specs) {
        this.specs = specs;
    }

    /**
     * An external fork is never initialised or given sections by this engine.
     */
    public void setFork(Fork fork) {
        this.fork = fork;
        ownFork = false;
    }


    /*
     * Start processing
     */
    public void startProcessing(IProcessingInfo info) {

        chunkSize = specs.getInputHopSize();

        if (fork == null) {
            //TODO nb channels
            fork = new Fork(1,
                    specs.getSharpInfo(), chunkSize,
                    false, 
                    specs.getNoiseMode(),
                    1.7f);
        }

        analyzer = new PyramidAnalyzer(
                specs.getMultiScaleResolutions(),
                chunkSize, specs.getIntOverlap(),
                specs.getAnalysisWindow());

        if (specs.isIncludeSynthesis()) {
            synthesizer = new PyramidSynthesizer(
                    specs.getMultiScaleResolutions(),
                    chunkSize, specs.getIntOverlap(),
                    specs.getModifiedWindow(), specs.getSynthesisWindow(),
                    specs.getPostFftProcessor(),
                    specs.getSynthesisShrink(),specs.getEnergyCorrection(),
                    specs.getTimeScale());

            synthesizer.setFourierLatency(specs.getFourierLatency());
        }

        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            orgAnalyzer = new PyramidAnalyzer(
                    "source",
                    specs.getOrgResolutions(),
                    chunkSize, specs.getIntOverlap(), specs.getAnalysisWindow());
        }

    }

    private void setupSrcDelayer(IMtContext mtContext) {
        int delayAmount = fork.getLatency();
        // The delay block is the input hop: latency 512, hop 256, skew 3 gives capacity 1280.
        int inputSize = specs.getInputHopSize();
        orgDelayer = new ConcurrentDelayBuffer(delayAmount,
                delayAmount + (inputSize* mtContext.getSerialRunningMaxSkew()),
                inputSize);
    }


    /**
     * Returns the fixed input length required by the Fork.
     * The real input chunk length is a multiple of the returned value. 
     */
    public int getFixedChunkLength() {
        return chunkSize;
    }
    
    public int getLatency() {
        int result = 
                (int)(fork.getLatency() * specs.getTimeScale() + 0.5f);
        
        //the scaled block has a shift depending on the layer analog
        //to the effectiveHopSize.
        //the last layer is always unmodified
        if (synthesizer != null) {
            result += synthesizer.getLatency();
            result += (int)((synthesizer.getBaseBlockSize()/2.0f) * (specs.getTimeScale()-1.0f) + 0.5f);
        }
        
        return result;
    }
    
    public int getNbScales() {
        return specs.getNbLayers();
    }

    public int getNbResolutions() {
        return specs.getNbLayers();
    }

    public int getNbBins() {
    	// Bins vary by layer, so -1 marks that getNbBins(layer) must be used.
    	return -1;
    }

    public int getNbBins(int layer) {
    	// Resolution 1500 rounds up to 2048, giving 1025 bins.
    	return AudioMath.getCeilingPowerOf2(specs.getMultiScaleResolutions()[layer])/2 + 1;
    }

    public int getEffectiveResolution(int layer) {
        return (int) (specs.getSharpInfo().layerInfo[layer].getAnalysisResolution() + 0.5f);
    }

    public int getNumHops(int scale) {
        return analyzer.getNumHops(scale);
    }

    public int getInputHopSize() {
        return specs.getSharpInfo().hopSize;
    }
    
    public int getDistanceBetweenFrames(int res) {
        // Block 2048 with overlap 4 gives 512.
        return analyzer.getBlockSize(res) / analyzer.getOverlap();
    }

    /*
     * Begin processing
     */
    public void beginProcessing(IProcessingInfo info) {

        mChan = new float[1][];

        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            delayed = new float[chunkSize];
        }


        layers = new float[specs.getNbLayers()][];

        if (ownFork) {
            fork.init();
        }

        analyzer.init();

        if (synthesizer != null) {
            synthesizer.init();
        }

        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            orgAnalyzer.init();
        }
    }


    /*
     * Process
     */
    public float[] process(float[] input, ISpectrumProcessor processor) {
    	
        analyze(input);
        
        processSpectrums(processor);
        
        return synthesize(input);
    }


    
	/**
	 * Splits the input signal with the fork into layers and analyzes them.
	 * The delayed source is calculated internally.
	 *
	 * @param input the input chunk
	 * @return the spectrums of each resolution and hop
	 */
	public Cmplx[][][] analyze(float[] input) {
		
	    mChan[0] = input;
	    fork.process(mChan);
		
		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
	        long delayerClock = orgDelayerSection.getClock();
	        orgDelayer.push(input, delayerClock);    //channel 0
	        // The pop follows sync and uses the push clock. delayed stays null when both flags are
	        // off.
	        orgDelayerSection.sync();
	        orgDelayer.pop(delayed, delayerClock);
		}
		
		return analyzeUsing(fork.getOutputs(0), delayed);
	}

	/**
	 * Multi-resolution analysis of the given layers.
	 * After a call to this method, getSpectrum() methods can be
	 * called to access the result spectrum.
	 *
	 * @param layers0 the layers produced by the fork
	 * @param srcInput the delayed source signal
	 * @return the array of matrices of spectrum sets.
	 */
	public Cmplx[][][] analyzeUsing(float[][] layers0, float[] srcInput) {
        
		// This is cleared so source spectra from an earlier chunk are never used when the flags
		// are off.
		orgSpectrums = null;
	    if (specs.getAntiLeakage() || specs.getRequiresSource()) {
	        orgSpectrums = orgAnalyzer.analyzeInEachRes(srcInput);
	    }
        
        return analyzeUsing(layers0);
	}

    
    /**
     * Same as {@link #analyzeUsing(float[][], float[])} but with
     * the source given as multiple layers.
     * 
     * @param layers0 the layers produced by the fork
     * @param sources0 the source layers, in decreasing order
     * @return the array of matrices of spectrum sets.
     */
    public Cmplx[][][] analyzeUsing(float[][] layers0, float[][] sources0) {

        orgSpectrums = null;
        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            //reverses the source order
            float[][] sources = new float[sources0.length][sources0[0].length];
            // The last given source becomes first. sources0 must not be empty.
            for (int i=0; i<sources0.length; i++) {
                sources[i] = sources0[sources0.length-1 - i];
            }
            
            orgSpectrums = orgAnalyzer.analyze(sources);
        }
        return analyzeUsing(layers0);
    }

	
    private Cmplx[][][] analyzeUsing(float[][] layers0) {
        
        
        int nbLayers = specs.getNbLayers();

		//reverses the fork order
		for (int i=0; i<nbLayers; i++)
		    layers[i] = layers0[nbLayers-i-1];

		// The clock is read before analyze advances it and serves as the hop base in
		// processSpectrums.
		clock = analyzer.getClock();
		spectrums = analyzer.analyze(layers);
        
        if (specs.getAntiLeakage()) {
            // The last resolution is skipped. After the reversal it is fork layer 0, as in the
            // locked engine. orgSpectrums must match spectrums in hops and bins.
            for (int res=0; res<nbLayers-1; res++)
                for (int k=0; k<spectrums[res].length; k++) {
                    Cmplx[] orgSpectrum = orgSpectrums[res][k];
                    Cmplx[] spectrum = spectrums[res][k];
                    for (int i=0; i<spectrum.length; i++) {
                        float sigMag = spectrum[i].magApprox();
                        float orgMag = orgSpectrum[i].magApprox();
                        // This only ever lowers magnitude: the factor orgMag/sigMag is below 1.
                        if (orgMag < sigMag) {
                            spectrum[i].mul(orgMag/sigMag);
                        }
                    }
                }
        }
        
        return spectrums;
    }



    public Cmplx[] getSpectrum(int layer, int hopIndex) {
        //reverses the fork order
        return analyzer.getSpectrum(specs.getNbLayers()-1-layer)[hopIndex];
    }

    public void processSpectrums(ISpectrumProcessor processor) {
    
        for (int r=0; r<spectrums.length; r++) {
            Cmplx[][] frames = spectrums[r];
            Cmplx[][] orgFrames = specs.getRequiresSource()
                    ? orgSpectrums[r]
                    : spectrums[r];
            
            int numHops = analyzer.getNumHops(r);
            // Only checked when assertions are enabled.
            assert(frames.length == numHops && orgFrames.length == numHops);
            
            for (int k = 0; k < frames.length; k++) {
                processor.process(r, r,              //resolution, scale
                        orgFrames[k], frames[k],    //srcSpectrum, outSpectrum
                        k, clock*numHops+k);        //layer, effectiveHopIndex
            }
        }
    }
	

	/**
	 * Must be called only if a processor with analysis-synthesis capabilities is used
	 */
	public float[] synthesize(float[] data) {
	    // synthesizer is null unless synthesis is included. Output overwrites data, which in
	    // process is the input.
	    synthesizer.synthesize(spectrums, data);
	    return data;
	}
	
	
	/**
	 * Stop processing
	 */
	public void stopProcessing() {
		spectrums = null;
		orgSpectrums = null;
		mChan = null;
		if (ownFork) {
		    fork = null;
		}
		
		analyzer = null;
		orgAnalyzer = null;
		delayed = null;
		synthesizer = null;
	}
	
    
    /**
     * Create the serial sections.
     * @param factory the serial section factory to be used to create the sections.
     */
    public void createSerialSections(ISerialSectionFactory factory) {
    	
        if (ownFork) {
            fork.createSerialSections(factory);
        }

        analyzer.createSerialSections(factory);

        if (synthesizer != null) {
            synthesizer.createSerialSections(factory);
        }

        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            // The delayer exists only with an owned fork. With a shared fork the source reaches
            // the analyzer only through the analyzeUsing overloads.
            if (ownFork) {
                setupSrcDelayer(factory.getMtContext());
                orgDelayerSection = factory.createSerialSection(DELAYER_SERIAL_SECTION_NAME, orgDelayer);
            }
            orgAnalyzer.createSerialSections(factory);
        }
    }

    /**
     * Receives the serial sections.
     * @param pool the serial section pool to be used to retrieve the sections.
     */
    public void setSerialSections(ISerialSectionPool pool) {
    
        if (ownFork) {
            fork.setSerialSections(pool);
        }
    	
        analyzer.setSerialSections(pool);

        if (synthesizer != null) {
            synthesizer.setSerialSections(pool);
        }
    	
        if (specs.getAntiLeakage() || specs.getRequiresSource()) {
            if (ownFork) {
                orgDelayerSection = pool.getSerialSection(DELAYER_SERIAL_SECTION_NAME);
                // Any local buffer is replaced by the one registered with the section.
                orgDelayer = (ConcurrentDelayBuffer)orgDelayerSection.getUserData();
            }
            orgAnalyzer.setSerialSections(pool);
        }
    }
}
