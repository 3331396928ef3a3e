/*
 * Block-serializable object that can also receive an untyped context object.
 */
package ch.tachyon.sonics.data.memory.raw;

public interface ISharedContext<E extends IBlockSerializable<E>> extends IBlockSerializable<E> {

	public void setContext(Object context);

}
