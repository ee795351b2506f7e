// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * What a text search looks for and how; observers are told of every change.
 */
public class FindModel {
  private final List<FindModelObserver> myObservers = new ArrayList<>();
  private String myStringToFind = "";
  private boolean myCaseSensitive;
  private boolean myRegularExpressions;
  private boolean myMultiline;

  public interface FindModelObserver {
    void findModelChanged(@NotNull FindModel findModel);
  }

  public void addObserver(@NotNull FindModelObserver observer) {
    myObservers.add(observer);
  }

  private void changed() {
    for (FindModelObserver observer : new ArrayList<>(myObservers)) {
      observer.findModelChanged(this);
    }
  }

  /**
   * Takes the other model's settings; this model's observers are told once.
   */
  public void copyFrom(@NotNull FindModel model) {
    myStringToFind = model.myStringToFind;
    myCaseSensitive = model.myCaseSensitive;
    myRegularExpressions = model.myRegularExpressions;
    myMultiline = model.myMultiline;
    changed();
  }

  @NotNull
  public String getStringToFind() {
    return myStringToFind;
  }

  public void setStringToFind(@NotNull String stringToFind) {
    if (!stringToFind.equals(myStringToFind)) {
      myStringToFind = stringToFind;
      changed();
    }
  }

  public boolean isCaseSensitive() {
    return myCaseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive) {
    if (caseSensitive != myCaseSensitive) {
      myCaseSensitive = caseSensitive;
      changed();
    }
  }

  public boolean isRegularExpressions() {
    return myRegularExpressions;
  }

  public void setRegularExpressions(boolean regularExpressions) {
    if (regularExpressions != myRegularExpressions) {
      myRegularExpressions = regularExpressions;
      changed();
    }
  }

  public boolean isMultiline() {
    return myMultiline;
  }

  public void setMultiline(boolean multiline) {
    if (multiline != myMultiline) {
      myMultiline = multiline;
      changed();
    }
  }

  /**
   * The string to find as a regular expression, or null when it is not a valid one.
   */
  @Nullable
  public Pattern compileRegExp() {
    try {
      return Pattern.compile(myStringToFind, myCaseSensitive ? Pattern.MULTILINE : Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    }
    catch (PatternSyntaxException e) {
      return null;
    }
  }
}
