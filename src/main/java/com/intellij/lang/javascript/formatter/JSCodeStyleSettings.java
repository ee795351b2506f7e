/*
 * Holds the JavaScript formatter and import-style options as public fields that the code style
 * framework stores, plus static helpers that find the right settings instance for a PSI element or
 * file. getSettings asks the dialect's handler factory which settings class to use, then reads
 * that instance from the file's CodeStyle settings. The quote, semicolon and import helpers all go
 * through that lookup. Tri-state BooleanWithGlobalOption fields fall back to application settings
 * or a registry flag while they hold GLOBAL. A few TypeScript type preferences and the
 * declarations-at-scope-start rule are read from the project's current inspection profile instead
 * of from fields here.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.application.options.CodeStyle;
import com.intellij.application.options.codeStyle.properties.CommaSeparatedValues;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.lang.javascript.inspections.JSDeclarationsAtScopeStartInspection;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.lang.typescript.inspection.TypescriptExplicitMemberTypeInspection;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.util.ArrayUtilRt;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialect subclasses extend this class, and getSettingsClass maps ECMAScript L4 to
 * ECMA4CodeStyleSettings and TypeScript kinds to TypeScriptCodeStyleSettings, so new options added
 * here are inherited by those dialects.
 */
public class JSCodeStyleSettings extends CustomCodeStyleSettings {
  /**
   * Private, so it is carried only through the explicit "version" attribute handled in
   * readExternal and writeExternal; it stays 0 unless a positive version is read.
   */
  private int myVersion = 0;
  public int INDENT_PACKAGE_CHILDREN = 0;

  public boolean USE_SEMICOLON_AFTER_STATEMENT = true;
  public boolean FORCE_SEMICOLON_STYLE = false;

  protected static final boolean DEFAULT_USE_EXPLICIT_JS_EXTENSION = false;

  public boolean SPACE_BEFORE_TYPE_COLON = false;
  public boolean SPACE_AFTER_TYPE_COLON = true;

  public boolean SPACE_BEFORE_GENERATOR_MULT = false;
  public boolean SPACE_AFTER_GENERATOR_MULT = true;

  public String FIELD_PREFIX = "_";
  public String PROPERTY_PREFIX = "";

  public JSFileNameStyle FILE_NAME_STYLE = JSFileNameStyle.RELAXED;

  /**
   * Marker for ALIGN_OBJECT_PROPERTIES, whose values are the DO_NOT_ALIGN, ALIGN_ON_VALUE and
   * ALIGN_ON_COLON constants (0, 1, 2) declared just below.
   */
  public @interface ObjectLiteralAlignment { }
  public static final int DO_NOT_INDENT = 0;
  public static final int INDENT = 1;

  public boolean SPACE_BEFORE_PROPERTY_COLON = false;
  public boolean SPACE_AFTER_PROPERTY_COLON = true;
  public static final int DO_NOT_ALIGN = 0;
  public static final int ALIGN_ON_VALUE = 1;
  public static final int ALIGN_ON_COLON = 2;
  @ObjectLiteralAlignment
  public int ALIGN_OBJECT_PROPERTIES = DO_NOT_ALIGN;

  /**
   * Marker for ALIGN_VAR_STATEMENTS; its constants 1 and 2 sit next to DO_NOT_ALIGN (0), which is
   * the field's default.
   */
  public @interface VarStatementAlignment {
    int ALIGN_MULTIPLE_VARS = 1;
    int ALIGN_MULTIPLE_ASSIGNMENTS = 2;
  }
  @VarStatementAlignment
  public int ALIGN_VAR_STATEMENTS = DO_NOT_ALIGN;

  public boolean SPACE_WITHIN_ARRAY_INITIALIZER_BRACKETS = false;
  public boolean SPACE_AFTER_DOTS_IN_REST_PARAMETER = false;

  public boolean SPACE_BEFORE_FUNCTION_LEFT_PARENTH = true;
  public boolean SPACE_BEFORE_CLASS_LBRACE = true;

