/*
 * Registers two reference providers for JavaScript string literals written in AMD style. The first
 * matches elements of an array passed to an unqualified define or require call outside TypeScript.
 * It strips plugin prefixes, query prefixes and trailing plugin suffixes, then returns module
 * references, plus a JSNonFileAmdModuleReference when the remaining name is a valid property name.
 * The second matches values inside the "paths" object given to require.config and turns them into
 * file references limited to JavaScript file types. Both the filters and the providers are
 * anonymous classes built inside registerReferenceProviders.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class JSAmdReferenceContributor extends PsiReferenceContributor {

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(
      JSLiteralExpression.class).and((ElementPattern)new FilterPattern(new ElementFilter() {
        @Override
        public boolean isAcceptable(Object element, PsiElement context) {
          final PsiElement psiElement = (PsiElement)element;
          PsiElement parent = psiElement.getParent();
          // Only array elements qualify, as in define(['a', 'b'], fn); a string passed on its own
          // as an argument is rejected here.
          if (!(parent instanceof JSArrayLiteralExpression)) return false;
          // The array's parent is passed on, so the array must sit directly inside the call whose
          // method name is then checked.
          final JSReferenceExpression methodExpression = JSUtils.getMethodNameIfInsideCall(parent.getParent());
          // A null qualifier excludes calls such as loader.require(...), and TypeScript files are
          // left to other resolvers.
          return methodExpression != null &&
                 isNameDefineOrRequire(methodExpression) &&
                 methodExpression.getQualifier() == null &&
                 !DialectDetector.isTypeScript(methodExpression);
        }

        public boolean isNameDefineOrRequire(@NotNull JSReferenceExpression methodExpression) {
          final String name = methodExpression.getReferenceName();
          return "define".equals(name) || "require".equals(name);
        }

        @Override
        public boolean isClassAcceptable(Class hintClass) {
          // Accepting every class sends all literals to isAcceptable, which does the real
          // filtering.
          return true;
        }
      })), new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
          String text = StringUtil.unquoteString(psiElement.getText());
          // Absolute URLs and protocol-relative paths get no references at all.
          if (text.startsWith("http:") || text.startsWith("https:") || text.startsWith("//")) {
            return PsiReference.EMPTY_ARRAY;
          }
          // Starts at 1 to skip the opening quote, so later ranges point into the literal's raw
          // text.
          int offset = 1;
          int index = text.indexOf('!');
          if (index != -1) {
            // Handles a plugin prefix before the first '!'; for "text!tpl.html" the index is 4,
            // the prefix equals "text" and nothing is returned.
            if ("text".regionMatches(0, text, 0, index)) {
              // text plugin
              return PsiReference.EMPTY_ARRAY;
            }
            // For "css!style.css" the index is 3, text becomes "style.css" and offset becomes 1 +
            // 4 = 5, just past the quote and prefix.
            text = text.substring(index + 1);
            offset += index + 1;
          }
          index = text.indexOf('?');
          if (index != -1) {
            // Only the part after '?' is kept, and the offset moves by the same count, so "a?b"
            // gives "b" with offset raised by 2.
            text = text.substring(index + 1);
            offset += index + 1;
          }
          index = text.lastIndexOf('!');
          if (index != -1) {
            // A trailing "!suffix" is cut from the end only, so the offset needs no change.
            text = text.substring(0, index);
          }
          // These AMD special dependency names never map to modules or files.
          if ("require".equals(text) || "exports".equals(text) || "module".equals(text)) {
            return PsiReference.EMPTY_ARRAY;
          }
          // References cover the cleaned text starting at the computed offset inside the literal.
          PsiReference[] result = JSModuleReferenceContributor.getReferences(text, psiElement, offset, this, false);
          // Names that are valid property names also get a reference over the same text, appended
          // after the module references.
          if (JSSymbolUtil.isValidPropertyName(text)) {
            result = ArrayUtil.append(result, new JSNonFileAmdModuleReference(psiElement, text), PsiReference.class);
          }
          return result;
        }
      }
    );
    registrar.registerReferenceProvider(PlatformPatterns.psiElement(
      JSLiteralExpression.class).and((ElementPattern)new FilterPattern(new ElementFilter() {
        @Override
        public boolean isAcceptable(Object element, PsiElement context) {
          final PsiElement psiElement = (PsiElement)element;
          PsiElement parent = psiElement.getParent();
          // Walks up the expected shape require.config({paths: {name: 'value'}}): literal,
          // property, object, "paths" property, object, argument list, call.
          if (!(parent instanceof JSProperty)) return false;
          parent = parent.getParent().getParent();
          if (!(parent instanceof JSProperty) || !"paths".equals(((JSProperty)parent).getName())) return false;
          parent = parent.getParent().getParent();
          if (!(parent instanceof JSArgumentList)) return false;
          parent = parent.getParent();
          if (!(parent instanceof JSCallExpression)) return false;

          final JSExpression methodExpression = ((JSCallExpression)parent).getMethodExpression();
          if (methodExpression instanceof JSReferenceExpression &&
            "config".equals(((JSReferenceExpression)methodExpression).getReferenceName())) {
            final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
            // The qualifier must itself be an unqualified require, so require.config matches but
            // a.require.config does not.
            return qualifier instanceof JSReferenceExpression &&
                   "require".equals(((JSReferenceExpression)qualifier).getReferenceName()) &&
                   ((JSReferenceExpression)qualifier).getQualifier() == null;
          }
          return false;
        }

        @Override
        public boolean isClassAcceptable(Class hintClass) {
          return true;
        }
      })), new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
          String text = psiElement.getText();

          // The unquoted text is split into path segments starting at offset 1, past the opening
          // quote, and only JavaScript file types are offered as targets.
          FileReference[] fileReferences = new FileReferenceSet(StringUtil.unquoteString(text),
                                                                psiElement, 1, this, false, true,
                                                                    DialectDetector.JAVASCRIPT_FILE_TYPES_ARRAY) {
            @Override
            public FileReference createFileReference(final TextRange range,
                                                     final int index,
                                                     final String text) {
              // Each segment gets a JSFileReference instead of the default FileReference.
              return new JSFileReference(text, index, range, this);
            }
          }.getAllReferences();

          return fileReferences;
        }
      }
    );
  }
}
