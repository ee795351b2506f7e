/*
 * Arranges the members of ES6 classes. It supplies default grouping and match rules, sorts each
 * member into constructor, method, field or property, and detects its access, static and readonly
 * modifiers for rule matching. After the base class collects a class's members, the overrides are
 * chained in the super class's declaration order or by name, if the overridden-methods grouping is
 * on. Any field whose initializer reads another field of the same class gets a dependency on that
 * field whenever a trial arrangement of the fields alone would place the read field after it.
 * Blank lines between two entries come from the dialect's common code style settings.
 */
package com.intellij.lang.javascript.arrangement;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.arrangement.ArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.ArrangementSettingsSerializer;
import com.intellij.psi.codeStyle.arrangement.DefaultArrangementSettingsSerializer;
import com.intellij.psi.codeStyle.arrangement.engine.ArrangementEngine;
import com.intellij.psi.codeStyle.arrangement.group.ArrangementGroupingRule;
import com.intellij.psi.codeStyle.arrangement.match.StdArrangementMatchRule;
import com.intellij.psi.codeStyle.arrangement.std.ArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.CompositeArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementSettings;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementSettingsToken;
import com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokenType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens.EntryType.*;
import static com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens.Grouping.*;
import static com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens.Modifier.*;
import static com.intellij.psi.codeStyle.arrangement.std.StdArrangementTokens.Order;
import static com.intellij.util.ObjectUtils.tryCast;

public class ES6Rearranger extends JSRearrangerBase {

  /**
   * Sorts overrides by the overriding member's name; processOverriddenMembers uses it when the
   * overridden-methods grouping is set to BY_NAME.
   */
  private static final Comparator<OverrideInfo> NAME_COMPARATOR = Comparator.comparing(info -> info.member.getName());
  /**
   * A linked set, so the types keep the order constructor, method, field, property.
   */
  private static final Set<ArrangementSettingsToken> SUPPORTED_TYPES = ContainerUtil.newLinkedHashSet(
    CONSTRUCTOR, METHOD, FIELD, PROPERTY);

  /**
   * Visibility modifiers, then the additional ones, then OVERRIDDEN, in insertion order.
   */
  private final Set<ArrangementSettingsToken> mySupportedModifiers;
  private final Set<ArrangementSettingsToken> myVisibilityModifiers;
  private final StdArrangementSettings myDefaultSettings;
  private final DefaultArrangementSettingsSerializer mySettingsSerializer;

  /**
   * Selects which language's common code style settings getBlankLines reads.
   */
  private final JSLanguageDialect myDialect;

  /**
   * The id given here is also what the custom serializer matches to read this token back from
   * stored settings.
   */
  @NotNull public static final ArrangementSettingsToken TREAT_LAMBDA_INITIALIZED_FIELDS_AS_METHODS =
    new StdArrangementSettingsToken("TREAT_LAMBDA_INITIALIZED_FIELDS_AS_METHODS",
                                    JSBundle.message("js.arrangement.group.arrow.fields.with.methods"),
                                    StdArrangementTokenType.GROUPING);

  /**
   * Uses no visibility modifiers and only STATIC as an extra one, so each default match rule per
   * type is just a static rule followed by a plain one.
   */
  public ES6Rearranger() {
    this(JavaScriptSupportLoader.ECMA_SCRIPT_6,
         new LinkedHashSet<>(), ContainerUtil.newLinkedHashSet(STATIC));
  }

  public ES6Rearranger(JSLanguageDialect dialect, Set<ArrangementSettingsToken> visibilityModifiers, Set<ArrangementSettingsToken> additionalModifiers) {
    List<ArrangementGroupingRule> defaultGroupingRules = Arrays.asList(
      new ArrangementGroupingRule(GROUP_PROPERTY_FIELD_WITH_GETTER_SETTER),
      new ArrangementGroupingRule(TREAT_LAMBDA_INITIALIZED_FIELDS_AS_METHODS));
    List<StdArrangementMatchRule> matchRules = getDefaultMatchRules(visibilityModifiers);
    myDefaultSettings = StdArrangementSettings.createByMatchRules(defaultGroupingRules, matchRules);
    // Must run after myDefaultSettings is assigned, because the serializer is built with those
    // defaults.
    mySettingsSerializer = createCustomTokensSerializer();
    myVisibilityModifiers = visibilityModifiers;
    mySupportedModifiers = new LinkedHashSet<>(visibilityModifiers);
    mySupportedModifiers.addAll(additionalModifiers);
    mySupportedModifiers.add(OVERRIDDEN);
    myDialect = dialect;
  }