  public boolean REFORMAT_C_STYLE_COMMENTS = false;

  public boolean USE_PUBLIC_MODIFIER = false;

  public boolean PREFER_AS_TYPE_CAST = false;

  public boolean USE_DOUBLE_QUOTES = true;
  public boolean FORCE_QUOTE_STYlE = false;

  public boolean COMMA_ON_NEW_LINE = false;

  public TrailingCommaOption ENFORCE_TRAILING_COMMA = TrailingCommaOption.Keep;

  public enum TrailingCommaOption {
    Keep, Remove, WhenMultiline
  }

  /**
   * Each constant keeps only a bundle key, and the visible label is looked up in JSBundle every
   * time it is shown.
   */
  public enum JSFileNameStyle implements PresentableEnumCellRenderer.PresentableEnum {
    RELAXED("js.code.style.file.name.relaxed.style"),
    CAMEL_CASE("js.code.style.file.name.camel.style"),
    PASCAL_CASE("js.code.style.file.name.pascal.style"),
    SNAKE_CASE("js.code.style.file.name.snake.style"),
    LISP_CASE("js.code.style.file.name.lisp.style"),
    MIXED("js.code.style.file.name.mixed.style");

    private final String myKey;

    JSFileNameStyle(String key) {
      myKey = key;
    }

    @Override
    public String getPresentableText() {
      return JSBundle.message(myKey);
    }
  }

  /**
   * Although DEFAULT_JSX_VALUE is declared further down, it is a static constant and is set before
   * any instance field, so this field starts as BRACES.
   */
  public JSXAttributeValuePresentation JSX_ATTRIBUTE_VALUE = DEFAULT_JSX_VALUE;

  /**
   * toString returns the stored name rather than the constant name, so anything that prints a
   * value sees, for example, "Based on type" for TYPE_BASED; the localized label comes from
   * getPresentableText instead.
   */
  public enum JSXAttributeValuePresentation implements PresentableEnumCellRenderer.PresentableEnum {
    QUOTES("Quotes", "jsx.code.style.attribute.default.value.quotes"),
    BRACES("Braces", "jsx.code.style.attribute.default.value.braces"),
    TYPE_BASED("Based on type", "jsx.code.style.attribute.default.value.typebased"),
    NONE("None", "jsx.code.style.attribute.default.value.none");

    private final String myStored;
    private final String myPresentableTextKey;

    JSXAttributeValuePresentation(String stored, String presentableTextKey) {
      myStored = stored;
      myPresentableTextKey = presentableTextKey;
    }

    @Override
    public String toString() {
      return myStored;
    }

    @Override
    public String getPresentableText() {
      return JSBundle.message(myPresentableTextKey);
    }
  }

  /**
   * GLOBAL converts to null, so callers must test for GLOBAL before unboxing toBoolean();
   * otherwise unboxing throws NullPointerException. isMergeImports, isUseAbsolutePath,
   * isUseNodeResolution and isUseExplicitJSExtension all test first.
   */
  public enum BooleanWithGlobalOption {
    GLOBAL {
      @Override
      public Boolean toBoolean() {
        return null;
      }
    },
    TRUE {
      @Override
      public Boolean toBoolean() {
        return true;
      }
    },
    FALSE {
      @Override
      public Boolean toBoolean() {
        return false;
      }
    };

    public abstract Boolean toBoolean();
  }

  /**
   * Only ever yields TRUE or FALSE, never GLOBAL, so a setter using it pins the option and stops
   * it following the global default.
   */
  @NotNull
  protected static BooleanWithGlobalOption convertToBooleanWithGlobalOption(boolean value) {
    final BooleanWithGlobalOption convertedValue = value ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
    assert convertedValue != null;
    return convertedValue;
  }

  public static final JSXAttributeValuePresentation DEFAULT_JSX_VALUE = JSXAttributeValuePresentation.BRACES;

