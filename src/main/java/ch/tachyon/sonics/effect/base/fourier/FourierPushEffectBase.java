package ch.tachyon.sonics.effect.base.fourier;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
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
 (with the appropriate steps in the steps file).
 <p>
 Some default implementations are provided for callback methods. You only need to override the callback methods you
 want to take part in. For example if you don't need any latency information, just don't override {@code getLatency}.
 <p>

 In order to receive the Fourier data, the abstract {@link #process(int, int, Cmplx[], Cmplx[], int, long, int)} method
 needs to be implemented.
 <p>

 Example:
 <pre>
 public void process(int scale, int resolutionIdx, Cmplx[] fftIn, Cmplx[] fgtOut, int hopIdx, long clock, int stepNum) {}
 </pre>

 */
public abstract class FourierPushEffectBase extends EffectBase implements IPushEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections, ISpectrumProcessor {

   /**
    * Both fields are set by startProcessing and cleared by stopProcessing. Every method that reads
    * engine without a null check fails outside that window.
    */
   private FourierSpec specs;
   private IFourierEngine engine;

   protected FourierPushEffectBase() {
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
    Returns the number of different resolutions.
    */
   protected final int getNbResolutions() {
      // Needs a started engine. Unlike getNbScales, there is no fallback to the specs.
      return this.engine.getNbResolutions();
   }

   /**
    Returns the number of hops (= number of frequency domain vectors or frames).
    */
   protected final int getNumHops(int scale) {
      return this.engine.getNumHops(scale);
   }

   /**
    Returns the input hop size.
    */
   protected final int getInputHopSize() {
      return this.engine.getInputHopSize();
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
      // Output latency is reported unchanged. Example: 1001 with time scale 2 gives an input
      // latency of 501, since 500.5 + 0.5 truncates to 501.
      int result = this.engine.getLatency();
      if (ioDirection == IoDirection.INPUT) {
         // input latency is the output latency divided by the time scale, rounded
         result = (int) (result / this.specs.getTimeScale() + 0.5f);
      }
      return result;
   }

   @Override
   public void beginProcessing(IProcessingInfo procInfo) {
      this.engine.beginProcessing(procInfo);
   }

   @Override
   public boolean canWriteFasterThanRead() {
      // The engine's output array need not match the input length, as the proportional trim in
      // process shows.
      return true;
   }

   @Override
   public void process(float[] samples, int numSamples, ISingleChanAudioSink sink) {
      float[] output = this.engine.process(samples, this);
      // A full chunk passes the engine output through unchanged.
      if (numSamples == samples.length) {
         sink.writeSamples(output);
      } else {
         // A short chunk keeps the same share of the output: 256 of 1024 input samples with 2048
         // output samples gives 512. Multiplying before dividing keeps the fraction, and the
         // result rounds down.
         float[] result = new float[(numSamples * output.length) / samples.length];
         System.arraycopy(output, 0, result, 0, result.length);
         sink.writeSamples(result);
      }
   }

   /////////// ISpectrumProcessor ///////////


   @Override
   public int getNumSteps() {
      // One spectrum step by default. Subclasses that need several passes override this.
      return 1;
   }

   @Override
   public abstract void process(int scale, int resolutionIdx, Cmplx[] fftIn, Cmplx[] fgtOut, int hopIdx, long clock, int stepNum);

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
      // Needs the engine, so this must come after startProcessing.
      this.engine.createSerialSections(factory);
   }

   @Override
   public void setSerialSections(ISerialSectionPool pool) {
      this.engine.setSerialSections(pool);
   }

}
