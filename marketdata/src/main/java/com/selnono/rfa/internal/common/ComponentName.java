/*
 * Parses a "namespace::instance" component name into its two parts, filling in default values when
 * either part is omitted. It rejects a name that contains a colon but not two colons in a row.
 */
package com.selnono.rfa.internal.common;

public class ComponentName
{
	public static final String NS_DEFAULT = "_Default";
	public static final String NS_SYSTEM = "_System";

	public static final String CI_DEFAULT = "_Default";

	/**
	 * An empty name takes the default branch, so this constant is "_System::_Default".
	 */
	public static final ComponentName CN_SYSTEM = new ComponentName("", NS_SYSTEM);

    protected String _namespace;
    protected String _instance;

    public ComponentName(String name)
	{
        this(name,NS_DEFAULT);
    }

    /**
     * Example: "ns::inst" gives ns and inst; "::inst" gives the default namespace and inst; "inst"
     * gives the default namespace and inst; "a:b" or "a:" throws.
     */
    public ComponentName(String name, String defaultNamespace)
    {

        if ((name == null) || (name.length() == 0))
        {
			_namespace = defaultNamespace;
			_instance = CI_DEFAULT;
        }
        else
        {
			int ix1 = name.indexOf(":");
			if (ix1 != -1)
			{
				int ix2 = name.indexOf(":",ix1+1);
				// Only the first "::" splits the name, so "ns::a::b" gives namespace ns and
				// instance "a::b".
				if (ix2 == ix1+1)
				{
					if (ix1 == 0)
					{
						// Default name space
						_namespace = defaultNamespace;
						_instance = name.substring(ix2+1);
					}
					else
					{
						_namespace = name.substring(0,ix1);
						_instance = name.substring(ix1+2);
					}
				}
				else
				{
					String msg = CommonKeys.INVALID_COMPONENT.format(name);
					throw new RuntimeException(msg);
				}
			}
			else
			{
				_namespace = defaultNamespace;
				_instance = name;
			}
        }
    }

    public String toString()
    {
		return name();
    }

   public String name()
   {
		// Rebuilds the name with "::" even when it was parsed from a bare instance, so "inst"
		// prints as "_Default::inst".
		return _namespace+"::"+_instance;
   }

	public String namespace()
	{
		return _namespace;
	}

	public String instance()
	{
		return _instance;
	}

}
