/*
 * Arrangement entry for a JavaScript element with a text range, an optional name, a set of type
 * tokens and a set of modifier tokens, which rule matching reads through the type, modifier and
 * name interfaces. The offsets are copied from the range when the entry is built, and the name
 * never changes. The types and modifiers can be replaced afterwards through the setters. toString
 * prints the names of dependency entries next to the entry's own fields.
 */
package com.intellij.lang.javascript.arrangement;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.DefaultArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.ModifierAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.NameAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.TypeAwareArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.newHashSet;
import static com.intellij.util.containers.ContainerUtil.notNullize;

public class JSElementArrangementEntry extends DefaultArrangementEntry implements JSArrangementEntry, TypeAwareArrangementEntry,
                                                                                  ModifierAwareArrangementEntry, NameAwareArrangementEntry {
  /**
   * May be null, both here and when another entry lists this one as a dependency in toString.
   */
  private final String myName;
  /**
   * Holds the caller's set as given; setType swaps it for a new one-element set rather than
   * changing it in place.
   */
  private Set<ArrangementSettingsToken> myTypes;
  private Set<ArrangementSettingsToken> myModifiers;


  public JSElementArrangementEntry(@Nullable ArrangementEntry parent,
                                   @Nullable String name,
                                   @NotNull Set<ArrangementSettingsToken> types,
                                   @NotNull Set<ArrangementSettingsToken> modifiers,
                                   @NotNull TextRange range) {
    super(parent, range.getStartOffset(), range.getEndOffset(), true);
    myName = name;
    myTypes = types;
    myModifiers = modifiers;
  }

  @Override
  @Nullable
  public String getName() {
    return myName;
  }

  public void setType(@NotNull ArrangementSettingsToken type) {
    // Drops every earlier type, so afterwards getType and getTypes both report only this token.
    myTypes = newHashSet(type);
  }

  @Nullable
  public ArrangementSettingsToken getType() {
    // Null when the set is empty; with several types it is whichever the set yields first, which
    // for a hash set need not be the order they were added.
    return ContainerUtil.getFirstItem(myTypes);
  }

  @Override
  @NotNull
  public Set<ArrangementSettingsToken> getTypes() {
    return myTypes;
  }

  public void setModifiers(@NotNull Set<ArrangementSettingsToken> modifiers) {
    myModifiers = modifiers;
  }

  @NotNull
  @Override
  public Set<ArrangementSettingsToken> getModifiers() {
    return myModifiers;
  }

  @Override
  public String toString() {
    return "JSArrangementEntry{" +
           "myName='" + myName + '\'' +
           ", myType=" + myTypes +
           ", myModifiers=" + myModifiers +
           ", dependencies=[" + StringUtil.join(notNullize(getDependencies()),
                                                dependency -> getNameOrNull(dependency),
                                                ", ") + "]" +
           ", startOffset=" + getStartOffset() +
           ", endOffset=" + getEndOffset() +
           '}';
  }

  @Nullable
  private static String getNameOrNull(ArrangementEntry o) {
    NameAwareArrangementEntry entry = o instanceof NameAwareArrangementEntry ? (NameAwareArrangementEntry)o : null;
    // A dependency that is not name-aware prints as an empty string, while a name-aware one prints
    // its name, which may itself be null.
    return entry != null ? entry.getName() : "";
  }
}
