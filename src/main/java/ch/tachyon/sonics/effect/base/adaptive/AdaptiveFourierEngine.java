package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

/**
 * Splits the input into per-scale signals with Fork and Dish, runs a pyramid STFT on each,
 * optionally caps the bins against the original signal, and resynthesizes. startProcessing must
 * run before createSerialSections, which reads fork and dish latencies.
 */
public class AdaptiveFourierEngine implements IFourierEngine {

 private static final float NOISE_AMPLIFICATION = 1.5f;
 /**
  * createSerialSections and setSerialSections both look the delayer section up by this key, so
  * they must share it.
  */
 private static final String DELAYER_SERIAL_SECTION_NAME = LockedMultiScaleFourierEngine.class.getName() + " delayer";
 private FourierSpec specs;

 /* // = I N T E R N A L S T A T E S = */
 private float[][] mChan;
 private Fork fork;
 private Dish dish;
 private int inChunkSize;
 private int outChunkSize;
 private int nbScales;
 private PyramidAnalyzer analyzer;
 private PyramidSynthesizer synthesizer;
 private float[] output;
 private float[] lockedOutput;
 private ConcurrentDelayBuffer orgDelayer;
 private ISerialSection orgDelayerSection;
 private PyramidAnalyzer orgAnalyzer;
 private float[] delayed;

 public void setSpecs( final FourierSpec specs ) {
  this.specs = specs;
 }

 public void startProcessing( IProcessingInfo info ) {
  /* // = Configure Pyramid */
  final int overlap = ( int )( specs.getOverlap() + .5f );
  inChunkSize = specs.getInputHopSize();
  outChunkSize = specs.getOutputHopSize();
  // The synthesis overlap is scaled by the time stretch. For example, overlap 4 at timeScale 2
  // gives 2.
  final int outOverlap = ( int )( overlap / specs.getTimeScale() + .5f );
  final int[] scales = specs.getScales();
  nbScales = scales.length;

  /* // = Prepare fork */
  fork = new Fork( 1, specs.getSharpInfoSplit(), inChunkSize, false,
                   specs.getNoiseMode(), NOISE_AMPLIFICATION );

  dish = new Dish( specs.getAdaptiveResolutions(), specs.getSplitFreqs(),
                   specs.getNoiseSplitFreqs(), fork.getInputSize(),
                   AudioMath.adjustPowerOf2( 512, 44100, info.getSampleRate() ),
                   info.getSampleRate() );

  /* // = Construct resolution analyzers and synthesizers */
  analyzer = new PyramidAnalyzer( scales, inChunkSize, overlap,
                                  specs.getAnalysisWindow() );
  synthesizer = new PyramidSynthesizer( scales, outChunkSize, outOverlap,
                                        specs.getModifiedWindow(),
                                        specs.getSynthesisWindow(),
                                        specs.getPostFftProcessor(),
                                        specs.getSynthesisShrink(),
                                        specs.getEnergyCorrection(),
                                        specs.getTimeScale() );
  synthesizer.setFourierLatency( specs.getFourierLatency() );

  // When the source is not required, only anti-leakage uses the original spectra. That loop never
  // reaches the last scale, so the last scale is left out here. When the processor needs the
  // source, every scale is analyzed.
  if ( specs.getAntiLeakage() || specs.getRequiresSource() ) {
   int[] orgScales = scales;
   if ( !specs.getRequiresSource() ) {
    orgScales = new int[ scales.length - 1 ];
    System.arraycopy( scales, 0, orgScales, 0, orgScales.length );
   }
   orgAnalyzer = new PyramidAnalyzer( "orginal", orgScales, inChunkSize,
                                      overlap, specs.getAnalysisWindow() );
  }

 }

 private void setupOrgDelayer( IMtContext mtContext ) {
  // Delays the raw input by the fork and dish latency so it lines up with the split signals. The
  // capacity adds one input block for each step of allowed thread skew.
  final int delayAmount = fork.getLatency() + dish.getLatency();
  final int inputSize = fork.getInputSize();
  orgDelayer = new ConcurrentDelayBuffer( delayAmount, delayAmount
                                                       + inputSize
                                                       * mtContext.getSerialRunningMaxSkew(),
                                          inputSize );
 }

 @Override
 public int getFixedChunkLength() {
  return inChunkSize;
 }

