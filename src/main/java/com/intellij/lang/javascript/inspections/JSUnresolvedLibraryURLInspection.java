/*
 * Checks the src attribute of HTML script tags. When the attribute's value contains a library URL,
 * the library reference built for that value must exist and resolve. Otherwise the value is
 * reported with a quick fix that downloads the library. Values without a library URL are not
 * checked at all.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.library.JSLibReferenceResolver;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.xml.util.HtmlUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSUnresolvedLibraryURLInspection extends JSInspection {
  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    return new XmlElementVisitor() {
      @Override
      public void visitXmlAttribute(final XmlAttribute attribute) {
        if (HtmlUtil.isScriptTag(attribute.getParent()) && "src".equals(attribute.getName())) {
          final XmlAttributeValue valueElement = attribute.getValueElement();
          if (valueElement != null && JSLibraryUtil.containsLibURL(valueElement.getValue())) {
            final PsiReference libRef = JSLibReferenceResolver.getLibReference(valueElement);
            // A missing reference and an unresolved one are treated alike; the highlight covers
            // the attribute value's text range, and the message reuses the inspection's display
            // name.
            if (libRef == null || libRef.resolve() == null) {
              holder.registerProblem(valueElement,
                                     getDisplayName(),
                                     ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                     attribute.getValueTextRange(),
                                     JSFixFactory.getInstance().downloadLibraryQuickFix());
            }
          }
        }
      }
    };
  }

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    // This text serves both as the inspection's name and as the problem message registered by the
    // visitor above.
    return JSBundle.message("js.library.unresolved.url.inspection.name");
  }
}
