/*
 * Renders type text for documentation, turning plain types into hyperlinks and XML-escaping all
 * text that is appended. startProcessType intercepts JSTypeImpl, parses its type text as a
 * namepath and writes one link per segment, parents first, each followed by its context character;
 * other types go to the superclass. When events are fired, only the outermost segment's link
 * target gets an "event:" prefix.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.lang.javascript.psi.JSNamepathImpl;
import com.intellij.lang.javascript.psi.JSPresentableTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.xml.util.XmlTagUtilBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSLinkTypeTextStringBuilder extends JSPresentableTypeTextStringBuilder {
  private final boolean myHasFiredEvents;

  public JSLinkTypeTextStringBuilder(final boolean hasFiredEvents) {
    myHasFiredEvents = hasFiredEvents;
  }

  public boolean startProcessType(@NotNull JSType type) {
    // Returns false both when the limit is reached and after a JSTypeImpl has been fully rendered
    // here.
    if(!checkLimit()) return false;
    if (type instanceof JSTypeImpl) {
      processJSTypeImplText((JSTypeImpl)type);
      return false;
    }
    return super.startProcessType(type);
  }

  protected void processJSTypeImplText(@NotNull JSTypeImpl type) {
    JSNamepathImpl name = JSNamepathImpl.fromNamepath(type.getTypeText());
    appendNamepath(name, true);
  }

  @NotNull
  public JSTypeTextBuilder append(@Nullable final String text) {
    return super.append(XmlTagUtilBase.escapeString(text, false));
  }

  /**
   * Recurses up to the root before writing, so segments appear left to right. Each link targets
   * the segment's qualified name but shows only its own name, and outer is true only for the last
   * segment.
   */
  private void appendNamepath(@NotNull JSNamepathImpl name, final boolean outer) {
    final JSNamepathImpl parentName = name.getParent();
    if (parentName != null) {
      appendNamepath(parentName, false);
      myStringBuilder.append(parentName.getForcedContextChar());
    }
    final String presentableName = name.getName();
    if (outer && myHasFiredEvents) {
      // The link target gets the "event:" prefix, the shown text keeps the plain name
      name = name.withName("event:" + presentableName);
    }
    DocumentationManager.createHyperlink(myStringBuilder, name.getQualifiedName(), presentableName, true);
  }
}
