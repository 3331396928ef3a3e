package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Implemented by a plugin that has state shared between its copies, guarded by serial sections.
 * After startProcessing, the host calls createSerialSections on one instance and
 * setSerialSections on each of its copies.
 */
public interface IHasSerialSections {

    void createSerialSections(ISerialSectionFactory factory);

    void setSerialSections(ISerialSectionPool pool);
}
