/*
 * Resolves module specifiers that do not start with ./ or ../ through
 * TypeScriptUtil.findExternalModule, run against the original file, and offers every regular
 * external module's name for completion. isAcceptableText decides which specifier texts this
 * contributor handles. resolveElement and getVariants then supply the targets and the lookup
 * items. Weight and softness come from the TS_MODULE type and from
 * TypeScriptModuleReferenceContributor.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.completion.JSLookupPriority;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSResolvableModuleReferenceContributor;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptExternalModuleReferenceContributor extends JSResolvableModuleReferenceContributor {
  @Override
  protected @NotNull ResolveResult @NotNull [] resolveElement(@NotNull PsiElement element, @NotNull String text) {
    // The original file is used so that a copy of the file, such as the one made for completion,
    // resolves against the real file.
    return TypeScriptUtil.findExternalModule(element.getContainingFile().getOriginalFile(), text);
  }

  @Override
  protected boolean isAcceptableText(@NotNull String unquotedRefText) {
    // Backslashes are normalised first, so "..\\lib" becomes "../lib" and is rejected like its
    // forward-slash form.
    String requiredModuleName = FileUtilRt.toSystemIndependentName(unquotedRefText);
    return !StringUtil.startsWith(requiredModuleName, "./") && !StringUtil.startsWith(requiredModuleName, "../");
  }

  @Override
  public int getDefaultWeight() {
    return JSModuleBaseReference.ModuleTypes.TS_MODULE.weight();
  }

  @Override
  protected boolean isSoftReference(@NotNull String unquotedRefText, @NotNull PsiElement host, boolean isCommonJS) {
    return TypeScriptModuleReferenceContributor.isSoftTypeScriptRef(host, isCommonJS);
  }

  @Override
  protected Object @NotNull [] getVariants(@NotNull  PsiElement element) {
    Collection<TypeScriptModule> modules = TypeScriptUtil.getAllRegularExternalModules(element.getProject(), element);
    // Tracks unquoted names, so a module declared twice under the same name gives one lookup item,
    // the first met in iteration order.
    Set<String> moduleNames = new HashSet<>();
    Set<LookupElement> result = new HashSet<>();
    for (TypeScriptModule module : modules) {
      String name = module.getExternalModuleText();
      if (StringUtil.isEmpty(name)) {
        continue;
      }
      // For example, a module text of "\"fs\"" becomes fs, which is both the dedup key and the
      // lookup string.
      String unquoteString = StringUtil.unquoteString(name);
      if (!moduleNames.add(unquoteString)) {
        continue;
      }
      LookupElement item = JSLookupUtilImpl.createPrioritizedLookupItem(module, unquoteString, JSLookupPriority.MAX_PRIORITY);
      if (item == null) {
        continue;
      }
      result.add(item);
    }
    // The items come from a HashSet, so the array has no defined order.
    return result.toArray();
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // Every host is accepted; the filtering happens on the specifier text in isAcceptableText.
    return true;
  }
}
