package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Implemented by a plugin that needs to read samples before and after the processed range (for
 * instance to warm up a filter); the host supplies them when it can.
 */
public interface IRequiredBeforeAfter {

    long getRequiredSamplesBefore(IProcessingInfo info);

    long getRequiredSamplesAfter(IProcessingInfo info);
}
