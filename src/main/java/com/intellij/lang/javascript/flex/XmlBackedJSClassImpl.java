package com.intellij.lang.javascript.flex;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the classes declared by an XML document (MXML components): the root tag stands for the
 * class, its "implements" attribute lists the interfaces, and its Script tags hold the members as
 * injected ActionScript. The support of such files, which comes from another plug-in, provides the
 * concrete class.
 */
public abstract class XmlBackedJSClassImpl implements XmlBackedJSClass {
  public static final String IMPLEMENTS_ATTRIBUTE = "implements";
  public static final String SCRIPT_TAG_NAME = "Script";

  /**
   * The root tag of the document that declares the class.
   */
  @NotNull
  public abstract XmlTag getRootTag();

  /**
   * Whether the JavaScript file is the one injected into the "implements" attribute of such a
   * class, where the list of interfaces is edited as attribute text.
   */
  public static boolean isImplementsAttribute(@NotNull JSFile file) {
    // The file may have the attribute value as its context directly; otherwise its injection host
    // is looked up.
    PsiElement context = file.getContext();
    if (!(context instanceof XmlAttributeValue)) {
      context = InjectedLanguageManager.getInstance(file.getProject()).getInjectionHost(file);
    }
    if (!(context instanceof XmlAttributeValue)) return false;
    // The attribute value sits inside the attribute, whose name tells whether it is the
    // "implements" one.
    PsiElement attribute = context.getParent();
    return attribute instanceof XmlAttribute && IMPLEMENTS_ATTRIBUTE.equals(((XmlAttribute)attribute).getName());
  }

  public void addToImplementsList(@NotNull String refText) {
    XmlTag rootTag = getRootTag();
    // A missing or blank attribute gets just the new name; otherwise "IA" plus "IB" gives "IA,
    // IB".
    String value = StringUtil.notNullize(rootTag.getAttributeValue(IMPLEMENTS_ATTRIBUTE)).trim();
    rootTag.setAttribute(IMPLEMENTS_ATTRIBUTE, value.isEmpty() ? refText : value + ", " + refText);
  }

  public void removeFromImplementsList(@NotNull String refText) {
    XmlTag rootTag = getRootTag();
    String value = rootTag.getAttributeValue(IMPLEMENTS_ATTRIBUTE);
    // Without the attribute there is nothing to remove.
    if (value == null) return;
    List<String> remaining = new ArrayList<>();
    for (String name : StringUtil.split(value, ",")) {
      String trimmed = name.trim();
      // Entries are trimmed and empty ones dropped, so "IA, IB,,IC" without "IB" becomes "IA, IC".
      if (!trimmed.isEmpty() && !trimmed.equals(refText)) remaining.add(trimmed);
    }
    // The attribute is deleted rather than left empty when no interface remains.
    if (remaining.isEmpty()) {
      XmlAttribute attribute = rootTag.getAttribute(IMPLEMENTS_ATTRIBUTE);
      if (attribute != null) attribute.delete();
    }
    else {
      rootTag.setAttribute(IMPLEMENTS_ATTRIBUTE, StringUtil.join(remaining, ", "));
    }
  }

  @Nullable
  public XmlTag findFirstScriptTag() {
    for (XmlTag tag : getRootTag().getSubTags()) {
      // The local name is compared, so a prefixed tag such as "fx:Script" matches too.
      if (SCRIPT_TAG_NAME.equals(tag.getLocalName())) return tag;
    }
    return null;
  }

  /**
   * The first Script tag, added as the first child of the root tag when there is none, in the
   * namespace of the root tag.
   */
  @NotNull
  public XmlTag createOrGetFirstScriptTag() {
    XmlTag scriptTag = findFirstScriptTag();
    if (scriptTag != null) return scriptTag;
    XmlTag rootTag = getRootTag();
    // The body is a CDATA section, so the script can hold "<" and "&" without escaping.
    XmlTag newTag = rootTag.createChildTag(SCRIPT_TAG_NAME, rootTag.getNamespace(), "<![CDATA[\n]]>", false);
    // The added tag is returned, not the template it was made from.
    return rootTag.addSubTag(newTag, true);
  }

  /**
   * Passes the ActionScript files injected into the Script tags to the processor, until it returns
   * false.
   */
  public boolean processInjectedFiles(@NotNull Processor<? super PsiFile> processor) {
    InjectedLanguageManager manager = InjectedLanguageManager.getInstance(getProject());
    for (XmlTag tag : getRootTag().getSubTags()) {
      if (!SCRIPT_TAG_NAME.equals(tag.getLocalName())) continue;
      // Each child of the tag value, such as a CDATA section or text, may host its own injected
      // file.
      for (XmlTagChild child : tag.getValue().getChildren()) {
        List<Pair<PsiElement, TextRange>> injected = manager.getInjectedPsiFiles(child);
        if (injected == null) continue;
        for (Pair<PsiElement, TextRange> pair : injected) {
          // Only JavaScript files reach the processor; other injected files are skipped.
          if (pair.first instanceof JSFile && !processor.process((JSFile)pair.first)) return false;
        }
      }
    }
    return true;
  }
}