  @CommonCodeStyleSettings.WrapConstant
  public int VAR_DECLARATION_WRAP = 1;
  @CommonCodeStyleSettings.WrapConstant
  public int OBJECT_LITERAL_WRAP = 5;
  @CommonCodeStyleSettings.WrapConstant
  public int IMPORTS_WRAP = 5;
  @CommonCodeStyleSettings.WrapConstant
  public int UNION_TYPES_WRAP = 5;

  public boolean SPACES_WITHIN_OBJECT_LITERAL_BRACES = false;
  public boolean SPACES_WITHIN_IMPORTS = false;

  public boolean ALIGN_IMPORTS = false;

  public boolean ALIGN_UNION_TYPES = false;
  public boolean SPACES_WITHIN_UNION_TYPES = true;

  public boolean INDENT_CHAINED_CALLS = true;
  public boolean USE_CHAINED_CALLS_GROUP_INDENTS = false;
  public boolean CHAINED_CALL_DOT_ON_NEW_LINE = true;

  public boolean SPACE_AROUND_ARROW_FUNCTION_OPERATOR = true;
  public boolean SPACE_BEFORE_ASYNC_ARROW_LPAREN = true;

  public boolean SPACES_WITHIN_OBJECT_TYPE_BRACES = true;

  public boolean SPACE_WITHIN_TYPE_ASSERTION = false;

  public int BLANK_LINES_AROUND_FUNCTION = 1;

  public boolean SPACES_WITHIN_INTERPOLATION_EXPRESSIONS = false;

  public boolean SPACE_BEFORE_UNARY_NOT = false;
  public boolean SPACE_AFTER_UNARY_NOT = false;

  public boolean IMPORT_SORT_MEMBERS = true;

  public boolean IMPORT_SORT_MODULE_NAME = false;

  /**
   * Merge and absolute-path preferences start as GLOBAL and follow application settings, while
   * node resolution starts as TRUE and ignores the application setting until someone changes it.
   */
  public BooleanWithGlobalOption IMPORT_MERGE_MEMBERS = BooleanWithGlobalOption.GLOBAL;

  public BooleanWithGlobalOption IMPORT_PREFER_ABSOLUTE_PATH = BooleanWithGlobalOption.GLOBAL;
  public BooleanWithGlobalOption IMPORT_USE_NODE_RESOLUTION = BooleanWithGlobalOption.TRUE;
  public BooleanWithGlobalOption USE_EXPLICIT_JS_EXTENSION = BooleanWithGlobalOption.GLOBAL;

  /**
   * As with the file name styles, only a bundle key is stored and the label is resolved through
   * JSBundle on display.
   */
  public enum PathMappingOption implements PresentableEnumCellRenderer.PresentableEnum {
    ALWAYS("es6.code.style.path.mapping.always"),
    DIFFERENT_PATHS("es6.code.style.path.mapping.different.paths"),
    NEVER("es6.code.style.path.mapping.never");

    @NotNull
    private final String myPresentableTextKey;

    PathMappingOption(@NotNull String presentableTextKey) {
      myPresentableTextKey = presentableTextKey;
    }

    @Override
    public String getPresentableText() {
      return JSBundle.message(myPresentableTextKey);
    }
  }

  public PathMappingOption USE_PATH_MAPPING = PathMappingOption.ALWAYS;

  @CommonCodeStyleSettings.BraceStyleConstant
  public int FUNCTION_EXPRESSION_BRACE_STYLE = 1;

  /**
   * Kept as one comma-separated string; getBlacklistImports turns it into an array of patterns.
   */
  @CommaSeparatedValues
  public String BLACKLIST_IMPORTS = "rxjs/Rx,node_modules/**/*,@angular/material,@angular/material/typings/**";

  /**
   * Uses "JSCodeStyleSettings" as the XML tag for this section.
   */
  protected JSCodeStyleSettings(CodeStyleSettings container) {
    super("JSCodeStyleSettings", container);
  }

  /**
   * Lets dialect subclasses choose their own tag, which readExternal and writeExternal then use
   * through getTagName to find their section.
   */
  protected JSCodeStyleSettings(String tagName, CodeStyleSettings container) {
    super(tagName, container);
  }

