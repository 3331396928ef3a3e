/*
 * Static conversions between frequency in hertz and the perceptual mel and Bark scales, with
 * tables of edges, widths and centers for 24 Bark critical bands.
 */
package ch.tachyon.sonics.effect.base;

import org.welrano.common.math.Cmplx;

public class AuditoryScales {
 /**
  * === BARK SCALE ===
  */
 public static final int NB_BARKS = 24;
 /**
  * Has NB_BARKS + 1 = 25 entries, and band k spans BARK_EDGES[k] to BARK_EDGES[k+1].
  */
 public static final float[] BARK_EDGES = { 0, 100, 200, 300, 400, 510, 630,
                                           770, 920, 1080, 1270, 1480, 1720,
                                           2000, 2320, 2700, 3150, 3700, 4400,
                                           5300, 6400, 7700, 9500, 12000, 15500 };
 /**
  * Each entry equals BARK_EDGES[k+1] - BARK_EDGES[k]; for example 510 - 400 = 110.
  */
 public static final float[] BARK_WIDTH = { 100, 100, 100, 100, 110, 120, 140,
                                           150, 160, 190, 210, 240, 280, 320,
                                           380, 450, 550, 700, 900, 1100, 1300,
                                           1800, 2500, 3500 };
 public static final float[] BARK_CENTERS = { 50, 150, 250, 350, 450, 570, 700,
                                             840, 1000, 1170, 1370, 1600, 1850,
                                             2150, 2500, 2900, 3400, 4000, 4800,
                                             5800, 7000, 8500, 10500, 13500 };

 // === MEL SCALE ===
 public static double frequencyToMel( double frequency ) {
  // Natural-log mel formula: 700 Hz maps to 1127 * ln 2, about 781 mel.
  return 1127d * Math.log( 1 + frequency / 700d );
 }

 public static double melToFrequency( double mel ) {
  // Exact inverse of frequencyToMel.
  return 700d * ( Math.exp( mel / 1127d ) - 1 );
 }

 /**
  * Bark scale.
  */
 public static double frequencyToBark( double frequency ) {
  // The atan approximation has no inverse in this class; barkToFrequency inverts only
  // frequencyToBark2.
  return 13 * Math.atan( 0.00076 * frequency )
         + 3.5 * Math.atan( sq( frequency / 7500.0 ) );
 }

 public static double frequencyToBark2( double frequency ) {
  // This asinh form and barkToFrequency are exact inverses of each other.
  return 7d * Cmplx.asinh( frequency / 650d );
 }

 public static double barkToFrequency( double bark ) {
  return 650d * Math.sinh( bark / 7d );
 }

 private static double sq( final double x ) {
  return x * x;
 }

 public static float test( float frequency ) {
  return ( float )( 0.4 + 0.26 * Math.atan( 4 * Math.log( 0.1 * frequency )
                                            - 18 ) );
 }

 public static void main( String args[] ) {
  // Prints the frequencies for mel values from 0 to 3980 in steps of 20.
  for ( int i = 0; i < 200; i++ ) {
   System.out.println( melToFrequency( i * 20 ) );
  }
 }
}
