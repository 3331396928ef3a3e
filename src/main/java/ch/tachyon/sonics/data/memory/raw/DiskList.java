/*
 * Implements a java.util list whose elements live in a doubly linked chain of nodes stored in a
 * DiskMemory, each found by its long address, with -1 meaning no node. All access runs through
 * DiskListIterator, which holds the addresses on each side of its cursor and keeps the nodes it
 * has read. On add, remove and set it rewrites the affected neighbor nodes and updates the list's
 * head, tail and size. A new iterator starts from the head, the tail or the most recently created
 * or changed iterator, whichever needs the fewest steps. Only the lastIterator field is guarded by
 * lastIteratorLock.
 */
package ch.tachyon.sonics.data.memory.raw;

import ch.tachyon.sonics.data.memory.ISimpleByteFile;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.AbstractSequentialList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.welrano.common.utils.IDisposable;

public class DiskList<E extends IBlockSerializable<E>> extends AbstractSequentialList<E>
    implements IDisposable {

    /**
     * Cursor sitting between two nodes; prevNode and nextNode cache the nodes at prevAddress and
     * nextAddress and stay null until read.
     */
    class DiskListIterator implements ListIterator<E> {
        /**
         * Address of the previous node. - 1 if there is no previous node
         */
        private long prevAddress;
        /**
         * Address of the next node. -1 if there is no next node
         */
        private long nextAddress;
        private DiskListNode<E> prevNode;
        private DiskListNode<E> nextNode;
        private int nextIndex;
        /**
         * Index of the element returned by the last next or previous, or -1 after add, remove or
         * construction. It equals nextIndex when that last call was previous.
         */
        private int lastReturnedIndex = -1;

        public DiskListIterator(int startIndex) {
            if (startIndex < 0 || startIndex > size){
                throw new IndexOutOfBoundsException();
            }

            // Steps needed from each start point. With size 1000, a target of 600 and the last
            // iterator at 590, the costs are 600, 399 and 10, so the iterator resumes from the
            // last one and calls next ten times.
            int fromStart = startIndex;
            int fromEnd = size - 1 - startIndex;
            int fromLast = Integer.MAX_VALUE;
            long lastPrevAddress = -1, lastNextAddress = -1;
            int lastNextIndex = -1;
            // Only the last iterator's position is copied under the lock; the walk happens outside
            // it.
            synchronized(lastIteratorLock) {
                DiskListIterator last = lastIterator;
                if(last!=null) {
                    fromLast = Math.abs(last.nextIndex - startIndex);
                    lastPrevAddress = last.prevAddress;
                    lastNextAddress = last.nextAddress;
                    lastNextIndex = last.nextIndex;
                }
            }
            if(fromStart <= fromEnd && fromStart <= fromLast) {
                prevAddress = -1;
                nextAddress = headAddress;
                nextIndex = 0;
                for(int i = 0; i<startIndex; i++) {
                    next();
                }
            } else if (fromEnd <= fromLast) {
                prevAddress = tailAddress;
                nextAddress = -1;
                nextIndex = size;
                for(int i = size; i>startIndex; i--) {
                    previous();
                }
            } else {
                // Resumes from the copied position; at most one of the two loops runs.
                prevAddress = lastPrevAddress;
                nextAddress = lastNextAddress;
                nextIndex = lastNextIndex;
                while(nextIndex < startIndex) {
                    next();
                }
                while(nextIndex > startIndex) {
                    previous();
                }
            }

            // The walk above used next and previous, which set this field; resetting it keeps
            // remove and set illegal until a real move.
            lastReturnedIndex = -1;
            synchronized(lastIteratorLock) {
                lastIterator = this;
            }
        }

        /**
         * Reads the node on demand and keeps it, so later calls at the same cursor position read
         * nothing more.
         */
        private DiskListNode<E> prevNode() {
            if(prevNode!=null) {
                return prevNode;
            } else if (prevAddress >= 0 ) {
                prevNode = memory.read(prevAddress);
                return prevNode;
            } else {
                return null;
            }
        }

        private DiskListNode<E> nextNode() {
            if(nextNode!=null) {
                return nextNode;
            } else if (nextAddress >= 0 ) {
                nextNode = memory.read(nextAddress);
                return nextNode;
            } else {
                return null;
            }
        }

        /**
         * Reads without keeping the node, for nodes one step away from the cursor; a negative
         * address gives null.
         */
        private DiskListNode<E> nodeAt(long address) {
            if(address < 0) {
                return null;
            }
            return memory.read(address);
        }

        @Override
        public boolean hasNext() {
            if(nextAddress>=0) {
                return true;
            }
            return false;
        }

        @Override
        public E next() {
            if(nextAddress < 0) {
                throw new NoSuchElementException();
            }
            // nextNode() also fills the nextNode field, which the following lines move to the
            // previous side and then clear.
            E result = nextNode().getItem();
            prevAddress = nextAddress;
            prevNode = nextNode;
            nextAddress = nextNode.getNextAddress();
            nextNode = null;
            lastReturnedIndex = nextIndex;
            nextIndex += 1;
            return result;
        }

        @Override
        public boolean hasPrevious() {
            if(prevAddress>=0) {
                return true;
            }
            return false;
        }

        @Override
        public E previous() {
            if(prevAddress<0) {
                throw new NoSuchElementException();
            }
            // Mirrors next; afterwards lastReturnedIndex equals nextIndex, which marks the
            // returned element as lying after the cursor.
            E result = prevNode().getItem();
            nextAddress = prevAddress;
            nextNode = prevNode;
            prevAddress = prevNode.getPrevAddress();
            prevNode = null;
            nextIndex -= 1;
            lastReturnedIndex = nextIndex;
            return result;
        }

        @Override
        public int nextIndex() {
            return nextIndex;
        }

        @Override
        public int previousIndex() {
            return nextIndex - 1;
        }

        /**
         * Unlinks the element the last move returned and relinks its two neighbors to each other,
         * writing each back. The links come from the in-memory removeNode, since free overwrites
         * the start of the stored slot.
         */
        @Override
        public void remove() {
            long removedAddress;
            if(lastReturnedIndex < 0) {
                throw new IllegalStateException();
            } else if (lastReturnedIndex == nextIndex) {
                removedAddress = nextAddress;
                DiskListNode<E> removeNode = nextNode();
                DiskListNode<E> beforeNode = prevNode();
                DiskListNode<E> afterNode = nodeAt(removeNode.getNextAddress());
                if(beforeNode!=null) {
                    beforeNode.setNextAddress(removeNode.getNextAddress());
                    memory.write(prevAddress, beforeNode);
                }
                memory.free(nextAddress);
                if(afterNode!=null) {
                    afterNode.setPrevAddress(removeNode.getPrevAddress());
                    memory.write(removeNode.getNextAddress(), afterNode);
                }
                nextAddress = removeNode.getNextAddress();
                nextNode = null;
            } else {
                removedAddress = prevAddress;
                DiskListNode<E> removeNode = prevNode();
                DiskListNode<E> beforeNode = nodeAt(removeNode.getPrevAddress());
                DiskListNode<E> afterNode = nextNode();
                if(beforeNode!=null) {
                    beforeNode.setNextAddress(removeNode.getNextAddress());
                    memory.write(removeNode.getPrevAddress(), beforeNode);
                }
                memory.free(prevAddress);
                if(afterNode!=null) {
                    afterNode.setPrevAddress(removeNode.getPrevAddress());
                    memory.write(nextAddress, afterNode);
                }
                prevAddress = removeNode.getPrevAddress();
                prevNode = null;
                nextIndex -= 1;
            }
            // Removing the first or last node moves the list's head or tail to the neighbor now at
            // the cursor.
            if(headAddress==removedAddress) {
                assert prevAddress<0;
                headAddress = nextAddress;
            }
            if(tailAddress==removedAddress) {
                assert nextAddress<0;
                tailAddress = prevAddress;
            }
            lastReturnedIndex = -1;
            size -= 1;
            synchronized(lastIteratorLock) {
                lastIterator = this;
            }
        }

        @Override
        public void set(E e) {
            // Picks the node the last move returned, the same way remove does, replaces its item
            // and writes it back to its address.
            if(lastReturnedIndex < 0) {
                throw new IllegalStateException();
            } else if(lastReturnedIndex == nextIndex) {
                DiskListNode<E> nextNode = nextNode();
                nextNode.setItem(e);
                memory.write(nextAddress, nextNode);
            } else {
                DiskListNode<E> prevNode = prevNode();
                prevNode.setItem(e);
                memory.write(prevAddress, prevNode);
            }
        }

        @Override
        public void add(E e) {
            // The new node is linked to both cursor neighbors before allocation, so it is stored
            // with its final links.
            DiskListNode<E> newNode = new DiskListNode<E>(e);
            newNode.setPrevAddress(prevAddress);
            newNode.setNextAddress(nextAddress);
            long newAddress = memory.allocate(newNode);
            if(prevAddress>=0) {
                DiskListNode<E> prevNode = prevNode();
                prevNode.setNextAddress(newAddress);
                memory.write(prevAddress, prevNode);
            }
            if(nextAddress>=0) {
                DiskListNode<E> nextNode = nextNode();
                nextNode.setPrevAddress(newAddress);
                memory.write(nextAddress, nextNode);
            }
            // With no previous node the new node becomes the head, and with no next node the tail;
            // in an empty list it becomes both.
            if(prevAddress<0) {
                headAddress = newAddress;
            }
            if(nextAddress<0) {
                tailAddress = newAddress;
            }
            // The cursor moves past the new element, so a following next returns what was next
            // before add; prevNode is cleared and reread on demand.
            prevAddress = newAddress;
            prevNode = null;
            nextIndex += 1;
            lastReturnedIndex = -1;
            size += 1;
            synchronized(lastIteratorLock) {
                lastIterator = this;
            }
        }

        @Override
        public String toString() {
            return "DiskListIterator [prevAddress=" + prevAddress
                    + ", nextAddress=" + nextAddress + ", nextIndex="
                    + nextIndex + ", lastReturnedIndex=" + lastReturnedIndex
                    + "]";
        }
    }

    private final DiskMemory<DiskListNode<E>> memory;
    /**
     * Addresses of the first and last nodes, both -1 while the list is empty.
     */
    private long headAddress = -1, tailAddress = -1;
    private int size;
    /**
     * Most recent iterator created or changed, offered as a start point to the next new iterator.
     */
    private transient DiskListIterator lastIterator;
    private final Object lastIteratorLock = new Monitor("lastIteratorLock");

    public DiskList(DiskMemory<DiskListNode<E>> memory) {
        this.memory = memory;
    }

    /**
     * The template node fixes the memory's slot size from its serialized length.
     */
    public DiskList(ISimpleByteFile file, E template) {
        DiskListNode<E> templateNode = new DiskListNode<E>(template);
        memory = new DiskMemory<DiskListNode<E>>(file, templateNode);
    }

    /**
     * Passed to DiskMemory, which hands it to each node it deserializes; the nodes pass it on to
     * their items.
     */
    public void setContext(Object context) {
        memory.setContext(context);
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        // AbstractSequentialList builds get, set, add and remove by index on this method, so each
        // of those walks to the index from the nearest start point.
        DiskListIterator result = new DiskListIterator(index);
        synchronized(lastIteratorLock) {
            lastIterator = result;
        }
        return result;
    }

    @Override
    public int size() {
        return size;
    }

    public void flush() {
        memory.flush();
    }

    @Override
    public void dispose() {
        memory.dispose();
    }

}