  @Nullable
  public StdArrangementSettings getDefaultSettings() {
    return myDefaultSettings;
  }

  @Override
  protected boolean isAcceptableElement(@NotNull PsiElement element) {
    // Only elements that DialectDetector reports as ES6 are arranged by this rearranger.
    return DialectDetector.isES6(element);
  }

  @Nullable
  @Override
  public List<CompositeArrangementSettingsToken> getSupportedGroupingTokens() {
    // Only the overridden-methods token offers a choice of order, between keeping the super class
    // order and sorting by name.
    return Arrays.asList(
      new CompositeArrangementSettingsToken(GROUP_PROPERTY_FIELD_WITH_GETTER_SETTER),
      new CompositeArrangementSettingsToken(OVERRIDDEN_METHODS, ContainerUtil.set(Order.KEEP, Order.BY_NAME)),
      new CompositeArrangementSettingsToken(TREAT_LAMBDA_INITIALIZED_FIELDS_AS_METHODS));
  }

  @Override
  protected void postprocessClassMembers(@NotNull JSClass jsClass, @NotNull ClassArrangementInfo classArrangementInfo,
                                         @NotNull ArrangementInfo arrangementInfo) {
    // The base step runs first; the member entries, override map and field-to-entry map read below
    // come from classArrangementInfo.
    super.postprocessClassMembers(jsClass, classArrangementInfo, arrangementInfo);

    // Overrides are only chained when the user's settings contain the overridden-methods grouping
    // rule.
    final ArrangementGroupingRule groupingRule = findGroupingRule(arrangementInfo.getSettings(), OVERRIDDEN_METHODS);
    if (groupingRule != null) {
      final ArrangementSettingsToken orderType = groupingRule.getOrderType();
      processOverriddenMembers(classArrangementInfo.getMemberEntries(), classArrangementInfo.overrides, orderType);
    }

    // Field dependencies are handled whatever grouping rules are set.
    processDependantFields(arrangementInfo.getSettings(), classArrangementInfo.fieldToEntry, jsClass);
  }

  @NotNull
  @Override
  protected ArrangementSettingsToken detectFieldType(@NotNull final ArrangementSettings settings, @NotNull final JSVariable variable) {
    // A field whose initializer is a function expression counts as a METHOD only while the
    // lambda-field grouping rule is on; otherwise every variable here is a FIELD.
    return (variable.getInitializer() instanceof JSFunctionExpression) && hasGroupingRule(settings, TREAT_LAMBDA_INITIALIZED_FIELDS_AS_METHODS)
      ? METHOD
      : FIELD;
  }

  /**
   * For each super class, ranks its members by position, sorts that class's override records with
   * the chosen comparator, looks up each overriding member's entry and chains them. Example: the
   * super class declares a, b, c and the subclass overrides c then a; with KEEP the list becomes
   * a, c, so c gets a dependency on a.
   */
  private static void processOverriddenMembers(
    @NotNull Map<? extends JSNamedElement, JSElementArrangementEntry> membersMap, @NotNull MultiMap<JSClass<?>, OverrideInfo> overrides,
    @NotNull ArrangementSettingsToken ordering) {

    for (Map.Entry<JSClass<?>, Collection<OverrideInfo>> entry : overrides.entrySet()) {
      final TObjectIntHashMap<JSElement> superMemberIndexes = new TObjectIntHashMap<>();
      int index = 0;
      for (JSElement member : entry.getKey().getMembers()) {
        superMemberIndexes.put(member, index++);
      }

      // Any order other than BY_NAME, KEEP included, follows the position of the overridden member
      // in the super class.
      Comparator<OverrideInfo> comparator =
        ordering == Order.BY_NAME ? NAME_COMPARATOR : Comparator.comparing(o -> superMemberIndexes.get(o.superMember));

      // Overriding members that have no entry in the map are dropped before chaining.
      final List<JSElementArrangementEntry> ordered = entry.getValue().stream().sorted(comparator).
        map(arrangementInfo -> membersMap.get(arrangementInfo.member)).
        filter(c -> c != null).
        collect(Collectors.toList());

      setupDependenciesForOrder(ordered);
    }
  }

