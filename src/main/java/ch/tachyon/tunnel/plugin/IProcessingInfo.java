package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

/**
 * Information about the processed stream: channels, sample rate,
 * chunk length negotiation and length of the stream.
 */
public interface IProcessingInfo {

    int getNumberOfChannels();
    float getSampleRate();
    int getQuantization();

    int getMaxChunkLength(int pluginOptimalChunkLength);
    int getHostPreferredChunkLength();
    /**
     * The returned length is the one in force, and it may differ from the plugin's request.
     */
    int negociateFixedChunkLength(int pluginOptimalChunkLength);

    long getLength();
    
    IStorage getStorage();
    IMtContext getMtContext();
}
