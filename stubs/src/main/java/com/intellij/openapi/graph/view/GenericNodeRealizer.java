// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.graph.view;

import java.util.HashMap;
import java.util.Map;

public interface GenericNodeRealizer extends NodeRealizer {
  void setConfiguration(String configuration);

  Object getUserData();

  void setUserData(Object userData);

  interface Painter {
  }

  interface Factory {
    Map createDefaultConfigurationMap();

    void addConfiguration(String configuration, Map implementations);
  }

  final class Statics {
    private static final Map<String, Map> ourConfigurations = new HashMap<>();
    /**
     * This factory's default configuration map is always empty, and the configurations it stores
     * are never read back, so setConfiguration has no effect here; in the graph library, a
     * registered configuration supplies the realizer's painters.
     */
    private static final Factory ourFactory = new Factory() {
      @Override
      public Map createDefaultConfigurationMap() {
        return new HashMap();
      }

      @Override
      public void addConfiguration(String configuration, Map implementations) {
        synchronized (ourConfigurations) {
          ourConfigurations.put(configuration, implementations);
        }
      }
    };

    private Statics() {
    }

    public static Factory getFactory() {
      return ourFactory;
    }
  }
}
