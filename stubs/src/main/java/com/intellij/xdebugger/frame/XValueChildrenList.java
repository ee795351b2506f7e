// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Children of a node of a debugger tree, by name.
 */
public class XValueChildrenList {
  public static final XValueChildrenList EMPTY = new XValueChildrenList(Collections.emptyList(), Collections.emptyList());

  private final List<String> myNames;
  private final List<XValue> myValues;

  public XValueChildrenList() {
    this(new ArrayList<>(), new ArrayList<>());
  }

  private XValueChildrenList(@NotNull List<String> names, @NotNull List<XValue> values) {
    myNames = names;
    myValues = values;
  }

  @NotNull
  public static XValueChildrenList singleton(@NotNull XNamedValue value) {
    XValueChildrenList list = new XValueChildrenList();
    list.add(value);
    return list;
  }

  public void add(@NotNull String name, @NotNull XValue value) {
    myNames.add(name);
    myValues.add(value);
  }

  public void add(@NotNull XNamedValue value) {
    add(value.getName(), value);
  }
}
