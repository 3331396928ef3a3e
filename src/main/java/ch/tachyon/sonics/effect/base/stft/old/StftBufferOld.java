package ch.tachyon.sonics.effect.base.stft.old;

public class StftBufferOld
{
    /**
     *  Last buffers go into stft. Note its inner arrays may be null if no input has been stored there
     *  (they are only allocated up front when requested).
     */
    public final float[][] buffers;
    /**
     * Next slot to write. It starts at 0 and is wrapped modulo count by its users.
     */
    public int index;
    
    /**
     * size is the hop length and count is the number of slots.
     */
    public StftBufferOld(int size, int count, boolean allocate)
    {
        if(allocate)
            buffers = new float[count][size];
        else
            buffers = new float[count][];
    }
}
