/*
 * Registers, unregisters and reads MBeans on the platform MBean server entirely through
 * reflection, so no javax.management type is referenced directly. Each public method builds an
 * ObjectName from the given string, fetches the platform server, looks up the matching MBeanServer
 * method by name and parameter types, and invokes it. Failures never propagate: they are printed
 * to standard error, and the getters fall back to 0, false or null. The two Class fields are set
 * in the constructor and are needed by every call.
 */
package com.selnono.rfa.internal.common.bean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BeanFullMonitor implements BeanMonitor {

	/**
	 * Class of javax.management.ObjectName. It is null if the lookup in the constructor failed,
	 * and then every later call fails inside its try block and takes the fallback path.
	 */
	Class<?> _objectNameClass;
	Class<?> _mbeanServerClass; // methods are looked up on the public interface, not the server's class

	/**
	 * A failed class lookup is only printed, so construction still succeeds with the fields left
	 * null.
	 */
	public BeanFullMonitor() {
		try {
			_objectNameClass = Class.forName("javax.management.ObjectName");
			_mbeanServerClass = Class.forName("javax.management.MBeanServer");
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void registerMBean(Object obj, String objectNameStr)	{	
		try {
			Object objectName = createObjectName(objectNameStr);
			Object platformMBeanServerObject = getMBeanServer();			
			// These parameter types must match MBeanServer.registerMBean(Object, ObjectName)
			// exactly, or getMethod will not find it.
			Class<?>[] registerMBeanParms = { Object.class, _objectNameClass };
			Method registerMBean = _mbeanServerClass
					.getMethod("registerMBean", registerMBeanParms);
			Object[] registerMBeanArgs = { obj, objectName };
			registerMBean.invoke(platformMBeanServerObject, registerMBeanArgs);
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
	}

	public void unregisterMBean(String objectNameStr) {	
		try {
			Object objectName = createObjectName(objectNameStr);
			Object platformMBeanServerObject = getMBeanServer();			
			Class<?>[] unregisterMBeanParms = { _objectNameClass };		
			Method unregisterMBean = _mbeanServerClass.getMethod("unregisterMBean", unregisterMBeanParms);
			Object[] unregisterMBeanArgs = { objectName };
			unregisterMBean.invoke(platformMBeanServerObject, unregisterMBeanArgs);
		}
		catch(Exception ex) {
			System.err.println(ex.getMessage());
			System.err.println("Failed to unregister " + objectNameStr);
			ex.printStackTrace();
		}
	}

	@Override
	public int getAttributeInt(String objectNameStr, String attr) {
		try {
			Object objectName = createObjectName(objectNameStr);
			Object platformMBeanServerObject = getMBeanServer();
			Class<?>[] getAtributeParms = { _objectNameClass, String.class };
			Method getAttribute = _mbeanServerClass.getMethod("getAttribute",
							getAtributeParms);
			Object[] getAttributeargs = { objectName, attr };
			// The attribute must be an Integer. Any other type throws ClassCastException, which is
			// printed, and 0 is returned.
			return ((Integer) getAttribute.invoke(
							platformMBeanServerObject, getAttributeargs)).intValue();
		} catch (InvocationTargetException e) { 
			// failures from the attribute lookup itself are ignored silently
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public long getAttributeLong(String objectNameStr, String attr) {
		try {
			Object objectName = createObjectName(objectNameStr);
			Object platformMBeanServerObject = getMBeanServer();
			Class<?>[] getAtributeParams = { _objectNameClass, String.class };
			Method getAttribute = _mbeanServerClass.getMethod("getAttribute",
							getAtributeParams);
			Object[] getAttributeargs = { objectName, attr };
			// Here, unlike in getAttributeInt, an exception raised by getAttribute is printed as
			// well. A non-Long attribute likewise gives 0.
			return ((Long) getAttribute.invoke(
							platformMBeanServerObject, getAttributeargs)).longValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public boolean getAttributeBoolean(String objectNameStr, String attr) {
		try {
			Object objectName = createObjectName(objectNameStr);
			Object platformMBeanServerObject = getMBeanServer();
			Class<?>[] getAtributeParms = { _objectNameClass, String.class };
			Method getAttribute = _mbeanServerClass.getMethod("getAttribute",
							getAtributeParms);
			Object[] getAttributeargs = { objectName, attr };
			// A null attribute value makes the unboxing throw NullPointerException, which also
			// ends in the false fallback.
			return ((Boolean) getAttribute.invoke(
							platformMBeanServerObject, getAttributeargs)).booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public String getAttributeString(String objectNameStr, String attr) {
		try {
			Object objectName = createObjectName(objectNameStr);
			Object platformMBeanServerObject = getMBeanServer();
			Class<?>[] getAtributeParms = { _objectNameClass, String.class };
			Method getAttribute = _mbeanServerClass.getMethod("getAttribute",
							getAtributeParms);
			Object[] getAttributeargs = { objectName, attr };
			// Null is returned both for a null attribute and for any failure, so callers cannot
			// tell the two apart.
			return (String) getAttribute.invoke(
							platformMBeanServerObject, getAttributeargs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public String[] getAttributeStringArray(String objectNameStr, String attr) {
		try {
			Object objectName = createObjectName(objectNameStr);
			Object platformMBeanServerObject = getMBeanServer();
			Class<?>[] getAtributeParms = { _objectNameClass, String.class };
			Method getAttribute = _mbeanServerClass.getMethod("getAttribute",
							getAtributeParms);
			Object[] getAttributeargs = { objectName, attr };
			// The attribute must be a String array. Any other array type fails the cast and gives
			// null.
			return (String[]) getAttribute.invoke(
							platformMBeanServerObject, getAttributeargs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * ManagementFactory is also loaded by name. Because getPlatformMBeanServer is static, the
	 * receiver passed to invoke is ignored.
	 */
	private Object getMBeanServer() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Class<?> managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");		
		Method getPlatformMBeanServer = managementFactoryClass.getMethod(
				"getPlatformMBeanServer", (Class[])null);
		Object[] param = null;
		return getPlatformMBeanServer.invoke(this, param);
	}
	
	/**
	 * Uses the ObjectName(String) constructor. If the name is malformed, newInstance wraps the
	 * error in InvocationTargetException for the caller's catch block.
	 */
	private Object createObjectName(String objectNameStr) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Class<?>[] classArray = { java.lang.String.class };
		java.lang.reflect.Constructor<?> ctor = _objectNameClass.getConstructor(classArray);
		Object[] args = { objectNameStr };
		return ctor.newInstance(args);
	}

	@Override
	public String dumpSession(String objectNameStr, String attr) {
		try {
			Object objectName = createObjectName(objectNameStr);
			Object platformMBeanServerObject = getMBeanServer();
			Class<?>[] getAtributeParms = { _objectNameClass, String.class };
			Method getAttribute = _mbeanServerClass.getMethod("getAttribute",
							getAtributeParms);
			Object[] getAttributeargs = { objectName, attr };
			// Reads the named attribute as a String, exactly as getAttributeString does.
			return (String) getAttribute.invoke(
							platformMBeanServerObject, getAttributeargs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;	

	}	
	
	
}
