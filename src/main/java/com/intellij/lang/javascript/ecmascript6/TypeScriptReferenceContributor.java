/*
 * Makes two kinds of TypeScript text navigable: string literals that name an augmentation module
 * resolve as module references, and triple-slash reference comments resolve their quoted path to
 * files. The comment provider checks the whole comment against TYPESCRIPT_REFERENCE_PATH, then
 * builds a file reference set that starts at the path's offset inside the comment and splits on
 * either slash kind. findReferencePath and findReferencedFile reuse the same pattern, and
 * findReferencedFile relies on the comment provider registered here, since it reads the comment's
 * references. FileReferenceSetWithDefaultContext resolves relative paths from the directory of the
 * comment's file.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.filters.ElementFilter;
import com.intellij.psi.filters.position.FilterPattern;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptReferenceContributor extends PsiReferenceContributor{
  /**
   * Group 1 is the attribute name (path or lib), group 2 the opening quote, and group 3 the text
   * up to the same quote via the \2 backreference. For example, /// <reference path="a/b.ts" />
   * gives group 3 "a/b.ts"; any text after the closing /> is allowed by the trailing .*.
   */
  public static final Pattern TYPESCRIPT_REFERENCE_PATH = Pattern.compile("^///\\s*<\\s*reference\\s*(path|lib)\\s*=\\s*(['\"])([^'\"]+)\\2[^/]*\\s*/>.*$");

  /**
   * Accepts a literal whose direct parent is a TypeScriptModule, only when that module reports
   * isAugmentation and the literal is its name identifier.
   */
  public static final ElementPattern<JSLiteralExpression> AUGMENTATION_REF =
    PlatformPatterns.psiElement(JSLiteralExpression.class).withParent(TypeScriptModule.class)
      .with(new PatternCondition<JSLiteralExpression>("TypeScript.declare.augmentation") {
        @Override
        public boolean accepts(@NotNull JSLiteralExpression expression, ProcessingContext context) {
          PsiElement parent = expression.getParent();
          // The parent is checked again here so that the casts below cannot fail.
          if (!(parent instanceof TypeScriptModule)) return false;
          return ((TypeScriptModule)parent).isAugmentation() && ((TypeScriptModule)parent).getNameIdentifier() == expression;
        }
      });

  /**
   * Callers must have a successful matches() or find() first, because Matcher.group throws
   * IllegalStateException when there is no match.
   */
  public static String getPathText(@NotNull Matcher matcher) {
    return matcher.group(3);
  }

  @Override
  public void registerReferenceProviders(@NotNull PsiReferenceRegistrar registrar) {
    registrar.registerReferenceProvider(AUGMENTATION_REF,
                                        new PsiReferenceProvider() {
                                          @NotNull
                                          @Override
                                          public PsiReference[] getReferencesByElement(@NotNull PsiElement element,
                                                                                       @NotNull ProcessingContext context) {
                                            // The element pattern only lets literals through, so
                                            // the cast yields a JSLiteralExpression here.
                                            return JSModuleReferenceContributor
                                              .getReferencesForStringLiteral(ObjectUtils.tryCast(element, JSLiteralExpression.class), this, false);
                                          }
                                        });

    // The filter limits this provider to end-of-line comments in TypeScript whose entire text is a
    // reference directive.
    registrar.registerReferenceProvider(PlatformPatterns.psiComment().withElementType(JSTokenTypes.END_OF_LINE_COMMENT)
                                          .and(new FilterPattern(new ElementFilter() {
                                                                   @Override
                                                                   public boolean isAcceptable(Object element, PsiElement context) {
                                                                     PsiElement psiElement = ((PsiElement)element);
                                                                     if (!DialectDetector.isTypeScript(psiElement)) return false;

                                                                     String text = psiElement.getText();
                                                                     // matches() requires the whole comment text to fit
                                                                     // the pattern, so a directive followed by unrelated
                                                                     // text before // is rejected.
                                                                     return TYPESCRIPT_REFERENCE_PATH.matcher(text).matches();
                                                                   }

                                                                   @Override
                                                                   public boolean isClassAcceptable(Class hintClass) {
                                                                     // Every class is allowed through, because the
                                                                     // element-type pattern above already limits
                                                                     // candidates to comments.
                                                                     return true;
                                                                   }
                                                                 }
                                          )), new PsiReferenceProvider() {
        @NotNull
        @Override
        public PsiReference[] getReferencesByElement(@NotNull PsiElement psiElement, @NotNull ProcessingContext processingContext) {
          PsiComment comment = ObjectUtils.tryCast(psiElement, PsiComment.class);

          // The filter has already matched this text, so find() locates the same match and
          // start(3) gives the path's offset within the comment. For /// <reference path="a.ts" />
          // the path starts at offset 21.
          final Matcher matcher = TYPESCRIPT_REFERENCE_PATH.matcher(psiElement.getText());
          if (comment != null && matcher.find()) {
            String text = getPathText(matcher);
            // The set is built as case-insensitive and allows a trailing slash.
            return new FileReferenceSetWithDefaultContext(text, comment, matcher.start(3), this, false, false) {
              @Override
              public boolean isAbsolutePathReference() {
                // Paths that the OS treats as absolute, such as /x.ts or C:\x.ts, also count as
                // absolute.
                if (super.isAbsolutePathReference()) return true;
                String pathString = getPathString();
                return pathString != null && FileUtil.isAbsolute(pathString);
              }

              @Override
              @NotNull
              public Collection<PsiFileSystemItem> getDefaultContexts() {
                final Collection<PsiFileSystemItem> contexts = super.getDefaultContexts();
                // For absolute paths, the local file system roots are added to the default
                // contexts so the first segment can resolve from a root.
                if (isAbsolutePathReference()) {
                  final Collection<PsiFileSystemItem> list = toFileSystemItems(ManagingFS.getInstance().getLocalRoots());
                  return ContainerUtil.newArrayList(ContainerUtil.concat(contexts, list));
                }
                return contexts;
              }

              @Override
              protected int findSeparatorOffset(@NotNull CharSequence text, int offset) {
                // Both backslash and forward slash act as separators, so a\b/c.ts splits into a, b
                // and c.ts.
                return StringUtil.indexOfAny(text, "\\/", offset, text.length());
              }

              @Override
              protected int findSeparatorLength(@NotNull CharSequence text, int offset) {
                char ch = text.charAt(offset);
                // Each separator is one character, and any other character has length 0.
                return ch == '\\' || ch == '/' ? 1 : 0;
              }

              @Override
              public FileReference createFileReference(TextRange range, int index, String text) {
                // Each path segment becomes a JSFileReference that is given the TypeScript
                // extensions.
                return new JSFileReference(text, index, range, this, TypeScriptUtil.TYPESCRIPT_EXTENSIONS);
              }
            }.getAllReferences();
          }
          // Anything other than a matching comment yields no references.
          return PsiReference.EMPTY_ARRAY;
        }
      });
  }

  @Nullable
  public static String findReferencePath(@NotNull PsiComment comment) {
    // Block comments, and comments whose whole text is not a directive, give null.
    if (comment.getTokenType() == JSTokenTypes.END_OF_LINE_COMMENT) {
      final Matcher matcher = TYPESCRIPT_REFERENCE_PATH.matcher(comment.getText());
      if (matcher.matches()) {
        return getPathText(matcher);
      }
    }
    return null;
  }

  @Nullable
  public static PsiFile findReferencedFile(@NotNull PsiComment comment) {
    // Ordinary comments exit early, before their references are computed.
    if (findReferencePath(comment) == null) {
      return null;
    }
    PsiReference[] references = comment.getReferences();
    // The last reference is the final path segment, the file itself. For lib/a.ts the references
    // are lib and a.ts, and only a.ts is resolved; if it resolves to a directory, the result is
    // null.
    if (references.length == 0 || !(references[references.length - 1] instanceof JSFileReference)) {
      return null;
    }
    final PsiElement resolve = references[references.length - 1].resolve();
    return resolve instanceof PsiFile ? (PsiFile)resolve : null;
  }

  /**
   * File references are restricted to TypeScript file types, and relative paths default to the
   * directory holding the containing file.
   */
  public static class FileReferenceSetWithDefaultContext extends FileReferenceSet {
    public FileReferenceSetWithDefaultContext(@NotNull String str,
                                              @NotNull PsiElement element,
                                              int startInElement,
                                              PsiReferenceProvider provider,
                                              boolean isCaseSensitive,
                                              boolean endingSlashNotAllowed) {
      super(str, element, startInElement, provider, isCaseSensitive, endingSlashNotAllowed, TypeScriptUtil.TYPESCRIPT_FILE_TYPES_ARRAY);
    }

    @Override
    @NotNull
    public Collection<PsiFileSystemItem> computeDefaultContexts() {
      PsiFile file = getContainingFile();
      // Without a containing file there is nothing to resolve against, so the default contexts are
      // empty.
      if (file == null) {
        return Collections.emptyList();
      }
      if (isAbsolutePathReference()) {
        // Absolute paths resolve against the top-level directory locations of the file rather than
        // its own directory.
        return getAbsoluteTopLevelDirLocations(file);
      }
      // The parent is taken from the view provider's virtual file. A file without a parent, or
      // whose parent has no PsiDirectory, gives an empty list.
      final VirtualFile parent = file.getViewProvider().getVirtualFile().getParent();
      if (parent != null) {
        final PsiDirectory directory = file.getManager().findDirectory(parent);
        if (directory != null) {
          return Collections.singleton(directory);
        }
      }
      return Collections.emptyList();
    }
  }
}
