/*
 * Suggests names for the declaration whose name is being typed. For a TypeScript module, it offers
 * the names of other modules found under the same enclosing namespace, filtered by private
 * visibility. Then, on explicitly invoked completion only, it collects unqualified references in
 * the surrounding lexical scope that resolve to nothing and offers their names. It relies on
 * JSPatternBasedCompletionContributor to call it only when the caret's parent is a qualified named
 * element.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggestions for class/namespace declaration names
 */
public class JSQualifiedElementNameCompletionProvider extends CompletionProvider<CompletionParameters> {

  /*
   * Private to file (module) - module is accessible in source file only.
   */
  private static boolean isModulePrivate(@NotNull TypeScriptModule module) {
    JSAttributeList attList = module.getAttributeList();
    // A module with no attribute list counts as not private.
    return attList != null && attList.getAccessType() == JSAttributeList.AccessType.PRIVATE;
  }

  /**
   * Decides whether two enclosing elements are the same container. Two nulls count as equal, and
   * identical objects are equal. Two distinct module objects are equal only when both their
   * qualified names and their start offsets match. Any other pair of distinct objects, such as two
   * different files, is not equal.
   */
  private static boolean isSameModuleElement(@Nullable PsiElement element, @Nullable PsiElement otherElement) {
    if (element == null && otherElement == null) {
      return true;
    }
    if (element == null || otherElement == null) {
      return false;
    }
    if (element == otherElement) {
      return true;
    }
    if (element instanceof TypeScriptModule && otherElement instanceof TypeScriptModule) {
      // The start offset check keeps two separate declarations that share a qualified name apart.
      return Objects.equals(((TypeScriptModule)element).getQualifiedName(), ((TypeScriptModule)otherElement).getQualifiedName()) &&
             element.getNode().getStartOffset() == otherElement.getNode().getStartOffset();
    }

    return false;
  }

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition();
    PsiElement parent = position.getParent();
    assert parent instanceof JSQualifiedNamedElement : "must be filtered in JSPatternBasedCompletionContributor";
    // Package names get no suggestions from this provider.
    if (parent instanceof JSPackageStatement) {
      return;
    }
    //skip binding identifiers inside destructuring patterns
    if (parent.getParent() instanceof JSDestructuringShorthandedProperty) {
      return;
    }
    if (parent instanceof TypeScriptModule) {
      boolean isPrivateModuleContext = isModulePrivate((TypeScriptModule)parent);
      PsiElement grandParent = parent.getParent();
      // The namespace to search is the enclosing module's qualified name, or an empty string at
      // top level. If the enclosing module has a null qualified name, the module step is skipped
      // entirely.
      String ns = grandParent instanceof TypeScriptModule ? ((TypeScriptModule)grandParent).getQualifiedName() : "";
      if (ns != null) {
        Collection<JSPsiElementBase> children = TypeScriptClassResolver.getInstance().findChildren(ns, parent.getContainingFile());
        Set<String> added = new HashSet<>();
        for (JSPsiElementBase child : children) {
          // A candidate must be a module. A private candidate is shown only if it shares our
          // enclosing container. When the module being named is itself private, every candidate
          // must share the container. The last test drops the declaration being typed, matched by
          // start offset.
          if (child instanceof TypeScriptModule && 
              (!isModulePrivate((TypeScriptModule)child) || isSameModuleElement(child.getParent(), grandParent)) &&
              (!isPrivateModuleContext || isSameModuleElement(child.getParent(), grandParent)) &&
              child.getNode().getStartOffset() != parent.getNode().getStartOffset()) {
            String childName = child.getName();
            // The set keeps a name that occurs in several matching declarations from being offered
            // twice.
            if (childName != null && added.add(childName)) {
              final LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(child, childName, JSLookupPriority.SMART_PRIORITY);
              assert item != null;
              result.addElement(item);
            }
          }
        }
      }
    }

    PsiElement scope = JSUseScopeProvider.getLexicalScopeOrFile(parent);
    // The scope walk resolves every unqualified reference, so it is done only on explicit
    // invocation and never during auto-popup.
    if (scope != null && !parameters.isAutoPopup()) {
      THashSet<String> unresolvedReferences = new THashSet<>();
      scope.acceptChildren(new JSRecursiveWalkingElementVisitor() {
        @Override
        public void visitJSReferenceExpression(JSReferenceExpression node) {
          // Calling super first keeps the walk going into the children of this reference.
          super.visitJSReferenceExpression(node);
          if (node.getQualifier() == null) {
            // Completion runs on a copy of the file; mapping to the original element lets
            // resolution run against the real file.
            node = (JSReferenceExpression)CompletionUtil.getOriginalOrSelf(node);
            // A reference with no resolve results counts as unresolved, and its name becomes a
            // candidate for the declaration being named.
            if (node.multiResolve(false).length == 0) {
              unresolvedReferences.add(node.getReferenceName());
            }
          }
        }
  
        // nested functions are not descended into
        @Override
        public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
        }
  
        @Override
        public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
        }
      });
      // The hash set already removed duplicates, so each unresolved name is added once as a plain
      // lookup string.
      unresolvedReferences.forEach((Consumer<String>)s -> result.addElement(LookupElementBuilder.create(s)));
    }
  }
}
