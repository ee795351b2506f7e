/*
 * Flags JavaScript or TypeScript `==` and `!=` comparisons and offers a quick fix that swaps the
 * operator for `===` or `!==`. The visitor first filters by operator and dialect, then
 * `needToHighlight` applies the configured severity, falling back to the constructor's default
 * when `mySeverity` is null. The options panel and `readSettings` both write `mySeverity`, and the
 * nested TypeScript subclass reuses all of this with its own default and dialect test.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.ixretro.inspectjs.JSGroupNames;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEqualityComparisonWithCoercionInspection extends JSInspection {

  /**
   * Each constant carries a localized label for the options combo box and a fixed name that
   * `toString` returns for serialization.
   */
  public enum Severity {
    Always(JSBundle.message("javascript.equality.comparison.with.coercion.option.always"), "Always"),
    AlwaysExceptNull(JSBundle.message("javascript.equality.comparison.with.coercion.option.always.except.null"), "AlwaysExceptNull"),
    OnlySuspicious(JSBundle.message("javascript.equality.comparison.with.coercion.option.only.suspicious"), "OnlySuspicious");

    private final String myPresentableText;
    private final String mySerializedName;

    Severity(String presentableText, String serialized) {
      myPresentableText = presentableText;
      this.mySerializedName = serialized;
    }

    @NotNull
    String getPresentableText() {
      return myPresentableText;
    }

    @Override
    public String toString() {
      return mySerializedName;
    }
  }

  // Maps option values stored by older settings formats to the current severities
  private static final Map<String, Severity> LEGACY_SERIALIZED_VALUES = ContainerUtil.<String, Severity>immutableMapBuilder()
    .put("All", Severity.Always)
    .put("All except when comparing with null", Severity.AlwaysExceptNull)
    .put("All except when comparing with null or typeof", Severity.AlwaysExceptNull)
    .put("Only suspicious expressions", Severity.OnlySuspicious)
    .build();

  /**
   * Null means "not configured", in which case `needToHighlight` and the options panel use
   * `myDefaultSeverity` instead.
   */
  @Nullable
  public Severity mySeverity;
  @NotNull
  private final Severity myDefaultSeverity;

  /**
   * Decides which dialects are inspected; the visitor skips an expression whose dialect this
   * rejects or whose dialect cannot be detected.
   */
  private final Condition<? super DialectOptionHolder> myAcceptsDialect;

  public JSEqualityComparisonWithCoercionInspection(@NotNull Severity defaultSeverity, Condition<? super DialectOptionHolder> acceptsDialect) {
    mySeverity = defaultSeverity;
    myDefaultSeverity = defaultSeverity;
    myAcceptsDialect = acceptsDialect;
  }

  /**
   * The plain JavaScript variant reports every loose comparison except those against null or a
   * typeof string check.
   */
  public JSEqualityComparisonWithCoercionInspection() {
    this(Severity.AlwaysExceptNull, dialect -> dialect.isJavaScript());
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSBinaryExpression(@NotNull JSBinaryExpression expression) {
        super.visitJSBinaryExpression(expression);

        final IElementType signTokenType = expression.getOperationSign();
        final DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(expression);

        // Only the two loose operators are considered; strict `===`/`!==` and all other binary
        // operators return early.
        if (!(JSTokenTypes.EQEQ.equals(signTokenType) || JSTokenTypes.NE.equals(signTokenType)) ||
            dialectOptionHolder == null ||
            !myAcceptsDialect.value(dialectOptionHolder)) {
          return;
        }

        if (needToHighlight(expression)) {
          // The replacement token and its text must match, because the fix builds a leaf from
          // both.
          IElementType newSign = signTokenType == JSTokenTypes.EQEQ ? JSTokenTypes.EQEQEQ : JSTokenTypes.NEQEQ;
          String newSignText = signTokenType == JSTokenTypes.EQEQ ? "===" : "!==";

          holder.registerProblem(
            expression,
            JSBundle.message("javascript.equality.comparison.with.coercion.error.string"),
            new MyQuickfix(newSign, newSignText)
          );
        }
      }
    };
  }

  /**
   * Parentheses around the operands are removed first, so `(null) == x` is treated like `null ==
   * x`.
   */
  private boolean needToHighlight(@NotNull JSBinaryExpression expression) {
    JSExpression lhs = JSUtils.unparenthesize(expression.getLOperand());
    JSExpression rhs = JSUtils.unparenthesize(expression.getROperand());

    // A typeof check such as `typeof x == "string"` compares two strings, so it is exempt under
    // every severity, including Always.
    if (isTypeOfAndStringLiteral(lhs, rhs) || isTypeOfAndStringLiteral(rhs, lhs)) return false;

    // A null setting, for example after reading an unknown stored value, resolves to the
    // inspection's default.
    Severity severity = ObjectUtils.coalesce(mySeverity, myDefaultSeverity);
    switch (severity) {
      case Always:
        return true;
      case AlwaysExceptNull:
        // For `a == null`, isNull(rhs) is true, so nothing is reported; `a == b` is reported.
        return !isTypeOfAndStringLiteral(lhs, rhs) && !isTypeOfAndStringLiteral(rhs, lhs) && !isNull(lhs) && !isNull(rhs);
      case OnlySuspicious:
        // For `x == 0`, the right operand's text is "0", so this returns true; for `x == 1`,
        // neither operand matches and nothing is reported.
        return mayCauseCoercion(rhs) || mayCauseCoercion(lhs);
    }

    // Reached only if a Severity constant is added without a case above.
    throw new AssertionError(String.format("%s was out of range of expected values", severity));
  }

  /**
   * Order-sensitive: checks only typeof on the left and a string literal on the right, so callers
   * test both orders.
   */
  private static boolean isTypeOfAndStringLiteral(@Nullable JSExpression lExpression, @Nullable JSExpression rExpression) {
    if (lExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)lExpression).getOperationSign();

      return sign == JSTokenTypes.TYPEOF_KEYWORD &&
             rExpression instanceof JSLiteralExpression && ((JSLiteralExpression)rExpression).isStringLiteral();
    }
    return false;
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    JPanel panel = new JPanel(new VerticalFlowLayout(0, 0, 5, true, false));
    ComboBox<Severity> severityCombobox = new ComboBox<>(Severity.values());
    severityCombobox.setRenderer(SimpleListCellRenderer.create("", Severity::getPresentableText));
    // Shows the effective severity even when none has been stored yet.
    severityCombobox.setSelectedItem(mySeverity != null ? mySeverity : myDefaultSeverity);

    // Each selection writes straight into the inspection's field, so the change takes effect on
    // the next inspection pass.
    severityCombobox.addActionListener(e -> mySeverity = (Severity)severityCombobox.getSelectedItem());

    JLabel label = new JLabel(JSBundle.message("javascript.equality.comparison.with.coercion.options.label"));
    panel.add(label, BorderLayout.WEST);
    panel.add(severityCombobox, BorderLayout.WEST);

    return panel;
  }

  @Override
  public void readSettings(@NotNull Element node) {
    super.readSettings(node);

    // Runs after the default deserialization; it only fills `mySeverity` when that left it null
    // and the stored value is non-empty.
    for (Element option : (java.util.List<Element>)node.getChildren("option")) {
      if (StringUtil.equals(option.getAttributeValue("name"), "mySeverity")) {
        String value = option.getAttributeValue("value");

        if (mySeverity == null && StringUtil.isNotEmpty(value)) {
          // A value not in the map yields null here, which later falls back to the default
          // severity.
          mySeverity = LEGACY_SERIALIZED_VALUES.get(value);
        }
      }
    }
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return JSBundle.message("javascript.equality.comparison.with.coercion.display.name");
  }

  @Override
  @NotNull
  public String getGroupDisplayName() {
    return JSGroupNames.BUGS_GROUP_NAME;
  }

  /**
   * Matches by source text, so only the literal `null` counts, not `undefined` or an expression
   * that evaluates to null.
   */
  private static boolean isNull(@Nullable JSExpression expression) {
    return expression instanceof JSLiteralExpression && "null".equals(expression.getText());
  }

  /**
   * Non-literals never count; a literal counts if it is null or its exact text is one of the
   * listed forms.
   */
  private static boolean mayCauseCoercion(@Nullable JSExpression expression) {
    if (!(expression instanceof JSLiteralExpression)) return false;

    if ((isNull(expression))) return true;

    String text = expression.getText();

    // Compared as raw text, so `0` and `0.0` match but `0.00` or `1` do not, and of string
    // literals only the single-quoted empty one matches.
    return "0".equals(text) ||
           "0x0".equals(text) ||
           "0X0".equals(text) ||
           "0.0".equals(text) ||
           "0L".equals(text) ||
           "0l".equals(text) ||
           "true".equals(text) ||
           "false".equals(text) ||
           "undefined".equals(text) ||
           "''".equals(text);
  }

  /**
   * TypeScript variant: reports only comparisons against the literals recognized by
   * mayCauseCoercion, and only in files whose dialect is TypeScript.
   */
  public static class TSInspection extends JSEqualityComparisonWithCoercionInspection {
    public TSInspection() {
      super(JSEqualityComparisonWithCoercionInspection.Severity.OnlySuspicious, dialectOptionHolder -> dialectOptionHolder.isTypeScript);
    }

    @NotNull
    @Override
    public String getShortName() {
      // A separate short name keeps its settings and suppressions apart from the JavaScript
      // inspection's.
      return "JSEqualityComparisonWithCoercion.TS";
    }
  }

  /**
   * Holds the strict token type and text chosen by the visitor for this particular expression.
   */
  private static class MyQuickfix implements LocalQuickFix {
    private final IElementType signType;
    private final String signString;

    MyQuickfix(IElementType signType, String signString) {
      this.signType = signType;
      this.signString = signString;
    }

    @NotNull
    @Override
    public String getName() {
      // The fix's display name includes the replacement operator, such as `===`.
      return JSBundle.message("javascript.equality.comparison.with.coercion.fix", signString);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return JSBundle.message("javascript.equality.comparison.with.coercion.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The problem was registered on the whole binary expression, so the operator node is looked
      // up inside it.
      final ASTNode expressionNode = descriptor.getPsiElement().getNode();
      final ASTNode operatorNode = JSBinaryExpressionImpl.getOperationSignNode(expressionNode);
      final LeafElement newChild = ASTFactory.leaf(signType, signString);

      // Marking the new leaf as generated lets the formatter adjust whitespace around it after the
      // replacement.
      CodeEditUtil.setNodeGenerated(newChild, true);
      // Only the operator token is swapped; both operands remain the same nodes.
      expressionNode.replaceChild(operatorNode, newChild);
    }
  }
}
