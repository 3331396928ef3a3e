/*
 * A gain effect: a decibel setting is turned once into a linear ratio, and process then multiplies
 * that ratio into every sample of the buffer in place.
 */
package ch.tachyon.sonics.effect.amplitude;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.plugin.ISimpleEffect;

public class Amplify extends EffectBase implements ISimpleEffect {
 public static final ParameterDefinition<Amplify, Float> AMPLIFICATION = new ParameterDefinition< Amplify, Float >( Amplify.class,
                                                                                                                    Float.class,
                                                                                                                    "amplification" );
 /**
  * The defaults of 0 dB and ratio 1 agree, so an effect that has never been set passes audio
  * through unchanged.
  */
 private float amplification = 0;
 private float ratio = 1;

 public float getAmplification() {
  return amplification;
 }

 public void setAmplification( float amplification ) {
  this.amplification = amplification;
  // Converts dB to an amplitude ratio, 10^(dB/20): 0 dB gives 1, 6 dB gives about 1.995 and -20 dB
  // gives 0.1.
  this.ratio = ( float )Math.pow( 10, amplification / 20.0 );
 }

 public void process( float[] data ) {
  for ( int i = 0; i < data.length; i++ ) {
   data[ i ] *= ratio;
  }
 }
}
