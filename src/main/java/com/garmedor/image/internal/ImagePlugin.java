/*
 * Eclipse UI plugin activator that keeps its running instance in a static field from construction
 * until stop, and reports the bundle's symbolic name as the plugin id.
 */
package com.garmedor.image.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePlugin extends AbstractUIPlugin {
    private static ImagePlugin plugin;

    public static ImagePlugin getDefault() {
        return plugin;
    }

    public static String getPluginId() {
        return getDefault().getId();
    }

    private static final Logger LOG = LoggerFactory.getLogger(ImagePlugin.class);

    public ImagePlugin() {
        // Set before the log call, because getPluginId reads this field through getDefault.
        plugin = this;
        LOG.info(getPluginId() + " loaded");
    }

    public String getId() {
        return getBundle().getSymbolicName();
    }

    @Override
    public void stop(final BundleContext bc) throws Exception {
        super.stop(bc);
        plugin = null;
    }
}
