/*
 * A file-based module reference that adds platform-specific implicit extensions and a TypeScript
 * declaration lookup for paths with a JavaScript extension. Implicit extensions are computed
 * lazily, once per reference: the base list preceded by ".ios.<ext>" and/or ".android.<ext>" built
 * from the containing file's name. Resolution runs through the base class, and for the last
 * segment inside a directory it falls back to a simple resolve when no results exist and the text
 * is an acceptable empty reference. Softness and the new-file template come from the constructor,
 * and unresolved references are reported as warnings.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSModuleReferenceBase;
import com.intellij.lang.javascript.validation.HighlightSeverityHolder;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsResolver;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.ArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSModuleReference extends JSModuleReferenceBase implements HighlightSeverityHolder {
  private static final String IOS = "ios";
  private static final String ANDROID = "android";

  public static final String DOT_IOS = "." + IOS;
  public static final String DOT_ANDROID = "." + ANDROID;

  /**
   * Lazy, so the containing file name is only read when extensions are first requested.
   */
  private final NotNullLazyValue<String[]> myExtensionsValue = new NotNullLazyValue<String[]>() {
    @Override
    protected @NotNull String[] compute() {
      final String[] extensions = JSModuleReference.super.getImplicitExtensions();

      PsiElement element = getElement();
      
      String fileNameWithExtension = element.getContainingFile().getName();
      String extension = FileUtilRt.getExtension(fileNameWithExtension);

      // A file without an extension, such as "Makefile", keeps the base list unchanged.
      if (StringUtil.isEmpty(extension)) return extensions;

      // Drops the dot before the extension too, so the inner extension can be read. For "app.ios.js" the
      // extension is "js", fileName is "app.ios" and platform is "ios".
      String fileName = fileNameWithExtension.substring(0, fileNameWithExtension.length() - extension.length() - 1);
      // For "app.js" this yields an empty platform, which is not ios or android, so the branch
      // below is skipped.
      String platform = FileUtilRt.getExtension(fileName);

      // For "app.ios.js" only ".ios.js" is prepended, so siblings for the same platform are tried
      // first.
      if (isReactPlatform(platform)) {
        return ArrayUtil.prepend(getExtension(platform, extension), extensions);
      }

      // Any other file, such as "app.js", gets ".ios.js" and ".android.js" ahead of the base
      // extensions.
      return ArrayUtil.mergeArrays(new String[]{getExtension(IOS, extension), getExtension(ANDROID, extension)}, extensions);
    }

    private String getExtension(String platform, String extension) {
      return "." + platform + "." + extension;
    }

    private boolean isReactPlatform(@Nullable String platform) {
      // Compared ignoring case, so "App.IOS.js" counts, and the prepended extension keeps the
      // "IOS" spelling.
      return platform != null && (IOS.equalsIgnoreCase(platform) || ANDROID.equalsIgnoreCase(platform));
    }
  };
  
  private final String myNewFileTemplateName;
  private final boolean myIsSoft;


  public JSModuleReference(String rangeText,
                           int startInElement,
                           TextRange range,
                           @NotNull final FileReferenceSet fileReferenceSet,
                           final String[] implicitExtensions,
                           final String newFileTemplateName,
                           final boolean isSoft) {
    super(rangeText, startInElement, range, fileReferenceSet, implicitExtensions);
    myNewFileTemplateName = newFileTemplateName;
    myIsSoft = isSoft;
  }

  public JSModuleReference(String rangeText,
                           int startInElement,
                           @NotNull TextRange range,
                           @NotNull final FileReferenceSet fileReferenceSet,
                           @Nullable String newFileTemplateName,
                           boolean isSoft) {
    super(rangeText, startInElement, range, fileReferenceSet);
    myNewFileTemplateName = newFileTemplateName;
    myIsSoft = isSoft;
  }

  @Override
  public String getNewFileTemplateName() {
    // A null template name defers to the base class default.
    return myNewFileTemplateName != null ? myNewFileTemplateName : super.getNewFileTemplateName();
  }

  @Override
  public boolean isSoft() {
    return myIsSoft;
  }

  @Override
  protected void innerResolveInContext(@NotNull String text,
                                       @NotNull PsiFileSystemItem context,
                                       @NotNull Collection<ResolveResult> results,
                                       boolean caseSensitive) {
    // The size before the call shows whether the base resolve added anything.
    final int oldSize = results.size();
    super.innerResolveInContext(text, context, results, caseSensitive);

    // The fallback applies only to the last path segment resolved against a directory that gave no
    // new results.
    if (results.size() == oldSize && context instanceof PsiDirectory && isLast()) {
      if (!context.isValid()) {
        // do not use invalid PsiDirectories for resolving files
        return;
      }
      // Requires the whole collection to be empty, not just to have gained nothing from this call.
      if (results.size() == 0 && isAcceptableEmptyReference(text)) {
        // fall back to simple resolve for acceptable empty references
        simpleInnerResolveInContext(text, context, results, caseSensitive);
      }
    }
  }

  @Override
  protected NodeModuleDirectorySearchProcessor getNodeModuleSearchProcessor() {
    return NodeModuleDirectorySearchProcessor.PROCESSOR;
  }

  @Override
  public String[] getImplicitExtensions() {
    return myExtensionsValue.getValue();
  }

  @Override
  protected void innerResolveWithoutImplicitExtensions(@NotNull String text,
                                                       @NotNull PsiFileSystemItem context,
                                                       @NotNull Collection<ResolveResult> results,
                                                       boolean caseSensitive) {

    // For "./lib.js" the name "./lib" is first tried with TypeScript declaration extensions, so
    // those results are added before the normal lookup's.
    if (TypeScriptFileImportsResolver.hasJsExtension(text)) {
      innerResolveWithExtensions(FileUtilRt.getNameWithoutExtension(text), context, results, caseSensitive,
                                 TypeScriptUtil.TYPESCRIPT_DECLARATIONS_FILE_EXTENSIONS);
    }

    super.innerResolveWithoutImplicitExtensions(text, context, results, caseSensitive);
  }

  @Override
  protected boolean shouldStopImplicitExtensionProcessing(@NotNull String extension) {
    // True for every extension not starting with ".ios" or ".android", so only a platform-specific
    // match lets processing go on to the plain extensions.
    return !extension.startsWith(DOT_IOS) && !extension.startsWith(DOT_ANDROID);
  }

  @Override
  public @NotNull HighlightSeverity getUnresolvedReferenceSeverity() {
    return HighlightSeverity.WARNING;
  }
}
