/*
 * Converts a JavaScript constructor function, and optionally related functions in its inheritance
 * tree, into class declarations. findUsages collects usages from a root ClassInheritanceNode.
 * preprocessUsages processes that tree, picks the nodes to convert, filters the usages and gathers
 * conflicts in a fixed display order. performRefactoring converts each selected node, inserts its
 * class and reformats it, and execute then shows the usages that could not be converted.
 * mySelectedNodes is set in preprocessUsages and read by the descriptor, preview and refactoring
 * steps after it.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.find.findUsages.PsiElement2UsageTargetAdapter;
import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageView;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewPresentation;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.ui.StartupUiUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConvertToClassProcessor extends BaseRefactoringProcessor {

  public static final String DEFINE_PROPERTY = "defineProperty";
  public static final String DEFINE_PROPERTIES = "defineProperties";
  public static final String CREATE = "create";
  public static final String SET_PROTOTYPE = "setPrototypeOf";

  /**
   * The four Object method names that this refactoring treats as reflective property or prototype
   * calls.
   */
  public static final Set<String> OBJECT_METHODS = ContainerUtil.set(DEFINE_PROPERTIES, DEFINE_PROPERTY, CREATE, SET_PROTOTYPE);

  /**
   * Node for the function the refactoring was started on; selection reads its parent and
   * descendants.
   */
  private final ClassInheritanceNode myRoot;
  /**
   * Nodes chosen for conversion; null until selectNodes runs, and sorted by qualified name outside
   * unit-test mode.
   */
  private ClassInheritanceNode[] mySelectedNodes;
  /**
   * Set only by generateTheWholeTree; in unit-test mode a false value limits conversion to the
   * root alone.
   */
  private boolean myGenerateTheWholeTree;
  /**
   * Gives each conflict element its position in the combined show order, so the conflicts dialog
   * can sort descriptions; filled only outside unit-test mode.
   */
  private final Map<PsiElement, Integer> myConflictsOrder;
  /**
   * Usages the convertors could not handle, minus those whose element is null or is a replacement;
   * null until performRefactoring runs.
   */
  private List<UsageInfo> myNotConvertedUsages;
  /**
   * One inserted class element per selected node, used for reformatting and as the targets of the
   * result view.
   */
  private List<PsiElement> myReplaced;

  public JSConvertToClassProcessor(@NotNull Project project, @Nullable Runnable prepareSuccessfulCallback, @NotNull JSFunction function) {
    super(project, prepareSuccessfulCallback);
    myRoot = new ClassInheritanceNode(function);
    myConflictsOrder = new HashMap<>();
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    return new JSConvertToClassUsageViewDescriptor(mySelectedNodes);
  }

  @NotNull
  @Override
  protected UsageInfo[] findUsages() {
    // Usages are gathered from the root node across the refactoring scope and returned as that
    // node's infos.
    myRoot.findUsages(myRefactoringScope);
    return myRoot.getInfos();
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    MultiMap<PsiElement, String> conflicts = new MultiMap<>();

    // The tree is processed before selectNodes and filterUsages read each node's parent,
    // descendants, conflicts and data processor.
    myRoot.process(myRefactoringScope, null, true, new HashSet<>());

    // A false result from selection cancels the refactoring before any conflicts are shown.
    if (!selectNodes(refUsages)) {
      return false;
    }

    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      // Sorting by qualified name fixes the order in which nodes contribute conflicts, so the
      // dialog order does not depend on the tree traversal.
      Arrays.sort(mySelectedNodes, Comparator.comparing(node -> node.getFunction().getQualifiedName()));

      for (ClassInheritanceNode node : mySelectedNodes) {
        conflicts.putAllValues(node.getConflicts());
        for (PsiElement element : node.getConflictShowOrder()) {
          // Each element gets the map's current size as its index; for example, a first node with
          // two elements yields 0 and 1, and the next node's first element yields 2.
          myConflictsOrder.put(element, myConflictsOrder.size());
        }
      }
    }

    return showConflicts(conflicts, refUsages.get());
  }

  @Override
  @NotNull
  protected ConflictsDialog createConflictsDialog(@NotNull MultiMap<PsiElement, String> conflicts, @Nullable UsageInfo[] usagesIn) {
    // Passing a null usage array gives the dialog no continue action. Otherwise continuing runs
    // execute with those usages.
    return new ConflictsDialog(myProject, conflicts, usagesIn == null ? null : () -> execute(usagesIn), false, true) {
      @Override
      protected void init() {
        // Builds a reverse map from description text to element; if two elements share the same
        // text, the later entry wins.
        Map<String, PsiElement> map = new HashMap<>();
        for (Map.Entry<PsiElement, Collection<String>> entry : myElementConflictDescription.entrySet()) {
          for (String s : entry.getValue()) {
            map.put(s, entry.getKey());
          }
        }

        // Descriptions with no element, or with an element missing from myConflictsOrder, get key
        // 0 and sort with the first element. Arrays.sort on objects is stable, so equal keys keep
        // their relative order.
        Arrays.sort(myConflictDescriptions, Comparator.comparing(description -> {
          PsiElement key = map.get(description);
          return key == null ? 0 : myConflictsOrder.getOrDefault(key, 0);
        }));
        super.init();
      }
    };
  }

  /**
   * In unit-test mode without the whole-tree flag, only the root is converted. A root with no
   * parent and no descendants is also converted alone. Any other tree goes through the selector,
   * and a null result from it makes this method return false.
   */
  private boolean selectNodes(@NotNull Ref<UsageInfo[]> refUsages) {
    if (ApplicationManager.getApplication().isUnitTestMode() && !myGenerateTheWholeTree) {
      mySelectedNodes = new ClassInheritanceNode[] { myRoot };
      filterUsages(refUsages);
      return true;
    }
    else {
      if (myRoot.getParent() == null && myRoot.getDescendants().isEmpty()) {
        mySelectedNodes = new ClassInheritanceNode[] { myRoot };
      }
      else {
        SelectTargetsToConvertToClass selector = new SelectTargetsToConvertToClass(myRoot);
        // When the root has inheritance conflicts, the selector starts with every node checked.
        selector.setSelectAll(myRoot.hasInheritanceConflicts());
        selector.process();
        mySelectedNodes = selector.getCheckedNodes();
        if (mySelectedNodes == null) {
          return false;
        }
      }
    }

    filterUsages(refUsages);

    return true;
  }

  /**
   * Remove usages originated inside of prototype assignments
   */
  private void filterUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    List<UsageInfo> filteredUsages = new ArrayList<>();

    for (ClassInheritanceNode node : mySelectedNodes) {
      Set<JSExpression> assignments = node.getDataProcessor().getInheritanceBuilder().getInheritanceAssignments();
      List<UsageInfo> notConvertedWithoutDuplicates = node.getDataProcessor().getConversionResults().getNotConvertedWithoutDuplicates();

      // A usage is kept only if it is not among the node's not-converted results. It is also
      // dropped when its nearest enclosing JSSourceElement contains one of the node's inheritance
      // assignments.
      List<UsageInfo> list = ContainerUtil.filter(node.getInfos(), info -> {

        if (notConvertedWithoutDuplicates.contains(info)) {
          return false;
        }

        JSSourceElement sourceElement = PsiTreeUtil.getParentOfType(info.getElement(), JSSourceElement.class);
        // Usages outside any source element cannot lie inside an assignment statement, so they are
        // kept.
        if (sourceElement == null) {
          return true;
        }
        for (JSExpression assignment : assignments) {
          if (PsiTreeUtil.isAncestor(sourceElement, assignment, false)) {
            return false;
          }
        }

        return true;
      });

      filteredUsages.addAll(list);
    }

    // Replacing the array means the preview and performRefactoring see only the filtered usages of
    // the selected nodes.
    refUsages.set(filteredUsages.toArray(UsageInfo.EMPTY_ARRAY));
  }

  @Override
  protected boolean isPreviewUsages(@NotNull UsageInfo[] usages) {
    // The preview is shown whenever at least one usage survives filtering.
    return usages.length > 0;
  }

  @Override
  protected void customizeUsagesView(@NotNull UsageViewDescriptor viewDescriptor, @NotNull UsageView usageView) {
    super.customizeUsagesView(viewDescriptor, usageView);

    UsageViewPresentation presentation = usageView.getPresentation();
    presentation.setShowCancelButton(true);
    presentation.setTargetsNodeText("Function to be converted to class");
    presentation.setCodeUsagesString("Declarations of function members to be converted to class members");
    presentation.setToolwindowTitle("Convert to class");
    presentation.setTabText("refactoring preview");

    // Adds a warning banner when usages sit next to Object.defineProperty, defineProperties or
    // create calls.
    if (containsReflectionProperties()) {
      JPanel panel = new JPanel(new GridBagLayout());
      JTextArea area = new JTextArea(JSBundle.message("javascript.refactoring.function.to.es6.class.defineProperty.warning.text", ArrayUtil.EMPTY_OBJECT_ARRAY));
      area.setFont(StartupUiUtil.getLabelFont());
      area.setLineWrap(true);
      area.setOpaque(false);
      JBLabel label = new JBLabel(AllIcons.General.BalloonWarning, SwingConstants.LEFT);
      GridBagConstraints gbc = new GridBagConstraints();
      // The icon sits in column 0, anchored top-left, and the text area in column 1 takes all
      // extra width and wraps its text.
      gbc.ipadx = JBUIScale.scale(5);
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridx = 0;
      gbc.gridy = 0;
      panel.add(label, gbc);
      gbc.gridx++;
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel.add(area, gbc);
      panel.setBackground(MessageType.WARNING.getPopupBackground());
      usageView.setAdditionalComponent(panel);
    }
  }

  /**
   * Only usages whose reference is a JSReferenceExpression are checked. For each, every call
   * anywhere under the nearest enclosing source element is tested, and setPrototypeOf does not
   * count.
   */
  private boolean containsReflectionProperties() {
    for (ClassInheritanceNode node : mySelectedNodes) {
      for (UsageInfo info : node.getInfos()) {
        PsiReference reference = info.getReference();
        if (reference instanceof JSReferenceExpression) {
          JSSourceElement sourceElement = PsiTreeUtil.getParentOfType((JSReferenceExpression)reference, JSSourceElement.class);
          if (sourceElement != null) {
            Collection<JSCallExpression> expressions = PsiTreeUtil.findChildrenOfType(sourceElement, JSCallExpression.class);
            for (JSCallExpression expression : expressions) {
              if (expression.getMethodExpression() != null &&
                  checkForObjectMethod(expression.getMethodExpression(), ContainerUtil.set(DEFINE_PROPERTY, DEFINE_PROPERTIES, CREATE)))
                return true;
            }
          }
        }
      }
    }
    return false;
  }

  @Override
  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    // Both lists are recreated on each run, so execute reports only this run's results.
    myReplaced = new ArrayList<>();
    myNotConvertedUsages = new ArrayList<>();

    for (ClassInheritanceNode node : mySelectedNodes) {
      JSItemToClassDataProcessor processor = node.getDataProcessor();
      JSItemToClassConvertor convertor = new JSItemToClassConvertor(processor);

      // Each convertor receives the elements of every usage, not only its own node's; usages with
      // a null element are dropped by mapNotNull.
      myNotConvertedUsages.addAll(convertor.process(ContainerUtil.mapNotNull(usages, u -> u.getElement())));
      myReplaced.add(replaceWithClassElement(convertor, node.getFunction()));
    }

    // Usages whose element became null or is now an inserted class are not reported as
    // unconverted.
    myNotConvertedUsages = ContainerUtil.filter(myNotConvertedUsages,
                                                u -> u.getElement() != null && !myReplaced.contains(u.getElement()));
    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(myProject);
    for (PsiElement element : myReplaced) {
      PsiElement parent = element.getParent();
      // Each inserted class is reformatted within its parent, skipping any whose parent is missing
      // or no longer valid.
      if (parent != null && parent.isValid()) {
        codeStyleManager.reformatNewlyAddedElement(parent.getNode(), element.getNode());
      }
    }
  }

  @Override
  protected void execute(@NotNull UsageInfo[] usages) {
    super.execute(usages);

    // Both lists are null if performRefactoring never ran; invokeLater opens the result view after
    // the current event finishes.
    if (myNotConvertedUsages != null && myReplaced != null) {
      ApplicationManager.getApplication().invokeLater(() ->
        showNotConverted(myNotConvertedUsages, myReplaced)
      );
    }
  }

  /**
   * Must be called before preprocessUsages to have any effect, and it matters only in unit-test
   * mode.
   */
  public void generateTheWholeTree() {
    myGenerateTheWholeTree = true;
  }

  /**
   * For `var Foo = function(){}` the class is inserted before the enclosing statement and the
   * variable is deleted. For `Foo = function(){}` it is inserted before the statement and the
   * assignment is removed. Any other form, or a missing enclosing statement, replaces the function
   * element itself.
   */
  private static PsiElement replaceWithClassElement(JSItemToClassConvertor convertor, JSFunction function) {
    PsiElement replace = null;

    if (function.getParent() instanceof JSVariable) {
      JSStatement statement = PsiTreeUtil.getParentOfType(function, JSStatement.class);
      if (statement != null) {
        replace = statement.getParent().addBefore(convertor.getClazz(), statement);
        JSVariable parent = (JSVariable)function.getParent();
        parent.delete();
      }
    }
    else if (function.getParent() instanceof JSAssignmentExpression) {
      JSStatement statement = PsiTreeUtil.getParentOfType(function, JSStatement.class);
      if (statement != null) {
        replace = statement.getParent().addBefore(convertor.getClazz(), statement);
        // The assignment is not a call, so removeExpression goes straight to detaching it from its
        // parent.
        removeExpression(null, (JSAssignmentExpression)function.getParent());
      }
    }

    if (replace == null) {
      replace = JSChangeUtil.replaceElement(
        function,
        convertor.getClazz()
      );
    }

    return replace;
  }

  private void showNotConverted(final List<UsageInfo> list, Collection<PsiElement> replace) {
    // The result view opens only when some usage was left unconverted; its targets are the
    // inserted classes.
    if (list.isEmpty()) {
      return;
    }

    UsageViewPresentation presentation = new UsageViewPresentation();
    presentation.setShowCancelButton(false);
    presentation.setTargetsNodeText("Function converted to class");
    presentation.setCodeUsagesString("Declarations that were not converted");
    presentation.setToolwindowTitle("Convert to class");
    presentation.setTabText("Refactoring Result");

    List<Usage> usages = ContainerUtil.map(list, info -> new UsageInfo2UsageAdapter(info));
    UsageViewManager.getInstance(myProject).showUsages(ContainerUtil.map2Array(replace, UsageTarget.class, item -> new PsiElement2UsageTargetAdapter(item)),
                                                       usages.toArray(Usage.EMPTY_ARRAY), presentation);
  }

  /**
   * For an Object.defineProperties or Object.create call with exactly two arguments and an object
   * literal second argument, only the property called name is deleted. The call stays while other
   * properties remain; for example, removing "a" from a literal holding a and b keeps the call
   * with b. Any other expression, or a literal left empty, is removed from its parent.
   */
  public static void removeExpression(@Nullable final String name, @NotNull JSExpression expression) {
    if (expression instanceof JSCallExpression &&
        checkForObjectMethod(((JSCallExpression)expression).getMethodExpression(), ContainerUtil.set(DEFINE_PROPERTIES, CREATE))) {
      JSExpression[] arguments = ((JSCallExpression)expression).getArguments();
      if (arguments.length == 2 && arguments[1] instanceof JSObjectLiteralExpression) {
        JSObjectLiteralExpression object = (JSObjectLiteralExpression)arguments[1];
        JSProperty property = object.findProperty(name);
        if (property != null) {
          property.delete();
        }
        if (object.getProperties().length != 0) {
          return;
        }
      }
    }
    final PsiElement parent = expression.getParent();
    if (parent instanceof JSCommaExpression) {
      // preLoader.__proto__ = EventDispatcher.prototype,
      // this._Tooltip = _Tooltip.prototype,

      JSCommaExpression comma = (JSCommaExpression)parent;
      // The comma expression is replaced by its other operand; removing `a = x` from `a = x, b =
      // y` leaves `b = y`.
      PsiElement other = comma.getLOperand() == expression ? comma.getROperand() : comma.getLOperand();
      comma.replace(other);
    }
    else if (parent instanceof JSExpressionStatement) {
      // A whole expression statement is deleted, so no empty statement is left behind.
      parent.delete();
    }
    else {
      // Any other parent loses just the expression node.
      parent.deleteChildRange(expression, expression);
    }
  }

  /**
   * Climbs from a reference through parents that are themselves references and returns the
   * outermost one; for `a` in `a.b.c` this is `a.b.c`. It returns null when the reference is not a
   * PSI element, or when the climb reaches a reference parent that is not a JSReferenceExpression.
   */
  static PsiReference getTopReference(@NotNull PsiReference reference) {
    if (!(reference instanceof PsiElement)) {
      return null;
    }
    PsiElement expression = (PsiElement)reference;
    while (expression instanceof JSReferenceExpression) {
      if (!(expression.getParent() instanceof PsiReference)) {
        return (PsiReference)expression;
      }
      else {
        expression = expression.getParent();
      }
    }
    return null;
  }

  static boolean checkForObjectMethod(@NotNull JSExpression methodExpression, @NotNull String name) {
    return checkForObjectMethod(methodExpression, ContainerUtil.set(name));
  }

  /**
   * The qualifier must be written exactly as `Object`, so `Object.create` matches while
   * `window.Object.create` does not, because its qualifier text is `window.Object`.
   */
  static boolean checkForObjectMethod(@NotNull JSExpression methodExpression, @NotNull Set<String> names) {
    return methodExpression instanceof JSReferenceExpression &&
           names.contains(((JSReferenceExpression)methodExpression).getReferenceName())
           && ((JSReferenceExpression)methodExpression).getQualifier() != null
           && "Object".equals(((JSReferenceExpression)methodExpression).getQualifier().getText());
  }

  @Override
  @NotNull
  protected String getCommandName() {
    // The command name includes the root function, formatted to show its name.
    return JSBundle.message("javascript.refactoring.function.to.es6.class.command",
                            JSFormatUtil.formatMethod(myRoot.getFunction(), JSFormatUtil.SHOW_NAME, 0));
  }
}
