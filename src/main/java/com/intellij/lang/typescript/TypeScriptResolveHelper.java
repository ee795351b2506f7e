/*
 * Implements JSResolveHelper for TypeScript. Most hooks give fixed answers: no class lookup by
 * qualified name, no timestamps and no import places. bindReferenceToElement can rewrite a
 * reference into a dotted qualified expression. The static processGlobalThings feeds global
 * declarations from TypeScriptClassResolver into a resolve processor. It works in one of two
 * modes, chosen by whether the processor carries a name, and uses isGlobalModuleAugmentation to
 * recognise global augmentation blocks.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.flex.JSResolveHelper;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptResolveHelper implements JSResolveHelper {

  @Nullable
  @Override
  public PsiElement findClassByQName(String link, Project project, String className, GlobalSearchScope scope) {
    // Returns null, so this helper never finds a class by qualified name.
    return null;
  }

  @Override
  public boolean importClass(PsiScopeProcessor processor, PsiNamedElement file) {
    return true;
  }

  @Override
  public boolean processPackage(String packageQualifierText, String resolvedName, Processor<VirtualFile> processor, GlobalSearchScope globalSearchScope, Project project) {
    return true;
  }

  @Override
  public boolean isAdequatePlaceForImport(PsiElement place) {
    return false;
  }

  @Override
  public boolean resolveTypeNameUsingImports(ResolveProcessor processor, PsiNamedElement parent) {
    return true;
  }

  @Override
  public long getResolveResultTimestamp(PsiElement candidate) {
    // Returns -1 for every candidate, so no resolve timestamp is reported.
    return -1L;
  }

  @Override
  public JSReferenceExpression bindReferenceToElement(JSReferenceExpression ref, String name, String newName, boolean justMakeQualified, PsiNamedElement element) {

    // Only a TypeScript target with a dotted name that was asked to be made qualified is
    // rewritten. For example, name "ns.Foo" with justMakeQualified true replaces ref with an
    // expression parsed from "ns.Foo", while "Foo" or a false flag leaves ref unchanged.
    if (DialectDetector.isTypeScript(element) && justMakeQualified && name != null && name.contains(".")) {

        ASTNode newChild = JSChangeUtil.createExpressionFromText(ref.getProject(), name);
        // The swap happens on the AST under the parent, so ref's old node leaves the tree and the
        // returned reference has to be taken from the new child.
        ref.getParent().getNode().replaceChild(ref.getNode(), newChild);
        ref = (JSReferenceExpression) newChild.getPsi();
    }

    return ref;
  }

  @Override
  public boolean isStrictTypeContext(PsiElement element) {
    return true;
  }

  public static boolean processGlobalThings(JSResolveProcessorBase processor, ResolveState state,
                                            @NotNull PsiElement place) {
    boolean result = true;
    // A null name sends every global candidate to the processor; otherwise only declarations found
    // under that qualified name are looked up.
    String resolvedName = processor.getName();
    Project project = place.getProject();

    if(resolvedName == null) {
      // The original file is used so that a non-physical copy of this file still compares equal to
      // its own top-level scope in the test below.
      PsiFile placeOriginalFile = place.getContainingFile().getOriginalFile();
      Collection<JSElement> elements = TypeScriptClassResolver.getInstance().findAllGlobalElements(project, place);

      for (JSElement element: elements) {
        if(element instanceof JSQualifiedNamedElement) {
          PsiElement scopeElement = JSUseScopeProvider.getLexicalScopeOrFile(element);
          // only elements declared at top level of other files or in global augmentations
          if(scopeElement instanceof PsiFile && !placeOriginalFile.equals(scopeElement) || isGlobalModuleAugmentation(scopeElement)) {
            // Stops at the first element the processor rejects and returns false at once.
            if(!processor.execute(element, state)) return false;
          }
        }
      }
    } else {
      Collection<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance().findGlobalElementsByQName(resolvedName, place);
      for (JSQualifiedNamedElement element: elements) {
        // Only elements with an explicitly declared namespace are offered. Unlike the unnamed
        // branch, every one is executed, and any false result makes the final answer false without
        // stopping the loop.
        if(element.isNamespaceExplicitlyDeclared()) {
          result &= processor.execute(element, state);
        }
      }
    }
    return result;
  }

  /**
   * True only for a TypeScript module that is a global-scope augmentation; null or any other
   * element gives false.
   */
  public static boolean isGlobalModuleAugmentation(@Nullable PsiElement scopeElement) {
    return scopeElement instanceof TypeScriptModule &&
           ((TypeScriptModule)scopeElement).isGlobalScopeAugmentation();
  }

}
