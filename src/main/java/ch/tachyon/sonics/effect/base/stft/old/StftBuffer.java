/*
 * Pairs a float array of the given size with a public index cursor.
 */
package ch.tachyon.sonics.effect.base.stft.old;

public class StftBuffer
{
    public final float[] buffer;
    public int index;
    
    public StftBuffer(int size)
    { buffer = new float[size]; }
}