  @Override
  public void readExternal(Element parentElement) throws InvalidDataException {
    super.readExternal(parentElement);
    Element sectionElement = parentElement.getChild(getTagName());
    if (sectionElement != null) {
      int version = StringUtil.parseInt(sectionElement.getAttributeValue("version"), -1);
      if (version > 0) myVersion = version;
    }
  }

  @Override
  public void writeExternal(Element parentElement, @NotNull CustomCodeStyleSettings parentSettings) throws WriteExternalException {
    super.writeExternal(parentElement, parentSettings);
    Element element = parentElement.getChild(getTagName());
    if (element != null) {
      element.setAttribute("version", Integer.toString(myVersion));
    }
  }

  @Override
  public JSCodeStyleSettings clone() {
    JSCodeStyleSettings clone = (JSCodeStyleSettings)super.clone();
    clone.myVersion = myVersion;
    return clone;
  }

  @NotNull
  protected Language getLanguage() {
    final JavascriptLanguage language = JavascriptLanguage.INSTANCE;
    assert language != null;
    return language;
  }

  /**
   * Returns a semicolon or nothing, following USE_SEMICOLON_AFTER_STATEMENT in the
   * dialect-specific settings found for the context.
   */
  public static String getSemicolon(@NotNull PsiElement context) {
    return getSettings(context).USE_SEMICOLON_AFTER_STATEMENT ? ";" : "";
  }

  /**
   * For JS elements, the dialect's handler factory chooses the settings class, so a TypeScript
   * element gets TypeScript settings. Any other element falls back to the file-based overload.
   */
  public static JSCodeStyleSettings getSettings(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    if (element instanceof JSElement) {
      Class<? extends JSCodeStyleSettings> codeStyleSettingsClass =
        JSHandlersFactory.forElement(element).getCodeStyleSettingsClass();

      return getCustomSettings(element.getContainingFile(), codeStyleSettingsClass);
    }
    return getSettings(file);
  }

  /**
   * Uses the base class unless the file is a JSFile, in which case the file's own dialect handler
   * decides.
   */
  public static JSCodeStyleSettings getSettings(@NotNull PsiFile file) {
    Class<? extends JSCodeStyleSettings> codeStyleSettingsClass = JSCodeStyleSettings.class;
    if (file instanceof JSFile) {
      codeStyleSettingsClass = JSHandlersFactory.forElement(file).getCodeStyleSettingsClass();
    }
    return getCustomSettings(file, codeStyleSettingsClass);
  }

  /**
   * Looks up the effective code style settings for the file and returns the instance registered
   * for the given class.
   */
  private static JSCodeStyleSettings getCustomSettings(@NotNull PsiFile file, @NotNull Class<? extends JSCodeStyleSettings> codeStyleSettingsClass) {
    return CodeStyle.getSettings(file).getCustomSettings(codeStyleSettingsClass);
  }

  @NotNull
  public static CommonCodeStyleSettings getCommonSettings(@NotNull PsiElement element) {
    Language language = DialectDetector.languageOfElement(element);
    CommonCodeStyleSettings commonSettings = CodeStyle.getSettings(element.getContainingFile()).getCommonSettings(language);
    assert commonSettings != null;
    return commonSettings;
  }

  @NotNull
  public static Class<? extends JSCodeStyleSettings> getSettingsClass(@Nullable Language dialect) {
    Class<? extends JSCodeStyleSettings> codeStyleSettingsClass = JSCodeStyleSettings.class;
    if (dialect != null) {
      if (JavaScriptSupportLoader.ECMA_SCRIPT_L4.is(dialect)) {
        codeStyleSettingsClass = ECMA4CodeStyleSettings.class;
      }
      if (dialect.isKindOf(JavaScriptSupportLoader.TYPESCRIPT)) {
        codeStyleSettingsClass = TypeScriptCodeStyleSettings.class;
      }
    }
    assert codeStyleSettingsClass != null;
    return codeStyleSettingsClass;
  }

