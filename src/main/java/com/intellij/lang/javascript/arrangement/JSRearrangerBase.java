/*
 * Builds the tree of arrangement entries for JavaScript code and answers the settings screen's
 * questions about which rule tokens may be combined. parse and parseWithNew create a fresh
 * ArrangementInfo and run a Visitor over the root. The Visitor adds an entry for each class and
 * for each variable statement, function or block whose direct parent is a class. It uses a stack
 * in ArrangementInfo so that entries made while a member's children are visited nest under that
 * member. After a class's members are visited, postprocessClassMembers links setters to getters,
 * and prefixed fields to their accessors, as entry dependencies. Subclasses supply the entry
 * types, modifiers and override detection through the abstract and overridable methods.
 */
package com.intellij.lang.javascript.arrangement;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.arrangement.ArrangementEntry;
import com.intellij.psi.codeStyle.arrangement.ArrangementSectionDetector;
import com.intellij.psi.codeStyle.arrangement.ArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.ArrangementUtil;
import com.intellij.psi.codeStyle.arrangement.Rearranger;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.match.ArrangementEntryMatcher;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementEntryMatcher;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementMatchRule;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementAtomMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementCompositeMatchCondition;
import com.intellij.psi.codeStyle.arrangement.model.ArrangementMatchCondition;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSectionRuleAwareSettings;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementStandardSettingsAware;
import com.intellij.psi.codeStyle.arrangement.std.CompositeArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract rearranger for JavaScript dialects: the base class fixes how entries are collected, and
 * subclasses decide which types and modifiers exist and how a member's modifiers are read.
 */
