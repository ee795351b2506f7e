// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.emmet.tokens;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A tag or template name of an Emmet abbreviation, with its attributes, and the template it was matched to.
 */
public class TemplateToken extends ZenCodingToken {
  private final String myKey;
  private final List<Pair<String, String>> myAttributes;
  private TemplateImpl myTemplate;
  private String myTemplateText;
  private PsiFile myFile;

  public TemplateToken(@NotNull String key, @NotNull List<Pair<String, String>> attributes) {
    myKey = key;
    myAttributes = attributes;
  }

  @NotNull
  public String getKey() {
    return myKey;
  }

  @NotNull
  public List<Pair<String, String>> getAttributes() {
    return myAttributes;
  }

  @Nullable
  public TemplateImpl getTemplate() {
    return myTemplate;
  }

  public void setTemplate(@NotNull TemplateImpl template, @NotNull CustomTemplateCallback callback) {
    myTemplate = template;
    setTemplateText(template.getString(), callback);
  }

  @Nullable
  public String getTemplateText() {
    return myTemplateText;
  }

  public void setTemplateText(@NotNull String templateText, @NotNull CustomTemplateCallback callback) {
    myTemplateText = templateText;
    // Keeps the callback's own file, while the IDE parses the template text into a separate dummy
    // file.
    myFile = callback.getFile();
  }

  public PsiFile getFile() {
    return myFile;
  }

  /**
   * The tag of the template text; the text is not parsed into XML here, so there is none.
   */
  @Nullable
  public XmlTag getXmlTag() {
    return null;
  }
}