  /**
   * Each entry gets a dependency on the one just before it, so the first entry gets none and an
   * empty or one-item collection adds nothing.
   */
  private static void setupDependenciesForOrder(@NotNull Collection<JSElementArrangementEntry> entries) {
    JSElementArrangementEntry previous = null;
    for (JSElementArrangementEntry entry : entries) {
      if (previous != null) {
        entry.addDependency(previous);
      }
      previous = entry;
    }
  }

  private static void processDependantFields(@NotNull ArrangementSettings settings,
                                             @NotNull Map<JSField, JSElementArrangementEntry> fieldToEntry, @NotNull JSClass jsClass) {
    // Fields are matched by name only; when two fields share a name, the one put last wins.
    final HashMap<String, JSField> fieldsByName = new HashMap<>();
    for (JSField field : fieldToEntry.keySet()) {
      fieldsByName.put(field.getName(), field);
    }

    // Keeps a pair only for fields that read at least one other field that has an entry; the rest
    // give null and are left out by mapNotNull.
    final List<Pair<JSElementArrangementEntry, List<JSElementArrangementEntry>>> dependantFieldEntries = ContainerUtil.mapNotNull(
      fieldToEntry.entrySet(),
      pair -> {
        JSField field = pair.getKey();
        List<JSElementArrangementEntry> dependsOnEntries =
          ContainerUtil.mapNotNull(getDependsOnFields(field, fieldsByName, jsClass), fieldToEntry::get);
        if (dependsOnEntries.isEmpty()) return null;
        return Pair.create(pair.getValue(), dependsOnEntries);
      });

    // Runs the arrangement engine on the fields alone, with the current sections and rules by
    // priority, to see where each field would land.
    List<JSElementArrangementEntry> rearranged = ArrangementEngine.arrange(fieldToEntry.values(), settings.getSections(),
                                                                           settings.getRulesSortedByPriority(), null);
    for (Pair<JSElementArrangementEntry, List<JSElementArrangementEntry>> entry : dependantFieldEntries) {
      int sourceEntryIndex = rearranged.indexOf(entry.first);
      for (JSElementArrangementEntry dependentEntry : entry.second) {
        final int dependentEntryIndex = rearranged.indexOf(dependentEntry);
        // A dependency is added only when the read field would land after the field that reads it.
        // Example: b = this.a + 1 and the rules give [b, a]; b is at 0 and a at 1, so b gets a
        // dependency on a. If a already comes first, nothing is added.
        if (dependentEntryIndex > sourceEntryIndex) {
          entry.first.addDependency(dependentEntry);
        }
      }
    }
  }

  @NotNull
  private static List<JSField> getDependsOnFields(@NotNull JSField source,
                                                  @NotNull final Map<String, JSField> fieldsByName,
                                                  @NotNull final JSClass jsClass) {
    final JSExpression initializer = JSUtils.unparenthesize(source.getInitializer());
    // Function and class initializers are not scanned, so references inside them never create a
    // dependency.
    if (initializer == null || initializer instanceof JSFunction || initializer instanceof JSClass) {
      return ContainerUtil.emptyList();
    }
    final List<JSField> results = new ArrayList<>();
    // Visits every element under the initializer; the processor always returns true, so the walk
    // never stops early.
    PsiTreeUtil.processElements(initializer, element -> {
      JSReferenceExpression referenceExpression = element instanceof JSReferenceExpression ? (JSReferenceExpression)element : null;
      if (referenceExpression == null) return true;
      JSField referenced = fieldsByName.get(referenceExpression.getReferenceName());
      final boolean isStatic = JSPsiImplUtils.hasModifier(referenced, JSAttributeList.ModifierType.STATIC);
      // A reference counts only if it names a known field, that field's static-ness matches the
      // source's, and it is qualified as a field access of this class.
      if (referenced == null
          || isStatic != JSPsiImplUtils.hasModifier(source, JSAttributeList.ModifierType.STATIC)
          || !isFieldAccessQualifier(referenceExpression.getQualifier(), isStatic, jsClass)) {
        return true;
      }
      results.add(referenced);
      return true;
    });
    return results;
  }

