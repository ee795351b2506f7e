package com.intellij.lang.javascript.documentation;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.documentation.ExternalDocumentationProvider;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Documentation of JavaScript-like code built from doc comments: the rendered documentation of an
 * element (or of one parameter of a function), links between documented elements, and the
 * element documented for a lookup item.
 */
public abstract class JSDocumentationProvider implements DocumentationProvider, ExternalDocumentationProvider {
  private static final String EVENT_LINK_PREFIX = "event:";
  /**
   * The field is volatile so that a spelling set on one thread is seen by a stub generated on
   * another.
   */
  private static volatile String ourReturnTag = "return";

  /**
   * The spelling of the return tag ("return" or "returns") last chosen in completion, used when a
   * doc comment stub is generated.
   */
  public static void setReturnTag(@NotNull String returnTag) {
    ourReturnTag = returnTag;
  }

  @NotNull
  protected static String getReturnTag() {
    return ourReturnTag;
  }

  /**
   * The element whose preceding comment documents the element: a parameter is documented by the
   * comment of its function, an implicit element by the comment of the element that declares it, a
   * token by its parent. The context element stands in for a missing element.
   */
  @Nullable
  public static PsiElement findElementForWhichPreviousCommentWillBeSearched(@Nullable PsiElement element,
                                                                           @Nullable PsiElement contextElement) {
    // The element wins over the context element; the context element is used only when the element
    // is null.
    PsiElement target = element != null ? element : contextElement;
    // A file or a directory has no preceding comment to look for.
    if (target == null || target instanceof PsiFile || target instanceof PsiDirectory) return null;
    // An implicit element is documented where it is declared, which is its parent.
    if (target instanceof JSImplicitElement) {
      target = target.getParent();
    }
    // A parameter takes the comment of its function; without a declaring function the parameter
    // itself stays the target.
    if (target instanceof JSParameterListElement) {
      JSFunction function = ((JSParameterListElement)target).getDeclaringFunction();
      if (function != null) target = function;
    }
    // A leaf that is not a comment (a token such as a name) stands for its parent; a comment is
    // kept so findDocComment returns it as it is.
    if (target != null && target.getFirstChild() == null && !(target instanceof PsiComment)) {
      target = target.getParent();
    }
    // Stepping to the parent may reach the file, and a file has no comment of its own.
    return target instanceof PsiFile ? null : target;
  }

  /**
   * The element whose documentation is shown when asked at the context element; the keyword of a
   * function or a class declaration shows the declaration. Null leaves the choice to the reference
   * at the caret.
   */
  @Nullable
  public PsiElement getCustomDocumentationElement(@NotNull Editor editor, @NotNull PsiFile file, @Nullable PsiElement contextElement) {
    // An element may have no AST node, and then there is no token type to test.
    if (contextElement == null || contextElement.getNode() == null) return null;
    IElementType type = contextElement.getNode().getElementType();
    PsiElement parent = contextElement.getParent();
    if (type == JSTokenTypes.FUNCTION_KEYWORD && parent instanceof JSFunction) return parent;
    if (type == JSTokenTypes.CLASS_KEYWORD && parent instanceof JSClass) return parent;
    return null;
  }

  @Nullable
  @Override
  public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    if (element == null) return null;
    PsiElement navigationElement = element.getNavigationElement();
    // The comment is looked up at the navigation element when there is one, not at the element
    // asked about.
    if (navigationElement != null) element = navigationElement;

    if (element instanceof JSParameter) {
      JSFunction function = ((JSParameter)element).getDeclaringFunction();
      if (function == null) return null;
      // A parameter is documented from the whole comment of its function; the builder then picks
      // the part about this parameter.
      PsiComment comment = JSDocumentationUtils.findDocComment(findElementForWhichPreviousCommentWillBeSearched(function, originalElement));
      JSDocumentationBuilder builder = new JSDocumentationBuilder(function, originalElement, comment, this);
      // getParameterDoc is still called when the function has no comment.
      if (comment != null) JSDocumentationUtils.processDocumentationTextFromComment(comment.getNode(), builder);
      return builder.getParameterDoc((JSParameter)element, comment);
    }

    // An implicit element takes the comment of the element that declares it, not a comment before
    // the implicit element.
    PsiComment comment = element instanceof JSImplicitElement && element.getParent() != null
                         ? JSDocumentationUtils.findCommentForImplicitElement(element.getParent())
                         : JSDocumentationUtils.findDocComment(findElementForWhichPreviousCommentWillBeSearched(element, originalElement));
    JSDocumentationBuilder builder = new JSDocumentationBuilder(element, originalElement, comment, this);
    if (comment != null) {
      JSDocumentationUtils.processDocumentationTextFromComment(comment.getNode(), builder);
    }
    // The evaluated type is filled even without a comment, so an inferred type alone still gives
    // documentation; null only when there is neither.
    boolean hasType = builder.fillEvaluatedType();
    if (comment == null && !hasType) return null;
    return builder.getDoc();
  }

  @Nullable
  @Override
  public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
    return object instanceof PsiElement ? (PsiElement)object : null;
  }

  /**
   * Resolves a link of the documentation ("Foo", "a.b.Foo", "Foo#bar") to the element it names.
   */
  @Nullable
  @Override
  public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    // Links with the event: prefix name events and are not resolved to elements here.
    if (link == null || context == null || link.startsWith(EVENT_LINK_PREFIX)) return null;
    String qName = getSeeAlsoLinkResolved(context, link);
    if (StringUtil.isEmpty(qName)) return null;
    Collection<JSPsiElementBase> elements =
      JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(qName, context.getResolveScope());
    // When nothing is found in the resolve scope, the containing file is searched as well.
    if (elements.isEmpty()) {
      PsiFile file = context.getContainingFile();
      if (file != null) elements = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit(qName, file);
    }
    // Of several elements with the same qualified name the comparator picks one; none gives null.
    return elements.stream().min(JSResolveUtil.RESOLVE_RESULT_ELEMENTS_COMPARATOR).orElse(null);
  }

  /**
   * The qualified name a "see also" link names: "Foo#bar" is "Foo.bar", and "#bar" is a member of
   * the class the documented element is in.
   */
  @NotNull
  public String getSeeAlsoLinkResolved(@Nullable PsiElement originElement, @NotNull String link) {
    // For example, "#bar" inside class a.Foo gives "a.Foo.bar", "Foo#bar()" gives "Foo.bar", and
    // "#bar" outside any class gives "bar".
    String result = link.trim();
    if (result.startsWith("#")) {
      JSClass jsClass = originElement instanceof JSClass ? (JSClass)originElement : PsiTreeUtil.getParentOfType(originElement, JSClass.class);
      String classQName = jsClass != null ? jsClass.getQualifiedName() : null;
      result = classQName != null ? classQName + "." + result.substring(1) : result.substring(1);
    }
    // Once the leading # is handled, every other # (an instance member) becomes a dot.
    result = result.replace('#', '.');
    // Only an empty "()" is cut, so "f(a)" keeps its parentheses.
    if (result.endsWith("()")) result = result.substring(0, result.length() - 2);
    return result;
  }

  @Nullable
  @Override
  public String fetchExternalDocumentation(Project project, PsiElement element, List<String> docUrls) {
    return null;
  }

  @Override
  public boolean hasDocumentationFor(PsiElement element, PsiElement originalElement) {
    return false;
  }

  @Override
  public boolean canPromptToConfigureDocumentation(PsiElement element) {
    return false;
  }

  @Override
  public void promptToConfigureDocumentation(PsiElement element) {
    // there are no documentation settings to prompt for: canPromptToConfigureDocumentation is false
  }
}
