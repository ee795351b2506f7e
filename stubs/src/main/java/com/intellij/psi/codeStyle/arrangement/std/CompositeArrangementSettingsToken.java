// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle.arrangement.std;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A token and the tokens shown under it in the settings.
 */
public class CompositeArrangementSettingsToken {
  @NotNull private final ArrangementSettingsToken myToken;
  @NotNull private final List<CompositeArrangementSettingsToken> myChildren = new ArrayList<>();

  public CompositeArrangementSettingsToken(@NotNull ArrangementSettingsToken token) {
    myToken = token;
  }

  public CompositeArrangementSettingsToken(@NotNull ArrangementSettingsToken token, ArrangementSettingsToken @NotNull ... children) {
    this(token, Arrays.asList(children));
  }

  public CompositeArrangementSettingsToken(@NotNull ArrangementSettingsToken token,
                                           @NotNull Collection<? extends ArrangementSettingsToken> children) {
    myToken = token;
    for (ArrangementSettingsToken child : children) {
      myChildren.add(new CompositeArrangementSettingsToken(child));
    }
  }

  @NotNull
  public ArrangementSettingsToken getToken() {
    return myToken;
  }

  @NotNull
  public List<CompositeArrangementSettingsToken> getChildren() {
    return myChildren;
  }
}
