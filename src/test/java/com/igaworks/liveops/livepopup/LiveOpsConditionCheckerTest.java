/*
 * Tests LiveOpsConditionChecker.isMatch one operator at a time. The cases cover numeric comparison
 * across strings and number types, a fallback to natural order for non-numbers, string prefix,
 * suffix and infix tests, list containment, and refusal on null operands or unknown operator
 * names.
 */
package com.igaworks.liveops.livepopup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LiveOpsConditionCheckerTest {
	private static boolean match(String op, Object lhs, Object rhs) {
		// Every case passes null as the first argument.
		return LiveOpsConditionChecker.isMatch(null, op, lhs, rhs);
	}

	@Test
	public void numericOperatorsCompareAcrossTypesAndFallBackToNaturalOrder() {
		assertTrue(match("equal", "7", 7));
		// 2.9 equals 2, so doubles and longs are compared as whole numbers here.
		assertTrue(match("equal", 2.9d, 2L));
		assertFalse(match("equal", "abc", "ABC"));
		assertTrue(match("not_equal", "abc", 5));
		assertTrue(match("greater", "10", 9));
		assertTrue(match("greater", "b", "a"));
		assertFalse(match("less_or_equal", 3, "2"));
		assertFalse(match("greater", "a", 1));
		// 5 and 7 share set bits and match; 8 and 7 share none and do not.
		assertTrue(match("has", 5, 7));
		assertFalse(match("has", 8, 7));
		assertTrue(match("has", "gold", "gold"));
		assertFalse(match("has", "gold", "silver"));
	}

	@Test
	public void stringAndCollectionOperators() {
		// "hello" is a prefix of "HelloWorld", so string operators ignore case.
		assertTrue(match("prefix", "HelloWorld", "hello"));
		assertFalse(match("not_postfix", "HelloWorld", "WORLD"));
		assertTrue(match("not_infix", "HelloWorld", "xyz"));
		assertTrue(match("contains", Arrays.asList(1, 2), Arrays.asList(1, 2, 3)));
		assertTrue(match("not_contains", Arrays.asList(1, 4), Arrays.asList(1, 2, 3)));
		assertFalse(match("prefix", 1, "1"));
	}

	@Test
	public void nullsAndUnknownOperatorsNeverMatch() {
		assertFalse(match("not_equal", null, 1));
		assertFalse(match("not_equal", 1, null));
		// Operator names are case-sensitive: "Equal" matches nothing.
		assertFalse(match("Equal", 1, 1));
		assertFalse(match(null, 1, 1));
	}
}
