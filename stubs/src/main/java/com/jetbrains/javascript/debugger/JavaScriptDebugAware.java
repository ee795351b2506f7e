// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.javascript.debugger;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.debugger.MemberFilter;

/**
 * Lets the JavaScript debugger handle a language that compiles to JavaScript (its breakpoints and variables).
 */
public abstract class JavaScriptDebugAware {
  public static final ExtensionPointName<JavaScriptDebugAware> EP_NAME = ExtensionPointName.create("com.jetbrains.javaScriptDebugAware");

  /**
   * The file type whose breakpoints this extension handles, null when it handles none.
   */
  @Nullable
  protected FileType getFileType() {
    return null;
  }

  /**
   * Whether breakpoints in files of the type are set only through source maps.
   */
  public boolean isOnlySourceMappedBreakpoints() {
    return true;
  }

  /**
   * The filter of the variables visible at the element, null to leave it to the debugger; the name mapper (null when
   * there is no source map) maps names of the source to names of the generated code.
   */
  @Nullable
  public MemberFilter createMemberFilter(@Nullable Object nameMapper, @NotNull PsiElement element, int end) {
    return null;
  }

  /**
   * The extension that handles breakpoints in files of the type.
   */
  @Nullable
  public static JavaScriptDebugAware getBreakpointAware(@NotNull FileType fileType) {
    for (JavaScriptDebugAware debugAware : EP_NAME.getExtensionList()) {
      if (fileType.equals(debugAware.getFileType())) {
        return debugAware;
      }
    }
    return null;
  }
}
