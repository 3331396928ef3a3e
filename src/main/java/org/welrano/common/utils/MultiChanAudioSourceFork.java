package org.welrano.common.utils;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import javax.sound.sampled.AudioFormat;

/**
 * Lets several readers read the same multi-channel source, each at its own pace: every reader
 * gets the whole stream. What the source gives is kept until the slowest reader has read it; a
 * read past the kept samples pulls the missing ones from the source.
 */
public class MultiChanAudioSourceFork {

    private final IMultiChanAudioSource source;

    private final int nbChans;

    private final IMultiChanAudioSource[] readers;

    /**
     * Read position of each reader in buffers.
     */
    private final int[] indexes;

    /**
     * Samples read from the source and not yet read by every reader, [chan][sample]; size of them
     * are valid.
     */
    private float[][] buffers;

    private int size;

    public MultiChanAudioSourceFork(IMultiChanAudioSource source, int nbReaders, int nbChans) {
        this.source = source;
        this.nbChans = nbChans;
        readers = new IMultiChanAudioSource[nbReaders];
        for (int i = 0; i < nbReaders; i++) {
            readers[i] = new Reader(i);
        }
        indexes = new int[nbReaders];
        buffers = new float[nbChans][0];
        size = 0;
    }

    /**
     * @return the view of the given reader
     */
    public IMultiChanAudioSource getSource(int reader) {
        return readers[reader];
    }

    /**
     * Returns the number of samples copied, less than target[0].length only when the source gives
     * less.
     */
    private synchronized int readSamples(int reader, float[][] target) {
        int amount = target[0].length;
        if (indexes[reader] + amount > size) {
            // Drop what every reader has read
            int minIndex = size;
            for (int index : indexes) {
                minIndex = Math.min(minIndex, index);
            }
            if (minIndex > 0) {
                for (int chan = 0; chan < nbChans; chan++) {
                    System.arraycopy(buffers[chan], minIndex, buffers[chan], 0, size - minIndex);
                }
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] -= minIndex;
                }
                size -= minIndex;
            }

            // The source is asked for exactly the missing samples
            int missing = indexes[reader] + amount - size;
            float[][] read = new float[nbChans][missing];
            int nbRead = Math.max(source.readSamples(read), 0);
            if (size + nbRead > buffers[0].length) {
                float[][] grown = new float[nbChans][size + nbRead];
                for (int chan = 0; chan < nbChans; chan++) {
                    System.arraycopy(buffers[chan], 0, grown[chan], 0, size);
                }
                buffers = grown;
            }
            for (int chan = 0; chan < nbChans; chan++) {
                System.arraycopy(read[chan], 0, buffers[chan], size, nbRead);
            }
            size += nbRead;
            amount = Math.min(amount, size - indexes[reader]);
        }
        for (int chan = 0; chan < nbChans; chan++) {
            System.arraycopy(buffers[chan], indexes[reader], target[chan], 0, amount);
        }
        indexes[reader] += amount;
        return amount;
    }

    /**
     * View of one reader.
     */
    private class Reader implements IMultiChanAudioSource {

        private final int readerNum;

        Reader(int readerNum) {
            this.readerNum = readerNum;
        }

        @Override
        public AudioFormat getAudioFormat() {
            return source.getAudioFormat();
        }

        @Override
        public int readSamples(float[][] target) {
            return MultiChanAudioSourceFork.this.readSamples(readerNum, target);
        }
    }
}
