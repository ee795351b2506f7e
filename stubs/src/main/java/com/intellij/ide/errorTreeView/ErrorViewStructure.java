// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.errorTreeView;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The messages of an error panel, with the groups (one per file) that hold them.
 */
public class ErrorViewStructure {
  private final Map<String, GroupingElement> myGroups = new LinkedHashMap<>();
  private final Map<String, List<ErrorTreeElement>> myGroupChildren = new LinkedHashMap<>();
  private final List<ErrorTreeElement> mySimpleMessages = new ArrayList<>();

  @NotNull
  public GroupingElement getGroupingElement(@NotNull String groupName, @Nullable Object data, @Nullable VirtualFile file) {
    return myGroups.computeIfAbsent(groupName, name -> new GroupingElement(name, data, file));
  }

  public void addNavigatableMessage(@Nullable String groupName, @NotNull NavigatableMessageElement element) {
    if (groupName == null) {
      mySimpleMessages.add(element);
    }
    else {
      getGroupingElement(groupName, null, null);
      myGroupChildren.computeIfAbsent(groupName, name -> new ArrayList<>()).add(element);
    }
  }

  void addSimpleMessage(@NotNull ErrorTreeElement element) {
    mySimpleMessages.add(element);
  }

  public void clear() {
    myGroups.clear();
    myGroupChildren.clear();
    mySimpleMessages.clear();
  }
}
