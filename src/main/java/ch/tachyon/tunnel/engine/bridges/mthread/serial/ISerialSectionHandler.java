package ch.tachyon.tunnel.engine.bridges.mthread.serial;

/**
 * Marks a processing target that creates the serial sections of its plugin itself, so the host
 * wrapper must not supply dummy ones.
 */
public interface ISerialSectionHandler {
}
