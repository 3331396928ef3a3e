/*
 * Draws a text progress bar on standard output: the constructor prints a 78-column ruler and the
 * opening marker, and each setProgress call appends '=' marks up to the current fraction.
 */
package ch.tachyon.sonics.antarctica;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class ConsoleProgressMonitor implements IProgressMonitor
{
	private final int LENGTH = 78;
	private int lastPercent = 0;
	
	public ConsoleProgressMonitor() 
	{
		System.out.print("< 0% ");
		for (int i=0;i<(LENGTH-8);i++) System.out.print("-");
		System.out.println(" 100% >");
		System.out.print("< ");
	}
	
	public void setProgress(double current, double total) throws OperationAbortedException 
	{
		// Rounds the fraction to a column, so 0.5 of 1 gives 39 marks; marks are only added, never
		// removed, and ' >' closes the bar at the 78th.
		int percent = (int)(current * LENGTH / total + 0.5); 
		while(lastPercent < percent)
		{
			System.out.print("=");
			
			lastPercent++;
			if (lastPercent == LENGTH) System.out.println(" >");
		}
	}
}
