/*
 * Parses Emmet abbreviations for JSX. It wraps the caller's template callback so that only the JSX
 * HTML context type applies, then adjusts what the base parser yields. A bare word without
 * attributes is rejected unless it is a component name, an applicable template key or a known
 * HTML5 tag. Once a template is set on a token, an open void HTML tag is rewritten to self-closing
 * form, and attributes that have a JSX mapping are renamed. The rewritten text is then stored back
 * on the token.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.CustomTemplateCallback;
import com.intellij.codeInsight.template.emmet.XmlEmmetParser;
import com.intellij.codeInsight.template.emmet.generators.ZenCodingGenerator;
import com.intellij.codeInsight.template.emmet.nodes.TemplateNode;
import com.intellij.codeInsight.template.emmet.nodes.ZenCodingNode;
import com.intellij.codeInsight.template.emmet.tokens.TemplateToken;
import com.intellij.codeInsight.template.emmet.tokens.ZenCodingToken;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.XmlRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.util.HtmlUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXEmmetParser extends XmlEmmetParser {

  public JSXEmmetParser(List<ZenCodingToken> tokens, CustomTemplateCallback callback, ZenCodingGenerator generator,
                        boolean surroundWithTemplate) {
    // Every later template lookup through myCallback goes through the JSX-only wrapper.
    super(tokens, new JSXTemplateCallback(callback), generator, surroundWithTemplate);
  }

  @Nullable
  @Override
  public ZenCodingNode parse() {
    ZenCodingNode node = super.parse();
    // Only a lone template node without attributes is checked; any other result is returned as
    // parsed.
    if (node instanceof TemplateNode) {
      TemplateToken token = ((TemplateNode)node).getTemplateToken();
      if (token != null && token.getAttributes().isEmpty()) {
        String key = token.getKey();
        // Returning null means no expansion. For example, a plain "foo" yields null unless a
        // template keyed "foo" is found, while "div" passes as an HTML5 tag.
        if (!ReactXmlExtension.isComponentName(key) && myCallback.findApplicableTemplate(key) == null && !isKnownHtml5Tag(key)) {
          return null;
        }
      }
    }
    return node;
  }

  @NotNull
  @Override
  protected String getClassAttributeName() {
    return "className";
  }

  @Override
  protected boolean setTemplate(TemplateToken token, TemplateImpl template) {

    boolean result = super.setTemplate(token, template);
    // Post-processing runs only when the base class accepted the template.
    if (result) {

      XmlTag tag = token.getXmlTag();
      TemplateImpl tokenTemplate = token.getTemplate();

      // Only void HTML tags such as br or img are rewritten, because JSX requires them closed.
      if (tag != null && tokenTemplate != null && HtmlUtil.isSingleHtmlTag(tag.getName())) {

        String templateText = tokenTemplate.getTemplateText();
        // Text that ends in '>' but is neither self-closed nor closed by a matching end tag is an
        // open void tag.
        if (StringUtil.endsWithChar(templateText, '>') &&
            !StringUtil.endsWith(templateText, "/>") &&
            !StringUtil.endsWith(templateText, "</" + tag.getName() + ">")) {
          String templateString = tokenTemplate.getString();
          // The last '>' in the template string is replaced. For example, "<br>" has '>' at index
          // 3 and becomes "<br" + "/>" + "" = "<br/>"; any text after that '>' is kept.
          int indexOf = templateString.lastIndexOf(">");
          if (indexOf >= 0) {
            // A copy is edited, its segments are reparsed for the new string, and it is set
            // through the base class again; that call's outcome becomes the result.
            TemplateImpl newTemplate = tokenTemplate.copy();
            newTemplate.setString(templateString.substring(0, indexOf) + "/>" + templateString.substring(indexOf + 1));
            newTemplate.parseSegments();
            result = super.setTemplate(token, newTemplate);
          }
        }
      }

      // Attribute renaming runs only if the last setTemplate call succeeded.
      if (result) {
        replaceUnsupportedAttributes(token);
      }
    }

    return result;
  }

  private void replaceUnsupportedAttributes(TemplateToken token) {
    PsiFile originalFile = token.getFile();
    // The template text is parsed into a dummy file of the original file's language, created
    // without events and marked as a copy, so its attributes can be renamed through PSI.
    PsiFile dummyFile = PsiFileFactory.getInstance(originalFile.getProject())
      .createFileFromText("dummy.html", originalFile.getLanguage(), token.getTemplateText(), false, true);
    XmlTag tag = PsiTreeUtil.findChildOfType(dummyFile, XmlTag.class);
    if (tag != null) {
      // Renames are collected during the walk and applied afterwards, so the tree is not changed
      // while it is being visited.
      final Map<XmlAttribute, String> attributesToRename = new HashMap<>();
      final JSXAttributeCustomMapping mapping = JSXAttributeCustomMapping.getMapping(tag.getProject());
      tag.accept(new XmlRecursiveElementWalkingVisitor() {
        @Override
        public void visitXmlAttribute(XmlAttribute attribute) {
          String mappedAttribute = mapping.getMappedAttribute(attribute.getName());
          if (mappedAttribute != null) {
            attributesToRename.put(attribute, mappedAttribute);
          }
        }
      });
      if (!attributesToRename.isEmpty()) {
        for (Map.Entry<XmlAttribute, String> attributeToRename : attributesToRename.entrySet()) {
          attributeToRename.getKey().setName(attributeToRename.getValue());
        }
        // The token's text is replaced, with the whole dummy file's text, only when at least one
        // attribute was renamed.
        token.setTemplateText(tag.getContainingFile().getText(), myCallback);
      }
    }
  }

  private boolean isKnownHtml5Tag(@NotNull String tag) {
    // Custom tag descriptors for the context are tried first. Then the standard root elements are
    // read from a throwaway doctype-html document, skipping custom descriptors; names are compared
    // case-insensitively throughout.
    if (Arrays.stream(HtmlUtil.getCustomTagDescriptors(myCallback.getContext())).anyMatch(t -> tag.equalsIgnoreCase(t.getName()))) return true;
    final XmlTag htmlTag =
      XmlElementFactory.getInstance(myCallback.getProject()).createHTMLTagFromText("<!doctype html><div></div>");
    final XmlElementDescriptor htmlTagDescriptor = htmlTag.getDescriptor();
    final XmlNSDescriptor nsDescriptor = htmlTagDescriptor != null ? htmlTagDescriptor.getNSDescriptor() : null;
    if (nsDescriptor != null) {
      final XmlDocument document = ((XmlFile)htmlTag.getContainingFile()).getDocument();
      for (XmlElementDescriptor descriptor : nsDescriptor.getRootElementsDescriptors(document)) {
        if (!(descriptor instanceof HtmlUtil.CustomXmlTagDescriptor) && tag.equalsIgnoreCase(descriptor.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  private static class JSXTemplateCallback extends CustomTemplateCallback {
    JSXTemplateCallback(CustomTemplateCallback callback) {
      super(callback.getEditor(), callback.getFile());
      // The wrapper keeps the editor and file of the given callback but allows only the JSX HTML
      // context type.
      myApplicableContextTypes = Collections.singleton(new JSXHtmlContextType());
    }
  }
}
