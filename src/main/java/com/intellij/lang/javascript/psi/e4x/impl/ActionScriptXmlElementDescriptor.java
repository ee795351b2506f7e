/*
 * Lenient XML element descriptor that sets no rules on tags. Every attribute name gets an
 * AnyXmlAttributeDescriptor. Every child tag gets a new descriptor of this same class. Most name,
 * declaration and default getters return null.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlElementsGroup;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.impl.schema.AnyXmlAttributeDescriptor;

import org.jetbrains.annotations.Nullable;

public class ActionScriptXmlElementDescriptor implements XmlElementDescriptor
{
	/**
	 * Shared instance; callers outside the class can only reach this one, because the constructor
	 * is private.
	 */
	public static final ActionScriptXmlElementDescriptor INSTANCE = new ActionScriptXmlElementDescriptor();

	private ActionScriptXmlElementDescriptor(){}
	@Nullable
	public XmlNSDescriptor getNSDescriptor(){ return null; }

	public XmlElementsGroup getTopGroup(){
		return null;
	}

	public PsiElement getDeclaration(){
		return null;
	}

	/**
	 * Ignores the context and returns the same null as getName().
	 */
	public String getName( PsiElement context ){
		return getName();
	}
	public String getName(){
		return null;
	}

	/**
	 * Keeps no state, so there is nothing to set up.
	 */
	public void init( PsiElement element ){ }

	public String getQualifiedName(){
		return null;
	}

	public String getDefaultName(){
		return null;
	}

	/**
	 * Lists no known child elements; unlisted children still get a descriptor from
	 * getElementDescriptor.
	 */
	public XmlElementDescriptor[] getElementsDescriptors( XmlTag context ){
		return EMPTY_ARRAY;
	}

	public XmlElementDescriptor getElementDescriptor( XmlTag childTag, XmlTag contextTag ){
		// Returns a fresh instance, not INSTANCE, for each child tag, so nested tags are treated
		// just as leniently.
		return new ActionScriptXmlElementDescriptor();
	}

	public XmlAttributeDescriptor[] getAttributesDescriptors( XmlTag context ){
		return XmlAttributeDescriptor.EMPTY;
	}
	public XmlAttributeDescriptor getAttributeDescriptor( String attributeName, XmlTag context ){
		// Any attribute name gets a descriptor, so none is reported as unknown.
		return new AnyXmlAttributeDescriptor( attributeName );
	}
	public XmlAttributeDescriptor getAttributeDescriptor( XmlAttribute attr ){
		return new AnyXmlAttributeDescriptor( attr.getName() );
	}
	public int getContentType(){
		return XmlElementDescriptor.CONTENT_TYPE_UNKNOWN;
	}
	public String getDefaultValue(){
		return null;
	}
}
