/*
 * Puts pole i on a circle of radius tan(wc/2) at angle π/2 + (2i+1)π/(2n).
 */
package org.welrano.common.dsp.iir;

abstract class ButterFilterType extends PoleFilterType 
{
	ButterFilterType(DFilterFrame dFilterFrame)
	{
    	super(dFilterFrame);
	}

	void getSPole(int i, Complex c1, double wc)
	{
		double theta = Math.PI / 2.0 + (2 * i + 1) * Math.PI / (2 * n);
		c1.setMagPhase(Math.tan(wc * 0.5), theta);
	}
}
