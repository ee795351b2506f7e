/*
 * Builds inlay hint presentations for JavaScript and TypeScript types by walking a type
 * recursively and rendering arrays, unions and intersections, literals, tuples, named or generic
 * classes and records as small text pieces. The public entry points wrap the result in a rounded
 * background. The private helpers call back into hint with depth plus one, and past MAX_DEPTH a
 * placeholder ends the walk. Tuples, composites, records and generic argument lists become
 * collapsible presentations. These start folded when the nesting level exceeds the folding level
 * given at construction, or when they hold too many elements; level rises only inside generic
 * arguments.
 */
package com.intellij.lang.javascript.editing

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.codeInsight.hints.presentation.SpacePresentation
import com.intellij.lang.javascript.psi.JSRecordType
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement
import com.intellij.lang.javascript.psi.types.JSAnyType
import com.intellij.lang.javascript.psi.types.JSArrayType
import com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl
import com.intellij.lang.javascript.psi.types.JSLiteralType
import com.intellij.lang.javascript.psi.types.JSNamedType
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl
import com.intellij.lang.javascript.psi.types.JSResolvableType
import com.intellij.lang.javascript.psi.types.JSTupleType
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType
import com.intellij.lang.javascript.psi.types.JSWidenType
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations
import com.intellij.util.containers.ContainerUtil

class JSTypeHintsPresentationFactory(private val myFactory: PresentationFactory, private val myFoldingLevel: Int) {
  fun typeHint(type: JSType): InlayPresentation {
    return myFactory.roundWithBackground(hint(type, 0, 0))
  }

  fun typeHintWithColon(type: JSType): InlayPresentation {
    return myFactory.roundWithBackground(myFactory.seq(myFactory.smallText(": "),
                                                        hint(type, 0, 0)))
  }

  /**
   * Checks the depth before expanding, so going too deep costs no further expansion. It then
   * dispatches on the expanded type's kind, and anything unmatched, including null, falls back to
   * plain presentable text.
   */
  private fun hint(originalType: JSType?, level: Int, depth: Int): InlayPresentation {
    if (depth > MAX_DEPTH) return myFactory.smallText(PLACEHOLDER_MARK)
    val type: JSType? = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(originalType)
    return when (type) {
      is JSArrayType -> arrayTypeHint(type, level, depth)
      is JSUnionOrIntersectionType -> compositeTypeHint(type, level, depth)
      is JSLiteralType ->
        if (type.allowWidening() && !JSWidenType.isConstContext(type.getSourceElement())) {
          getTypeText(type.widen(true))
        }
        else {
          getTypeText(type)
        }

      is JSTupleType -> tupleTypeHint(type, level, depth)
      is JSNamedType, is JSGenericTypeImpl -> classTypeHint(type, level, depth)
      is JSRecordTypeImpl -> recordTypeHint(type, level, depth)
      else -> getTypeText(type)
    }
  }

  private fun arrayTypeHint(type: JSArrayType, level: Int, depth: Int): InlayPresentation {
    // The element type stays at the same level but one depth deeper.
    val innerTypeHint = hint(type.type, level, depth + 1)
    // Composite element types get parentheses, so a union element renders as (A | B)[] rather than
    // A | B[], which would read as a union containing an array.
    val presentation =
      when (type.getType()) {
        is JSType.CompositeStructure -> myFactory.seq(myFactory.smallText("("), innerTypeHint, myFactory.smallText(")[]"))
        else -> myFactory.seq(innerTypeHint, myFactory.smallText("[]"))
      }
    return if (type.isReadonly) {
      myFactory.seq(myFactory.smallText("readonly "), presentation)
    }
    else presentation
  }

  private fun tupleTypeHint(type: JSTupleType, level: Int, depth: Int): InlayPresentation {
    // The expanded element list is built lazily in the lambda. The tuple folds to [...] when
    // nested past the folding level or when it has more than MAX_TYPES_IN_COMPOSITE elements.
    return myFactory.collapsible(
      myFactory.smallText(if (type.isReadonly) "readonly [" else "["),
      myFactory.smallText("..."),
      { join(type.types.map { hint(it, level, depth + 1) }, ", ") },
      myFactory.smallText("]"),
      level > myFoldingLevel || type.types.size > MAX_TYPES_IN_COMPOSITE)
  }

  private fun compositeTypeHint(type: JSUnionOrIntersectionType, level: Int, depth: Int): InlayPresentation {
    // Presentable types are used when the implementation offers them, so the listed members can
    // differ from the raw type list.
    val types = if (type is JSCompositeTypeBaseImpl) type.getPresentableTypes(JSType.TypeTextFormat.PRESENTABLE) else type.types
    val separator = if (type.isUnionType) " | " else " & "
    // The folded form shows the first member and then the separator with "...", such as "A | ...".
    // That first hint is built eagerly, unlike the full list.
    return myFactory.collapsible(
      emptyPresentation(),
      myFactory.seq(
        hint(types[0], level, depth + 1),
        myFactory.smallText("$separator ...")
      ),
      { join(types.map { hint(it, level, depth + 1) }, separator) },
      emptyPresentation(),
      level > myFoldingLevel ||
      types.size > MAX_TYPES_IN_COMPOSITE)
  }

