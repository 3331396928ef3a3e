package ch.tachyon.tunnel.plugin.opt;

import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.param.ParameterInfo;

import java.util.List;

/**
 * Implemented by a plugin whose parameters are not its bean properties: it lists them itself.
 */
public interface IDynamicMetaData {

    /**
     * @return the plugin's parameters, in display order
     */
    List<ParameterInfo<IPlugin>> getParameters();
}
