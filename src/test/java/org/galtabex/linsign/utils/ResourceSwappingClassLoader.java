package org.galtabex.linsign.utils;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

/**
 * Loads the project's classes anew, with some of their resources hidden or served from another
 * name, so that a class's static state starts empty.
 */
public class ResourceSwappingClassLoader extends URLClassLoader {

	private final Map<String, String> swapped;

	/**
	 * @param projectClass a class of the folder to load from
	 * @param swapped resource name -> name of the resource served in its place, or null to hide it
	 */
	public ResourceSwappingClassLoader(Class<?> projectClass, Map<String, String> swapped) {
		super(new URL[] {projectClass.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader());
		this.swapped = swapped;
	}

	@Override
	public URL getResource(String name) {
		if (swapped.containsKey(name)) {
			return swapped.get(name) == null ? null : super.getResource(swapped.get(name));
		}
		return super.getResource(name);
	}

	/**
	 * Calls a static method without arguments of a class loaded here.
	 *
	 * @return what the method threw, or null when it returned
	 */
	public Throwable failureOf(String className, String method) throws Exception {
		try {
			loadClass(className).getMethod(method).invoke(null);
			return null;
		} catch (InvocationTargetException e) {
			return e.getCause();
		}
	}
}
