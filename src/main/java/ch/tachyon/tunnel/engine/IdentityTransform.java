/*
 * Parameter transform that returns every value unchanged in both directions; it is used for
 * parameters without a @Transform annotation, and one lazily created instance is shared.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.param.IParameterTransform;

public class IdentityTransform implements IParameterTransform {

    private static IdentityTransform instance;

    private IdentityTransform() {}

    public static IdentityTransform getInstance() { // single thread only
        if (instance == null) {
            instance = new IdentityTransform();
        }
        return instance;
    }

    @Override
    public <E extends Number> E transform(E value, IProcessingInfo info) {
        // The same object is returned, so transform and untransform are exact inverses.
        return value;
    }

    @Override
    public <E extends Number> E untransform(E value, IProcessingInfo info) {
        return value;
    }
}
