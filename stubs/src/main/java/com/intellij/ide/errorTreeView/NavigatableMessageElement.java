// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.errorTreeView;

import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigatableMessageElement extends ErrorTreeElement {
  private final GroupingElement myParent;
  private final String[] myMessage;
  private final Navigatable myNavigatable;
  private final String myExportText;
  private final String myRendererTextPrefix;

  public NavigatableMessageElement(@NotNull ErrorTreeElementKind kind,
                                   @Nullable GroupingElement parent,
                                   String[] message,
                                   @NotNull Navigatable navigatable,
                                   String exportText,
                                   String rendererTextPrefix) {
    super(kind);
    myParent = parent;
    myMessage = message;
    myNavigatable = navigatable;
    myExportText = exportText;
    myRendererTextPrefix = rendererTextPrefix;
  }

  @Nullable
  public GroupingElement getParent() {
    return myParent;
  }

  @Override
  public String[] getText() {
    return myMessage;
  }
}
