/*
 * Runs one STFT channel by pairing an old-style analyzer and synthesizer built from the same block
 * size, hop size and analysis window; the synthesizer also gets the synthesis window. Callers pass
 * each input through analyze, change the spectrum, then hand it to synthesize. Size queries come
 * from the analyzer and the latency from the synthesizer. Serial-section setup is forwarded to
 * both, analyzer first.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class StftEngine implements IHasSerialSections
{
    protected final StftAnalyzerOld analyzer;
    protected final StftSynthesizerOld synthesizer;
    
    public StftEngine(int blockSize,
                      int hopSize,
                      float[] analysisWindow,
                      float[] synthesisWindow)
    {
        analyzer = new StftAnalyzerOld(blockSize, hopSize, analysisWindow);
        synthesizer = new StftSynthesizerOld(blockSize, hopSize, analysisWindow, synthesisWindow);
    }
    
    public Cmplx[] analyze(float[] input)
    { return analyzer.analyze(input); }

    public void synthesize(Cmplx[] spectrum, float[] output)
    { synthesizer.synthesize(spectrum, output); }

    public int getBlockSize()
    { return analyzer.getBlockSize(); }

    public int getHopSize()
    { return analyzer.getHopSize(); }

    public int getNbBins()
    { return analyzer.getNbBins(); }

    public int getLatency()
    { return synthesizer.getLatency(); }

    @Override
    public void createSerialSections(ISerialSectionFactory factory)
    {
        analyzer.createSerialSections(factory);
        synthesizer.createSerialSections(factory);
    }

    @Override
    public void setSerialSections(ISerialSectionPool serialSectionPool)
    {
        analyzer.setSerialSections(serialSectionPool);
        synthesizer.setSerialSections(serialSectionPool);
    }
}
