/*
 * A JavaScript injection for tagged template literals, keyed by the tag name. The tag is stored as
 * a child element, turned into a taggedString pattern in generatePlaces, and taken part in by
 * copying, equality and hashing, so two injections that differ only by tag are distinct.
 */
package com.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;

import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.intellij.plugins.intelliLang.inject.config.InjectionPlace;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTaggedLiteralInjection extends JSInjection {
  public static final String TEMPLATE_TAG_ATTRIBUTE_NAME = "templateTag";

  @Nullable
  private String myTemplateTag;



  public JSTaggedLiteralInjection() {
    super(JSLanguageInjectionSupport.SUPPORT_ID);
  }

  @Nullable
  public String getTemplateTag() {
    return myTemplateTag;
  }

  public void setTemplateTag(@NotNull String name) {
    myTemplateTag = name;
  }

  public String getGeneratedName() {
    // For example, language "SQL" with tag "sql" gives "SQL in 'sql' tagged template"; a null tag
    // prints as 'null'.
    return String.format("%s in '%s' tagged template", getInjectedLanguageId(), myTemplateTag);
  }

  @Override
  public void generatePlaces() {
    // A generated name is used only when no display name has been set.
    if (StringUtil.isEmpty(getDisplayName())) {
      setDisplayName(getGeneratedName());
    }

    if (!StringUtil.isEmpty(myTemplateTag)) {
      final ElementPattern<PsiElement> compiledPattern =
        getCompiler().createElementPattern("taggedString(\"" + myTemplateTag + "\")", getDisplayName());
      setInjectionPlaces(new InjectionPlace(compiledPattern, true));
    }
  }

  @Override
  protected void readExternalImpl(Element e) {
    super.readExternalImpl(e);
    // getChildText returns null when the child is absent, so reading XML without a tag clears any
    // earlier tag.
    myTemplateTag = e.getChildText(TEMPLATE_TAG_ATTRIBUTE_NAME);
  }

  @Override
  protected void writeExternalImpl(Element e) {
    super.writeExternalImpl(e);
    // A null or empty tag is not written, so it reads back as null.
    if (StringUtil.isNotEmpty(myTemplateTag)) {
      e.addContent(new Element(TEMPLATE_TAG_ATTRIBUTE_NAME).setText(myTemplateTag));
    }
  }

  @Override
  public JSTaggedLiteralInjection copy() {
    return new JSTaggedLiteralInjection().copyFrom(this);
  }

  @Override
  public JSTaggedLiteralInjection copyFrom(@NotNull BaseInjection other) {
    super.copyFrom(other);

    // The tag is copied only from another tagged injection; from other types it is left as it was.
    if (other instanceof JSTaggedLiteralInjection) {
      myTemplateTag = ((JSTaggedLiteralInjection)other).myTemplateTag;
    }

    return this;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // A null tag adds nothing to the base hash, matching equals, which treats two null tags as
    // equal.
    if (myTemplateTag != null) {
      result = 31 * result + myTemplateTag.hashCode();
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    final JSTaggedLiteralInjection that = (JSTaggedLiteralInjection)o;

    return StringUtil.equals(that.myTemplateTag, this.myTemplateTag);
  }
}
