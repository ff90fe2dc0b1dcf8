/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Merges layers key by key. An inferior layer goes beneath every layer added before it, a dominant
 * one above them, so a later dominant layer overrides an earlier one.
 */
public class MultipleConfigurator implements Configurator {

    /** From the most inferior layer to the most dominant. */
    private final List<Configurator> mLayers = new CopyOnWriteArrayList<Configurator>();

    public void addInferiorConfigurator(Configurator pConfigurator) {
        mLayers.add(0, pConfigurator);
    }

    public void addDominantConfigurator(Configurator pConfigurator) {
        mLayers.add(pConfigurator);
    }

    public Map<String, String> getConfiguration(String pName) throws BusException {
        Map<String, String> result = null;
        for (Configurator layer : mLayers) {
            Map<String, String> configuration = layer.getConfiguration(pName);
            if (configuration != null) {
                if (result == null) {
                    result = new LinkedHashMap<String, String>();
                }
                result.putAll(configuration);
            }
        }
        return result;
    }
}
