package org.welrano.common.dsp.resample;

/**
 * Something that can be taken back to its starting state.
 */
public interface IResetable {

    void reset();
}
