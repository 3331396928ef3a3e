package ch.tachyon.sonics.effect.scientific;

import ch.tachyon.sonics.effect.base.old.MsStftSimpleEffectBase;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import org.welrano.common.math.Cmplx;

/**
 * FFT effect.
 */
@Category("Scientific")
@Name("MultiScale FFT")
@Description("FFT with no spectral processing")
@MultiThreading
public class MsStftFft extends MsStftSimpleEffectBase {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processSpectrum(Cmplx[] source, Cmplx[][] spectrums) {
    }
}
