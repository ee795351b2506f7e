/*
 * Supplies a ReactXmlElementDescriptor for JSX tags, returning null for non-JSX tags or while
 * indexes are unavailable. The tag's default namespace descriptor becomes the parent used for HTML
 * fallbacks. Strict mode is on only in TypeScript files where TypeScriptReactTagUtil finds the
 * tags namespace.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactTagUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.impl.source.xml.XmlElementDescriptorProvider;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactXmlElementDescriptorProvider implements XmlElementDescriptorProvider {
  @Nullable
  @Override
  public XmlElementDescriptor getDescriptor(@NotNull XmlTag tag) {
    if (ReactXmlExtension.nonJsxTag(tag) || DumbService.isDumb(tag.getProject())) return null;
    final XmlNSDescriptor defaultDescriptor = tag.getNSDescriptor(tag.getNamespace(), false);
    final boolean strict = DialectDetector.isTypeScript(tag) && TypeScriptReactTagUtil.hasTagsNamespace(tag);
    return new ReactXmlElementDescriptor(tag.getName(), tag, defaultDescriptor, strict);
  }
}
