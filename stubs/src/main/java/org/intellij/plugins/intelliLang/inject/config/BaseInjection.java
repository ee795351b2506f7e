// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject.config;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.StandardPatterns;
import com.intellij.patterns.compiler.PatternCompiler;
import com.intellij.psi.PsiElement;
import java.util.Arrays;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A language injection: which language goes where, with what prefix and suffix.
 */
public class BaseInjection {
  private final String mySupportId;
  private String myDisplayName = "";
  private String myInjectedLanguageId = "";
  private String myPrefix = "";
  private String mySuffix = "";
  private InjectionPlace[] myPlaces = new InjectionPlace[0];

  public BaseInjection(@NotNull String supportId) {
    mySupportId = supportId;
  }

  @NotNull
  public String getSupportId() {
    return mySupportId;
  }

  @NotNull
  public String getDisplayName() {
    return myDisplayName;
  }

  public void setDisplayName(@NotNull String displayName) {
    myDisplayName = displayName;
  }

  @NotNull
  public String getInjectedLanguageId() {
    return myInjectedLanguageId;
  }

  public void setInjectedLanguageId(@NotNull String injectedLanguageId) {
    myInjectedLanguageId = injectedLanguageId;
  }

  @NotNull
  public String getPrefix() {
    return myPrefix;
  }

  public void setPrefix(@NotNull String prefix) {
    myPrefix = prefix;
  }

  @NotNull
  public String getSuffix() {
    return mySuffix;
  }

  public void setSuffix(@NotNull String suffix) {
    mySuffix = suffix;
  }

  @NotNull
  public InjectionPlace[] getInjectionPlaces() {
    return myPlaces;
  }

  public void setInjectionPlaces(@NotNull InjectionPlace... places) {
    myPlaces = places;
  }

  /**
   * Builds the injection places from the injection's own settings.
   */
  public void generatePlaces() {
  }

  /**
   * Turns the text form of a place pattern into a pattern; no text form is understood here, so the pattern accepts nothing.
   */
  @NotNull
  public PatternCompiler<PsiElement> getCompiler() {
    // The real compiler parses the place text into a working pattern. This stub's pattern rejects
    // every element, so acceptsPsiElement is false for places built this way.
    return (text, displayName) -> StandardPatterns.or();
  }

  /**
   * Whether one of the enabled places accepts the element.
   */
  public boolean acceptsPsiElement(@Nullable PsiElement element) {
    for (InjectionPlace place : myPlaces) {
      if (place.isEnabled() && place.getElementPattern().accepts(element)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public BaseInjection copy() {
    return new BaseInjection(mySupportId).copyFrom(this);
  }

  @NotNull
  public BaseInjection copyFrom(@NotNull BaseInjection other) {
    myDisplayName = other.myDisplayName;
    myInjectedLanguageId = other.myInjectedLanguageId;
    myPrefix = other.myPrefix;
    mySuffix = other.mySuffix;
    myPlaces = other.myPlaces.clone();
    return this;
  }

  protected void readExternalImpl(Element e) {
  }

  protected void writeExternalImpl(Element e) {
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BaseInjection that = (BaseInjection)o;
    return mySupportId.equals(that.mySupportId) &&
           myDisplayName.equals(that.myDisplayName) &&
           myInjectedLanguageId.equals(that.myInjectedLanguageId) &&
           myPrefix.equals(that.myPrefix) &&
           mySuffix.equals(that.mySuffix) &&
           Arrays.equals(myPlaces, that.myPlaces);
  }

  @Override
  public int hashCode() {
    int result = mySupportId.hashCode();
    result = 31 * result + myInjectedLanguageId.hashCode();
    result = 31 * result + myPrefix.hashCode();
    result = 31 * result + mySuffix.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return getInjectedLanguageId() + "->" + getDisplayName();
  }
}
