package ch.tachyon.sonics.effect.scientific;

import ch.tachyon.sonics.effect.base.old.PyramidSimpleEffectBase;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import org.welrano.common.math.Cmplx;

/**
 * FFT effect.
 */
@Category("Scientific")
@Name("Pyramid FFT")
@Description("FFT with no spectral processing")
@MultiThreading
public class PyramidFft extends PyramidSimpleEffectBase {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processSpectrum(Cmplx[] spectrum) {
    }
}
