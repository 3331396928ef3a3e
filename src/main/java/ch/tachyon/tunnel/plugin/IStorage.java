package ch.tachyon.tunnel.plugin;

/**
 * Data kept for one plugin class during a run, shared by all its instances (channels and
 * threads), so that what one instance computes at start can be reused by the others.
 */
public interface IStorage {

    /**
     * @param dataClass class of the data, which is its key
     * @return the data stored with {@link #setProcessData(Object)} for that class, or null
     */
    Object getProcessData(Class<?> dataClass);

    /**
     * Stores the data under its own class, replacing any data of the same class.
     */
    void setProcessData(Object data);
}
