/*
 * File-level stub for JavaScript files that carries the file's language and its JSFileCachedData.
 * The language selects the stub element type. The cached data comes from the file if it already
 * has some, or is set later by JSFileStubBuilder. The field is volatile so a value written by one
 * thread is visible to other threads.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSFileBaseImpl;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.stubs.PsiFileStubImpl;
import com.intellij.psi.tree.IStubFileElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileStubImpl extends PsiFileStubImpl<JSFile> implements PsiFileStub<JSFile>  {
  private final Language myLanguage;
  @Nullable private volatile JSFileCachedData myData;

  public JSFileStubImpl(@NotNull JSFile file) {
    super(file);
    myLanguage = file.getLanguage();
    if (file instanceof JSFileBaseImpl) {
      // Reuses data the file already holds; if this is null, JSFileStubBuilder computes it.
      myData = ((JSFileBaseImpl)file).tryGetCachedData();
    }
  }

  public JSFileStubImpl(Language language, @NotNull JSFileCachedData data) {
    // The stub is not bound to any PSI file here.
    super(null);
    myLanguage = language;
    myData = data;
  }

  @Override
  @NotNull
  public IStubFileElementType getType() {
    // The element type is looked up from the stored language on every call.
    return JSFileElementType.getByLanguage(myLanguage);
  }

  @Nullable
  public JSFileCachedData getCachedData() {
    return myData;
  }

  public void setCachedData(@NotNull JSFileCachedData data) {
    myData = data;
  }

  public Language getLanguage() {
    return myLanguage;
  }
}
