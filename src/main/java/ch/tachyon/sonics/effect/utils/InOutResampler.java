package ch.tachyon.sonics.effect.utils;

import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.utils.Debug;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.dsp.resample.IResampler;
import org.welrano.common.dsp.resample.ResamplerFactory;
import org.welrano.common.utils.IDisposable;
import org.welrano.common.utils.OperationAbortedException;

/** Wraps an {@link IResampler} so that chunks of input can be pushed to it and the
 * produced output is returned by the same call.
 *
 */
public class InOutResampler implements IDisposable
{
    /**
     * The 'real' resampler.
     */
    private final IResampler	resampler;
    
    private final int maxInputSize;
    
    /**
     * The input queue. That's where the {@link IAudioSource} will search for audio samples.
     * <br>It constitutes the link between the audio source and <tt>this</tt>.
     */
    private final FloatQueue inputQueue;
    
    /**
     * The buffer the resampler writes to before it is pushed to the output queue.
     * Its size is maxInputSize.
     */
    private final float[] buffer;
    
    /**
     * The output queue. Simply a place to write to before
     * returning the samples to the caller
     */
    private final FloatQueue outputQueue;
    
    /**
     * The thread on which the operation is done.
     */
    private Thread loopThread;
    
    private volatile boolean endOfStreamIn = false;
    private volatile boolean endOfStreamOut = false;
    private volatile boolean active = true;
    
    /**
     * <code>InOutResampler</code> constructor.
     * It creates a new {@link IResampler} under the hood.
     * See {@link ResamplerFactory#getResampler(IAudioSource, double, int, boolean, int)}} for more information.
     * @param ratio
     * @param quality
     * @param maxInputSize The maximum size of a chunk of audio data that will be resampled at once. 
     * More specifically, the size of the array passed to the <tt>resample</tt> method must be smaller or equal to this size.
     */
    public InOutResampler( double ratio, int quality, int maxInputSize )
    {
        this.resampler = ResamplerFactory.getResampler( new AudioSource(), ratio, quality, false, maxInputSize );
        this.maxInputSize = maxInputSize;
        // The input queue holds two chunks of maxInputSize, so a caller can push a new chunk while
        // the resampler is still reading the previous one.
        this.inputQueue = new FloatQueue( 2 * maxInputSize );
        
        // Upper bound on what a full input queue can yield, plus one for rounding. For example,
        // with a capacity of 1024 and a ratio of 1.5 this gives 1536 + 1 = 1537.
        int maxOutputSize = (int) (((double) inputQueue.getCapacity()) * ratio) + 1;
        this.buffer = new float[ maxInputSize ];
        // The extra maxInputSize leaves room for one full buffer from the loop thread on top of
        // the bound above.
        this.outputQueue = new FloatQueue( maxOutputSize + maxInputSize );
        
        
        this.loopThread = new Thread( new MainLoop(), InOutResampler.class.getSimpleName() );
        // A daemon thread does not keep the JVM alive if dispose() is never called.
        loopThread.setDaemon( true );
        loopThread.start();
    }
    
    /**
     * Pushes the input array to the resampler and returns the output produced so far.
     * 
     * @param input An array of float[] audio samples.
     * @param isLast Specify whether this is the last call of the stream. If so <tt>resample</tt> will not
     * return until the flush is finished (ie: all input is consumed and produced audio samples are available to
     * get).
     * @return The resampled chunk of audio as an array containing float samples.
     */
    public float[] resample( float[] input, boolean isLast )
    {
        //
        // The size of the input array must be smaller than the queue input
        //
        if( input.length > maxInputSize )
        {
            throw new IllegalArgumentException(
                    "The size of the input array (" + input.length + ") is greater than maxInputSize (" + 
                    maxInputSize + ")"
                );
        }
        
        //
        // Append the buffer to input (when input is freed) 
        //
        synchronized( inputQueue )
        {
            // Blocks until the AudioSource has popped enough samples to free room for the whole
            // chunk. getSamples notifies after each pop.
            while( (inputQueue.getCapacity() - inputQueue.getSize()) < input.length )
            {
                try 
                {
                    // On interrupt, the interrupt status is restored and the call is cancelled.
                    inputQueue.wait();
                } 
                catch ( InterruptedException ex ) 
                {
                    Thread.currentThread().interrupt();
                    throw new OperationAbortedException( true );
                }
            }
            
            inputQueue.pushArray( input );
            if( isLast )
            {
                // This is set under the inputQueue lock together with the final push, so
                // getSamples sees the last samples and the end flag at once.
                endOfStreamIn = true;
            }
            // Wakes getSamples if it is waiting for more input than was queued.
            inputQueue.notify();
        }
        
        //
        // Get the amount of data to return and add it to result  
        //
        synchronized( outputQueue )
        {
            // Output lags input, so this may be an empty array, never null, until the resampler
            // has enough input to produce anything.
            float[] result = new float[ outputQueue.getSize() ];
            if( result.length > 0 )
            {
                outputQueue.popArray( result );
            }
            
            //
            // After that the outputQueue is empty.
            //
            outputQueue.notify();
            
            //
            // If we reached the end of stream, wait that output
            // is finished, pop the remaining output and return
            // 'result'
            //
            if( isLast )
            {
                // The loop thread blocks when the output queue is full. Each pass therefore drains
                // the queue and notifies, so the thread can push the tail and finally set
                // endOfStreamOut.
                while( !endOfStreamOut )
                {
                    try 
                    {
                        outputQueue.wait();
                    } 
                    catch ( InterruptedException ex ) 
                    {
                        Thread.currentThread().interrupt();
                        throw new OperationAbortedException( true );
                    }
                    
                    float[] outputRest = new float[outputQueue.getSize()];
                    outputQueue.popArray( outputRest );
                    outputQueue.notify();
                    
                    float[] resultConcat = new float[ result.length + outputRest.length ];
                    System.arraycopy( result, 0, resultConcat, 0, result.length );
                    System.arraycopy( outputRest, 0, resultConcat, result.length, outputRest.length );
                    result = resultConcat;
                }
            }
            
            return result;
        }
    }
    
    
    /**
     * The maximum size of output that can be generated by one call to {@link #resample(float[], boolean)}.
     * @return The capacity of the output queue.
     */
    public int getMaxOutputLength()
    {
        synchronized( outputQueue )
        {
            return outputQueue.getCapacity();
        }
    }
    
