/*
 * Holds one shared instance of each JavaScript dialect and the JavaScript file type as static
 * constants. It also offers static checks that classify files: MXML and FXG by extension, compared
 * case-insensitively; Bindows by the namespace of the XML root tag; and plain JavaScript by
 * language and detected dialect. The class keeps no state beyond these constants and cannot be
 * instantiated.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.lang.javascript.dialects.ECMAL4LanguageDialect;
import com.intellij.lang.javascript.dialects.FlowJSLanguageDialect;
import com.intellij.lang.javascript.dialects.GwtLanguageDialect;
import com.intellij.lang.javascript.dialects.JS15LanguageDialect;
import com.intellij.lang.javascript.dialects.JS16LanguageDialect;
import com.intellij.lang.javascript.dialects.JS17LanguageDialect;
import com.intellij.lang.javascript.dialects.JS18LanguageDialect;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.dialects.TypeScriptJSXLanguageDialect;
import com.intellij.lang.javascript.dialects.TypeScriptLanguageDialect;
import com.intellij.lang.javascript.nashorn.NashornJSLanguageDialect;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * The dialect languages of the plug-in, created once, and checks for the markup files that hold
 * script of their own (Flex MXML and FXG, Bindows).
 */
public final class JavaScriptSupportLoader {
  /**
   * The dialects are created in this order because a dialect built on another one needs that one
   * already in place: JSX Harmony and Flow on ECMAScript 6, TypeScript JSX on TypeScript.
   */
  public static final JSLanguageDialect ECMA_SCRIPT_L4 = new ECMAL4LanguageDialect();
  public static final JSLanguageDialect JAVASCRIPT_1_5 = new JS15LanguageDialect();
  public static final JSLanguageDialect JAVASCRIPT_1_6 = new JS16LanguageDialect();
  public static final JSLanguageDialect JAVASCRIPT_1_7 = new JS17LanguageDialect();
  public static final JSLanguageDialect JAVASCRIPT_1_8 = new JS18LanguageDialect();
  public static final JSLanguageDialect GWT_DIALECT = new GwtLanguageDialect();
  public static final JSLanguageDialect NASHORN_JS = new NashornJSLanguageDialect();
  public static final JSLanguageDialect ECMA_SCRIPT_6 = new ECMA6LanguageDialect();
  public static final JSLanguageDialect JSX_HARMONY = new JSXHarmonyLanguageDialect();
  public static final JSLanguageDialect FLOW_JS = new FlowJSLanguageDialect();
  public static final JSLanguageDialect TYPESCRIPT = new TypeScriptLanguageDialect();
  public static final JSLanguageDialect TYPESCRIPT_JSX = new TypeScriptJSXLanguageDialect();

  /**
   * The same object as JavaScriptFileType.INSTANCE, under a second name.
   */
  public static final LanguageFileType JAVASCRIPT = JavaScriptFileType.INSTANCE;

  @NonNls private static final String MXML_EXTENSION = "mxml";
  @NonNls private static final String FXG_EXTENSION = "fxg";
  /**
   * Compared for exact equality with the root tag's namespace in isBindowsFile.
   */
  @NonNls private static final String BINDOWS_URI = "http://www.bindows.net";

  private JavaScriptSupportLoader() {
  }

  /**
   * Only MXML counts here, unlike isMxmlOrFxgFile. A null or non-XML file fails the instanceof
   * test, so getName is never called on null.
   */
  public static boolean isFlexMxmFile(@Nullable PsiFile file) {
    return file instanceof XmlFile && MXML_EXTENSION.equalsIgnoreCase(extensionOf(file.getName()));
  }

  public static boolean isMxmlOrFxgFile(@Nullable PsiFile file) {
    return file instanceof XmlFile && isMxmlOrFxgExtension(extensionOf(file.getName()));
  }

  /**
   * Directories are rejected before the extension is looked at, so a folder named "x.mxml" does
   * not match.
   */
  public static boolean isMxmlOrFxgFile(@Nullable VirtualFile file) {
    return file != null && !file.isDirectory() && isMxmlOrFxgExtension(file.getExtension());
  }

  /**
   * A Bindows application is an XML file whose root tag is in the Bindows namespace.
   */
  public static boolean isBindowsFile(@Nullable PsiElement element) {
    PsiFile file = element != null ? element.getContainingFile() : null;
    if (file == null) return false;
    // Moves from a non-physical copy to the file it was made from, if there is one. For any other
    // file getOriginalFile returns the file itself.
    file = file.getOriginalFile();
    if (!(file instanceof XmlFile)) return false;
    XmlTag rootTag = ((XmlFile)file).getRootTag();
    return rootTag != null && BINDOWS_URI.equals(rootTag.getNamespace());
  }

  /**
   * A file of plain JavaScript: not TypeScript or ActionScript, and not script inside markup.
   */
  public static boolean isPlainJavaScriptFile(@Nullable PsiFile file) {
    // XML files are rejected first, then any file whose language is neither JavaScript nor derived
    // from it.
    if (file == null || file instanceof XmlFile || !file.getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) return false;
    DialectOptionHolder holder = DialectDetector.dialectOfElement(file);
    // A file whose dialect cannot be detected still counts as plain JavaScript.
    return holder == null || holder.isJavaScript();
  }

  private static boolean isMxmlOrFxgExtension(@Nullable String extension) {
    // equalsIgnoreCase returns false for null, so a file without an extension matches neither.
    return MXML_EXTENSION.equalsIgnoreCase(extension) || FXG_EXTENSION.equalsIgnoreCase(extension);
  }

  @Nullable
  private static String extensionOf(@Nullable String fileName) {
    if (fileName == null) return null;
    int dot = fileName.lastIndexOf('.');
    // Takes the text after the last dot: "app.Main.mxml" gives "mxml", a name without a dot gives
    // null, and "name." gives an empty string that matches no extension.
    return dot < 0 ? null : fileName.substring(dot + 1);
  }
}
