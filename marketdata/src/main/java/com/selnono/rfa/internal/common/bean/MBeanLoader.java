package com.selnono.rfa.internal.common.bean;

/**
 * Hands out the one BeanMonitor: the full monitor where the JMX classes can be loaded, otherwise
 * the empty one.
 */
public class MBeanLoader {

	private static BeanMonitor _beanMonitor;

	private MBeanLoader() {
	}

	public static synchronized BeanMonitor getBeanMonitor() {
		if (_beanMonitor == null) {
			try {
				Class.forName("java.lang.management.ManagementFactory");
				Class.forName("javax.management.ObjectName");
				_beanMonitor = new BeanFullMonitor();
			} catch (Throwable t) {
				_beanMonitor = new BeanEmptyMonitor();
			}
		}
		return _beanMonitor;
	}
}