  private static boolean isFieldAccessQualifier(@Nullable JSExpression qualifier, boolean isStatic,
                                                @NotNull JSClass jsClass) {
    // An unqualified reference is never treated as a field access.
    if (qualifier == null) return false;
    if (isStatic) {
      // A static field must be reached through a reference whose name is this class's name, as in
      // Foo.x.
      return qualifier instanceof JSReferenceExpression &&
             JSSymbolUtil.isAccurateReferenceExpressionName(
               (JSReferenceExpression)qualifier, jsClass.getName()
             );
    }
    // An instance field must be reached through this, as in this.x.
    return qualifier instanceof JSThisExpression;
  }

  @Override
  protected boolean isModifierEnabled(@NotNull ArrangementSettingsToken modifier,
                                      @NotNull ArrangementSettingsToken entryType,
                                      @NotNull Set<ArrangementSettingsToken> existingModifiers) {
    // Only STATIC can be chosen, and only for methods, fields and properties; constructors get no
    // modifiers here.
    return (entryType == METHOD || entryType == FIELD || entryType == PROPERTY) && modifier == STATIC;
  }

  @Override
  public int getBlankLines(@NotNull final CodeStyleSettings settings,
                           @Nullable final JSArrangementEntry parent,
                           @Nullable final JSArrangementEntry previous,
                           @NotNull final JSArrangementEntry target) {
    final CommonCodeStyleSettings commonSettings = settings.getCommonSettings(myDialect);
    final JSElementArrangementEntry targetElement = tryCast(target, JSElementArrangementEntry.class);
    final JSElementArrangementEntry previousElement = tryCast(previous, JSElementArrangementEntry.class);
    final JSElementArrangementEntry parentElement = tryCast(parent, JSElementArrangementEntry.class);
    // Both entries must be element entries. Example: a field after a method with
    // BLANK_LINES_AROUND_FIELD 0 and BLANK_LINES_AROUND_METHOD 1 gives max(0, 1) = 1.
    if (targetElement != null && previousElement != null) {
      return Math.max(getBlankLines(commonSettings, targetElement.getType(), parentElement),
                      getBlankLines(commonSettings, previousElement.getType(), parentElement));
    }

    // Returns -1 when the previous entry is missing or either entry is not an element entry.
    return -1;
  }

  protected int getBlankLines(@NotNull final CommonCodeStyleSettings commonSettings,
                              @Nullable final ArrangementSettingsToken type,
                              @Nullable final JSElementArrangementEntry parent) {
    // Every type other than FIELD, null included, uses the method count; parent is not read here.
    return type == FIELD ? commonSettings.BLANK_LINES_AROUND_FIELD : commonSettings.BLANK_LINES_AROUND_METHOD;
  }

  @NotNull
  public final ArrangementSettingsSerializer getSerializer() {
    return mySettingsSerializer;
  }

  @NotNull
  @Override
  protected final Set<ArrangementSettingsToken> getSupportedTypes() {
    return SUPPORTED_TYPES;
  }

  @NotNull
  @Override
  protected final Set<ArrangementSettingsToken> getVisibilityModifiers() {
    return myVisibilityModifiers;
  }

  @NotNull
  @Override
  protected final Set<ArrangementSettingsToken> getSupportedModifiers() {
    return mySupportedModifiers;
  }

