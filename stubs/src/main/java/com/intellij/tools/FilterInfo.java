// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.tools;

import org.jetbrains.annotations.Nullable;

/**
 * A named output filter of an external tool, given by a pattern with macros such as $FILE_PATH$.
 */
public class FilterInfo implements Cloneable {
  private String myRegExp;
  private String myName;
  private String myDescription;

  public FilterInfo() {
  }

  public FilterInfo(String regExp, String name, @Nullable String description) {
    myRegExp = regExp;
    myName = name;
    myDescription = description;
  }

  public String getRegExp() {
    return myRegExp;
  }

  public void setRegExp(String regExp) {
    myRegExp = regExp;
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    myDescription = description;
  }
}
