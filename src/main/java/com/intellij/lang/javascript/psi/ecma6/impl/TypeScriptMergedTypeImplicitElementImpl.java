/*
 * Synthetic member produced when TypeScript types are merged into a record. It carries a name, an
 * optional type and the element that provided it, plus readonly, optional and documentation flags
 * and the member's source kind, all fixed at construction. Navigation and presentation are
 * redirected to the provider. Equivalence compares name, provider and type rather than identity.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptMergedTypeImplicitElementImpl extends JSLocalImplicitElementImpl implements TypeScriptMergedTypeImplicitElement {
   private final boolean myIsReadonly;
   private final boolean myIsOptional;
   private final boolean myHasSingleDocumentation;
   @NotNull
   private final JSRecordType.MemberSourceKind mySourceKind;

   public TypeScriptMergedTypeImplicitElementImpl(@NotNull String name, @Nullable JSType type, @NotNull PsiElement provider, boolean isReadonly, boolean isOptional, boolean hasJsDoc, @NotNull JSRecordType.MemberSourceKind sourceKind) {
      super(name, type, provider, null);
      this.myIsReadonly = isReadonly;
      this.myIsOptional = isOptional;
      // The hasJsDoc argument becomes the stored flag that hasSingleDocumentation checks first.
      this.myHasSingleDocumentation = hasJsDoc;
      this.mySourceKind = sourceKind;
   }

   @Override
   @Nullable
   public PsiElement getExplicitElement() {
      return this.myProvider;
   }

   @Override
   public boolean isEquivalentTo(PsiElement psiElement) {
      if (!(psiElement instanceof TypeScriptMergedTypeImplicitElementImpl)) {
         return false;
      } else if (!this.myName.equals(((TypeScriptMergedTypeImplicitElementImpl)psiElement).myName)) {
         return false;
      } else {
         PsiElement provider = ((TypeScriptMergedTypeImplicitElementImpl)psiElement).myProvider;
         // The providers must be both null or both non-null, otherwise the elements differ;
         // non-null providers are then compared by equivalence, not identity.
         if ((this.myProvider != null || provider == null) && (this.myProvider == null || provider != null)) {
            if (this.myProvider != null && !this.myProvider.isEquivalentTo(provider)) {
               return false;
            } else {
               JSType jsType = ((TypeScriptMergedTypeImplicitElementImpl)psiElement).myType;
               // The types match when both are null, or when this type is present and equivalent
               // to the other's type.
               return this.myType == null && jsType == null || this.myType != null && this.myType.isEquivalentTo(jsType, null, false);
            }
         } else {
            return false;
         }
      }
   }

   @Override
   public boolean isConst() {
      // Readonly members are reported as const.
      return this.myIsReadonly;
   }

   public boolean isOptional() {
      return this.myIsOptional;
   }

   @Override
   public boolean hasSingleDocumentation() {
      // Besides the stored flag, a member of mapped source kind counts as singly documented when
      // its provider is a property signature whose own type is equivalent to this member's type,
      // that is, when mapping left the property's type unchanged.
      return this.myHasSingleDocumentation || this.mySourceKind.isMapped() && this.myType != null && this.myProvider instanceof JSRecordType.PropertySignature && this.myType.isEquivalentTo(((JSRecordType.PropertySignature)this.myProvider).getJSType(), null, true);
   }

   @Override
   @NotNull
   public JSRecordType.MemberSourceKind getSourceKind() {
      return this.mySourceKind;
   }

   @Override
   @Nullable
   public ItemPresentation getPresentation() {
      PsiElement explicitElement = this.getExplicitElement();
      // Providers that are navigation items supply their own presentation; otherwise the
      // superclass presentation is used.
      return explicitElement instanceof NavigationItem ? ((NavigationItem)explicitElement).getPresentation() : super.getPresentation();
   }
}
