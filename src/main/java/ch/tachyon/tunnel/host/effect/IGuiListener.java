package ch.tachyon.tunnel.host.effect;

/**
 * Receives the user's choices made in the parameter window of an effect.
 */
public interface IGuiListener {

    /** The user closed the window without applying the effect. */
    void cancel();

    /** The user asked to apply the effect. */
    void process();

    void setPreviewing(boolean active);

    void setByPass(boolean active);
}
