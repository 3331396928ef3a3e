package ch.tachyon.sonics.effect.scientific;

import ch.tachyon.sonics.effect.base.old.KheopsSimpleEffectBase;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import org.welrano.common.math.Cmplx;

/**
 * FFT effect.
 */
@Category("Scientific")
@Name("Kheops FFT")
@Description("FFT with no spectral processing")
@MultiThreading
public class KheopsFft extends KheopsSimpleEffectBase {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processSpectrum(Cmplx[] source, Cmplx[][] spectrums) {
    }
}
