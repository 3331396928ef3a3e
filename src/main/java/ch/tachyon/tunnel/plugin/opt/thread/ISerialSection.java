package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * A part of a plugin's processing that the threads run one at a time, in the order of their
 * chunks. Each thread has a clock, the index of the chunk it processes: it enters the section
 * only after the thread with the previous clock has left it, and leaving advances its own clock.
 */
public interface ISerialSection {

    String getName();

    /**
     * @return the object given when the section was created, shared by every copy of the plugin
     */
    Object getUserData();

    /**
     * @return the user data as the given type, or null if there is none
     * @throws ClassCastException if the user data is not of that type
     */
    <E> E getUserData(Class<E> userDataClass);

    /**
     * Waits until the chunks before the caller's have left the section.
     */
    void enterSerialSection();

    /**
     * Lets the next chunk enter and advances the caller's clock.
     */
    void leaveSerialSection();

    /**
     * Enters and leaves at once: waits for the chunks before the caller's.
     */
    void sync();

    /**
     * @return the caller's clock
     */
    long getClock();
}