  /**
   * A zero-size space serves as the invisible prefix and suffix for composites, which have no
   * brackets of their own.
   */
  private fun emptyPresentation() : SpacePresentation {
    return SpacePresentation(0, 0)
  }

  private fun getTypeText(type: JSType?): InlayPresentation {
    // A null type is rendered as the any type.
    @Suppress("NAME_SHADOWING") val type = type ?: JSAnyType.get(null, true)
    val typeText = type.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
    return myFactory.smallText(typeText)
  }

  /**
   * Joins the presentations into one sequence, separated by the given text.
   */
  private fun join(presentations: Iterable<InlayPresentation>, text: String): InlayPresentation {
    // The separator is added before every element except the first, so three items give item, sep,
    // item, sep, item. Empty input gives an empty sequence.
    val seq = ArrayList<InlayPresentation>()
    var first = true
    for (presentation in presentations) {
      if (!first) {
        seq.add(myFactory.smallText(text))
      }
      seq.add(presentation)
      first = false
    }
    return myFactory.seq(*seq.toTypedArray())
  }

  private fun recordTypeHint(recordType: JSRecordTypeImpl,
                             level: Int,
                             depth: Int): InlayPresentation {
    if (depth > MAX_DEPTH) {
      return myFactory.smallText("{...}")
    }
    val typeMembers = recordType.typeMembers
    return myFactory.collapsible(
      myFactory.smallText("{"),
      myFactory.smallText("..."),
      {
        val presentations = ArrayList<InlayPresentation>()

        // Members are separated by ", "; a member of any other kind adds nothing but still gets a
        // separator.
        typeMembers.forEachIndexed { i, typeMember ->
          if (i != 0) {
            presentations.add(myFactory.smallText(", "))
          }
          when (typeMember) {
            is JSRecordType.CallSignature -> {
              // Call signatures render only their parameters, each as an optional "..." prefix,
              // the name, "?" if optional and ": " followed by the inferred type.
              val parts = typeMember.parameterTypeDecorators.map { p ->
                myFactory.seq(
                  myFactory.smallText(
                    (if (p.isRest) "..." else "") + p.name + (if (p.isOptional) "?" else "") + ": "),
                  hint(p.inferredType, level, depth + 1)
                )
              }
              presentations.add(join(parts, ", "))
            }
            is JSRecordType.IndexSignature -> {
              // Index signatures render as [key type]: value type.
              presentations.add(myFactory.seq(
                myFactory.smallText("["),
                hint(typeMember.memberParameterType, level, depth + 1),
                myFactory.smallText("]: "),
                hint(typeMember.memberType, level, depth + 1)
              ))
            }
            is JSRecordType.PropertySignature -> {
              // Const properties are prefixed with "readonly ", and optional ones use "?: "
              // instead of ": ".
              presentations.add(myFactory.seq(
                myFactory.smallText(
                  ((if(typeMember.isConst) "readonly " else "") + typeMember.memberName + (if (typeMember.isOptional) "?: " else ": "))),
                hint(typeMember.jsType, level, depth + 1)
              ))
            }
          }
        }

        myFactory.seq(*presentations.toTypedArray())
      },
      myFactory.smallText("}"),
      level > myFoldingLevel || typeMembers.size > MAX_PROPERTIES)
  }

  private fun classTypeHint(classType: JSType,
                            level: Int,
                            depth: Int): InlayPresentation {
    // A generic type is unwrapped to its base type so the class declaration can be resolved.
    val type: JSType = if (classType is JSGenericTypeImpl) classType.type else classType
    if (type !is JSResolvableType) return getTypeText(classType)
    val info = type.resolveType()
    val aClass = ContainerUtil.getFirstItem(info.declarations)
    // Only a declaration that is a qualified named element with a name gets a clickable name;
    // everything else falls back to the type text.
    if (aClass is JSQualifiedNamedElement && aClass.getName() != null) {
      val name = aClass.getName()
      // The navigation target is resolved again lazily when the reference is used.
      val className = myFactory.psiSingleReference(
        myFactory.smallText(name!!),
        {ContainerUtil.getFirstItem(type.resolveType().declarations)})
      if (classType !is JSGenericTypeImpl) return className
      val presentations: MutableList<InlayPresentation> = ArrayList()
      presentations.add(className)
      // The argument list folds to <...> only by level, never by argument count.
      val collapsible1 = myFactory.collapsible(
        myFactory.smallText("<"),
        myFactory.smallText("..."),
        { parametersHint(classType, level, depth) },
        myFactory.smallText(">"),
        level > myFoldingLevel)
      presentations.add(collapsible1)

      return SequencePresentation(presentations)
    }
    return getTypeText(classType)
  }

  private fun parametersHint(classType: JSGenericTypeImpl,
                             level: Int,
                             depth: Int): InlayPresentation {
    // Arguments go one level deeper, so generics nested inside generic arguments fold once they
    // pass the folding level.
    return join(classType.arguments.map {
      hint(it, level + 1, depth + 1)
    }, ", ")
  }

  companion object {
    private const val PLACEHOLDER_MARK = "..."
    private const val MAX_DEPTH = 10
    private const val MAX_TYPES_IN_COMPOSITE = 3
    private const val MAX_PROPERTIES = 2
  }
}
