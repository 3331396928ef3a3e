/*
 * Turns one spectrum per hop into time-domain audio through a single-channel STFT synthesizer and
 * adds the result into the caller's buffer. The analysis and synthesis windows are Hann. The
 * synthesizer's inverse FFT also runs an optional post-FFT processor, and its synthesis window
 * step applies an energy correction. processAdd does the whole job in one call. Alternatively,
 * preProcessAdd hands over a spectrum with a clock, and postProcessAdd renders and mixes the
 * result for that clock. Serial sections are delegated to the synthesizer.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.IPostFftProcessor;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class Cup implements IHasSerialSections {
 private final StftSynthesizerMulti synthesizer;
 private final float[] outBlock;
 private final float analysisShrink;
 private final boolean enableEnergyCorrection;

 /**
  * Reads the block and hop sizes from the shared SharpInfo and the shrink and correction settings
  * from the given layer; the layer index also names the synthesizer.
  */
 public Cup( SharpInfo info, int layer, IPostFftProcessor postFftProcessor ) {
  this( "cup" + layer, /* blockSize */info.blockSize, /* hopSize */
        info.hopSize, info.layerInfo[ layer ].analysisShrink,
        info.layerInfo[ layer ].synthesisShrink,
        info.layerInfo[ layer ].enableEnergyCorrection, postFftProcessor );
 }

 public Cup( String name, int blockSize, int hopSize, float analysisShrink,
      float synthesisShrink, boolean energyCorrection,
      final IPostFftProcessor postFftProcessor ) {
  this.analysisShrink = analysisShrink;
  this.enableEnergyCorrection = energyCorrection;
  // TODO: allow different windowing methods:
  final float[] analysisWindow = WindowsFactory.getHannWindow( blockSize,
                                                               analysisShrink,
                                                               energyCorrection );
  final float[] synthesisWindow = WindowsFactory.getHannWindow( blockSize,
                                                                synthesisShrink );
  // Hooks two synthesizer steps: the post-FFT processor, when present, edits each block right
  // after the inverse FFT, and the synthesis window is applied with energy correction.
  synthesizer = new StftSynthesizerMulti( blockSize, hopSize, 1,
                                          analysisWindow, synthesisWindow ) {
   /** Override backward FFT to apply post FFT process. */
   @Override
   protected void backwardFFT( Cmplx[] spectrum, float[] output ) {
    super.backwardFFT( spectrum, output );
    if ( postFftProcessor != null ) postFftProcessor.postProcess( output );
   }

   @Override
   protected void applySynthesisWindow( float[] output ) {
    applySynthesisWindowWithEnergyCorrection( output, synthesisWindow );
   }
  };
  synthesizer.setName( name );
  // A one-hop scratch buffer reused by every call; its length is also what getHopSize reports.
  outBlock = new float[ hopSize ];
 }

 public int getHopSize() {
  return outBlock.length;
 }

 void applySynthesisWindowWithEnergyCorrection( float output[],
                                                float synthesisWindow[] ) {
  // TODO: is energy correction working correctly?
  // = C O R R E C T E N E R G Y =
  float energyCorrection = 1;
  // Correction runs only when the analysis window was shrunk (shrink above 1) and correction is
  // enabled; otherwise the factor stays 1.
  if ( analysisShrink > 1 && enableEnergyCorrection ) {
   /*
    * Measure output energy within the center cell of the block:
    */
   int blockSize = output.length;
   float maxCorrection = ( float )Math.sqrt( analysisShrink );
   // Example: with blockSize 1024 and shrink 4, cellSize is 256, the cell covers indices 384 to
   // 639, and maxCorrection is 2.
   int cellSize = ( int )( blockSize / analysisShrink + 0.5f );
   int cellStart = ( blockSize - cellSize ) / 2;
   int cellStop = cellStart + cellSize;
   float cellEnergy = 0;
   float blockEnergy = 0;
   for ( int i = 0; i < blockSize; i++ ) {
    final float p = output[ i ] * output[ i ];
    blockEnergy += p;
    if ( i >= cellStart && i < cellStop ) cellEnergy += p;
   }
   // A silent center cell is skipped to avoid dividing by zero, leaving the factor at 1.
   if ( cellEnergy > 0 ) {
    // This is the RMS ratio of the whole block to the center cell. Energy spread evenly over the
    // 1024-sample example gives sqrt(4) = 2.
    energyCorrection = ( float )Math.sqrt( blockEnergy / cellEnergy );
    // = keep under a certain ratio:
    if ( energyCorrection > maxCorrection ) energyCorrection = maxCorrection;
   }
  }
  // = A P P L Y W I N D O W =
  for ( int i = 0; i < output.length; i++ ) {
   output[ i ] *= synthesisWindow[ i ] * energyCorrection;
  }
 }

 public void init() {
  synthesizer.init();
 }

 public int getLatency() {
  return synthesizer.getLatency();
 }

 public int getBlockSize() {
  return synthesizer.getBlockSize();
 }

 public void processAdd( Cmplx[] spectrum, float[] output ) {
  // The output must be exactly one hop long, because outBlock is mixed into it element by element.
  if ( output.length != synthesizer.getHopSize() ) throw new IllegalArgumentException();
  /* // = S Y N T H E S I Z E = */
  final Cmplx[][] mFrames = new Cmplx[ 1 ][];
  mFrames[ 0 ] = spectrum;
  // The result lands in outBlock and is then added, not copied, into output, so several sources
  // can sum into one buffer.
  synthesizer.synthesize( mFrames, outBlock );
  /* // = M I X E R = */
  for ( int i = 0; i < outBlock.length; i++ )
   output[ i ] += outBlock[ i ];
 }

 public void preProcessAdd( Cmplx[] spectrum, final long clock ) {
  final Cmplx[][] mFrames = new Cmplx[ 1 ][];
  mFrames[ 0 ] = spectrum;
  // The clock tags this frame; postProcessAdd must later be called with the same clock to collect
  // it.
  synthesizer.preSynthesize( mFrames, clock );
 }

 public void postProcessAdd( float[] output, final long clock ) {
  if ( output.length != synthesizer.getHopSize() ) throw new IllegalArgumentException();
  // Renders the hop for this clock into the shared outBlock, which is then added into output.
  synthesizer.renderResult( outBlock, clock );
  /* // = M I X E R = */
  for ( int i = 0; i < outBlock.length; i++ )
   output[ i ] += outBlock[ i ];
 }

 @Override
 public void createSerialSections( ISerialSectionFactory factory ) {
  synthesizer.createSerialSections( factory );
 }

 @Override
 public void setSerialSections( ISerialSectionPool dispatcher ) {
  synthesizer.setSerialSections( dispatcher );
 }
}
