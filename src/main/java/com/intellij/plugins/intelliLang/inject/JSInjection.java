package com.intellij.plugins.intelliLang.inject;

import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * An injection of a language into JavaScript string literals, configured in the settings or by a
 * language comment. On top of the common settings it knows whether it spans the parts of a string
 * concatenation, whether the injected code may be reformatted, and how it ranks among injections
 * that match the same string.
 */
public class JSInjection extends BaseInjection {
  /**
   * How an injection ranks when several match one string: the first in this order wins.
   */
  public enum Priority {
    /**
     * The declaration order is the rank, from High down to Low.
     */
    High, Normal, Low
  }

  private static final String PRIORITY_ELEMENT = "priority";
  private static final String CONCATENATION_ELEMENT = "supportsConcatenation";

  @NotNull private Priority myPriority = Priority.Normal;
  private boolean mySupportsConcatenation;
  private boolean myCanReformat;

  public JSInjection(@NotNull String supportId) {
    super(supportId);
  }

  @NotNull
  public Priority getPriority() {
    return myPriority;
  }

  public void setPriority(@NotNull Priority priority) {
    myPriority = priority;
  }

  /**
   * Whether the injection takes a whole concatenation of strings as one piece of code, or each
   * string alone.
   */
  public boolean supportsConcatenation() {
    return mySupportsConcatenation;
  }

  public void setSupportsConcatenation(boolean supportsConcatenation) {
    mySupportsConcatenation = supportsConcatenation;
  }

  /**
   * Whether reformatting the host may reformat the injected code as well.
   */
  public boolean isCanReformat() {
    return myCanReformat;
  }

  public void setCanReformat(boolean canReformat) {
    myCanReformat = canReformat;
  }

  @Override
  protected void readExternalImpl(Element e) {
    super.readExternalImpl(e);
    final String priority = e.getChildText(PRIORITY_ELEMENT);
    // A missing or unknown priority reads as Normal. Matching ignores case and surrounding spaces,
    // so " high" reads as High.
    myPriority = Priority.Normal;
    if (priority != null) {
      for (Priority value : Priority.values()) {
        if (value.name().equalsIgnoreCase(priority.trim())) myPriority = value;
      }
    }
    // A missing element gives false; only "true", in any case, gives true.
    mySupportsConcatenation = Boolean.parseBoolean(e.getChildText(CONCATENATION_ELEMENT));
  }

  @Override
  protected void writeExternalImpl(Element e) {
    super.writeExternalImpl(e);
    // Normal is stored as an absent element, which reading maps back to Normal. Only non-default
    // values are written.
    if (myPriority != Priority.Normal) {
      e.addContent(new Element(PRIORITY_ELEMENT).setText(myPriority.name()));
    }
    if (mySupportsConcatenation) {
      e.addContent(new Element(CONCATENATION_ELEMENT).setText(String.valueOf(true)));
    }
  }

  @NotNull
  @Override
  public JSInjection copy() {
    // A copy keeps the support id and, through copyFrom, every field specific to JavaScript.
    return new JSInjection(getSupportId()).copyFrom(this);
  }

  @NotNull
  @Override
  public JSInjection copyFrom(@NotNull BaseInjection other) {
    super.copyFrom(other);
    // When copying from a plain BaseInjection, the fields specific to JavaScript keep their
    // current values.
    if (other instanceof JSInjection) {
      final JSInjection injection = (JSInjection)other;
      myPriority = injection.myPriority;
      mySupportsConcatenation = injection.mySupportsConcatenation;
      myCanReformat = injection.myCanReformat;
    }
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (!super.equals(o)) return false;
    final JSInjection that = (JSInjection)o;
    return myPriority == that.myPriority && mySupportsConcatenation == that.mySupportsConcatenation && myCanReformat == that.myCanReformat;
  }

  @Override
  public int hashCode() {
    // myCanReformat is left out of the hash. Equal objects still get equal hashes, since equals
    // compares it as well.
    int result = super.hashCode();
    result = 31 * result + myPriority.hashCode();
    result = 31 * result + (mySupportsConcatenation ? 1 : 0);
    return result;
  }
}
