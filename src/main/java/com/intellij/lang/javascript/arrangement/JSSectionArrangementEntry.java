/*
 * Arrangement entry for a section of JavaScript text, holding its range, the text and exactly one
 * type token. It has no name or modifiers, and neither its type nor its text can change after
 * construction.
 */
package com.intellij.lang.javascript.arrangement;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.DefaultArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.TextAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.TypeAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSSectionArrangementEntry extends DefaultArrangementEntry implements TextAwareArrangementEntry, TypeAwareArrangementEntry,
                                                                                 JSArrangementEntry {
  private final String myText;
  private final Set<ArrangementSettingsToken> myTypes;


  public JSSectionArrangementEntry(@Nullable ArrangementEntry parent,
                                   @NotNull TextRange textRange,
                                   @NotNull ArrangementSettingsToken type,
                                   @NotNull String text) {
    // The offsets come only from the range, so the text is stored separately and is not checked
    // against that range.
    super(parent, textRange.getStartOffset(), textRange.getEndOffset(), true);
    myText = text;
    // A one-element set, so getTypes always reports exactly the type passed in.
    myTypes = ContainerUtil.set(type);
  }

  @NotNull
  @Override
  public String getText() {
    return myText;
  }

  @NotNull
  @Override
  public Set<ArrangementSettingsToken> getTypes() {
    return myTypes;
  }
}
