// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.Template;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template made from its text, where $NAME$ marks a variable (and $$ stands for a plain $), or built segment by segment.
 */
public class TemplateImpl extends Template {
  private static final Pattern VARIABLE = Pattern.compile("\\$\\$|\\$([A-Za-z_][A-Za-z0-9_]*)\\$");

  private final String myKey;
  private final String myGroupName;
  private String myString;
  private final List<Segment> mySegments = new ArrayList<>();
  private final List<Variable> myVariables = new ArrayList<>();
  private boolean myToReformat;
  private boolean myToShortenLongNames = true;
  private boolean myDeactivated;
  private TextRange myInlineRange;

  public TemplateImpl(@NotNull String key, @Nullable String string, @NotNull String group) {
    myKey = key;
    myString = string == null ? "" : string;
    myGroupName = group;
    parseSegments();
  }

  /**
   * Splits the template text into text segments and variable places again.
   */
  public void parseSegments() {
    mySegments.clear();
    Matcher matcher = VARIABLE.matcher(myString);
    StringBuilder text = new StringBuilder();
    int last = 0;
    while (matcher.find()) {
      text.append(myString, last, matcher.start());
      last = matcher.end();
      if (matcher.group(1) == null) {
        text.append('$');
        continue;
      }
      if (text.length() > 0) {
        mySegments.add(new Segment(null, text.toString()));
        text.setLength(0);
      }
      mySegments.add(new Segment(matcher.group(1), null));
    }
    text.append(myString.substring(last));
    if (text.length() > 0) {
      mySegments.add(new Segment(null, text.toString()));
    }
  }

  @Override
  public void addTextSegment(@NotNull String text) {
    mySegments.add(new Segment(null, text));
  }

  public void addVariableSegment(@NotNull String name) {
    mySegments.add(new Segment(name, null));
  }

  @Override
  public void addVariable(@NotNull String name,
                          @Nullable Expression expression,
                          @Nullable Expression defaultValueExpression,
                          boolean isAlwaysStopAt) {
    myVariables.add(new Variable(name, expression, defaultValueExpression, isAlwaysStopAt));
    if (!hasSegment(name)) {
      addVariableSegment(name);
    }
  }

  @Override
  public void addVariable(@NotNull String name, @Nullable Expression defaultValueExpression, boolean isAlwaysStopAt) {
    addVariable(name, null, defaultValueExpression, isAlwaysStopAt);
  }

  @Override
  public void addEndVariable() {
    addVariableSegment(END);
  }

  @Override
  public void addSelectionStartVariable() {
    addVariableSegment(SELECTION_START);
  }

  @Override
  public void addSelectionEndVariable() {
    addVariableSegment(SELECTION_END);
  }

  @Override
  public void setToReformat(boolean toReformat) {
    myToReformat = toReformat;
  }

  @Override
  public void setToShortenLongNames(boolean toShortenLongNames) {
    myToShortenLongNames = toShortenLongNames;
  }

  /**
   * The text of the text segments, without the variables.
   */
  @Override
  @NotNull
  public String getTemplateText() {
    StringBuilder builder = new StringBuilder();
    for (Segment segment : mySegments) {
      if (segment.myText != null) {
        builder.append(segment.myText);
      }
    }
    return builder.toString();
  }

  @NotNull
  public String getString() {
    return myString;
  }

  public void setString(@NotNull String string) {
    myString = string;
  }

  public boolean isDeactivated() {
    // This is always false in this stub, because nothing here sets it, while the host's templates
    // can be deactivated.
    return myDeactivated;
  }

  @NotNull
  public TemplateImpl copy() {
    TemplateImpl copy = new TemplateImpl(myKey, myString, myGroupName);
    copy.mySegments.clear();
    copy.mySegments.addAll(mySegments);
    copy.myVariables.addAll(myVariables);
    copy.myToReformat = myToReformat;
    copy.myToShortenLongNames = myToShortenLongNames;
    copy.myDeactivated = myDeactivated;
    copy.myInlineRange = myInlineRange;
    return copy;
  }

  /**
   * Makes the template inline: it replaces the text of the range instead of being inserted at the caret.
   */
  public static void makeInline(@NotNull TemplateImpl template, @NotNull TextRange range) {
    template.myInlineRange = range;
  }

  @Nullable
  TextRange getInlineRange() {
    return myInlineRange;
  }

  @NotNull
  List<Segment> getSegments() {
    return mySegments;
  }

  @Nullable
  Variable findVariable(@NotNull String name) {
    for (Variable variable : myVariables) {
      if (variable.myName.equals(name)) {
        return variable;
      }
    }
    return null;
  }

  private boolean hasSegment(@NotNull String name) {
    for (Segment segment : mySegments) {
      if (name.equals(segment.myName)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return myGroupName + "/" + myKey;
  }

  /**
   * A text segment (name null) or the place of a variable (text null).
   */
  static final class Segment {
    final String myName;
    final String myText;

    Segment(@Nullable String name, @Nullable String text) {
      myName = name;
      myText = text;
    }
  }

  static final class Variable {
    final String myName;
    final Expression myExpression;
    final Expression myDefaultValueExpression;
    final boolean myAlwaysStopAt;

    Variable(@NotNull String name, @Nullable Expression expression, @Nullable Expression defaultValueExpression, boolean alwaysStopAt) {
      myName = name;
      myExpression = expression;
      myDefaultValueExpression = defaultValueExpression;
      myAlwaysStopAt = alwaysStopAt;
    }
  }
}
