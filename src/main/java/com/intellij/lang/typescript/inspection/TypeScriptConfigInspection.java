/*
 * Inspects files of the TypeScript config file type. Each JSON property is dispatched by name:
 * "paths" needs "baseUrl", "checkJs" needs "allowJs", and the value of "extends" is checked as a
 * file reference. A missing partner is first looked for among the sibling keys of the same object,
 * and then in the config that TypeScriptConfigService parses for the whole file. Only if both
 * lookups fail is the property name flagged. The flag comes with an InsertProperty fix that adds
 * the partner just before the flagged property.
 */
package com.intellij.lang.typescript.inspection;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.inspections.JSFileReferencesInspection;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigFileType;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigInspection extends LocalInspectionTool {
  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("typescript.config.inspection");
  }

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WARNING;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder,
                                        final boolean isOnTheFly,
                                        @NotNull LocalInspectionToolSession session) {
    final PsiFile file = holder.getFile();
    // For any other file type, an empty visitor is returned so that no property is examined.
    if (!(file.getFileType() instanceof TypeScriptConfigFileType)) return new JsonElementVisitor(); // fast path
    @NotNull JsonElementVisitor visitor = new JsonElementVisitor() {
      @Override
      public void visitProperty(@NotNull JsonProperty property) {
        final String name = property.getName();
        if ("paths".equals(name)) {
          validatePathsProperty(property);
        }
        else if ("checkJs".equals(name)) {
          validateCheckJs(property);
        }
        else if ("extends".equals(name)) {
          final JsonValue value = property.getValue();
          if (value != null) {
            // The extends value is checked like a path reference, and its problems go into the
            // same holder.
            JSFileReferencesInspection.checkReferences(value, holder, false, Conditions.alwaysTrue());
          }
        }

        super.visitProperty(property);
      }

      // Reports only when the parsed config says checkJs is on and allowJs is off, and no allowJs
      // key sits beside this property. For example, a lone "checkJs": true is flagged, and the fix
      // inserts "allowJs": true.
      private void validateCheckJs(@NotNull JsonProperty property) {
        if (hasPropertyInParentObject(property, "allowJs")) {
          return;
        }

        TypeScriptConfig config = getConfig(holder, file);
        if (config == null) {
          return;
        }


        // Both flags come from the parsed config rather than from this property's literal value.
        if (!config.checkJs() || config.allowJs()) {
          return;
        }

        reportError(property, JSBundle.message("typescript.config.inspection.checkjs.info"), "allowJs", "true");
      }

      // Reports "paths" when no baseUrl key is a sibling and the parsed config has no raw baseUrl
      // option. The fix inserts "baseUrl": ".", whose value is passed as JSON text with its
      // quotes, unlike the bare true used for allowJs.
      private void validatePathsProperty(@NotNull JsonProperty property) {
        if (hasPropertyInParentObject(property, "baseUrl")) {
          return;
        }

        TypeScriptConfig config = getConfig(holder, file);
        if (config == null) {
          return;
        }

        if (config.getRawCompilerOption("baseUrl") != null) {
          return;
        }

        reportError(property, JSBundle.message("typescript.config.inspection.path.mapping.info"), "baseUrl", "\".\"");
      }

      // Highlights only the property's name. registerProblem takes a range relative to the
      // element, so the absolute range is shifted to start at zero; for example, a name at offsets
      // 120..127 becomes 0..7.
      private void reportError(@NotNull JsonProperty jsonProperty, @NotNull String text, String property, String value) {
        JsonValue element = jsonProperty.getNameElement();
        TextRange range = element.getTextRange();
        holder.registerProblem(element,
                               range.shiftLeft(range.getStartOffset()),
                               text,
                               new InsertProperty(property, value));
      }
    };
    return visitor;
  }

  @Nullable
  private static TypeScriptConfig getConfig(@NotNull ProblemsHolder holder, @NotNull PsiFile file) {
    // A null result from parseConfigFile makes both validators return without reporting.
    TypeScriptConfigService configService = TypeScriptConfigService.Provider.get(holder.getProject());
    return configService.parseConfigFile(file.getVirtualFile());
  }

  /**
   * Returns true when the parent is not a JsonObject, so a property in any other position counts
   * as satisfied and nothing is reported. Any enclosing object is searched, not only
   * compilerOptions.
   */
  private static boolean hasPropertyInParentObject(@NotNull JsonProperty o, @NotNull String propertyName) {
    final PsiElement parent = o.getParent();
    if (!(parent instanceof JsonObject)) {
      return true;
    }
    JsonObject compilerOptions = (JsonObject) parent;
    return compilerOptions.findProperty(propertyName) != null;
  }

  /**
   * Fix that inserts the property myName with myValue, given as raw JSON value text, into the
   * flagged property's object.
   */
  private static class InsertProperty implements LocalQuickFix {

    private final String myName;
    private final String myValue;

    InsertProperty(@NotNull String name, @NotNull String value) {
      myName = name;
      myValue = value;
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return "Add required property";
    }

    @Nls
    @NotNull
    @Override
    public String getName() {
      return JSBundle.message("typescript.config.inspection.fix.pattern", myName);
    }

    @Override
    public void applyFix(@NotNull final Project project, @NotNull ProblemDescriptor descriptor) {
      // The descriptor element is the name element passed by reportError, so its parent should be
      // the JsonProperty and the grandparent the enclosing object. Any other shape leaves the file
      // unchanged.
      PsiElement element = descriptor.getPsiElement();
      if (element == null) {
        return;
      }
      PsiElement parent = element.getParent();
      if (!(parent instanceof JsonProperty)) {
        return;
      }

      PsiElement jsonObject = parent.getParent();
      if (!(jsonObject instanceof JsonObject)) {
        return;
      }

      // PSI edits run inside a write action.
      WriteAction.run(() -> {
        JsonProperty property = TypeScriptConfigUtil.createJsonProperty(project, myName, myValue, true);

        // The generated property is expected to have a following sibling, which is copied as the
        // separator.
        final PsiElement comma = property.getNextSibling();
        assert comma != null;

        // The new property goes before the flagged one, followed by the separator. For example,
        // {"paths": {...}} becomes {"baseUrl": ".", "paths": {...}}, so no separator is needed
        // after the last entry.
        final PsiElement newElement = jsonObject.addBefore(property.copy(), parent);
        jsonObject.addAfter(comma.copy(), newElement);
      });
    }
  }
}
