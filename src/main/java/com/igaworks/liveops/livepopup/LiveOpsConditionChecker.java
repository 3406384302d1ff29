/*
 * Evaluates one condition, lhs op rhs, and returns true or false for it. Numeric and bit-mask
 * operators first turn both sides into longs. If that fails, they fall back to equals or
 * compareTo. Collection operators test subset membership, and string operators match
 * case-insensitively. Every failure path, whether a null input, an unknown operator, a type
 * mismatch or an exception, ends in false, so callers only ever get a boolean.
 */
package com.igaworks.liveops.livepopup;

import android.content.Context;

import java.util.Collection;

public class LiveOpsConditionChecker {
	/**
	 * Operator names are compared with op by exact, case-sensitive equals; any other string skips
	 * every branch and leaves the result false.
	 */
	public static final String OP_EQUAL = "equal";
	public static final String OP_CONTAINS = "contains";
	public static final String OP_NOT_EQUAL = "not_equal";
	public static final String OP_NOT_CONTAINS = "not_contains";
	public static final String OP_PREFIX = "prefix";
	public static final String OP_POSTFIX = "postfix";
	public static final String OP_INFIX = "infix";
	public static final String OP_NOT_PREFIX = "not_prefix";
	public static final String OP_NOT_POST_FIX = "not_postfix";
	public static final String OP_NOT_INFIX = "not_infix";
	public static final String OP_GREATER = "greater";
	public static final String OP_GREATER_OR_EQUAL = "greater_or_equal";
	public static final String OP_LESS = "less";
	public static final String OP_LESS_OR_EQUAL = "less_or_equal";
	public static final String OP_HAS = "has";
	
