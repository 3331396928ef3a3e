/*
 * Wraps an IProcessingInfo so it reports a single channel, while sample rate, quantization,
 * chunk-length queries and total length are forwarded to the wrapped info. Through IChanPartInfo
 * it also says which channel it stands for and how many channels there are in total.
 */
package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.host.IProcessingInfo;

/**
 * Wraps a processing info to declare only one channel, instead of all channels.
 * 
 */
class OneChanProcessingInfo implements IProcessingInfo, IChanPartInfo {
    private final IProcessingInfo target;
    /**
     * Both values are stored as given and are not checked against each other or against the
     * wrapped info.
     */
    private final int chanIndex, nbChans;

    public OneChanProcessingInfo(IProcessingInfo target, int chanIndex, int nbChans) {
        this.target = target;
        this.chanIndex = chanIndex;
        this.nbChans = nbChans;
    }

    public int getNumberOfChannels() {
        // Always 1, whatever the wrapped info reports; the real total is in getTotalNbChannels.
        return 1;
    }

    public float getSampleRate() {
        return target.getSampleRate();
    }

    public int getQuantization() {
        return target.getQuantization();
    }

    public int getMaxChunkLength(int pluginOptimalChunkLength) {
        return target.getMaxChunkLength(pluginOptimalChunkLength);
    }

    public int getHostPreferredChunkLength() {
        return target.getHostPreferredChunkLength();
    }

    /**
     * Negotiation goes unchanged to the wrapped info, so every channel view gets the same chunk
     * length.
     */
    public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
        return target.negociateFixedChunkLength(pluginOptimalChunkLength);
    }

    public long getLength() {
        return target.getLength();
    }

    public int getChanIndex() {
        return this.chanIndex;
    }

    public int getTotalNbChannels() {
        return this.nbChans;
    }

}
