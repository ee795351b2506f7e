package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.modules.ES6ImportAction;
import com.intellij.lang.javascript.modules.ES6ModulesSuggester;
import com.intellij.lang.javascript.modules.JSSimpleModuleReferenceInfo;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveProcessorBase;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.imports.JSXNamespaceProvider;
import com.intellij.lang.typescript.intentions.TypeScriptAddImportStatementFix;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.ui.CheckBox;
import com.intellij.util.ui.FormBuilder;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXNamespaceValidationInspection extends JSInspection implements JSXNamespaceProvider {

  /**
   * Set on the inspection session by the first report, so every later JSX literal in that session
   * is skipped.
   */
  private static final Key<Boolean> VALIDATED_FLAG = Key.create("JSX.Inspection.Namespace.Validation");
  private static final Pattern JSX_PRAGMA = Pattern.compile("^@jsx\\s+(\\S+)\\s*.*");

  /**
   * Handed to every quick fix built in getFixes and bound to the checkbox in the options panel.
   */
  @SuppressWarnings("WeakerAccess")
  public boolean importPopup = false;

  @SuppressWarnings("WeakerAccess")
  public String requiredNamespace = "React";

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      @Override
      public void visitJSLiteralExpression(JSLiteralExpression node) {
        if (!(node.getContainingFile() instanceof JSFile)) return;
        if (!DialectDetector.isJSX(node)) return;
        if (!(node instanceof JSXmlLiteralExpression)) return;
        // At most one problem is registered per session, because this flag is set before any
        // report.
        if (Boolean.TRUE.equals(session.getUserData(VALIDATED_FLAG))) return;

        final String namespace = getNamespace(node);
        if (StringUtil.isEmpty(namespace)) return;
        // Declarations are searched from the nearest enclosing execution scope; a literal outside
        // one is not checked.
        JSExecutionScope scope = PsiTreeUtil.getParentOfType(node, JSExecutionScope.class);
        if (scope == null) return;

        final Ref<Boolean> hasElement = Ref.create(false);
        JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, new JSResolveProcessorBase(namespace) {
          @Override
          public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
            hasElement.set(true);
            // Returning false stops the search, because one declaration of the name is enough to
            // pass.
            return false;
          }
        }, true);

        if (hasElement.get()) return;

        registerProblem(holder, session, node, namespace);
      }
    };

    return visitor;
  }

  @Override
  @Nullable
  public String getNamespace(@NotNull PsiElement context) {
    String pragma = getJSXPragma(context.getContainingFile());
    if (pragma != null) return pragma;

    if (DialectDetector.isTypeScript(context)) {
      final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(context.getContainingFile());
      // A TypeScript file without a config goes straight to the fallback and never reads
      // reactNamespace.
      if (config == null) return requiredNamespace;

      final String factory = config.jsxFactory();
      if (factory != null) {
        int qualifierSeparator = factory.indexOf(".");
        // Keeps only the part before the first dot, so "React.createElement" gives "React" and "h"
        // stays "h"; a leading dot (index 0) keeps the whole string.
        return qualifierSeparator > 0? factory.substring(0, qualifierSeparator) : factory;
      }

      // Read only when jsxFactory is absent.
      String namespace = config.getRawCompilerOption("reactNamespace");
      if (!StringUtil.isEmpty(namespace)) return namespace;
    }
    return requiredNamespace;
  }

  @Nullable
  private static String getJSXPragma(@NotNull final PsiFile file) {
    // The result is cached per file with the file as dependency, so it is recomputed after the
    // file changes.
    return CachedValuesManager.getCachedValue(file, () -> {
      final PsiComment comment = JSPsiImplUtils.findTopLevelComment(file, element -> element.getText().contains("@jsx "));
      if (comment == null) {
        return CachedValueProvider.Result.create(null, file);
      }
      else {
        final String text = StringUtil.trim(JSDocumentationUtils.unwrapCommentDelimiters(comment.getText()));
        final Matcher matcher = JSX_PRAGMA.matcher(text);
        if (matcher.matches()) {
          final String namespace = matcher.group(1);
          return StringUtil.isEmpty(namespace) ? CachedValueProvider.Result.create(null, file) : CachedValueProvider.Result.create(namespace, file);
        }
        else {
          return CachedValueProvider.Result.create(null, file);
        }
      }
    });
  }

  private void registerProblem(@NotNull ProblemsHolder holder, @NotNull LocalInspectionToolSession session, @NotNull JSLiteralExpression context, @NotNull String namespace) {
    // The flag is set even when the literal has no reference and nothing is reported.
    session.putUserData(VALIDATED_FLAG, true);
    final PsiReference reference = context.getReference();
    if (reference == null) return;

    final List<LocalQuickFix> fixes = getFixes(context, namespace);

    holder.registerProblemForReference(reference, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                       JSBundle.message("jsx.missing.namespace.inspection.text", namespace),
                                       fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  private List<LocalQuickFix> getFixes(@NotNull JSLiteralExpression context, @NotNull String namespace) {
    ArrayList<LocalQuickFix> result = new ArrayList<>();
    if (DialectDetector.isTypeScript(context)) {
      // The TypeScript fix is anchored on the tag-name token; without that token no fix is
      // offered.
      final ASTNode nameTerminalNode = context.getNode().findChildByType(JSTokenTypes.XML_TAG_NAME);
      if (nameTerminalNode != null) {
        // Accepts every context and keeps every candidate unchanged.
        ES6ImportAction.ImportElementFilter filter = new ES6ImportAction.ImportElementFilter() {
          @Override
          public boolean isValidContext(@NotNull PsiElement context) {
            return true;
          }

          @NotNull
          @Override
          public List<JSElement> filterByContext(@NotNull PsiElement context, @NotNull List<JSElement> result) {
            return result;
          }
        };
        result.add(new TypeScriptAddImportStatementFix(namespace, nameTerminalNode.getPsi(), importPopup, filter) {
          @NotNull
          @Nls
          @Override
          public String getText() {
            // Quotes the namespace inside the fix label.
            return JSBundle.message("tsx.missing.name.quick.fix.name", "'" + namespace + "'");
          }
        });
      }
    } else {
      JSSimpleModuleReferenceInfo info = new JSSimpleModuleReferenceInfo(namespace, importPopup);
      ES6ModulesSuggester suggester = new ES6ModulesSuggester(info, context);
      // No resolve results are passed in, and fixes under every key of the map are collected.
      MultiMap<PsiElement, LocalQuickFix> fixes = suggester.findFixes(ResolveResult.EMPTY_ARRAY);
      result.addAll(fixes.values());
    }
    return result;
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    final JBTextField namespace = new JBTextField(requiredNamespace);
    namespace.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        // Written on every edit without validation, so it takes effect on the next inspection run.
        requiredNamespace = namespace.getText();
      }
    });

    // Bound to this inspection's importPopup field by its name.
    CheckBox importPopup = new CheckBox("", this, "importPopup");

    FormBuilder builder = FormBuilder.createFormBuilder();
    builder.addLabeledComponent("Import popup:", importPopup);
    builder.addLabeledComponent("Namespace:", namespace);

    // The form sits at the top of a BorderLayout, so it keeps its preferred height instead of
    // stretching.
    final JPanel box = new JPanel(new BorderLayout());
    box.add(builder.getPanel(), BorderLayout.NORTH);
    return box;
  }
}
