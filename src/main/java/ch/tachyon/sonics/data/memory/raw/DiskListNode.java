/*
 * Pairs a list element with the addresses of its neighbor nodes and defines the fixed-size record
 * DiskMemory stores for it. The record is the element's own serialized bytes followed by the
 * previous and next addresses as 8-byte longs, each -1 when there is no neighbor. A context set on
 * a node is passed on to its element when the element accepts one.
 */
package ch.tachyon.sonics.data.memory.raw;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DiskListNode<E extends IBlockSerializable<E>> implements IBlockSerializable<DiskListNode<E>>, ISharedContext<DiskListNode<E>> {

    private long prevAddress = -1;
    private long nextAddress = -1;
    private E item;

    public DiskListNode(E item) {
        super();
        this.item = item;
    }

    public long getPrevAddress() {
        return prevAddress;
    }

    public void setPrevAddress(long prevAddress) {
        this.prevAddress = prevAddress;
    }

    public long getNextAddress() {
        return nextAddress;
    }

    public void setNextAddress(long nextAddress) {
        this.nextAddress = nextAddress;
    }

    public E getItem() {
        return item;
    }

    public void setItem(E item) {
        this.item = item;
    }

    @Override
    public void serialize(DataOutputStream target) throws IOException {
        // The 16 bytes of links follow the item, so a slot is the item's serialized size plus 16.
        item.serialize(target);
        target.writeLong(prevAddress);
        target.writeLong(nextAddress);
    }

    @Override
    public DiskListNode<E> deserialize(DataInputStream source) throws IOException {
        // This node serves as the template: its item, which must be non-null, decodes the item
        // bytes, and a fresh node carrying them and the two links is returned.
        E item = this.item.deserialize(source);
        DiskListNode<E> result = new DiskListNode<E>(item);
        result.prevAddress = source.readLong();
        result.nextAddress = source.readLong();
        return result;
    }

    @Override
    public void setContext(Object context) {
       if (item instanceof ISharedContext) {
        ((ISharedContext<?>) item).setContext(context);
       }
    }

}