  @NotNull
  public static String getQuote(@NotNull PsiElement context) {
    JSCodeStyleSettings settings = getSettings(context);
    final String quote = settings.USE_DOUBLE_QUOTES ? "\"" : "'";
    assert quote != null;
    return quote;
  }

  public static char getQuoteChar(@NotNull PsiElement context) {
    JSCodeStyleSettings settings = getSettings(context);
    return settings.USE_DOUBLE_QUOTES ? '"' : '\'';
  }

  @NotNull
  public static String getLineCommentPrefix(@NotNull PsiElement context) {
    CommonCodeStyleSettings settings = getCommonSettings(context);
    final String prefix = settings.LINE_COMMENT_ADD_SPACE ? " " : "";
    assert prefix != null;
    return prefix;
  }

  /**
   * Always stores an explicit TRUE or FALSE, so once called, the option no longer follows the
   * application-wide merge setting.
   */
  public void setMergeImports(boolean value) {
    IMPORT_MERGE_MEMBERS = value ? BooleanWithGlobalOption.TRUE : BooleanWithGlobalOption.FALSE;
  }

  public static boolean isMergeImports(@NotNull PsiElement context) {
    return getSettings(context).isMergeImports();
  }

  /**
   * GLOBAL defers to the application-wide setting; otherwise the stored value is unboxed, and that
   * is safe here because GLOBAL, the only value that maps to null, was handled first.
   */
  public boolean isMergeImports() {
    final BooleanWithGlobalOption setting = IMPORT_MERGE_MEMBERS;
    if (setting == BooleanWithGlobalOption.GLOBAL) {
      return JSApplicationSettings.getInstance().isMergeImports();
    } else {
      return setting.toBoolean();
    }
  }

  public void setUseAbsolutePath(boolean value) {
    IMPORT_PREFER_ABSOLUTE_PATH = convertToBooleanWithGlobalOption(value);
  }

  /**
   * Same tri-state rule as isMergeImports: GLOBAL reads the application's absolute-path
   * preference, otherwise the stored value.
   */
  public static boolean isUseAbsolutePath(@NotNull PsiElement context) {
    final JSCodeStyleSettings settings = getSettings(context);
    final BooleanWithGlobalOption setting = settings.IMPORT_PREFER_ABSOLUTE_PATH;
    return (setting == BooleanWithGlobalOption.GLOBAL
            ? JSApplicationSettings.getInstance().isUseAbsoluteConfigPath()
            : setting.toBoolean());
  }

  public void setNodeResolution(boolean value) {
    IMPORT_USE_NODE_RESOLUTION = convertToBooleanWithGlobalOption(value);
  }

  /**
   * GLOBAL reads the application's node-modules resolution preference, but the default here is
   * TRUE, so the application value matters only after the field is set to GLOBAL.
   */
  public static boolean isUseNodeResolution(@NotNull PsiElement context) {
    final JSCodeStyleSettings settings = getSettings(context);
    final BooleanWithGlobalOption setting = settings.IMPORT_USE_NODE_RESOLUTION;
    return (setting == BooleanWithGlobalOption.GLOBAL
            ? JSApplicationSettings.getInstance().isUseNodeModulesResolutionImports()
            : setting.toBoolean());
  }

  @NotNull
  public static JSXAttributeValuePresentation getJSXAttributeValue(@NotNull PsiElement context) {
    JSCodeStyleSettings settings = getCustomSettings(context.getContainingFile(), JSCodeStyleSettings.class);
    JSXAttributeValuePresentation presentation = settings.JSX_ATTRIBUTE_VALUE;
    assert presentation != null;
    return presentation;
  }

  /**
   * While GLOBAL, the registry key decides, with false as its default when the key is absent.
   */
  public boolean isUseExplicitJSExtension() {
    if (USE_EXPLICIT_JS_EXTENSION == BooleanWithGlobalOption.GLOBAL) {
      return Registry.is("commonjs.complete.required.filename.with.extension", DEFAULT_USE_EXPLICIT_JS_EXTENSION);
    }
    return USE_EXPLICIT_JS_EXTENSION.toBoolean();
  }

