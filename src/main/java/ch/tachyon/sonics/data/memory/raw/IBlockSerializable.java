package ch.tachyon.sonics.data.memory.raw;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object which can be read from and written to a DataInputStream /
 * DataOutputStream.
 */
public interface IBlockSerializable<E extends IBlockSerializable<E>> {

	/** Serializes itself to the stream. */
	void serialize(DataOutputStream target) throws IOException;

	/** Deserialize similar to clone() but based on the serialized content */
	E deserialize(DataInputStream source) throws IOException;

}
