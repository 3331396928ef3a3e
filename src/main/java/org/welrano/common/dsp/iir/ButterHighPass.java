/*
 * Same as ButterLowPass except the constructor then sets sign to -1.
 */
package org.welrano.common.dsp.iir;

class ButterHighPass extends ButterLowPass
{
	ButterHighPass(DFilterFrame frame) 
	{
		super(frame);
        sign = -1;
	}
}
