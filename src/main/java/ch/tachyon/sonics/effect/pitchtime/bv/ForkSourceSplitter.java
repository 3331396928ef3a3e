/*
 * Fans one multichannel input out to several independent pull readers. Reader 0 gets each input
 * hop delayed by the fork latency, and reader n+1 gets the fork's output for layer n. Each reader
 * pulls at its own pace through a ForkedSource, which calls readSamples with its reader number.
 * Samples are produced one hop at a time by running the fork, and are kept in one shared set of
 * buffers with a common fill size and a read position per reader. Data is dropped only once every
 * reader has moved past it.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.utils.buffer.DelayBuffer;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import javax.sound.sampled.AudioFormat;

public class ForkSourceSplitter {

       private final Fork fork;
       /**
        * One delay per channel, sized to the fork latency, so that reader 0 stays aligned with the
        * forked layers.
        */
       private final DelayBuffer[] delayers;
       private final IMultiChanAudioSource source;
       private final int nbReaders;
       private final int nbChans;
       private final IMultiChanAudioSource[] forkedSources;
       /**
        * Scratch hop read from the source, one fork input size per channel, reused for every hop.
        */
       private final float[][] input;
       /**
        * Indexed [reader][channel][sample]; every reader's arrays have the same length (capacity)
        * and the same filled prefix (size).
        */
       private float[][][] buffers;
       private int capacity, size;
       /**
        * Next unread sample for each reader, counted from the start of buffers.
        */
       private int[] indexes;
       
       public ForkSourceSplitter(Fork fork, IMultiChanAudioSource  source, int nbChans) {
               this.fork = fork;
               
               delayers = new DelayBuffer[nbChans];
               for (int  chan = 0; chan < nbChans; chan++) {
                       delayers[chan] = new DelayBuffer(fork.getLatency());
               }
               
               this.source = source;
               
               // One reader per fork layer, plus reader 0 for the delayed input.
               nbReaders = fork.getNbLayers() + 1;
               
               this.nbChans = nbChans;
               
               forkedSources = new ForkedSource[nbReaders];
               for (int reader = 0; reader < nbReaders; reader++) {
                       forkedSources[reader] = new ForkedSource(reader);
               }
               
               input = new float[nbChans][fork.getInputSize()];
               // Zero-length until the first read grows them.
               buffers = new float[nbReaders][nbChans][0];
               capacity = 0;
               size = 0;
               indexes = new int[nbReaders];
       }
       
       public IMultiChanAudioSource getOriginalSource() {
               return forkedSources[0];
       }
       
       /**
        * Layer numbers start at 0 and are shifted by one to skip past the delayed-input reader.
        */
       public IMultiChanAudioSource getForkedSource(int res) {
               return forkedSources[res + 1];
       }
       
       /**
        * Copies up to output[0].length samples per channel for this reader and advances its
        * position; it returns fewer only when the source yields too little to fill the request.
        * Output must have nbChans channels of equal length.
        */
       int readSamples(int readerNum, float[][] output) {
               int amount = output[0].length;
               
               // clean buffers
               if (indexes[readerNum] + amount > size) {
                       // Compaction runs only when this read would pass the buffered data. The
                       // minimum position over all readers is the first sample still needed; e.g.
                       // size 1024 with positions {512, 256, 768} shifts every buffer left by 256,
                       // giving positions {256, 0, 512} and size 768.
                       int minIndex = capacity;
                       for (int i = 0; i < nbReaders; i++) {
                               if (indexes[i] < minIndex) {
                                       minIndex = indexes[i];
                               }
                       }
                       
                       if (minIndex > 0) {
                               for (int reader = 0; reader < nbReaders; reader++) {
                                       // When every reader has consumed all data, minIndex equals
                                       // size and there is nothing left to move.
                                       if (minIndex < size) {
                                               for (int chan = 0; chan < nbChans; chan++) {
                                                       System.arraycopy(buffers[reader][chan], minIndex, buffers[reader][chan], 0, size - minIndex);
                                               }
                                       }
                                       
                                       indexes[reader] -= minIndex;
                               }
                               
                               size -= minIndex;
                       }
               }

               // get more data
               int hopSize = fork.getInputSize();
               int toRead = 0;
               
               if (indexes[readerNum] + amount > size) {
                       toRead = indexes[readerNum] + amount - size;
                       // Rounds the shortfall up to whole hops, since the fork consumes exactly
                       // one input size per step: hop 256, position 100, request 512 and size 300
                       // give a shortfall of 312, rounded up to 512.
                       toRead = (toRead + hopSize - 1) / hopSize * hopSize;
               }
               
               // Not enough room left, so new buffers of exactly the new length are built and the
               // kept prefix is copied over; capacity grows only as far as needed.
               if (size + toRead > capacity) {
                       // make new buffer
                       float[][][] toAdd = new float[nbReaders][nbChans][toRead];
                       int read = readAndProcessFromSource(toRead, toAdd);
                       
                       // A read of 0 leaves the buffers as they were, and the request is then
                       // shortened below.
                       if (read > 0) {
                     float[][][] newBuffers = new float[nbReaders][nbChans][size + read];
                         for (int reader = 0; reader < nbReaders; reader++) {
                            for (int chan = 0; chan < nbChans; chan++) {
                                           System.arraycopy(buffers[reader][chan], 0, newBuffers[reader][chan], 0, size);
                                           System.arraycopy(toAdd[reader][chan], 0, newBuffers[reader][chan], size, read);
                                   }
                           }
                         buffers = newBuffers;
                         capacity = newBuffers[0][0].length;
                         size = size + read;
                 }
               
            } else if (indexes[readerNum] + amount > size) {
                // add to existing buffers
                float[][][] toAdd = new float[nbReaders][nbChans][toRead];
                // The new hops fit in the current capacity, so they are appended after size in
                // place.
                int read = readAndProcessFromSource(toRead, toAdd);
                  
                if (read > 0) {
                    for (int reader = 0; reader < nbReaders; reader++) {
                       for (int chan = 0; chan < nbChans; chan++) {
                                 System.arraycopy(toAdd[reader][chan], 0, buffers[reader][chan], size, read);
                         }
                 }
                    
                    size = size + read;
                }
            }
               
               if (indexes[readerNum] + amount > size) {
                   // The source ran short, so only what is buffered is handed out.
                   amount = size - indexes[readerNum];
               }
               
               // return buffered values
               for (int chan = 0; chan < nbChans; chan++) {
                       System.arraycopy(buffers[readerNum][chan], indexes[readerNum], output[chan], 0, amount);
               }
               
               indexes[readerNum] += amount;
         
               return amount;
       }

       /**
        * Runs toRead / hopSize fork steps, filling target[reader][chan] from offset 0 with one hop
        * per step. It returns the sum of what the source reported reading; each hop is copied
        * whole into target regardless of that count.
        */
       private int readAndProcessFromSource(int toRead, float[][][] target) {
               int read = 0;
               int hopSize = fork.getInputSize();
               
               assert toRead % hopSize == 0;
               assert toRead == target[0][0].length;
               
               for (int k = 0; k < toRead; k += hopSize) {
                       read += source.readSamples(input);
                       
                       // process hops
                       fork.process(input);
                       
                       // save input
                       for (int chan = 0; chan < nbChans; chan++) {
                               // Runs after fork.process, so the fork sees the undelayed hop
                               // before input is overwritten.
                               delayers[chan].pushArray(input[chan]);
                       }
                       
                       // get forked samples                   
                       for (int reader = 0; reader < nbReaders - 1; reader++) {
                               for (int chan = 0; chan < nbChans; chan++) {
                                       float[] forked = fork.getOutput(reader, chan);
                                       // Fork layer `reader` goes to slot reader + 1, matching
                                       // getForkedSource.
                                       System.arraycopy(forked, 0, target[reader + 1][chan], k, hopSize);
                               }
                       }
               
                       // get delayed input
                       for (int chan = 0; chan < nbChans; chan++) {
                               // Reader 0 receives the hop as the delayers left it: pushArray
                               // delays it in place by the fork latency.
                               System.arraycopy(input[chan], 0, target[0][chan], k, hopSize);
                       }            
               }
               
               return read;
       }
       
    /**
     * An inner class, so each view reads through the splitter's shared buffers and source.
     */
    class ForkedSource implements IMultiChanAudioSource {

        private final int readerNum;
        
        public ForkedSource(int readerNum) {
               this.readerNum = readerNum;
            }
               
        @Override
        public AudioFormat getAudioFormat() {
               return source.getAudioFormat();
        }

        @Override
        public int readSamples(float[][] target) {
               return ForkSourceSplitter.this.readSamples(readerNum, target);
        }        
    }
}
