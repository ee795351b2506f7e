// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.rt.coverage.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The coverage of a run, by class or file name.
 */
public class ProjectData {
  private final Map<String, ClassData> myClasses = new HashMap<>();

  public ClassData getClassData(String name) {
    return myClasses.get(name);
  }

  public ClassData getOrCreateClassData(String name) {
    return myClasses.computeIfAbsent(name, ClassData::new);
  }

  public Map<String, ClassData> getClasses() {
    return myClasses;
  }
}