 @Override
 public int getLatency() {
  // Note: the latency of the orgDelayer is already reported in the Fork
  // latency
  int result = ( int )( ( fork.getLatency() + dish.getLatency() )
                        * specs.getTimeScale() + .5f )
               + synthesizer.getLatency();
  // Adds half a base block per unit of stretch. For example, base block 1024 at timeScale 2 adds
  // 512 samples.
  result += ( int )( ( synthesizer.getBaseBlockSize() / 2.f )
                     * ( specs.getTimeScale() - 1 ) + .5f );
  return result;
 }

 @Override
 public int getNbScales() {
  return specs.getNbScales();
 }

 @Override
 public int getNbResolutions() {
  return specs.getNbScales();
 }

 @Override
 public int getNbBins() {
  return -1; // result varies per resolution in this case
 }

 @Override
 public int getNbBins( final int layer ) {
  // A real FFT of size N yields N / 2 + 1 bins. For example, 1024 gives 513.
  return specs.getScales()[ layer ] / 2 + 1;
 }

 @Override
 public int getEffectiveResolution( final int layer ) {
  return ( int )( specs.getSharpInfo().layerInfo[ layer ].getAnalysisResolution() + 0.5f );
 }

 /* // = P U B L I C M E T H O D S = */

 @Override
 public int getNumHops( final int layer ) {
  return analyzer.getNumHops( layer );
 }

 @Override
 public int getInputHopSize() {
  return analyzer.getInputSize();
 }

 @Override
 public int getDistanceBetweenFrames( final int res ) {
  return analyzer.getBlockSize( res ) / analyzer.getOverlap();
 }

 @Override
 public void beginProcessing( IProcessingInfo info ) {
  // A single-channel wrapper allocated once and reused on every call.
  mChan = new float[ 1 ][];
  if ( specs.getAntiLeakage() || specs.getRequiresSource() )
   delayed = new float[ inChunkSize ];
  // When the hop sizes match, no buffer is allocated and synthesis writes into the caller's input
  // array.
  if ( inChunkSize != outChunkSize ) output = new float[ outChunkSize ];
  if ( specs.getPostLockedProcessor() != null )
   lockedOutput = new float[ outChunkSize ];
  fork.init();
  dish.init();
  analyzer.init();
  synthesizer.init();
  if ( specs.getAntiLeakage() || specs.getRequiresSource() ) orgAnalyzer.init();
 }

