/*
 * Builds quick-navigate (hover) text for TypeScript elements, preferring the display string
 * returned by the TypeScript language service. It falls back to the JavaScript builder whenever
 * the service is unavailable, returns nothing in time, or the element is a this expression or this
 * type. The service string is split into a parenthesized kind, a declaration keyword, a qualified
 * name, the remaining signature and an overload note. These pieces are then rendered as
 * highlighted HTML through the base builder's helpers. The class also narrows inherited behaviour,
 * for example by omitting const initializers and extends clauses for type aliases.
 */
package com.intellij.lang.typescript.documentation;

import com.google.gson.Gson;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.documentation.JSQuickNavigateBuilder;
import com.intellij.lang.javascript.documentation.JavaScriptQuickNavigateBuilder;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptLanguageServiceUtil;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.QuickInfoCommand;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptFileLocationRequestArgs;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptQuickInfoResponse;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptQuickNavigateBuilder extends JavaScriptQuickNavigateBuilder {
  /**
   * Upper bound on how long the hover waits for the language service before using PSI-based text.
   */
  public static final int TIMEOUT_MILLIS = 300;

  /**
   * Leading words treated as declaration keywords in service display strings, such as "const" in
   * "const x: number".
   */
  private static final Set<String> KEYWORDS = ContainerUtil.immutableSet(
    "var", "let", "const", "class", "enum", "module", "namespace", "export", "private", "public", "protected", "type", "interface", "static", "readonly",
    "async");

  @Override
  @Nullable
  protected String getQuickNavigateInfoForNavigationElement(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    // Hovers over this or this types are always built from PSI and are never sent to the service.
    if (isWhitelisted(originalElement)) {
      return super.getQuickNavigateInfoForNavigationElement(element, originalElement);
    }

    final Future<String> future = requestServiceQuickInfo(element, originalElement);
    final String serviceResult = JSLanguageServiceUtil.awaitFuture(future, TIMEOUT_MILLIS);
    // Null or empty service output means no usable answer, so PSI-based text is used instead.
    if (!StringUtil.isEmpty(serviceResult)) {
      return parseServiceText(element, serviceResult);
    }

    return super.getQuickNavigateInfoForNavigationElement(element, originalElement);
  }

  /**
   * Result is HTML; any text that cannot be split into a name and the rest is returned XML-escaped
   * and unformatted.
   */
  private static String parseServiceText(@NotNull PsiElement element, @NotNull String originalText) {
    try {
      String processText = originalText;
      String kind = "";

      // A leading parenthesized kind such as "(property) " is peeled off together with its
      // trailing space and later prefixed back onto the result.
      if (processText.startsWith("(")) {//(property)
        int close = processText.indexOf(") ");
        if (close > 0) {
          kind = processText.substring(0, close + 2);
          processText = processText.substring(close + 2);
        }
      }

      int space = processText.indexOf(" ");
      int lastKeywordStartOffset = 0;
      // Walks space-separated words while they are keywords; for "const x: number" this stops with
      // lastKeywordStartOffset at 5.
      while (space >= 0 && KEYWORDS.contains(processText.substring(lastKeywordStartOffset, space))) {
        lastKeywordStartOffset = space;
        space = processText.indexOf(" ", lastKeywordStartOffset);
      }

      String keywords = "";
      // Continuing the example, keywords becomes "const " and processText becomes "x: number".
      if (lastKeywordStartOffset > 0) {
        keywords = processText.substring(0, lastKeywordStartOffset + 1);
        processText = processText.substring(lastKeywordStartOffset + 1);
      }

      if (processText.isEmpty()) {
        return StringUtil.escapeXmlEntities(originalText);
      }

      int qNameIndex = 0;
      // Collects a dotted identifier, so "Foo.bar: number" gives qName "Foo.bar" and restPart ":
      // number"; text starting with a non-identifier character yields index 0.
      if (Character.isJavaIdentifierStart(processText.charAt(0))) {
        qNameIndex++;
        while (processText.length() > qNameIndex
               && (Character.isJavaIdentifierPart(processText.charAt(qNameIndex)) || '.' == processText.charAt(qNameIndex))) {
          qNameIndex++;
        }
      }

      if (qNameIndex == 0) {
        return StringUtil.escapeXmlEntities(originalText);
      }

      String restPart = processText.substring(qNameIndex);
      String postfix = "";
      // For "foo(a: string): void (+1 overload)", postfix becomes "(+1 overload)" and is appended
      // after the highlighted part; an index of 0 is left unsplit.
      int indexOfOverloads = restPart.indexOf("(+");
      //hack for showing overloads
      if (indexOfOverloads > 0) {
        postfix = restPart.substring(indexOfOverloads);
        restPart = restPart.substring(0, indexOfOverloads);
      }

      String qName = processText.substring(0, qNameIndex);

      // A keyword of at least one character plus its space selects keyword rendering; otherwise
      // the parsed kind decides the layout.
      if (keywords.length() > 1) {
        return kind + getQuickNavigateByKeyword(element, restPart, keywords, qName) + postfix;
      }
      else {
        return kind + getQuickNavigateByKind(element, restPart, qName, kind) + postfix;
      }
    }
    catch (RuntimeException e) {
      // Control-flow exceptions such as cancellation must propagate; other failures are logged and
      // the raw text is shown escaped.
      if (e instanceof ControlFlowException) {
        throw e;
      }
      Logger.getInstance(TypeScriptQuickNavigateBuilder.class).error("Cannot parse service text: " + originalText, e);

      return StringUtil.escapeXmlEntities(originalText);
    }
  }

  private static String getQuickNavigateByKind(@NotNull PsiElement element, @NotNull String restPart, @NotNull String qName, @NotNull String kind) {
    // Function and method kinds get signature rendering; every other kind, including unrecognized
    // ones, is rendered as a variable or field.
    JSQuickNavigateBuilder.ObjectKind objectKind = toObjectKind(kind);

    switch (objectKind) {
      case FUNCTION:
      case METHOD:
        return buildHtmlForFunction(element, "", qName, false, restPart);
      default:
        return buildHtmlForVariableOrField(element, "", qName, false, restPart);
    }
  }

  private static JSQuickNavigateBuilder.ObjectKind toObjectKind(@NotNull String kind) {
    for (JSQuickNavigateBuilder.ObjectKind value : JSQuickNavigateBuilder.ObjectKind.values()) {
      // The kind must equal the prefix text exactly, including the trailing space kept by the
      // parser.
      if (value.toPrefix().equals(kind)) {
        return value;
      }
    }

    // Unmatched or empty kinds default to a simple declaration.
    return JSQuickNavigateBuilder.ObjectKind.SIMPLE_DECLARATION;
  }

  @NotNull
  private static String getQuickNavigateByKeyword(@NotNull PsiElement element, @NotNull String restPart, @NotNull String keywords, @NotNull String qName) {
    // The name is replaced by a placeholder whose range is passed for highlighting: "const " plus
    // "$$Name$$" gives the range 6 to 14.
    String finalText = keywords + "$$Name$$" + restPart;
    TextRange nameRange = new TextRange(keywords.length(), keywords.length() + "$$Name$$".length());

    return getQuickNavigateHtmlHighlighting(element, qName, "", finalText, nameRange);
  }

  private static boolean isWhitelisted(@NotNull PsiElement originalElement) {
    return originalElement instanceof JSThisExpression
           || originalElement instanceof TypeScriptThisType;
  }

  @Nullable
  private static Future<String> requestServiceQuickInfo(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    // Outside unit tests the service is never queried from the event dispatch thread, so the hover
    // does not block the UI while waiting.
    if (ApplicationManager.getApplication().isDispatchThread() && !ApplicationManager.getApplication().isUnitTestMode()) {
      return null;
    }

    TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(element.getProject());
    // Both the service itself and its quick-navigate option must be enabled in the project's
    // compiler settings.
    if (!settings.useService() || !settings.isUseServiceQuickNavigate()) {
      return null;
    }

    if (!DialectDetector.isTypeScript(originalElement)) {
      return null;
    }

    VirtualFile file = PsiUtilCore.getVirtualFile(originalElement);
    if (file == null) {
      return null;
    }

    final TypeScriptCompilerService service = TypeScriptCompilerService.getServiceForFile(element.getProject(), file);
    // A service that exists but has not been created yet cannot answer, so no request is sent.
    if (service == null || !service.isServiceCreated()) {
      return null;
    }

    // The request must point at the name itself, so declarations and references are narrowed to
    // their identifier when one exists.
    if (originalElement instanceof PsiNameIdentifierOwner) {
      final PsiElement identifier = ((PsiNameIdentifierOwner)originalElement).getNameIdentifier();
      originalElement = ObjectUtils.coalesce(identifier, originalElement);
    }
    else if (originalElement instanceof JSReferenceExpression) {
      originalElement = ObjectUtils.coalesce(((JSReferenceExpression)originalElement).getReferenceNameElement(), originalElement);
    }

    TextRange range = originalElement.getTextRange();
    int offset = range.getStartOffset();

    TypeScriptFileLocationRequestArgs location = new TypeScriptFileLocationRequestArgs();

    Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(originalElement.getContainingFile());
    if (document == null) {
      return null;
    }
    // The PSI start offset is converted to the file position format the service protocol expects,
    // using the file's document.
    TypeScriptLanguageServiceUtil.fillFilePosition(location, file, document, offset);

    QuickInfoCommand command = new QuickInfoCommand(location);

    return service.sendCommand(command, (serviceObject, answer) -> {
      final Gson gson = JSLanguageServiceUtil.getGson(service);
      TypeScriptQuickInfoResponse response =
        TypeScriptLanguageServiceUtil.deserialize(gson, answer, TypeScriptQuickInfoResponse.class);

      // Only the display string of the response is used; a response that cannot be deserialized
      // gives null, which leads to PSI fallback.
      return response == null ? null : response.displayString;
    });
  }

  @Override
  protected void appendVariableInitializer(@NotNull JSVariable variable, @NotNull StringBuilder result) {
    // Initializers of TypeScript const variables are never shown in the hover.
    if (variable instanceof TypeScriptVariable && variable.isConst()) {
      return;
    }

    String text = variable.getLiteralOrReferenceInitializerText();
    // Other variables show an initializer only when it is a literal or a reference.
    if (text != null) {
      super.appendVariableInitializer(variable, result);
    }
  }

  @Override
  protected void appendClassExtendsAndImplements(@NotNull JSClass jsClass,
                                                 PsiElement originalElement,
                                                 @NotNull String packageNameOrEmptyString,
                                                 @NotNull StringBuilder result) {
    // Type aliases have no extends or implements clause to display.
    if (jsClass instanceof TypeScriptTypeAlias) {
      return;
    }
    super.appendClassExtendsAndImplements(jsClass, originalElement, packageNameOrEmptyString, result);
  }

  @Override
  protected JSType getVariableOrFieldType(@NotNull JSTypeDeclarationOwner variable) {
    // Variable and field types come from the same lookup used for the show-type-info action.
    return JSShowTypeInfoAction.getTypeForDocumentation(variable);
  }
}
