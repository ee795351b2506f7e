// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.ui.util;

import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A text made of styled sections; sections added to the ending go after all earlier ones.
 */
public class CompositeAppearance {
  private final List<String> myTexts = new ArrayList<>();
  private final List<TextAttributes> myAttributes = new ArrayList<>();

  @NotNull
  public DequeEnd getEnding() {
    return new DequeEnd();
  }

  @NotNull
  public String getText() {
    return String.join("", myTexts);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CompositeAppearance)) return false;
    CompositeAppearance that = (CompositeAppearance)o;
    return myTexts.equals(that.myTexts) && myAttributes.equals(that.myAttributes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myTexts, myAttributes);
  }

  @Override
  public String toString() {
    return getText();
  }

  public class DequeEnd {
    public void addText(@Nullable String text, @Nullable TextAttributes attributes) {
      if (text == null) return;
      myTexts.add(text);
      myAttributes.add(attributes);
    }
  }
}
