/*
 * A check run before a request starts; validate returns 0 or the first failing code.
 */
package com.skplanet.payplanet.dodo;

public interface IapChecker {
	int validate();
}