    /** The main loop that reads out processed samples and pushes them to the queue.
     */
    class MainLoop implements Runnable
    {
        @Override
        public void run() 
        {
            while( active )
            {
                // This pulls its input through AudioSource.getSamples, so it blocks while the
                // input queue lacks samples. A negative count is treated as nothing produced.
                int amount = resampler.resample( buffer );
                if( amount < 0 )
                {
                    amount = 0;
                }
               
                synchronized( outputQueue )
                {
                    // Waits for room freed by resample(). dispose() clears active and interrupts,
                    // which ends the wait.
                    while( active && (outputQueue.getCapacity() - outputQueue.getSize()) < amount )
                    {
                        try
                        {
                            outputQueue.wait();
                        }
                        catch( InterruptedException ex )
                        {
                            return;
                        }
                    }
                    
                    if( active )
                    {
                        outputQueue.pushArray( buffer, amount );
                    }
                    
                    // Notifying is only needed after end of input, because only a resample() call
                    // with isLast waits for output. After end of input, a chunk shorter than the
                    // buffer is taken as the last one.
                    if( endOfStreamIn )
                    {
                        //
                        // If there were not enough pushed for the last time then
                        // we must have read the last sample of input queue
                        //
                        if( amount < buffer.length )
                        {
                            endOfStreamOut = true;
                        }
                        
                        outputQueue.notify();
                    }
                }
            }
        }
    }
    
    class AudioSource implements IAudioSource
    {
        @Override
        public int getSamples( float[] target, int offset, int count )
        {
            synchronized( inputQueue )
            {
                // Returns early on end of input or disposal. Otherwise it waits for the full
                // count.
                while( active && !endOfStreamIn && inputQueue.getSize() < count )
                {
                    try 
                    {
                        inputQueue.wait();
                    } 
                    catch ( InterruptedException ex )
                    {
                        // On interrupt, no samples are reported.
                        return 0;
                    }
                }
                
                //
                // If 'active' is false, then terminate
                //
                if( !active )
                {
                    return 0;
                }
                
                //
                // Reset count for end of stream
                //
                if( endOfStreamIn )
                {
                    // After end of input only what remains is handed out, so a short count and
                    // then 0 mark the end of the stream.
                    count = Math.min( count, inputQueue.getSize() );
                }
                
                inputQueue.popArray( target, offset, count );
                // Wakes a resample() call waiting for free space in the input queue.
                inputQueue.notify();
                return count;
            }
        }
    }

    @Override
    public void dispose()
    {
        // Cleared before the interrupt, so the waiting loops in MainLoop and AudioSource exit
        // instead of waiting again.
        this.active = false;
        if( loopThread != null )
        {
            this.loopThread.interrupt();
            try 
            {
                // Waits at most one second. The thread may still be running when this returns.
                this.loopThread.join( 1000 );
            }
            catch ( InterruptedException ex ) 
            {
                ex.printStackTrace();
            }
            this.loopThread = null;
        }
    }
    
    @Override
    public void finalize()
    {
        // dispose() nulls loopThread, so this only acts if dispose() was never called.
        if( loopThread != null )
        {
            Debug.warn( "dispose() was not invoked" );
            this.dispose();
        }
    }
}
