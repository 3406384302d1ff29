/*
 * Stand-in for the common library's factory: hands out the one CommonFrameworkImpl.
 */
package com.igaworks.impl;

public class CommonFrameworkFactory {

	private static final CommonFrameworkImpl framework = new CommonFrameworkImpl();

	public static CommonFrameworkImpl getCommonFramework() {
		return framework;
	}
}
