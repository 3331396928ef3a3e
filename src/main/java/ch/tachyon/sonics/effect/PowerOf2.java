package ch.tachyon.sonics.effect;

import org.welrano.common.audio.AudioMath;

/**
 * Use this type to represent parameters that are powers of 2 but need to be
 * show as a more intuitive integer.
 */
public enum PowerOf2 {
 p1,
 p2,
 p4,
 p8,
 p16,
 p32,
 p64,
 p128,
 p256,
 p512,
 p1024,
 p2048,
 p4096,
 p8192,
 p16384,
 p32768,
 p65536,
 p131072,
 p262144,
 p524288;
 private static final int FIRST_POWER = 0;

 /** Pretty prints the multiplier. */
 @Override
 public String toString() {
  return Integer.toString( intValue() );
 }

 /** Gets the int value corresponding to this enum. */
 public int intValue() {
  // Shift binds looser than +, so this is 1 << (ordinal + FIRST_POWER). For example, p1024 has
  // ordinal 10 and gives 1 << 10 = 1024.
  return 1 << ordinal() + FIRST_POWER;
 }

 /** Gets the log2 of this enum. */
 public int getLog2() {
  return ordinal() + FIRST_POWER;
 }

 /** Retrieves the enum corresponding to the supplied power of two. */
 public static PowerOf2 fromPowerOf2( int powerOfTwo ) {
  final int index = powerOfTwo - PowerOf2.FIRST_POWER;
  PowerOf2[] values = PowerOf2.class.getEnumConstants();
  // Only exponents 0 to 19 map to a constant. Anything else is rejected rather than clamped.
  if ( ( index < 0 ) || ( index >= values.length ) )
   throw new IllegalArgumentException( "Buffer size out of range: 2^"
                                       + powerOfTwo );
  return values[ index ];
 }

 /** Retrieves the enum corresponding to the supplied integer. */
 public static PowerOf2 fromInt( final int value ) {
  // value & (value - 1) clears the lowest set bit, so a nonzero result means more than one bit is
  // set. Zero passes this check.
  if ( ( value & ( value - 1 ) ) != 0 ) throw new IllegalArgumentException( "Not a power of 2: "
                                                                            + value );
  int powerOf2 = AudioMath.log2( value );
  return fromPowerOf2( powerOf2 );
 }

 /**
  * Gets the smallest possible value.
  */
 public static PowerOf2 minValue() {
  return PowerOf2.class.getEnumConstants()[ 0 ];
 }

 /**
  * Returns the last constant, p524288 (2^19).
  */
 public static PowerOf2 maxValue() {
  PowerOf2[] values = PowerOf2.class.getEnumConstants();
  return values[ values.length - 1 ];
 }
}
