package ch.tachyon.sonics.effect.base.fourier;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

/**
 Base class for effects using a Fourier processing technique.
 <p>
 The class {@link FourierSpec} is used to supply the various processing parameters.
 Usually an effect should just override this method like this:
 <pre>
 protected FourierSpec getSpecs(IProcessingInfo procInfo) {
 return FourierSpec.pyramidal
 .analysisWindow(HANN).resHops(128, 256).factorResHops(2).end()
 .synthesisWindow(HANN)
 .analysisResHops(128, 256, 512)
 .synthesisResHops(128, 256, 512)
 .build();
 }
 </pre>
 For {@code NUM_LAYERS} the best is to use the spec or just define a constant that is used in the spec and in a
 {@code @Parameter}
 (with the appropriate steps in the mtoc file).
 <p>
 Some default implementations are provided for callback methods. You only need to override the callback methods you
 want to take part in. For example if you don't need any latency information, just don't override {@code getLatency}.
 <p>

 In order to receive the Fourier data, the abstract {@link #process(int, int, Cmplx[], Cmplx[], int, long, int)} method
 needs to be implemented.
 <p>

 Example:
 <pre>
 public void process(int scale, int resolutionIdx, Cmplx[] fftIn, Cmplx[] fgtOut, int frameIdx, long clock, int stepNum) {}
 </pre>

 */
public abstract class FourierSimpleEffectBase extends EffectBase implements ISimpleEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections, ISpectrumProcessor {

   /**
    * Both fields are set by startProcessing and cleared by stopProcessing. Every method that reads
    * them without a null check fails outside that window.
    */
   private IFourierEngine engine;
   private FourierSpec specs;

   protected FourierSimpleEffectBase() {
   }

   /**
    Effects have to override this method to supply the spec object for the Fourier processing.
    @param procInfo the triggering processing info.
    @return the specs.
    */
   protected abstract FourierSpec getSpecs(IProcessingInfo procInfo);

   /**
    Returns the number of scales used in the engine. Can be called from {@link #createSerialSections(ISerialSectionFactory)}.
    @return the number of scales.
    */
   protected int getNbScales() {
      // falls back to the specs when no engine exists yet
      return this.engine != null ? this.engine.getNbScales() : this.specs.getNbLayers();
   }

   /**
    * Needs a started engine. Unlike getNbScales, there is no fallback to the specs.
    */
   protected final int getNbResolutions() {
      return this.engine.getNbResolutions();
   }

   protected final int getNumHops(int scale) {
      return this.engine.getNumHops(scale);
   }

   @Override
   public void startProcessing(IProcessingInfo procInfo) {
      // Order matters: the spec selects the engine type, and the engine must receive the spec
      // before its own startProcessing runs.
      this.specs = getSpecs(procInfo);
      this.engine = this.specs.getProcessingType().createEngine();
      this.engine.setSpecs(this.specs);
      this.engine.startProcessing(procInfo);
   }

   @Override
   public final int getFixedChunkLength() {
      return this.engine.getFixedChunkLength();
   }

   /**
    If the processing mode creates a latency then this will report it.
    */
   @Override
   public int getLatency(IoDirection ioDirection) {
      // Unlike the push variant, no time-scale conversion is applied, so input and output report
      // the same value.
      return this.engine.getLatency();
   }

   @Override
   public void beginProcessing(IProcessingInfo procInfo) {
      this.engine.beginProcessing(procInfo);
   }

   @Override
   public void process(float[] samples) {
      // The engine's returned array is discarded, since this method has no sink to write it to.
      this.engine.process(samples, this);
   }

   /////////// ISpectrumProcessor ///////////

   @Override
   public int getNumSteps() {
      // One spectrum step by default. Subclasses that need several passes override this.
      return 1;
   }

   @Override
   public abstract void process(int scale, int resolutionIdx, Cmplx[] fftIn, Cmplx[] fgtOut, int frameIdx, long clock, int stepNum);

   @Override
   public void afterStep(int lastCompletedStepNum, long numSamplesProcessed) {
   }

   @Override
   public void stopProcessing() {
      // Stop the engine before dropping it. Afterwards the engine-backed getters fail until the
      // next startProcessing.
      this.engine.stopProcessing();
      this.engine = null;
      this.specs = null;
   }

   @Override
   public void createSerialSections(ISerialSectionFactory factory) {
      this.engine.createSerialSections(factory);
   }

   @Override
   public void setSerialSections(ISerialSectionPool pool) {
      this.engine.setSerialSections(pool);
   }

   // -----  Spec related methods:

   protected final int getNbBins() {
      // These spec getters, except getInputHopSize, need a started engine.
      return this.engine.getNbBins();
   }

   protected final int getNbBins(int resIdx) {
      return this.engine.getNbBins(resIdx);
   }

   protected final int getInputHopSize() {
      // Read from the specs rather than the engine as in the push variant. It still fails once
      // stopProcessing has cleared specs.
      return this.specs.getInputHopSize();
   }

   protected final int getDistanceBetweenFrames(int resIdx) {
      return this.engine.getDistanceBetweenFrames(resIdx);
   }


}