  /**
   * When the requested value equals the current registry value, GLOBAL is stored so the option
   * keeps following later registry changes. Example: with the registry at false, setting false
   * stores GLOBAL and setting true stores TRUE.
   */
  public void setUseExplicitJSExtension(boolean value) {
    if (Registry.is("commonjs.complete.required.filename.with.extension", DEFAULT_USE_EXPLICIT_JS_EXTENSION) == value) {
      USE_EXPLICIT_JS_EXTENSION = BooleanWithGlobalOption.GLOBAL;
    }
    else {
      USE_EXPLICIT_JS_EXTENSION = convertToBooleanWithGlobalOption(value);
    }
  }

  /**
   * A null or empty string yields an empty array. Splitting on commas does not trim, so "a, b"
   * gives "a" and " b"; the default yields four patterns.
   */
  public String[] getBlacklistImports() {
    return StringUtil.isEmpty(BLACKLIST_IMPORTS) ? ArrayUtilRt.EMPTY_STRING_ARRAY : BLACKLIST_IMPORTS.split(",");
  }

  /**
   * Reads the option from the inspection instance in the current profile, whether or not the
   * inspection is enabled, and returns false when the profile has no such inspection.
   */
  public static boolean isPreferExplicitVariableTypes(@NotNull Project project) {
    TypescriptExplicitMemberTypeInspection tool = getInspectionTool(project,
                                                                    "TypescriptExplicitMemberType",
                                                                    TypescriptExplicitMemberTypeInspection.class,
                                                                    null,
                                                                    false);
    return tool != null ? tool.myPreferExplicitLocalVariableTypes : false;
  }

  /**
   * Same lookup as the variable-type preference, but defaults to true when the inspection is
   * absent.
   */
  public static boolean isPreferExplicitFunctionReturnTypes(@NotNull Project project) {
    TypescriptExplicitMemberTypeInspection tool = getInspectionTool(project,
                                                                    "TypescriptExplicitMemberType",
                                                                    TypescriptExplicitMemberTypeInspection.class,
                                                                    null,
                                                                    false);
    return tool != null ? tool.myPreferExplicitReturnTypes : true;
  }

  /**
   * Changes both flags on the profile's inspection instance in place; it does nothing when the
   * profile lacks the inspection.
   */
  public static void setPreferExplicitVariableTypes(@NotNull Project project, boolean explicitVars, boolean explicitReturnTypes) {
    TypescriptExplicitMemberTypeInspection tool =
      getInspectionTool(project,
                        "TypescriptExplicitMemberType",
                        TypescriptExplicitMemberTypeInspection.class,
                        null,
                        false);
    if (tool != null) {
      tool.myPreferExplicitLocalVariableTypes = explicitVars;
      tool.myPreferExplicitReturnTypes = explicitReturnTypes;
    }
  }

  /**
   * True only when the inspection exists in the current profile and is enabled for this element's
   * scope; none of the tool's own options are read.
   */
  public static boolean isLocalDeclarationsAtScopeStart(@NotNull PsiElement element) {
    return getInspectionTool(element.getProject(),
                             JSDeclarationsAtScopeStartInspection.SHORT_NAME,
                             LocalInspectionTool.class,
                             element,
                             true) != null;
  }

  @Nullable
  private static <T> T getInspectionTool(@NotNull Project project, @NotNull String shortName, @NotNull Class<T> toolClass, @Nullable PsiElement context, boolean checkEnabled) {
    final InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(project).getCurrentProfile();
    final LocalInspectionToolWrapper localInspectionToolWrapper = (LocalInspectionToolWrapper)inspectionProfile.getInspectionTool(shortName, project);
    if (localInspectionToolWrapper != null) {
      if (!checkEnabled || inspectionProfile.isToolEnabled(HighlightDisplayKey.find(shortName), context)) {
        return toolClass.cast(localInspectionToolWrapper.getTool());
      }
    }
    return null;
  }
}
