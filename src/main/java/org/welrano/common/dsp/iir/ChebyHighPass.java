/*
 * Same as ChebyLowPass except the constructor then sets sign to -1.
 */
package org.welrano.common.dsp.iir;

class ChebyHighPass extends ChebyLowPass 
{
	ChebyHighPass(DFilterFrame frame)
	{
		super(frame);
		sign = -1;
	}
}
