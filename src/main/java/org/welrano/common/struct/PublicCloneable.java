package org.welrano.common.struct;

/**
 * A cloneable object whose {@link #clone()} is public and returns its own type.
 */
public interface PublicCloneable<T> extends Cloneable {

    T clone();
}
