package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Implemented by a plugin whose output at a time depends only on the input close to it, so that
 * the stream can be cut in parts processed in parallel, each part preceded by a few frames of
 * history.
 */
public interface ITimeLocal {

    /**
     * @return number of input frames before a part that the plugin must see to produce the part
     *         as it would in one run
     */
    int getRequiredFramesBefore(IProcessingInfo info);

    /**
     * @return number of input frames after a part that the plugin must see; none unless a
     *         plugin says otherwise
     */
    default int getRequiredFramesAfter(IProcessingInfo info) {
        return 0;
    }
}
