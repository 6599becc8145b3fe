package com.selnono.tibmsg;

/**
 * A node of a parsed configuration file: an entry "NAME VALUE;" or a group "NAME { ... }" whose
 * entries are its children.
 */
public class TibCfileToken
{
    String name;
    String value;
    String fileName;
    int fileLine;
    TibCfileToken parent;
    TibCfileToken firstChild;
    TibCfileToken lastChild;
    TibCfileToken sibling;
    int numChildren;

    /**
     * Adds a child after the existing ones, keeping the given strings, and returns it.
     */
    public TibCfileToken AddChildNoCopy(String name, String value,
					String fileName, int fileLine)
    {
	TibCfileToken child = new TibCfileToken();
	child.name = name;
	child.value = value;
	child.fileName = fileName;
	child.fileLine = fileLine;
	child.parent = this;
	if (lastChild == null)
	    firstChild = child;
	else
	    lastChild.sibling = child;
	lastChild = child;
	numChildren++;
	return child;
    }

    public TibCfileToken GetParent()
    {
	return parent;
    }

    public TibCfileToken FirstChild()
    {
	return firstChild;
    }

    public TibCfileToken Sibling()
    {
	return sibling;
    }

    public int NumChildren()
    {
	return numChildren;
    }

    public String GetName()
    {
	return name;
    }

    TibCfileToken FindChild(String childName)
    {
	for (TibCfileToken child = firstChild; child != null; child = child.sibling)
	    if (childName.equals(child.name))
		return child;
	return null;
    }

    /**
     * The value of the first child with that name as a decimal number, or def when there is no
     * such child or its value is not a number.
     */
    public int GetChildValue(String childName, int def)
    {
	TibCfileToken child = FindChild(childName);
	if (child == null || child.value == null)
	    return def;
	try {
	    return Integer.parseInt(child.value.trim());
	} catch (NumberFormatException e) {
	    return def;
	}
    }

    /**
     * The value of the first child with that name as a flag: TRUE, YES or 1 give true, FALSE,
     * NO or 0 give false, in any case; anything else gives def.
     */
    public boolean GetChildValue(String childName, boolean def)
    {
	TibCfileToken child = FindChild(childName);
	if (child == null || child.value == null)
	    return def;
	String v = child.value.trim();
	if (v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("YES") || v.equals("1"))
	    return true;
	if (v.equalsIgnoreCase("FALSE") || v.equalsIgnoreCase("NO") || v.equals("0"))
	    return false;
	return def;
    }
}
