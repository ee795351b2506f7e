// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> myChildren = new ArrayList<>();

  public DefaultActionGroup() {
  }

  public DefaultActionGroup(@NotNull AnAction... actions) {
    myChildren.addAll(Arrays.asList(actions));
  }

  public DefaultActionGroup(@NotNull List<? extends AnAction> actions) {
    myChildren.addAll(actions);
  }

  public DefaultActionGroup(@Nullable String shortName, boolean popup) {
    super(shortName, popup);
  }

  public void add(@NotNull AnAction action) {
    // No checks here: the host rejects adding a group to itself, while this list takes it.
    myChildren.add(action);
  }

  public void addAction(@NotNull AnAction action) {
    myChildren.add(action);
  }

  public void addAll(@NotNull ActionGroup group) {
    myChildren.addAll(Arrays.asList(group.getChildren(null)));
  }

  public void addAll(@NotNull Collection<? extends AnAction> actions) {
    myChildren.addAll(actions);
  }

  public void addAll(@NotNull AnAction... actions) {
    myChildren.addAll(Arrays.asList(actions));
  }

  public void addSeparator() {
    myChildren.add(Separator.getInstance());
  }

  public void addSeparator(@Nullable String separatorText) {
    myChildren.add(new Separator(separatorText));
  }

  public void remove(@NotNull AnAction action) {
    myChildren.remove(action);
  }

  public void removeAll() {
    myChildren.clear();
  }

  public int getChildrenCount() {
    return myChildren.size();
  }

  @NotNull
  @Override
  public AnAction[] getChildren(@Nullable AnActionEvent e) {
    return myChildren.toArray(AnAction.EMPTY_ARRAY);
  }
}