  @NotNull
  @Override
  protected Set<ArrangementSettingsToken> detectModifiers(@NotNull JSAttributeListOwner fieldOrMethod) {
    JSAttributeList attributes = fieldOrMethod.getAttributeList();
    if (attributes == null) {
      // A member with no attribute list is treated as public and nothing else.
      return ContainerUtil.newHashSet(PUBLIC);
    }
    else {
      final Set<ArrangementSettingsToken> result = new HashSet<>();
      // With no explicit access keyword the member counts as PUBLIC; any access type other than
      // the three listed throws.
      JSAttributeList.AccessType accessType = attributes.getExplicitAccessType();
      if (accessType != null) {
        switch (accessType) {
          case PUBLIC:
            result.add(PUBLIC);
            break;
          case PROTECTED:
            result.add(PROTECTED);
            break;
          case PRIVATE:
            result.add(PRIVATE);
            break;
          default:
            throw new RuntimeException("Unknown accessType " + accessType);
        }
      }
      else {
        result.add(PUBLIC);
      }

      if (attributes.hasModifier(JSAttributeList.ModifierType.STATIC)) {
        result.add(STATIC);
      }
      if (attributes.hasModifier(JSAttributeList.ModifierType.READONLY)) {
        result.add(READONLY);
      }
      return result;
    }
  }

  @Override
  protected List<OverrideInfo> detectOverrides(@NotNull final JSQualifiedNamedElement member) {
    // Collects the members this one implements, then adds every member it overrides up the
    // hierarchy; the callback always returns true, so iteration does not stop early.
    final List<JSPsiElementBase> superMembers = new ArrayList<>(JSInheritanceUtil.findImplementedMembers(member));

    JSInheritanceUtil.iterateOverriddenMembersUp(
      member, true,
      (overridden, superType) -> {
        superMembers.addAll(overridden);
        return true;
      }, false);

    // One OverrideInfo per super member, so a member that both implements and overrides yields
    // several records.
    return ContainerUtil.map(superMembers, superMember -> new OverrideInfo(member, superMember));
  }

  /**
   * Builds the default match rules from this instance's visibility modifiers.
   */
  public List<StdArrangementMatchRule> getDefaultMatchRules() {
    return getDefaultMatchRules(myVisibilityModifiers);
  }

  @NotNull
  private DefaultArrangementSettingsSerializer createCustomTokensSerializer() {
    // Maps only the lambda-field grouping id to its token; the mixin returns null for every other
    // id.
    DefaultArrangementSettingsSerializer.Mixin customGroupingTokenMixin = (id) -> {
      if (StringUtil.equals(id, TREAT_LAMBDA_INITIALIZED_FIELDS_AS_METHODS.getId())) {
        return TREAT_LAMBDA_INITIALIZED_FIELDS_AS_METHODS;
      }
      return null;
    };
    return new DefaultArrangementSettingsSerializer(customGroupingTokenMixin, myDefaultSettings);
  }

  /**
   * Rules are listed as fields, then the constructor, then properties, then methods, and each
   * group gets its static rules before its plain ones.
   */
  private static List<StdArrangementMatchRule> getDefaultMatchRules(Set<ArrangementSettingsToken> visibilityModifiers) {
    ArrayList<StdArrangementMatchRule> matchRules = new ArrayList<>();

    // Fields
    addRules(matchRules, FIELD, visibilityModifiers);

    // Constructor
    addRule(matchRules, CONSTRUCTOR);

    // Properties
    addRules(matchRules, PROPERTY, visibilityModifiers);

    // Methods
    addRules(matchRules, METHOD, visibilityModifiers);
    return matchRules;
  }

  /**
   * Example with visibility modifiers PUBLIC then PRIVATE: the rules are public static, private
   * static, public, private, in the set's iteration order. With no visibility modifiers, the rules
   * are just static and then plain.
   */
  private static void addRules(@NotNull ArrayList<StdArrangementMatchRule> matchRules,
                               @NotNull ArrangementSettingsToken type,
                               @NotNull Set<ArrangementSettingsToken> visibilityModifiers) {
    if (visibilityModifiers.isEmpty()) {
      addRule(matchRules, type, STATIC);
      addRule(matchRules, type);
    }
    else {
      for (ArrangementSettingsToken modifier : visibilityModifiers) {
        addRule(matchRules, type, modifier, STATIC);
      }
      for (ArrangementSettingsToken modifier : visibilityModifiers) {
        addRule(matchRules, type, modifier);
      }
    }
  }
}
