/*
 * Gives empty bodies to the cancel, process, previewing and bypass callbacks, so an instance
 * reacts to none of them.
 */
package ch.tachyon.tunnel.host.effect;

public class GuiAdapter implements IGuiListener{

    public void cancel() {}
    public void process() {}
    public void setPreviewing(boolean active){}
    public void setByPass(boolean active){}
}
