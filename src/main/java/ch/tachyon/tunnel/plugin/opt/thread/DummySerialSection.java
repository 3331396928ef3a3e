package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * This is use by the {@link DummySerialSectionManager} to allow effect
 * to disregard Thread Safety
 */
public class DummySerialSection implements ISerialSection {

    private final String name;
    private final Object userData;
    /**
     * Starts at 0 and counts the calls to sync and leaveSerialSection.
     */
    private long clock;

    /**
     * Create a DummySerialSection with null as name and user data
     */
    public DummySerialSection() {
        this(null, null);
    }

    /**
     * Create a DummySerialSection
     * @param name is the name of the serial section
     * @param userData the user data associated with the serial section
     */
    public DummySerialSection(String name, Object userData) {
        this.name = name;
        this.userData = userData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getUserData() {
        return userData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <E> E getUserData(Class<E> userDataClass) {
        // Null user data gives null whatever class is asked for.
        if(userData == null)
            return null;
        if (userDataClass.isInstance(userData)) {
            return (E)userData;
        } else {
            // A type mismatch throws instead of returning null.
            throw new ClassCastException("Cannot cast "+userData.getClass()+" to "+userDataClass);
        }
    }

    /**
     * The dummy implemntation does nothing
     */
    @Override
    public void enterSerialSection() {
    }

    /**
     * The dummy implemntation does not wait for the end of the processing
     * Only increase clock
     */
    @Override
    public void leaveSerialSection() {
        // Nothing waits here; the clock still advances so code that watches getClock sees
        // progress.
        ++clock;
    }

    /**
     * Always synchronized so does nothing.
     * Only increase clock
     */
    @Override
    public void sync() {
        ++clock;
    }

    /**
     * Clock is only incremented in sync and leaveSerialSection methods
     */
    @Override
    public long getClock() {
        return clock;
    }

}