public abstract class JSRearrangerBase implements Rearranger<JSArrangementEntry>, ArrangementStandardSettingsAware,
                                                  ArrangementSectionRuleAwareSettings {

  private static final Logger LOG = Logger.getInstance(JSRearrangerBase.class.getName());
  /**
   * Global switch shared by every instance; when set in unit-test mode, processPsiElement logs the
   * whole entry tree at debug level.
   */
  public static boolean dumpArrangementEntries = false;

  @Nullable
  @Override
  public Pair<JSArrangementEntry, List<JSArrangementEntry>> parseWithNew(@NotNull PsiElement root,
                                                                         @Nullable Document document,
                                                                         @NotNull Collection<TextRange> ranges,
                                                                         @NotNull PsiElement element,
                                                                         @NotNull ArrangementSettings settings) {
    // The new element is parsed alone, over its own text range, and only its first top-level entry
    // is kept; if it yields none, null is returned and the root is never parsed.
    LOG.assertTrue(root instanceof JSClass, "Expected instance of JSClass but was " + root.getClass().getName());
    // The element's own range is the only allowed range, so the caller's ranges cannot filter out
    // the new element's entry.
    List<JSArrangementEntry> newEntries = processPsiElement(element, document, Collections.singletonList(element.getTextRange()), settings);
    JSArrangementEntry newEntry = ContainerUtil.getFirstItem(newEntries);
    if (newEntry == null) return null;
    return Pair.create(newEntry, processPsiElement(root, document, ranges, settings));
  }

  @NotNull
  @Override
  public List<JSArrangementEntry> parse(@NotNull PsiElement root,
                                        @Nullable Document document,
                                        @NotNull Collection<TextRange> ranges,
                                        @NotNull ArrangementSettings settings) {
    // Any root that is not a file yields an empty list, so nothing is rearranged.
    if (!(root instanceof JSFile)) return Collections.emptyList();
    return processPsiElement(root, document, ranges, settings);
  }

  @NotNull
  private List<JSArrangementEntry> processPsiElement(@NotNull PsiElement root,
                                                     @Nullable Document document,
                                                     @NotNull Collection<TextRange> ranges,
                                                     @NotNull ArrangementSettings settings) {
    // Hook for subclasses; the default accepts every element.
    if (!isAcceptableElement(root)) return ContainerUtil.emptyList();


    // A fresh ArrangementInfo per call keeps the entry stack, the top-level list and the set of
    // seen section comments from leaking between calls.
    ArrangementInfo arrangementInfo = new ArrangementInfo(ranges, document, settings);
    root.accept(createVisitor(arrangementInfo));

    // Dumping needs both unit-test mode and the static flag.
    if (ApplicationManager.getApplication().isUnitTestMode() && dumpArrangementEntries) {
      dumpArrangementEntries(document, arrangementInfo.getTopLevelEntries());
    }

    return arrangementInfo.getTopLevelEntries();
  }

  protected boolean isAcceptableElement(@NotNull PsiElement element) {
    return true;
  }

  @Nullable
  @Override
  public List<CompositeArrangementSettingsToken> getSupportedGroupingTokens() {
    // The only grouping offered is keeping a property field together with its getter and setter,
    // which postprocessClassMembers acts on.
    return Collections.singletonList(
      new CompositeArrangementSettingsToken(StdArrangementTokens.Grouping.GROUP_PROPERTY_FIELD_WITH_GETTER_SETTER)
    );
  }

  @Override
  public boolean isEnabled(@NotNull ArrangementSettingsToken token, @Nullable ArrangementMatchCondition current) {
    // A null condition means nothing has been chosen yet, so every token is offered.
    if (current == null) {
      return true;
    }

    ArrangementSettingsToken type = ArrangementUtil.parseType(current);
    Map<ArrangementSettingsToken, Object> currentTokens = ArrangementUtil.extractTokens(current);

    // Name, keep-order and by-name tokens are checked before the null-type test, so they stay
    // enabled when no type is chosen and are disabled only for constructors and static
    // initializers.
    if (StdArrangementTokens.Regexp.NAME.equals(token) || StdArrangementTokens.Order.KEEP.equals(token) ||
        StdArrangementTokens.Order.BY_NAME.equals(token)) {
      return type != StdArrangementTokens.EntryType.CONSTRUCTOR && type != StdArrangementTokens.EntryType.STATIC_INIT;
    }
    if (type == null) {
      return true;
    }
    // Once OVERRIDDEN is chosen, only the field, method and property types and OVERRIDDEN itself
    // remain enabled. For example, with current = {METHOD, OVERRIDDEN}, the token PUBLIC returns
    // false here and never reaches isModifierEnabled.
    if (currentTokens.containsKey(StdArrangementTokens.Modifier.OVERRIDDEN)) {
      return token == StdArrangementTokens.EntryType.FIELD ||
             token == StdArrangementTokens.EntryType.METHOD ||
             token == StdArrangementTokens.EntryType.PROPERTY ||
             token == StdArrangementTokens.Modifier.OVERRIDDEN;
    }
    // A chosen visibility modifier disables OVERRIDDEN, matching the shared mutex group built in
    // getMutexes.
    if (ContainerUtil.or(currentTokens.keySet(), currentToken -> getVisibilityModifiers().contains(currentToken)) &&
        token == StdArrangementTokens.Modifier.OVERRIDDEN) {
      return false;
    }
    if (getSupportedTypes().contains(token)) {
      return true;
    }

    // Tokens not settled above are left to the dialect-specific check.
    return isModifierEnabled(token, type, currentTokens.keySet());
  }

  @NotNull
  @Override
  public Collection<Set<ArrangementSettingsToken>> getMutexes() {
    // Two mutex groups: all entry types, and the visibility modifiers together with OVERRIDDEN, so
    // a rule can hold at most one token from each group.
    Collection<Set<ArrangementSettingsToken>> result = new ArrayList<>();
    result.add(getSupportedTypes());

    // Copies into a new set, so adding OVERRIDDEN leaves the set returned by
    // getVisibilityModifiers unchanged.
    final Set<ArrangementSettingsToken> allModifiers = new LinkedHashSet<>(getVisibilityModifiers());
    allModifiers.add(StdArrangementTokens.Modifier.OVERRIDDEN);
    result.add(allModifiers);

    return result;
  }

  @Nullable
  @Override
  public List<CompositeArrangementSettingsToken> getSupportedMatchingTokens() {
    // Offers four matching tokens: a type chosen from getSupportedTypes, a modifier from
    // getSupportedModifiers, a name pattern, and an order of either keep or by name.
    return ContainerUtil.newArrayList(
      new CompositeArrangementSettingsToken(StdArrangementTokens.General.TYPE, getSupportedTypes()),
      new CompositeArrangementSettingsToken(StdArrangementTokens.General.MODIFIER, getSupportedModifiers()),
      new CompositeArrangementSettingsToken(StdArrangementTokens.Regexp.NAME),
      new CompositeArrangementSettingsToken(
        StdArrangementTokens.General.ORDER,
        StdArrangementTokens.Order.KEEP,
        StdArrangementTokens.Order.BY_NAME
      )
    );
  }

  @NotNull
  protected Visitor createVisitor(@NotNull ArrangementInfo arrangementInfo) {
    return new Visitor(arrangementInfo);
  }

  protected void postprocessClassMembers(@NotNull JSClass jsClass,
                                         @NotNull ClassArrangementInfo classArrangementInfo,
                                         @NotNull ArrangementInfo arrangementInfo) {
    // First pass: for each named setter, finds the class's getter with the same name. If that
    // getter also has an entry, the getter entry becomes a dependency of the setter entry. With no
    // getter, or a getter outside the allowed ranges, nothing is added.
    for (Map.Entry<JSNamedElement, JSElementArrangementEntry> mapEntry : classArrangementInfo.methodToEntry.entrySet()) {
      JSNamedElement function = mapEntry.getKey();
      String name = function.getName();
      if (function instanceof JSFunction && ((JSFunction)function).isSetProperty() && (name != null)) {
        JSElementArrangementEntry setterEntry = mapEntry.getValue();
        JSFunction getter = jsClass.findFunctionByNameAndKind(name, JSFunction.FunctionKind.GETTER);

        JSElementArrangementEntry getterEntry = classArrangementInfo.methodToEntry.get(getter);
        if (getterEntry != null) {
          setterEntry.addDependency(getterEntry);
        }
      }
    }

    // Second pass runs only when the field-with-accessors grouping is configured. Field entries
    // are visited in the order the Visitor added them, because fieldToEntry is a LinkedHashMap.
    if (hasGroupingRule(arrangementInfo.getSettings(), StdArrangementTokens.Grouping.GROUP_PROPERTY_FIELD_WITH_GETTER_SETTER)) {
      JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(jsClass);
      for (Map.Entry<JSField, JSElementArrangementEntry> mapEntry : classArrangementInfo.fieldToEntry.entrySet()) {
        JSField jsVar = mapEntry.getKey();
        JSElementArrangementEntry varEntry = mapEntry.getValue();
        // Only non-const fields whose name starts with the code-style field prefix are tied to
        // accessors; with a prefix of "_", the field "_size" passes this test and "size" does not.
        if (!jsVar.isConst() && StringUtil.startsWith(StringUtil.notNullize(jsVar.getName()), codeStyleSettings.FIELD_PREFIX)) {
          String propertyName = JSRefactoringUtil.transformVarNameToAccessorName(jsVar.getName(), jsClass);
          // A getter is preferred; the setter is used only when no getter of the derived name
          // exists.
          JSFunction getterOrSetter = jsClass.findFunctionByNameAndKind(propertyName, JSFunction.FunctionKind.GETTER);
          if (getterOrSetter == null) {
            getterOrSetter = jsClass.findFunctionByNameAndKind(propertyName, JSFunction.FunctionKind.SETTER);
          }
          JSElementArrangementEntry propertyEntry = getterOrSetter == null ? null : classArrangementInfo.methodToEntry.get(getterOrSetter);
          // The field takes the accessor's type and modifiers, so it matches the same rules, and
          // it becomes a dependency of the accessor entry.
          if (propertyEntry != null && propertyEntry.getType() != null) {
            varEntry.setType(propertyEntry.getType());
            varEntry.setModifiers(propertyEntry.getModifiers());
            propertyEntry.addDependency(varEntry);
          }
        }
      }
    }
  }

  @NotNull
  protected ArrangementSettingsToken detectFieldType(@NotNull ArrangementSettings settings, @NotNull JSVariable variable) {
    return StdArrangementTokens.EntryType.FIELD;
  }

  /**
   * Final fallback of isEnabled, reached only for tokens that are not supported types and were not
   * decided by the earlier checks.
   */
  protected abstract boolean isModifierEnabled(@NotNull ArrangementSettingsToken token,
                                               @NotNull ArrangementSettingsToken type,
                                               @NotNull final Set<ArrangementSettingsToken> currentTokens);

  @NotNull
  protected ArrangementSettingsToken detectFunctionType(@NotNull JSFunction function) {
    // Constructor is tested first, so a constructor is never reported as a property; getters and
    // setters both map to PROPERTY.
    if (function.isConstructor()) {
      return StdArrangementTokens.EntryType.CONSTRUCTOR;
    }
    if (function.isGetProperty()) {
      return StdArrangementTokens.EntryType.PROPERTY;
    }
    if (function.isSetProperty()) {
      return StdArrangementTokens.EntryType.PROPERTY;
    }
    return StdArrangementTokens.EntryType.METHOD;
  }

  @NotNull
  protected abstract Set<ArrangementSettingsToken> detectModifiers(@NotNull JSAttributeListOwner attributeListOwner);

  /**
   * Default reports no overrides, so the base class alone never marks a member OVERRIDDEN.
   */
  protected List<OverrideInfo> detectOverrides(@NotNull JSQualifiedNamedElement member) {
    return ContainerUtil.emptyList();
  }

  @NotNull
  protected abstract Set<ArrangementSettingsToken> getSupportedTypes();

  @NotNull
  protected abstract Set<ArrangementSettingsToken> getVisibilityModifiers();

  @NotNull
  protected abstract Set<ArrangementSettingsToken> getSupportedModifiers();

  @Override
  @NotNull
  public ArrangementEntryMatcher buildMatcher(@NotNull ArrangementMatchCondition condition) throws IllegalArgumentException {
    throw new IllegalArgumentException("Can't build a matcher for condition " + condition);
  }

  /**
   * Collects the whole tree into one string and logs it as a single debug message.
   */
  private static <T extends ArrangementEntry> void dumpArrangementEntries(@Nullable Document document, List<T> entries) {
    StringBuilder builder = new StringBuilder();
    dumpArrangementEntries(document, entries, 0, builder);
    LOG.debug(builder.toString());
  }

  /**
   * Recursive walk that indents each level one more tab. When a document is present, each entry's
   * source text follows its description.
   */
  private static <T extends ArrangementEntry> void dumpArrangementEntries(@Nullable Document document,
                                                                          List<T> entries,
                                                                          int level,
                                                                          StringBuilder stringBuilder) {
    for (T entry : entries) {
      stringBuilder
        .append(StringUtil.repeat("\t", level))
        .append(entry.toString())
        .append("\n")
        .append(document != null ? (document.getText(TextRange.create(entry.getStartOffset(), entry.getEndOffset())) + "\n") : "");
      dumpArrangementEntries(document, entry.getChildren(), level + 1, stringBuilder);
    }
  }

  protected static boolean hasGroupingRule(@NotNull ArrangementSettings settings, @NotNull ArrangementSettingsToken token) {
    return findGroupingRule(settings, token) != null;
  }

  @Nullable
  protected static ArrangementGroupingRule findGroupingRule(@NotNull ArrangementSettings settings, @NotNull ArrangementSettingsToken token) {
    // Grouping rules are matched by identity of their grouping token; the first match is returned,
    // or null.
    return ContainerUtil.find(settings.getGroupings(), rule -> rule.getGroupingType() == token);
  }

  protected static void addRule(List<? super StdArrangementMatchRule> rules, @NotNull ArrangementSettingsToken... conditions) {
    // A single token becomes an atom condition; several tokens are joined as operands of one
    // composite condition.
    if (conditions.length == 1) {
      rules.add(new StdArrangementMatchRule(new StdArrangementEntryMatcher(new ArrangementAtomMatchCondition(conditions[0]))));
    }
    else {
      ArrangementCompositeMatchCondition composite = new ArrangementCompositeMatchCondition();
      for (ArrangementSettingsToken condition : conditions) {
        composite.addOperand(new ArrangementAtomMatchCondition(condition));
      }
      rules.add(new StdArrangementMatchRule(new StdArrangementEntryMatcher(composite)));
    }
  }

  private static boolean isWithinBounds(@NotNull final TextRange range, @NotNull Collection<TextRange> ranges) {
    // True when the range overlaps at least one allowed range; an empty range collection therefore
    // rejects every entry.
    return ContainerUtil.or(ranges, range1 -> range1.intersects(range));
  }

  /**
   * Mutable state of one traversal: the stack of current parent entries, the collected top-level
   * entries, the allowed ranges, and the comments already taken as section markers.
   */
  protected static class ArrangementInfo {

    private final Collection<TextRange> allowedRanges;
    private final Document document;
    private final ArrangementSettings mySettings;
    private final Stack<JSElementArrangementEntry> stack;
    private final Set<PsiComment> mySectionComments = new HashSet<>();
    private final List<JSArrangementEntry> topLevelEntries = new ArrayList<>();
    private final ArrangementSectionDetector mySectionDetector;

    public ArrangementInfo(@NotNull Collection<TextRange> allowedRanges, @Nullable Document document, @NotNull ArrangementSettings settings) {
      this.allowedRanges = allowedRanges;
      this.document = document;
      mySettings = settings;
      stack = new Stack<>();
      // Each section comment the detector recognises becomes a section entry under whatever entry
      // is current when it is found.
      mySectionDetector =
        new ArrangementSectionDetector(this.document, mySettings, data -> {
          final JSElementArrangementEntry parent = getCurrentEntry();
          addEntry(parent, new JSSectionArrangementEntry(parent, data.getTextRange(), data.getToken(), data.getText()));
        });
    }

    public <T extends JSElement> void processWithCurrentEntry(@NotNull JSElementArrangementEntry entry,
                                                              @NotNull T element,
                                                              @NotNull Consumer<T> action) {
      // While action runs, every entry added gets this entry as its parent; the pop restores the
      // outer parent for later siblings.
      stack.push(entry);
      action.consume(element);
      stack.pop();
    }

    @NotNull
    public List<JSArrangementEntry> getTopLevelEntries() {
      return topLevelEntries;
    }

    @NotNull
    public ArrangementSettings getSettings() {
      return mySettings;
    }

    @Nullable
    public JSElementArrangementEntry addEntryFromPsi(@NotNull JSElement element,
                                                     @NotNull ArrangementSettingsToken type,
                                                     @NotNull Set<ArrangementSettingsToken> modifiers,
                                                     @Nullable String name) {
      return addEntryFromRange(element, element, type, modifiers, name);
    }

    @Nullable
    public JSElementArrangementEntry addContainerEntry(@NotNull PsiElement element, @NotNull ArrangementSettingsToken type) {
      // Container entries carry only their type, with no modifiers and no name.
      return addEntryFromRange(element, element, ContainerUtil.set(type), Collections.emptySet(), null);
    }

    @Nullable
    public JSElementArrangementEntry addEntryFromRange(@NotNull PsiElement startElement,
                                                       @NotNull PsiElement endElement,
                                                       @NotNull ArrangementSettingsToken type,
                                                       @NotNull Set<ArrangementSettingsToken> modifiers,
                                                       @Nullable String name) {
      return addEntryFromRange(startElement, endElement, ContainerUtil.newHashSet(type), modifiers, name);
    }

    @Nullable
    private JSElementArrangementEntry addEntryFromRange(@NotNull final PsiElement startElement,
                                                        @NotNull final PsiElement endElement,
                                                        @NotNull Set<ArrangementSettingsToken> types,
                                                        @NotNull Set<ArrangementSettingsToken> modifiers,
                                                        @Nullable String name) {
      // Ordinary leading and trailing comments are included in the entry's range so they move with
      // it. Section comments are consumed here and return null, so they stay out of the member's
      // range; a region-start comment above a method becomes its own section entry instead.
      PsiComment leadingComment = processSectionComment(JSPsiImplUtils.findLeadingComment(startElement));
      PsiComment trailingComment = processSectionComment(JSPsiImplUtils.findTrailingEndOfLineComment(endElement));

      TextRange textRange = new TextRange(leadingComment != null
                                          ? leadingComment.getTextRange().getStartOffset()
                                          : startElement.getTextRange().getStartOffset(),
                                          trailingComment != null
                                          ? trailingComment.getTextRange().getEndOffset()
                                          : endElement.getTextRange().getEndOffset());

      // With a document, the range is widened to whole lines where possible; without one, the raw
      // PSI range is used.
      TextRange range = document == null ? textRange : ArrangementUtil.expandToLineIfPossible(textRange, document);

      JSElementArrangementEntry parent = getCurrentEntry();
      return addEntry(parent, new JSElementArrangementEntry(parent, name, types, modifiers, range));
    }

    @Nullable
    public PsiComment processSectionComment(@Nullable PsiComment comment) {
      if (comment != null && !mySectionComments.contains(comment)) {
        if (mySectionDetector.processComment(comment)) {
          mySectionComments.add(comment);
          return null;
        }
        else {
          return comment;
        }
      }
      return null;
    }

    @Nullable
    public <T extends JSArrangementEntry> T addEntry(@Nullable JSElementArrangementEntry parent, @NotNull T entry) {
      // Entries outside every allowed range are dropped and null is returned. Callers that get
      // null skip the element's children, so the whole subtree is ignored.
      if (!isWithinBounds(new TextRange(entry.getStartOffset(), entry.getEndOffset()), allowedRanges)) {
        return null;
      }

      // With no current parent the entry is top-level; this is the case for the outermost class
      // and for members parsed without their class.
      if (parent != null) {
        parent.addChild(entry);
      }
      else {
        topLevelEntries.add(entry);
      }
      return entry;
    }

    @Nullable
    private JSElementArrangementEntry getCurrentEntry() {
      return stack.isEmpty() ? null : stack.peek();
    }
  }

  /**
   * Per-class tables the Visitor fills while walking one class and postprocessClassMembers reads
   * afterwards; overrides are grouped by the class that holds the overridden member.
   */
  protected static class ClassArrangementInfo {

    @NotNull public final Map<JSField, JSElementArrangementEntry> fieldToEntry = new LinkedHashMap<>();
    @NotNull public final Map<JSNamedElement, JSElementArrangementEntry> methodToEntry = new THashMap<>();
    @NotNull public final MultiMap<JSClass<?>, OverrideInfo> overrides = new MultiMap<>();

    public void registerOverridden(@NotNull List<OverrideInfo> overrideInfos) {
      for (OverrideInfo info : overrideInfos) {
        // Overridden members with no containing class are not recorded.
        JSClass superClass = JSUtils.getMemberContainingClass(info.superMember);
        if (superClass != null) {
          overrides.putValue(superClass, info);
        }
      }
    }

    @NotNull
    public Map<JSNamedElement, JSElementArrangementEntry> getMemberEntries() {
      // Combined view of field and method entries, keyed by the member element.
      return ContainerUtil.union(fieldToEntry, methodToEntry);
    }
  }

  /**
   * Pairs a member with the super-class member it overrides.
   */
  protected static class OverrideInfo {
    @NotNull public final JSPsiElementBase superMember;
    @NotNull public final JSQualifiedNamedElement member;

    public OverrideInfo(@NotNull JSQualifiedNamedElement member, @NotNull JSPsiElementBase superMember) {
      this.superMember = superMember;
      this.member = member;
    }
  }

  /**
   * Walks the PSI, adding entries for classes and class members. myClassArrangementInfo is null
   * until a class has been entered.
   */
  protected class Visitor extends JSRecursiveElementVisitor {

    protected ArrangementInfo myArrangementInfo;
    private ClassArrangementInfo myClassArrangementInfo;

    public Visitor(final ArrangementInfo arrangementInfo) {
      myArrangementInfo = arrangementInfo;
    }

    @Override
    public void visitJSClass(JSClass jsClass) {
      // A class outside the allowed ranges stops here, so none of its members or nested classes
      // are visited.
      JSElementArrangementEntry entry = myArrangementInfo.addContainerEntry(jsClass, StdArrangementTokens.EntryType.CLASS);
      if (entry == null) return;

      // Saves the outer class's tables and restores them afterwards, so a nested class's members
      // never enter its outer class's maps.
      ClassArrangementInfo outer = myClassArrangementInfo;
      myClassArrangementInfo = new ClassArrangementInfo();
      visitWithCurrentEntry(jsClass, entry);
      JSRearrangerBase.this.postprocessClassMembers(jsClass, myClassArrangementInfo, myArrangementInfo);
      myClassArrangementInfo = outer;
    }

    @Override
    public void visitJSVarStatement(JSVarStatement varStatement) {
      // Only statements whose direct parent is a class are members; others are walked normally so
      // nested classes and comments inside them are still found.
      if (!isClassMember(varStatement)) {
        super.visitJSVarStatement(varStatement);
        return;
      }

      // The first variable alone supplies the name, type, modifiers and override check; the whole
      // statement becomes one entry.
      JSVariable variable = ArrayUtil.getFirstElement(varStatement.getVariables());
      if (variable == null) return;
      ArrangementSettingsToken type = detectFieldType(myArrangementInfo.getSettings(), variable);
      Set<ArrangementSettingsToken> modifiers = detectModifiers(variable);
      List<OverrideInfo> overrides = detectOverrides(variable);
      if (!overrides.isEmpty()) {
        modifiers.add(StdArrangementTokens.Modifier.OVERRIDDEN);
        myClassArrangementInfo.registerOverridden(overrides);
      }

      // Children are visited only when the entry was kept, so nested entries and section comments
      // inside a filtered statement are skipped.
      JSElementArrangementEntry entry = myArrangementInfo.addEntryFromPsi(varStatement, type, modifiers, variable.getName());
      if (entry != null) {
        visitWithCurrentEntry(varStatement, entry);

        JSVariable[] variables = varStatement.getVariables();
        // Only single-variable statements are registered as fields, so only they take part in the
        // getter and setter grouping. The null check covers a member visited as the root with no
        // enclosing class visit, as parseWithNew does.
        if (variables.length == 1 && myClassArrangementInfo != null && variables[0] instanceof JSField) {
          myClassArrangementInfo.fieldToEntry.put((JSField)variables[0], entry);
        }
      }
    }

    @Override
    public void visitJSFunctionDeclaration(JSFunction function) {
      if (!isClassMember(function)) {
        super.visitJSFunctionDeclaration(function);
        return;
      }

      List<OverrideInfo> overrides = detectOverrides(function);
      Set<ArrangementSettingsToken> modifiers = detectModifiers(function);
      if (!overrides.isEmpty()) {
        modifiers.add(StdArrangementTokens.Modifier.OVERRIDDEN);
        myClassArrangementInfo.registerOverridden(overrides);
      }

      // Constructors, getters and setters each get an entry here, typed by detectFunctionType.
      JSElementArrangementEntry entry = myArrangementInfo.addEntryFromPsi(function, detectFunctionType(function), modifiers, function.getName());

      // Without class tables the function's entry is still added, but it is neither recorded nor
      // walked into.
      if ((entry != null) && (myClassArrangementInfo != null)) {
        myClassArrangementInfo.methodToEntry.put(function, entry);
        visitWithCurrentEntry(function, entry);
      }
    }

    @Override
    public void visitJSBlock(JSBlockStatement initializer) {
      if (!isClassMember(initializer)) {
        super.visitJSBlock(initializer);
        return;
      }
      // Every block directly inside a class is treated as a static initializer, with no modifiers
      // and no name.
      JSElementArrangementEntry entry = myArrangementInfo.addEntryFromPsi(initializer, StdArrangementTokens.EntryType.STATIC_INIT,
                                                                          Collections.emptySet(), null);
      if (entry != null) {
        visitWithCurrentEntry(initializer, entry);
      }
    }

    @Override
    public void visitComment(PsiComment comment) {
      // Comments feed section detection only; an ordinary comment adds no entry.
      myArrangementInfo.processSectionComment(comment);
    }

    private boolean isClassMember(@NotNull JSElement element) {
      // Only the direct parent counts, so elements nested deeper inside a class member are not
      // treated as members.
      return element.getParent() instanceof JSClass;
    }

    // visits the children of the element while the given entry is the current parent entry
    protected void visitWithCurrentEntry(@NotNull JSElement varStatement, @NotNull JSElementArrangementEntry entry) {
      // acceptChildren is used instead of accept, because revisiting the element itself would call
      // the same visit method again without end.
      myArrangementInfo.processWithCurrentEntry(entry, varStatement, theEntry -> theEntry.acceptChildren(this));
    }
  }
}