 @Override
 public float[] process( float[] input, final ISpectrumProcessor processor ) {
  /* // = A N A L Y Z E = */
  mChan[ 0 ] = input;

  /* // Fork into layers */
  fork.process( mChan );
  /* // Fetch output layers */
  float[][] layers = fork.getOutputs( 0 );
  /* // Split into sharp and noisy broadbands */
  float[][] scales = dish.process( layers );
  assert scales.length == nbScales;
  /* // Reverse the order of the scales */
  for ( int i = 0; i < nbScales / 2; i++ ) {
   final float[] s = scales[ i ];
   scales[ i ] = scales[ nbScales - i - 1 ];
   scales[ nbScales - i - 1 ] = s;
  }
  /* // = O R I G I N A L S I G N A L = */
  /* //// = = D E L A Y E D : = = */
  Cmplx[][][] orgSpectrums = null;
  if ( specs.getAntiLeakage() || specs.getRequiresSource() ) {
   // Push and pop use the same clock value, and the section is synced between them.
   final long delayerClock = orgDelayerSection.getClock();
   /* // Push input into the delay buffer */
   orgDelayer.push( input, delayerClock );
   orgDelayerSection.sync();
   /* // Read delayed input */
   orgDelayer.pop( delayed, delayerClock );
   /* // Analyze delayed pattern */
   orgSpectrums = orgAnalyzer.analyzeInEachRes( delayed );
  }
  /* // = F O U R I E R A N A L Y S I S = */
  long clock = analyzer.getClock(); // Analyzer is supposed to follow
  /* // Fetch complex spectrums */
  Cmplx[][][] spectrums = analyzer.analyze( scales );

  /* // = A N T I - L E A K A G E = */
  if ( specs.getAntiLeakage() ) {
   /* // From higher to lower res: */
   for ( int r = 0; r < nbScales - 1; r++ ) {
    // The first getNbUnLockedScales resolutions are left untouched, and the loop bound skips the
    // last resolution.
    if ( r < specs.getNbUnLockedScales() ) continue;
    /* // From sharp to noisy lanes: */
    for ( int k = 0; k < spectrums[ r ].length; k++ ) {
     final Cmplx[] orgSpectrum = orgSpectrums[ r ][ k ];
     final Cmplx[] spectrum = spectrums[ r ][ k ];
     /* // From low to high frequency bins: */
     for ( int i = 0; i < spectrum.length; i++ ) {
      /* // = Conteract leakage = */
      final float sigMag = spectrum[ i ].magApprox();
      final float orgMag = orgSpectrum[ i ].magApprox();
      // This can only attenuate. A bin is capped at the original magnitude, so signal 2 against
      // original 0.5 scales it by 0.25.
      if ( orgMag < sigMag ) spectrum[ i ].mul( orgMag / sigMag ); // =
                                                                   // attenuate
                                                                   // leakage
     }
    }
   }
  }
  /* // = P R O C E S S O R = */
  /* // = = D I S T R I B U T I O N L O O P = = */
  for ( int step = 0; step < processor.getNumSteps(); step++ ) {
   /* // = = R E S O L U T I O N L O O P = = */
   for ( int r = 0; r < spectrums.length; r++ ) {
    // With getRequiresSource, the processor sees the delayed original as source. Otherwise it sees
    // the frames it is modifying.
    final Cmplx[][] sources = specs.getRequiresSource() ? orgSpectrums[ r ]
                                                       : spectrums[ r ];
    final Cmplx[][] frames = spectrums[ r ];
    final int numHops = analyzer.getNumHops( r );
    assert frames.length == numHops && sources.length == numHops;
    /* // = = = F R A M E L O O P = = = */
    for ( int k = 0; k < frames.length; k++ ) {
     processor.process( r, r, /* lane */sources[ k ], frames[ k ],
                        /* index: */k, clock * numHops + k, step );
    }
   }
   /* // = R E S O L U T I O N P E R I O D = */
   processor.afterStep( step, clock );
  }
  /* // = S Y N T H E S I S = */
  final float[] output = this.output == null ? input : this.output;
  if ( specs.getPostLockedProcessor() != null ) {
   // lockedOutput receives a second signal. After postProcess it is added sample by sample into
   // output.
   synthesizer.synthesize( spectrums, output, specs.getNbUnLockedScales(),
                           lockedOutput );
   specs.getPostLockedProcessor().postProcess( lockedOutput, output );
   for ( int i = 0; i < lockedOutput.length; i++ )
    output[ i ] += lockedOutput[ i ];
  } else synthesizer.synthesize( spectrums, output );
  return output;
 }

 @Override
 public void stopProcessing() {
  // Drops all working state, including specs. setSpecs must be called again before the next
  // startProcessing.
  mChan = null;
  fork = null;
  dish = null;
  analyzer = null;
  synthesizer = null;
  orgDelayer = null;
  orgAnalyzer = null;
  delayed = null;
  output = null;
  specs = null;
 }

 /* // = M U L T I T H R E A D I N G = */

 @Override
 public void createSerialSections( ISerialSectionFactory factory ) {
  fork.createSerialSections( factory );
  dish.createSerialSections( factory );
  analyzer.createSerialSections( factory );
  synthesizer.createSerialSections( factory );
  if ( specs.getAntiLeakage() || specs.getRequiresSource() ) {
   // The delayer is built here because its capacity needs the thread skew from the context.
   setupOrgDelayer( factory.getMtContext() );
   orgDelayerSection = factory.createSerialSection( DELAYER_SERIAL_SECTION_NAME,
                                                    orgDelayer );
   orgAnalyzer.createSerialSections( factory );
  }
 }

 @Override
 public void setSerialSections( ISerialSectionPool dispatcher ) {
  fork.setSerialSections( dispatcher );
  dish.setSerialSections( dispatcher );
  analyzer.setSerialSections( dispatcher );
  synthesizer.setSerialSections( dispatcher );
  if ( specs.getAntiLeakage() || specs.getRequiresSource() ) {
   orgDelayerSection = dispatcher.getSerialSection( DELAYER_SERIAL_SECTION_NAME );
   // Reuses the delayer stored with the shared section instead of building a new one.
   orgDelayer = ( ConcurrentDelayBuffer )orgDelayerSection.getUserData();
   orgAnalyzer.setSerialSections( dispatcher );
  }
 }
}
