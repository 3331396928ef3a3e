/*
 * Listener base class with empty callbacks; subclasses override only the Transport events they
 * need.
 */
package ch.tachyon.sonics.core;

public class TransportAdapter
{
	public void playStateChanged(Transport transport, PlayState oldPlayState, PlayState newPlayState)
	{
		
	}
    
    public void loopModeChanged(Transport transport, boolean newLoopMode)
    {
        
    }
}
