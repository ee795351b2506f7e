// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.content;

import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The contents (tabs) of a tool window, kept in a list.
 */
public class ContentManager {
  private final List<Content> myContents = new ArrayList<>();
  private Content mySelectedContent;

  public void addContent(@NotNull Content content) {
    myContents.add(content);
  }

  public void addContent(@NotNull Content content, int order) {
    myContents.add(Math.max(0, Math.min(order, myContents.size())), content);
  }

  public boolean removeContent(@NotNull Content content, boolean dispose) {
    boolean removed = myContents.remove(content);
    if (content == mySelectedContent) {
      mySelectedContent = myContents.isEmpty() ? null : myContents.get(0);
    }
    if (removed && dispose) {
      Disposer.dispose(content);
    }
    return removed;
  }

  public void setSelectedContent(@NotNull Content content) {
    if (myContents.contains(content)) {
      mySelectedContent = content;
    }
  }

  @Nullable
  public Content getSelectedContent() {
    return mySelectedContent;
  }

  public Content @NotNull [] getContents() {
    return myContents.toArray(new Content[0]);
  }

  @NotNull
  public ContentFactory getFactory() {
    return ContentFactory.getInstance();
  }
}
