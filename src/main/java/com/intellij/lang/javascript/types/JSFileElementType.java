/*
 * Defines the stub file element type for JavaScript-family languages, with one instance per
 * language kept in a synchronized static registry. Serializing a root stub writes the language ID
 * and then the per-file cached data, and deserialize reads them back in that order, so the two
 * layouts must change together. The stub version is a fixed base plus the JavaScript index
 * version, so raising either invalidates stored stubs. Which files get stubs is decided by the
 * index's file filter.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageUtil;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSFileBaseImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubBuilder;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBuilder;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IStubFileElementType;

import gnu.trove.THashMap;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSFileElementType extends IStubFileElementType {
  private static final int BASE_VERSION = 500;
  /**
   * Maps each language to its instance; every access goes through synchronized static methods
   * because THashMap has no locking of its own.
   */
  private static final Map<Language, JSFileElementType> INSTANCES = new THashMap<Language, JSFileElementType>();

  protected JSFileElementType(Language language) {
    super(language);
  }

  public static synchronized JSFileElementType create(Language lang) {
    JSFileElementType instance = new JSFileElementType(lang);
    JSFileElementType prev = INSTANCES.put(lang, instance);
    // A second create call for the same language replaces the registered instance; this assertion
    // reports that only when assertions are enabled.
    assert prev == null;
    return instance;
  }

  protected Language getLanguageForParser(final PsiElement psi) {
    return JSLanguageUtil.getLanguageForParser(psi);
  }

  @NotNull
  public String getExternalId() {
    return getLanguage() + ":" + this.toString();
  }

  @Override
  public boolean shouldBuildStubFor(final VirtualFile file) {
    return JavaScriptIndex.ourIndexedFilesFilter.acceptInput(file);
  }
  
  @Override
  public int getStubVersion() {
    return getVersion();
  }

  public static int getVersion() {
    // Example: with an index version of 7 this returns 507.
    return BASE_VERSION + JavaScriptIndex.getVersionStatic();
  }

  /**
   * Prebuilt stubs use the base alone, 500, without the index part.
   */
  public static int getVersionForPrebuiltStubs() {
    return BASE_VERSION;
  }

  public StubBuilder getBuilder() {
    return new JSFileStubBuilder();
  }

  public void serialize(@NotNull final PsiFileStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getType().getLanguage().getID());

    JSFileCachedData cachedData = ((JSFileStubImpl)stub).getCachedData();

    // When the stub holds no cached data, the PSI file's own data is reused if it is a
    // JSFileBaseImpl; otherwise the data is rebuilt from the JSFile's properties, and with no PSI
    // at all a fresh empty JSFileCachedData is written.
    if (cachedData == null) {
      final JSFile jsFile = (JSFile)((JSFileStubImpl)stub).getPsi();
      if (jsFile instanceof JSFileBaseImpl) {
        cachedData = ((JSFileBaseImpl)jsFile).getCachedData();
      }
      else {
        cachedData = new JSFileCachedData();
        if (jsFile != null) {
          cachedData.applyModuleStatus(jsFile.getModuleStatus());
          cachedData.setTestFileType(jsFile.getTestFileType());
          if (jsFile.hasES6Syntax()) cachedData.setHasES6Syntax();
          cachedData.setHasFlowFlag(jsFile.hasFlowFlag());
          cachedData.setReferencedPaths(jsFile.getReferencedPaths());
          cachedData.setExportsInnerAlias(jsFile.getExportsInnerAlias());
        }
      }
    }
    cachedData.serialize(dataStream);
  }

  @NotNull
  public PsiFileStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    String languageId = dataStream.readNameString();
    JSFileCachedData data = JSFileCachedData.deserialize(dataStream);
    return new JSFileStubImpl(Language.findLanguageByID(languageId), data);
  }

  public static synchronized JSFileElementType getByLanguage(Language l) {
    return INSTANCES.get(l);
  }

  public static synchronized Map<Language, JSFileElementType> getAll() {
    // Returns a copy so callers can iterate it without holding the lock.
    return new THashMap<Language, JSFileElementType>(INSTANCES);
  }
}
