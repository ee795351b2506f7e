/*
 * Finds constructor parameters, or names assigned as this.name, that no class member covers yet,
 * and hands the chosen ones to a subclass to turn into members. isAvailable and invoke both run
 * collectNamesToImplement, whose result depends on the ImplicitFields mode each subclass picks.
 * invoke maps the names back to parameter elements, shows a member chooser when there are several
 * and the IDE is not headless, then runs doInvoke in a write action. Subclasses insert members
 * through computeClassAnchor and addClassMember. applyAccessType sets visibility from the
 * chooser's dropdown or, without one, from the keyword saved under FIELD_VISIBILITY.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.ide.util.MemberChooser;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.generation.JSNamedElementNode;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.EnumComboBoxModel;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.JBIterable;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSInitializeFieldsIntentionBase extends JavaScriptIntention {
  /**
   * Project-level key for the chosen visibility keyword; applyAccessType reads it and the
   * chooser's OK action writes it.
   */
  private static final String FIELD_VISIBILITY = "JSInitializeFieldsIntentionBase.visibility";

  /**
   * Cached at construction; decides whether invoke shows a dialog and whether the platform starts
   * invoke inside a write action.
   */
  private final boolean myHeadlessEnvironment;
  protected static final String TRUE = Boolean.TRUE.toString();
  protected static final String FALSE = Boolean.FALSE.toString();
  /**
   * Shared result for the early exits in collectNamesToImplement; callers here only read it.
   */
  private static final Set<String> EMPTY_STRING_SET = new HashSet<>();
  /**
   * Set by getOptionControls when a chooser builds its controls and never cleared afterwards, so
   * from then on applyAccessType prefers its selection over the stored setting.
   */
  private MyVisibilityChooser myDropdown = null;

  public JSInitializeFieldsIntentionBase() {
    // Starts with the plural text; isAvailable switches it to match the current candidates.
    setText(getFamilyName());
    myHeadlessEnvironment = ApplicationManager.getApplication().isHeadlessEnvironment();
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    JSFunction jsFunction = PsiTreeUtil.getParentOfType(element, JSFunction.class);
    // isAvailable already required an enclosing constructor and a non-empty name set, so both
    // asserts hold when invoke follows it.
    assert jsFunction != null;
    Set<String> namesToImplement = collectNamesToImplement(jsFunction, includeImplicitFields(jsFunction));
    assert !namesToImplement.isEmpty();
    List<? extends PsiElement> namedElements = collectNamedElements(jsFunction, namesToImplement);

    List<JSNamedElement> elements;
    // With a single candidate, or in headless runs where no dialog can be shown, every collected
    // element is used without asking.
    if (namesToImplement.size() > 1 && !myHeadlessEnvironment) {
      MemberChooser<JSNamedElementNode> dialog = new JSFieldIntroducerMemberChooser(namedElements, project);
      dialog.show();
      // Cancelling the dialog, or getting no selection back, leaves the code untouched.
      if (dialog.getExitCode() != DialogWrapper.OK_EXIT_CODE) {
        return;
      }
      Collection<JSNamedElementNode> selectedElements = dialog.getSelectedElements();
      if (selectedElements == null) {
        return;
      }
      elements = ContainerUtil.map(selectedElements, node -> (JSNamedElement)node.getPsiElement());
    }
    else {
      elements = ContainerUtil.map(namedElements, element1 -> (JSNamedElement)element1);
    }


    // Needed because in interactive mode startInWriteAction is false so the modal dialog can run
    // first; in headless mode this nests inside the write action the platform already holds.
    ApplicationManager.getApplication().runWriteAction(() -> {
      doInvoke(project, jsFunction, elements);
    });
  }

  @NotNull
  protected List<? extends PsiElement> collectNamedElements(JSFunction jsFunction, Set<String> namesToImplement) {
    return ContainerUtil.filter(jsFunction.getParameters(), p -> p instanceof JSParameter && namesToImplement.contains(((JSParameter)p).getName()));
  }

  protected abstract void doInvoke(Project project, JSFunction jsFunction, List<JSNamedElement> elements);

  protected abstract String getDialogTitle();

  protected abstract ImplicitFields includeImplicitFields(PsiElement element);

  /**
   * Text used when exactly one name qualifies; defaults to the family name.
   */
  protected String getSingleText() {
    return getFamilyName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) {
      return false;
    }
    JSFunction jsFunction = PsiTreeUtil.getParentOfType(element, JSFunction.class);
    if (jsFunction == null) {
      return false;
    }
    // Only constructors qualify, since the collected names become members of the enclosing class.
    if (!jsFunction.isConstructor()) {
      return false;
    }

    DialectOptionHolder dialectOptionHolder = DialectDetector.dialectOfElement(jsFunction);
    if (dialectOptionHolder == null || !isPassingDialect(dialectOptionHolder)) {
      return false;
    }

    JSParameterList parameterList = jsFunction.getParameterList();
    // The caret must be inside the parameter list or on the function name; elsewhere in the body
    // nothing is offered.
    if (!isPassingLocation(element, jsFunction, parameterList)) return false;
    Set<String> namesToImplement = collectNamesToImplement(jsFunction, includeImplicitFields(jsFunction));

    if (namesToImplement.isEmpty()) {
      return false;
    }
    // The text is state of this instance, so it is reset on every check to match the current
    // count.
    if (namesToImplement.size() == 1) setText(getSingleText());
    else setText(getFamilyName());
    return true;
  }

  protected boolean isPassingDialect(DialectOptionHolder dialectOptionHolder) {
    // The base accepts both TypeScript and plain JavaScript dialects; subclasses may narrow this.
    return dialectOptionHolder.isTypeScript || dialectOptionHolder.isJavaScript();
  }

  protected boolean isPassingLocation(@NotNull PsiElement element, JSFunction jsFunction, JSParameterList parameterList) {
    return PsiTreeUtil.isAncestor(parameterList, element, false) ||
           PsiTreeUtil.isAncestor(jsFunction.getNameIdentifier(), element, false);
  }

  /**
   * True only when headless, so interactive runs can open the chooser before invoke enters its own
   * write action.
   */
  @Override
  public boolean startInWriteAction() {
    return myHeadlessEnvironment;
  }

  /**
   * Outside a class nothing is returned; otherwise parameter names and/or this-assigned names are
   * gathered according to implicitFields, then names already covered are removed.
   */
  private static Set<String> collectNamesToImplement(final JSFunction jsFunction, ImplicitFields implicitFields) {
    JSClass jsClass = JSResolveUtil.getClassOfContext(jsFunction);
    if (jsClass == null) {
      return EMPTY_STRING_SET;
    }
    HashSet<String> result = new HashSet<>();
    if (implicitFields != ImplicitFields.ONLY_IMPLICIT) {
      for (JSParameterListElement parameterListElement : jsFunction.getParameters()) {
        // Any element that is not a JSParameter, or any parameter that is already a TypeScript
        // field parameter, empties the whole result, not just that entry.
        if (!(parameterListElement instanceof JSParameter) || TypeScriptPsiUtil.isFieldParameter(((JSParameter)parameterListElement))) {
          return EMPTY_STRING_SET;
        }
        String paramName = parameterListElement.getName();
        // An unnamed parameter likewise aborts with an empty set.
        if (paramName == null) {
          return EMPTY_STRING_SET;
        }
        result.add(paramName);
      }
    }
    // Lazily finds this.name references that are assignment targets in the constructor body,
    // skipping nested functions; the iterable is walked again on each use below.
    JBIterable<JSReferenceExpression> definedNames = SyntaxTraverser.psiTraverser(jsFunction).forceIgnore(e -> e instanceof JSFunction)
      .filter(JSReferenceExpression.class)
      .filter(o -> o.getQualifier() instanceof JSThisExpression)
      .filter(o -> o.getParent() instanceof JSDefinitionExpression);

    // ONLY_IMPLICIT collects those names; INCLUDE drops parameters whose name already appears as
    // this.name; EXCLUDE changes nothing here.
    if (implicitFields != ImplicitFields.EXCLUDE) {
      if (implicitFields == ImplicitFields.ONLY_IMPLICIT) {
        definedNames.map(o -> o.getReferenceName()).addAllTo(result);
      }
      else {
        result.removeAll(definedNames.map(o -> o.getReferenceName()).toList());
      }
    }

    if (implicitFields != ImplicitFields.ONLY_IMPLICIT) {
      // Finds parameters stored as this.x = p, where p is an unqualified reference resolving to
      // one of this constructor's parameters, so a parameter kept under another name is dropped
      // too. Example: constructor(a, b) { this.c = a; } under INCLUDE gives {a, b}, then {b}.
      Set<String> assignedParameters =
        definedNames.map(o -> o.getParent()).filter(JSDefinitionExpression.class).map(o -> o.getParent())
          .filter(JSAssignmentExpression.class).map(o -> o.getROperand()).filter(JSReferenceExpression.class).filter(o -> o.getQualifier() == null)
          .filter(o -> ArrayUtil.contains(o.resolve(), jsFunction.getParameters())).map(o -> o.getReferenceName()).toSet();
      result.removeAll(assignedParameters);
    }

    // Names matching an existing class member are removed last, so a class already declaring b
    // would leave the example empty.
    for (JSElement aClass : jsClass.getMembers()) {
      result.remove(aClass.getName());
    }
    return result;
  }

  /**
   * Returns where new members go: after the parent element of the last field, or after the class's
   * opening brace when there are no fields. Expects the function to sit inside a class, which
   * isAvailable ensures.
   */
  protected static PsiElement computeClassAnchor(JSFunction jsFunction) {
    JSClass jsClass = JSResolveUtil.getClassOfContext(jsFunction);
    PsiElement lastElement = ArrayUtil.getLastElement(jsClass.getFields());

    PsiElement anchor;
    if (lastElement == null) {
      anchor = getLBrace(jsClass);
    }
    else {
      anchor = lastElement.getParent();
    }
    return anchor;
  }

  protected static PsiElement getLBrace(PsiElement jsClass) {
    // Throws NullPointerException if the class node has no LBRACE child.
    return Objects.requireNonNull(jsClass.getNode().findChildByType(JSTokenTypes.LBRACE)).getPsi();
  }

  /**
   * memberText must produce a JSAttributeListOwner or the cast fails; the element returned by
   * addAfter is the copy that is actually in the tree, placed as the next sibling of anchor.
   */
  protected PsiElement addClassMember(Project project, PsiElement anchor, JSLanguageDialect dialect, String memberText) {
    ASTNode newMember = JSChangeUtil.createClassMemberFromText(project, memberText, dialect);
    PsiElement newElement = newMember.getPsi();

    applyAccessType((JSAttributeListOwner)newElement, project);
    return anchor.getParent().addAfter(newElement, anchor);
  }

  protected void applyAccessType(JSAttributeListOwner newElement, Project project) {
    JSAttributeListWrapper attributeListWrapper = new JSAttributeListWrapper(newElement);
    // PRIVATE is the fallback when the dropdown has no selection or nothing was stored.
    JSAttributeList.AccessType accessType = JSAttributeList.AccessType.PRIVATE;
    if (myDropdown != null) {
      JSAttributeList.AccessType type = myDropdown.getAccessType();
      if (type != null) {
        accessType = type;
      }
    }
    else {
      // Without a dropdown, the last keyword saved by the chooser's OK action is used.
      String visibilityKeyword = PropertiesComponent.getInstance(project).getValue(FIELD_VISIBILITY);
      if (visibilityKeyword != null) {
        accessType = JSVisibilityUtil.getAccessType(visibilityKeyword);
      }
    }
    attributeListWrapper.overrideAccessType(accessType);
    attributeListWrapper.applyTo(newElement);
  }

  @Nullable
  protected JComponent[] getOptionControls() {
    // Creating the controls also stores the dropdown in myDropdown, so applyAccessType can read it
    // after the dialog closes.
    return new JComponent[] { myDropdown = new MyVisibilityChooser() };
  }

  /**
   * Multi-select chooser over the candidate parameters, extended with the subclass's option
   * controls, whose values persist per project.
   */
  private class JSFieldIntroducerMemberChooser extends MemberChooser<JSNamedElementNode> {
    private final Project myProject;
    private ShowContainersAction myShowContainersAction;

    private JSFieldIntroducerMemberChooser(List<? extends PsiElement> parameters, Project project) {
      super(ContainerUtil.map2Array(parameters, JSNamedElementNode.class, element -> new JSNamedElementNode((JSPsiNamedElementBase)element)),
            false, true, project);
      myProject = project;
      setTitle(JSInitializeFieldsIntentionBase.this.getDialogTitle());
      setCopyJavadocVisible(false);
      // Each OptionComponent is pre-filled with its stored value or its default, and init() runs
      // only after myOptionControls is assigned.
      JComponent[] controls = JSInitializeFieldsIntentionBase.this.getOptionControls();
      if (controls != null) {
        PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(myProject);
        for (JComponent control : controls) {
          if (control instanceof OptionComponent) {
            ((OptionComponent)control).init(propertiesComponent.getValue(((OptionComponent)control).getKey(), ((OptionComponent)control).getDefaultValue()));
          }
        }
        myOptionControls = controls;
        init();
      }
    }

    @Override
    protected void fillToolbarActions(DefaultActionGroup toolbarActions) {
      super.fillToolbarActions(toolbarActions);
      // The show-containers action is captured by getShowContainersAction and removed here after
      // the superclass has added it.
      setShowClasses(true);
      toolbarActions.remove(myShowContainersAction);
    }

    @Override
    protected ShowContainersAction getShowContainersAction() {
      myShowContainersAction = super.getShowContainersAction();
      return myShowContainersAction;
    }

    @Override
    protected void doOKAction() {
      if (myOptionControls != null) {
        final PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(myProject);
        for (JComponent control : myOptionControls) {
          if (control instanceof OptionComponent) {
            final String value = ((OptionComponent)control).getValue();
            final String defaultValue = ((OptionComponent)control).getDefaultValue();
            final String key = ((OptionComponent)control).getKey();
            String visibilityKeyword = propertiesComponent.getValue(key);
            // Because && binds tighter than || and getValue never returns null, the right-hand
            // test alone writes whenever the value differs from the stored one; on first use with
            // the default, private is stored.
            if (visibilityKeyword == null && !Objects.equals(value, defaultValue) || !Objects.equals(value, visibilityKeyword)) {
              propertiesComponent.setValue(key, value);
            }
          }
        }
      }
      // Values are saved before the superclass handles OK.
      super.doOKAction();
    }

    @Override
    public void dispose() {
      super.dispose();
      // Drops the reference to the action once the dialog is disposed.
      myShowContainersAction = null;
    }
  }

  /**
   * Label plus a combo box of access types, saved as visibility keywords under FIELD_VISIBILITY.
   */
  private static class MyVisibilityChooser extends JPanel implements OptionComponent {
    private final JComboBox<JSAttributeList.AccessType> myDropdown;

    private MyVisibilityChooser() {
      setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
      add(new JLabel("Visibility: "));
      myDropdown = new JComboBox<JSAttributeList.AccessType>(new EnumComboBoxModel<JSAttributeList.AccessType>(JSAttributeList.AccessType.class) {
        @Override
        @NotNull
        protected EnumSet<JSAttributeList.AccessType> createEnumSet(@NotNull final Class<JSAttributeList.AccessType> theEnum) {
          EnumSet<JSAttributeList.AccessType> set = super.createEnumSet(theEnum);
          // Package-local is left out of the choices.
          set.remove(JSAttributeList.AccessType.PACKAGE_LOCAL);
          return set;
        }
      }) {
        @Override
        public ListCellRenderer<? super JSAttributeList.AccessType> getRenderer() {
          // Items are shown by their visibility keyword rather than by enum name.
          return SimpleListCellRenderer.create("", JSVisibilityUtil::getVisibilityKeyword);
        }
      };
      add(myDropdown);
    }

    @NotNull
    @Override
    public String getKey() {
      return FIELD_VISIBILITY;
    }

    @NotNull
    @Override
    public String getValue() {
      // Falls back to the private keyword when nothing usable is selected.
      Object selectedItem = myDropdown.getSelectedItem();
      if (selectedItem instanceof JSAttributeList.AccessType) {
        String visibilityKeyword = JSVisibilityUtil.getVisibilityKeyword(((JSAttributeList.AccessType)selectedItem));
        assert visibilityKeyword != null;
        return visibilityKeyword;
      }
      return getDefaultValue();
    }

    @NotNull
    @Override
    public String getDefaultValue() {
      String visibilityKeyword = JSVisibilityUtil.getVisibilityKeyword(JSAttributeList.AccessType.PRIVATE);
      assert visibilityKeyword != null;
      return visibilityKeyword;
    }

    @Override
    public void init(String keyword) {
      // Restores a saved keyword as the selected access type.
      myDropdown.setSelectedItem(JSVisibilityUtil.getAccessType(keyword));
    }

    @Nullable
    public JSAttributeList.AccessType getAccessType() {
      // Null when the selection is not an access type.
      return ObjectUtils.tryCast(myDropdown.getSelectedItem(), JSAttributeList.AccessType.class);
    }
  }

  /**
   * Option control whose string value is persisted in PropertiesComponent under getKey() and
   * restored through init.
   */
  protected interface OptionComponent {
    @NotNull
    String getKey();

    @NotNull
    String getValue();

    @NotNull
    String getDefaultValue();

    void init(String keyword);
  }

  /**
   * INCLUDE: parameters not yet stored via this; ONLY_IMPLICIT: only names assigned as this.name;
   * EXCLUDE: parameters, ignoring this.name targets except for the this.x = p check.
   */
  protected enum ImplicitFields { INCLUDE, ONLY_IMPLICIT, EXCLUDE }
}
