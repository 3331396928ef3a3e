/*
 * Hands out fixed-size slots in a byte file to serializable items and addresses each slot by its
 * byte offset. The slot size is the serialized size of a template item. Items are read back by
 * deserializing through the template, and any stored context is handed to items that accept one.
 * Freed slots form a singly linked free list threaded through the slots themselves and headed by
 * firstFreeIndex, and allocate reuses these slots before appending at the end of the file. A cache
 * of items by address sits in front of the file unless the NoCache system property is "true".
 */
package ch.tachyon.sonics.data.memory.raw;

import ch.tachyon.sonics.data.memory.ISimpleByteFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.welrano.common.struct.CacheMap;
import org.welrano.common.utils.IDisposable;

public class DiskMemory<E extends IBlockSerializable<E>> implements IDisposable {
    /**
     * Read once, when the class is loaded.
     */
    private static final boolean DISABLE_CACHE = "true".equalsIgnoreCase(System.getProperty("NoCache"));

    private final ISimpleByteFile file;
    private final E template;
    private final int itemSize;
    private final byte[] buffer;
    /**
     * Address of the first free slot, or -1 when there is none.
     */
    private long firstFreeIndex = -1;
    private Object context;
    private long nbItems;
    private long nbFreeSlots;
    private final Map<Long, E> cache = new CacheMap<Long, E>();

    public DiskMemory(ISimpleByteFile file, E template) {
        super();
        this.file = file;
        this.template = template;
        // Measured by serializing the template once; items that are stored are expected to
        // serialize to this same length.
        this.itemSize = getItemSize(template);
        // A freed slot stores the next free address in its first bytes (up to eight), so a slot
        // needs at least four.
        if (itemSize < 4) {
            throw new UnsupportedOperationException("Element size must be >= 4");
        }
        // Scratch space of one slot, used for slot reads and free-list pointers.
        this.buffer = new byte[itemSize];
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public static <E extends IBlockSerializable<E>> int getItemSize(E item) {
        return serialize(item).length;
    }

    private static <E extends IBlockSerializable<E>> byte[] serialize(E item) {
        try {
            ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
            DataOutputStream oOutput = new DataOutputStream(bOutput);
            item.serialize(oOutput);
            oOutput.flush();
            byte[] result = bOutput.toByteArray();
            bOutput.close();
            return result;
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        }
    }

    private E deserialize(byte[] data) {
        try {
            ByteArrayInputStream bInput = new ByteArrayInputStream(data);
            DataInputStream oInput = new DataInputStream(bInput);
            E result = template.deserialize(oInput);
            oInput.close();
            if (context != null) {
                if (result instanceof ISharedContext) {
                    ((ISharedContext<?>) result).setContext(context);
                }
            }
            return result;
        } catch (IOException ex) {
           throw new RuntimeException(ex);
        }
    }

    /**
     * Stores value as big-endian bytes (eight, or the slot size if smaller) at where. With full
     * set, the rest of the slot is zeroed as well.
     */
    private void writeIndex(long where, long value, boolean full) throws IOException {
        // For example, -1 becomes eight 0xff bytes; with a 6-byte slot only the lowest six bytes
        // are kept.
        int n = Math.min(8, buffer.length);
        for (int i = 0; i < n; i++) {
            buffer[i] = (byte) (value >>> (8 * (n - 1 - i)) & 0xff);
        }
        if (full) {
            Arrays.fill(buffer, n, buffer.length, (byte) 0);
            file.write(where, buffer, 0, buffer.length);
        } else {
            file.write(where, buffer, 0, n);
        }
    }

    private long readIndex(long where) throws IOException {
        int n = Math.min(8, buffer.length);
        file.read(where, buffer, 0, n);
        // The first byte keeps its sign, so a -1 pointer stored in fewer than eight bytes still
        // reads back as -1.
        long result = buffer[0];
        for (int i = 1; i < n; i++) {
            result = result << 8 | (buffer[i] & 0xff);
        }
        return result;
    }

    public long allocate(E item) {
        try {
           if (firstFreeIndex < 0) {
                // With no free slot, the item goes at the current end of the file; with 24-byte
                // slots the addresses run 0, 24, 48.
                long address =  file.getLength();
                byte[] data = serialize(item);
                file.write(address, data, 0, data.length);
                nbItems++;
                if (!DISABLE_CACHE) {
                    cache.put(address, item);
                }
                return address;
            }
            long address =  firstFreeIndex;
            // The popped slot still holds the next free address, which becomes the new head of the
            // free list.
            long nextFreeIndex = readIndex(firstFreeIndex);
            firstFreeIndex = nextFreeIndex;
            byte[] data = serialize(item);
            // Writes exactly one slot, covering the stored pointer.
            file.write(address, data, 0, buffer.length);
            nbItems++;
            nbFreeSlots--;
            if (!DISABLE_CACHE) {
                cache.put(address, item);
            }
            return address;
        } catch (IOException ex) {
           throw new DiskMemoryException(ex);
        }
    }

    /**
     * Pushes the slot onto the free list by writing the previous head into its first bytes.
     * This overwrites the stored item, which cannot be read back until the slot is reallocated.
     */
    public void free(long address) {
        try {
            writeIndex(address, firstFreeIndex, false);
            firstFreeIndex = address;
            nbItems--;
            nbFreeSlots++;
            // Also dropped from the cache, so a later read cannot return the freed item.
            cache.remove(address);
        } catch (IOException ex) {
           throw new DiskMemoryException(ex);
        }
    }

    public E read(long address) {
        // A hit returns the very instance stored earlier, so changes made to it show in later
        // reads while it stays cached; write puts such changes into the file.
        E result = cache.get(address);
        if (result != null) {
            return result;
        }
        try {
            file.read(address, buffer, 0, buffer.length);
            result =  deserialize(buffer);
            if (!DISABLE_CACHE) {
                cache.put(address, result);
            }
            return result;
        } catch (IOException ex) {
           throw new DiskMemoryException(ex);
        }
    }

    public void write(long address, E element) {
        try {
            byte[] data = serialize(element);
            // Overwrites the slot in place; the address is meant to come from allocate and not to
            // have been freed since.
            file.write(address, data, 0, data.length);
            if (!DISABLE_CACHE) {
                cache.put(address, element);
            }
        } catch (IOException ex) {
           throw new DiskMemoryException(ex);
        }
    }

    public void flush() {
        try {
            file.flush();
        } catch (IOException ex) {
           throw new DiskMemoryException(ex);
        }
    }

    @Override
    public void dispose() {
        file.dispose();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Memory[");
        result.append(template.getClass().getSimpleName());
        result.append(",nbItems=");
        result.append(nbItems);
        result.append(",nbFreeSlots=");
        result.append(nbFreeSlots);
        result.append(",file=");
        result.append(file.toString());
        result.append("]");
        return result.toString();
    }
}