	/**
	 * Picks the branch by op and sets isMatch at most once inside it; isMatch stays false unless a
	 * branch sets it true.
	 */
	public static boolean isMatch(Context ctx,String op, Object value_lhs, Object target_rhs) {
		boolean isMatch = false;
		
		// A null on either side always yields false, for every operator including the negated
		// ones.
		if(target_rhs == null || value_lhs == null)
			return isMatch;
		
		// Catches exceptions the inner fallbacks do not, such as a NullPointerException from a
		// null op, or a ClassCastException when compareTo gets mismatched types like a String and
		// an Integer; the trace is printed and false is returned.
		try {
			if(op.equals(OP_EQUAL)) {
				
				// Both sides become longs. A String is parsed, a Double is truncated toward zero,
				// an Integer is widened, and anything else is cast to Long. So "7" equals Integer
				// 7, and Double 2.9 becomes 2 and equals Long 2.
				try {
					long lhs = 0;
					if(value_lhs instanceof String) {
						lhs = Long.parseLong((String)value_lhs);
					}else if(value_lhs instanceof Double) {
						lhs = ((Double)value_lhs).longValue();
					}else if(value_lhs instanceof Integer) {
						lhs = ((Integer)value_lhs).longValue();
					}else {
						// A type other than String, Double, Integer or Long, such as Float, throws
						// ClassCastException here, which sends control to the fallback below.
						lhs = (Long)value_lhs;
					}
	
					long rhs = 0;
					if(target_rhs instanceof String) {
						rhs = Long.parseLong((String)target_rhs);
					}else if(target_rhs instanceof Double) {
						rhs = ((Double)target_rhs).longValue();
					}else if(target_rhs instanceof Integer) {
						rhs = ((Integer)target_rhs).longValue();
					}else {
						rhs = (Long)target_rhs;
					}
	
					if(lhs == rhs) {
						isMatch = true;
					}
				}catch(Exception ex) {
					// The fallback compares with equals, which is case-sensitive and type-strict:
					// "abc" does not equal "ABC", and "abc" never equals an Integer.
					if(value_lhs instanceof Comparable && target_rhs instanceof Comparable) {
						Comparable comparable_lhs = (Comparable)value_lhs;
						Comparable comparable_rhs = (Comparable)target_rhs;
						isMatch = comparable_lhs.equals(comparable_rhs);
					}
				}
			}else if(op.equals(OP_CONTAINS)) {
				if(value_lhs instanceof Collection<?> && target_rhs instanceof Collection<?>) {
					Collection<?> lhs = (Collection<?>)value_lhs;
					Collection<?> rhs = (Collection<?>)target_rhs;
					// True when every element of lhs is found in rhs, so an empty lhs always
					// matches. Non-collection inputs leave the result false.
					isMatch = rhs.containsAll(lhs);
				}
			}else if(op.equals(OP_NOT_EQUAL)) {
				// Uses the same long conversion as equal; when parsing fails, any two values that
				// are not equals() count as a match, e.g. "abc" against 5.
				try {
					long lhs = 0;
					if(value_lhs instanceof String) {
						lhs = Long.parseLong((String)value_lhs);
					}else if(value_lhs instanceof Double) {
						lhs = ((Double)value_lhs).longValue();
					}else if(value_lhs instanceof Integer) {
						lhs = ((Integer)value_lhs).longValue();
					}else {
						lhs = (Long)value_lhs;
					}
	
					long rhs = 0;
					if(target_rhs instanceof String) {
						rhs = Long.parseLong((String)target_rhs);
					}else if(target_rhs instanceof Double) {
						rhs = ((Double)target_rhs).longValue();
					}else if(target_rhs instanceof Integer) {
						rhs = ((Integer) target_rhs).longValue();
					}else {
						rhs = (Long)target_rhs;
					}
	
					if(lhs != rhs) {
						isMatch = true;
					}
				}catch(Exception ex) {
					if(value_lhs instanceof Comparable && target_rhs instanceof Comparable) {
						Comparable comparable_lhs = (Comparable)value_lhs;
						Comparable comparable_rhs = (Comparable)target_rhs;
						isMatch = !(comparable_lhs.equals(comparable_rhs));
					}
				}
			}else if(op.equals(OP_NOT_CONTAINS)) {
				if(value_lhs instanceof Collection<?> && target_rhs instanceof Collection<?>) {
					Collection<?> lhs = (Collection<?>)value_lhs;
					Collection<?> rhs = (Collection<?>)target_rhs;
					// The negation of contains: true as soon as one lhs element is missing from
					// rhs.
					isMatch = !rhs.containsAll(lhs);
				}
			}else if(op.equals(OP_PREFIX)) {
				if(value_lhs instanceof String && target_rhs instanceof String) {
					String lhs = (String)value_lhs;
					String rhs = (String)target_rhs;

					// Both sides are lower-cased first, so "HelloWorld" has the prefix "hello". An
					// empty rhs is a prefix of every string, which makes prefix true and
					// not_prefix false.
					isMatch = lhs.toLowerCase().startsWith(rhs.toLowerCase());
				}
			}else if(op.equals(OP_POSTFIX)) {
				if(value_lhs instanceof String && target_rhs instanceof String) {
					String lhs = (String)value_lhs;
					String rhs = (String)target_rhs;

					isMatch = lhs.toLowerCase().endsWith(rhs.toLowerCase());
				}
			}else if(op.equals(OP_INFIX)) {
				if(value_lhs instanceof String && target_rhs instanceof String) {
					String lhs = (String)value_lhs;
					String rhs = (String)target_rhs;

					isMatch = lhs.toLowerCase().contains(rhs.toLowerCase());
				}
			}else if(op.equals(OP_NOT_PREFIX)) {
				if(value_lhs instanceof String && target_rhs instanceof String) {
					String lhs = (String)value_lhs;
					String rhs = (String)target_rhs;

					// Same case-insensitive test as prefix, inverted.
					if(!lhs.toLowerCase().startsWith(rhs.toLowerCase()))
						isMatch = true;
				}
			}else if(op.equals(OP_NOT_POST_FIX)) {
				if(value_lhs instanceof String && target_rhs instanceof String) {
					String lhs = (String)value_lhs;
					String rhs = (String)target_rhs;

					isMatch = !lhs.toLowerCase().endsWith(rhs.toLowerCase());
				}
			}else if(op.equals(OP_NOT_INFIX)) {
				if(value_lhs instanceof String && target_rhs instanceof String) {
					String lhs = (String)value_lhs;
					String rhs = (String)target_rhs;

					isMatch = !lhs.toLowerCase().contains(rhs.toLowerCase());
				}
			}else if(op.equals(OP_GREATER)) {
				// Values that parse as numbers compare numerically, so the String "10" is greater
				// than Integer 9, even though "10" sorts before "9" as text.
				try {
					long lhs = 0;
					if(value_lhs instanceof String) {
						lhs = Long.parseLong((String)value_lhs);
					}else if(value_lhs instanceof Double) {
						lhs = ((Double)value_lhs).longValue();
					}else if(value_lhs instanceof Integer) {
						lhs = ((Integer)value_lhs).longValue();
					}else {
						lhs = (Long)value_lhs;
					}
	
					long rhs = 0;
					if(target_rhs instanceof String) {
						rhs = Long.parseLong((String)target_rhs);
					}else if(target_rhs instanceof Double) {
						rhs = ((Double)target_rhs).longValue();
					}else if(target_rhs instanceof Integer) {
						rhs = ((Integer) target_rhs).longValue();
					}else {
						rhs = (Long)target_rhs;
					}
	
					if(lhs > rhs) {
						isMatch = true;
					}
				}catch(Exception ex) {
					// Falls back to natural ordering when parsing fails, e.g. "b" is greater than
					// "a". Comparing values of unrelated types throws in compareTo, and the outer
					// catch turns that into false.
					if(value_lhs instanceof Comparable && target_rhs instanceof Comparable) {
						Comparable comparable_lhs = (Comparable)value_lhs;
						Comparable comparable_rhs = (Comparable)target_rhs;
						if(comparable_lhs.compareTo(comparable_rhs) > 0)
							isMatch = true;
					}
				}
			}else if(op.equals(OP_GREATER_OR_EQUAL)) {
				try {
					long lhs = 0;
					if(value_lhs instanceof String) {
						lhs = Long.parseLong((String)value_lhs);
					}else if(value_lhs instanceof Double) {
						lhs = ((Double)value_lhs).longValue();
					}else if(value_lhs instanceof Integer) {
						lhs = ((Integer)value_lhs).longValue();
					}else {
						lhs = (Long)value_lhs;
					}
	
					long rhs = 0;
					if(target_rhs instanceof String) {
						rhs = Long.parseLong((String)target_rhs);
					}else if(target_rhs instanceof Double) {
						rhs = ((Double)target_rhs).longValue();
					}else if(target_rhs instanceof Integer) {
						rhs = ((Integer) target_rhs).longValue();
					}else {
						rhs = (Long)target_rhs;
					}
	
					if(lhs >= rhs) {
						isMatch = true;
					}
				}catch(Exception ex) {
					if(value_lhs instanceof Comparable && target_rhs instanceof Comparable) {
						Comparable comparable_lhs = (Comparable)value_lhs;
						Comparable comparable_rhs = (Comparable)target_rhs;
						if(comparable_lhs.compareTo(comparable_rhs) >= 0)
							isMatch = true;
					}
				}
			}else if(op.equals(OP_LESS)) {
				try {
					long lhs = 0;
					if(value_lhs instanceof String) {
						lhs = Long.parseLong((String)value_lhs);
					}else if(value_lhs instanceof Double) {
						lhs = ((Double)value_lhs).longValue();
					}else if(value_lhs instanceof Integer) {
						lhs = ((Integer)value_lhs).longValue();
					}else {
						lhs = (Long)value_lhs;
					}
	
					long rhs = 0;
					if(target_rhs instanceof String) {
						rhs = Long.parseLong((String)target_rhs);
					}else if(target_rhs instanceof Double) {
						rhs = ((Double)target_rhs).longValue();
					}else if(target_rhs instanceof Integer) {
						rhs = ((Integer) target_rhs).longValue();
					}else {
						rhs = (Long)target_rhs;
					}
	
					if(lhs < rhs) {
						isMatch = true;
					}
				}catch(Exception ex) {
					if(value_lhs instanceof Comparable && target_rhs instanceof Comparable) {
						Comparable comparable_lhs = (Comparable)value_lhs;
						Comparable comparable_rhs = (Comparable)target_rhs;
						if(comparable_lhs.compareTo(comparable_rhs) < 0)
							isMatch = true;
					}
				}
	
			}else if(op.equals(OP_LESS_OR_EQUAL)) {
				try {
					long lhs = 0;
					if(value_lhs instanceof String) {
						lhs = Long.parseLong((String)value_lhs);
					}else if(value_lhs instanceof Double) {
						lhs = ((Double)value_lhs).longValue();
					}else if(value_lhs instanceof Integer) {
						lhs = ((Integer)value_lhs).longValue();
					}else {
						lhs = (Long)value_lhs;
					}
	
					long rhs = 0;
					if(target_rhs instanceof String) {
						rhs = Long.parseLong((String)target_rhs);
					}else if(target_rhs instanceof Double) {
						rhs = ((Double)target_rhs).longValue();
					}else if(target_rhs instanceof Integer) {
						rhs = ((Integer) target_rhs).longValue();
					}else {
						rhs = (Long)target_rhs;
					}
	
					if(lhs <= rhs) {
						isMatch = true;
					}
				}catch(Exception ex) {
					if(value_lhs instanceof Comparable && target_rhs instanceof Comparable) {
						Comparable comparable_lhs = (Comparable)value_lhs;
						Comparable comparable_rhs = (Comparable)target_rhs;
						if(comparable_lhs.compareTo(comparable_rhs) <= 0)
							isMatch = true;
					}
				}
			}else if(op.equals(OP_HAS)) {
				// Example: lhs 5 (binary 101) and rhs 7 (binary 111) give 5 & 7 = 5, a match; lhs
				// 0 matches any rhs.
				try {
					long lhs = 0;
					if(value_lhs instanceof String) {
						lhs = Long.parseLong((String)value_lhs);
					}else if(value_lhs instanceof Double) {
						lhs = ((Double)value_lhs).longValue();
					}else if(value_lhs instanceof Integer) {
						lhs = ((Integer)value_lhs).longValue();
					}else {
						lhs = (Long)value_lhs;
					}
	
					long rhs = 0;
					if(target_rhs instanceof String) {
						rhs = Long.parseLong((String)target_rhs);
					}else if(target_rhs instanceof Double) {
						rhs = ((Double)target_rhs).longValue();
					}else if(target_rhs instanceof Integer) {
						rhs = ((Integer) target_rhs).longValue();
					}else {
						rhs = (Long)target_rhs;
					}
	
					// matches when every bit of lhs is also set in rhs
					if((lhs & rhs) == lhs) {
						isMatch = true;
					}
				}catch(Exception ex) {
					if(value_lhs instanceof Comparable && target_rhs instanceof Comparable) {
						Comparable comparable_lhs = (Comparable)value_lhs;
						Comparable comparable_rhs = (Comparable)target_rhs;
						isMatch = comparable_lhs.equals(comparable_rhs);
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	
		// Unknown operators and non-matching operand types reach here with the initial false.
		return isMatch;
	}
}
