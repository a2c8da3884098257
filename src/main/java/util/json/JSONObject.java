/*
 * Stores a JSON object's members in a LinkedHashMap, so toString writes keys in insertion order,
 * and holds the static helpers JSONArray shares. wrap normalises values on the way in, and write,
 * quote and numberText render them. Both classes' String constructors run the nested Parser over
 * the whole text, check that the top value is of the right kind, then copy its contents. Typed
 * getters go through get, which throws for an absent key, then convert: a number may be stored as
 * a Number or as numeric text, and a boolean as a Boolean or as "true"/"false" in any case.
 */
package util.json;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object keeping its keys in insertion order. Every failure (bad text, a missing key, a
 * value of the wrong kind) is an unchecked RuntimeException. A null value, put or parsed, leaves
 * the key out.
 */
public class JSONObject {

	/**
	 * Keys stay in insertion order for toString and keys. No null value is ever stored, because
	 * put removes the key and readObject skips the member.
	 */
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public JSONObject() {
	}

	/**
	 * end() accepts only whitespace after the value, so "{}x" throws. The parsed object's entries
	 * are then copied into this object's own map.
	 */
	public JSONObject(String text) {
		Parser p = new Parser(text);
		Object v = p.readValue();
		p.end();
		if (!(v instanceof JSONObject))
			throw new RuntimeException("Not a JSON object: " + text);
		map.putAll(((JSONObject) v).map);
	}

	public boolean has(String key) {
		return map.containsKey(key);
	}

	public Object get(String key) {
		Object v = map.get(key);
		// Because null is never stored, this throw is reached only when the key is absent.
		if (v == null)
			throw new RuntimeException("No value for " + key);
		return v;
	}

	public String getString(String key) {
		return valueText(get(key));
	}

	public int getInt(String key) {
		// The double-to-int cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. Values
		// beyond int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		return (int) toDouble(get(key), key);
	}

	public long getLong(String key) {
		Object v = get(key);
		// Integer and Long values are returned exactly. Going through double would round anything
		// above 2^53: 9007199254740993 would come back as 9007199254740992.
		if (v instanceof Long || v instanceof Integer)
			return ((Number) v).longValue();
		return (long) toDouble(v, key);
	}

	public double getDouble(String key) {
		return toDouble(get(key), key);
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		if (v instanceof Boolean)
			return (Boolean) v;
		// Text is matched with equalsIgnoreCase, so "TRUE" or "False" works too. Any other value,
		// numbers included, falls through to the throw.
		if ("true".equalsIgnoreCase(v.toString()))
			return true;
		if ("false".equalsIgnoreCase(v.toString()))
			return false;
		throw new RuntimeException("Not a boolean: " + key);
	}

	public JSONObject getJSONObject(String key) {
		Object v = get(key);
		if (v instanceof JSONObject)
			return (JSONObject) v;
		throw new RuntimeException("Not a JSON object: " + key);
	}

	public JSONArray getJSONArray(String key) {
		Object v = get(key);
		if (v instanceof JSONArray)
			return (JSONArray) v;
		throw new RuntimeException("Not a JSON array: " + key);
	}

	public JSONObject put(String key, Object value) {
		if (key == null)
			throw new RuntimeException("Null key");
		// After wrap, a non-JSON object is stored as its text. A null value deletes any existing
		// key, so has() is false afterwards.
		value = wrap(value);
		if (value == null)
			map.remove(key);
		else
			map.put(key, value);
		return this;
	}

	public Object remove(String key) {
		return map.remove(key);
	}

	/**
	 * The keys as they are now; putting or removing while iterating is safe.
	 */
	public Iterator keys() {
		return new ArrayList<String>(map.keySet()).iterator();
	}

	@Override
	public String toString() {
		// Keys go through quote and values through write. Nested objects and arrays recurse
		// through their own toString.
		StringBuilder sb = new StringBuilder("{");
		boolean first = true;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (!first)
				sb.append(',');
			first = false;
			quote(e.getKey(), sb);
			sb.append(':');
			write(e.getValue(), sb);
		}
		return sb.append('}').toString();
	}

	// ---- shared with JSONArray ----

	/**
	 * Keeps strings, numbers, booleans and JSON values; any other object (an Editable, say) is
	 * stored as its text.
	 */
	static Object wrap(Object value) {
		if (value == null || value instanceof String || value instanceof Number
				|| value instanceof Boolean || value instanceof JSONObject
				|| value instanceof JSONArray)
			return value;
		// A StringBuilder holding abc, for example, is stored as the String "abc", so later
		// instanceof checks and quoting treat it as a string.
		return value.toString();
	}

	static String valueText(Object v) {
		// This is the text getString returns: numbers via numberText, so 5.0 reads "5"; strings as
		// they are, without quotes; nested values as their JSON text.
		if (v == null)
			return "null";
		if (v instanceof Number)
			return numberText((Number) v);
		return v.toString();
	}

	/**
	 * where only labels the error. Text is trimmed first, so " 12 " gives 12.0. Double.parseDouble
	 * also accepts forms such as "1e3" or "NaN".
	 */
	static double toDouble(Object v, Object where) {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(v.toString().trim());
		} catch (NumberFormatException e) {
			throw new RuntimeException("Not a number at " + where + ": " + v);
		}
	}

	/**
	 * Numbers without exponent and without trailing zeros: 5.0 gives "5", 1.50 gives "1.5".
	 */
	static String numberText(Number n) {
		// Integral boxed types print directly. Double, Float and other Number kinds go through
		// BigDecimal below.
		if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte)
			return n.toString();
		double d = n.doubleValue();
		// BigDecimal cannot represent NaN or infinity (new BigDecimal("NaN") throws), so these
		// keep their Double.toString text.
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		// Parsing n.toString() keeps Java's shortest decimal form, so 0.1 stays "0.1". An exponent
		// form is expanded: 1.0E10 strips to 1E+10 and prints as 10000000000.
		String s = new BigDecimal(n.toString()).stripTrailingZeros().toPlainString();
		return s.equals("-0") ? "0" : s;
	}

	static void write(Object v, StringBuilder sb) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote((String) v, sb);
		} else if (v instanceof Number) {
			// JSON has no NaN or Infinity literals, so these are written as null. valueText, by
			// contrast, gives "NaN" or "Infinity".
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				sb.append("null");
			else
				sb.append(numberText((Number) v));
		} else {
			// Boolean, JSONObject, JSONArray
			sb.append(v.toString());
		}
	}

	static void quote(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	/**
	 * A small recursive-descent reader of JSON text.
	 */
	static class Parser {
		/**
		 * pos is the index of the next unread character. Each read method starts at its opening
		 * character and leaves pos just past what it consumed.
		 */
		final String s;
		int pos;

		Parser(String text) {
			if (text == null)
				throw new RuntimeException("Null JSON text");
			s = text;
		}

		RuntimeException error(String what) {
			// Long input is cut to its first 200 characters so the message stays short. pos still
			// gives the full-text offset.
			return new RuntimeException(what + " at " + pos + " in: "
					+ (s.length() > 200 ? s.substring(0, 200) + "..." : s));
		}

		void skip() {
			// Character.isWhitespace accepts more characters than JSON's four whitespace
			// characters, for example form feed.
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		void end() {
			skip();
			if (pos < s.length())
				throw error("Unexpected text");
		}

		/**
		 * This peeks rather than consumes: it skips whitespace and returns the current character
		 * without moving past it, so callers advance pos themselves. It throws at end of text.
		 */
		char next() {
			skip();
			if (pos >= s.length())
				throw error("Unexpected end");
			return s.charAt(pos);
		}

		/**
		 * The first non-blank character picks the reader. The literal null returns Java null,
		 * which readObject then drops and readArray keeps as an element.
		 */
		Object readValue() {
			char c = next();
			if (c == '{')
				return readObject();
			if (c == '[')
				return readArray();
			if (c == '"')
				return readString();
			if (s.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (s.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (s.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			if (c == '-' || (c >= '0' && c <= '9'))
				return readNumber();
			throw error("Unexpected character '" + c + "'");
		}

		/**
		 * Entered with pos on '{', and an empty object returns early. Each loop reads a quoted
		 * key, ':', a value, then consumes the ',' or '}' after it. A trailing comma, as in
		 * {"a":1,}, ends in "Expected a key". A duplicate key replaces the earlier value but keeps
		 * its first position, because LinkedHashMap keeps order on re-put.
		 */
		JSONObject readObject() {
			JSONObject o = new JSONObject();
			pos++; // {
			if (next() == '}') {
				pos++;
				return o;
			}
			while (true) {
				if (next() != '"')
					throw error("Expected a key");
				String key = readString();
				if (next() != ':')
					throw error("Expected ':'");
				pos++;
				Object v = readValue();
				// The map is written directly, bypassing put and wrap, since parsed values are
				// already kinds wrap keeps. A null duplicate therefore leaves an earlier value in
				// place.
				if (v != null)
					o.map.put(key, v);
				char c = next();
				// The separator is consumed before it is tested, so after '}' or ']' pos points
				// just past the closing bracket.
				pos++;
				if (c == '}')
					return o;
				if (c != ',')
					throw error("Expected ',' or '}'");
			}
		}

		/**
		 * Elements are added to the backing list from getArray, so null elements are kept:
		 * [1,null] has length 2, and get(1) throws.
		 */
		JSONArray readArray() {
			JSONArray a = new JSONArray();
			pos++; // [
			if (next() == ']') {
				pos++;
				return a;
			}
			while (true) {
				a.getArray().add(readValue());
				char c = next();
				pos++;
				if (c == ']')
					return a;
				if (c != ',')
					throw error("Expected ',' or ']'");
			}
		}

		String readString() {
			pos++; // opening quote
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (pos >= s.length())
					throw error("Unterminated string");
				char c = s.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\') {
					sb.append(c);
					continue;
				}
				if (pos >= s.length())
					throw error("Unterminated string");
				char e = s.charAt(pos++);
				switch (e) {
				case '"':
				case '\\':
				case '/':
					sb.append(e);
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					// Checking that four characters remain turns a short escape at the end of text
					// into the parser's own error rather than an index exception.
					if (pos + 4 > s.length())
						throw error("Bad \\u escape");
					try {
						sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					} catch (NumberFormatException ex) {
						throw error("Bad \\u escape");
					}
					pos += 4;
					break;
				default:
					throw error("Bad escape \\" + e);
				}
			}
		}

		/**
		 * Scans an optional minus, then digits plus '.', 'e', 'E', and a sign directly after e or
		 * E; any non-digit marks a fraction. "-7" gives Integer -7, "3000000000" gives a Long, and
		 * "1e2" gives Double 100.0. A 20-digit integer overflows Long.parseLong and falls back to
		 * Double. Text neither can parse, such as "-" or "1.2.3", ends in "Bad number".
		 */
		Number readNumber() {
			int start = pos;
			if (s.charAt(pos) == '-')
				pos++;
			boolean fraction = false;
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (c >= '0' && c <= '9') {
					pos++;
				} else if (c == '.' || c == 'e' || c == 'E'
						|| ((c == '+' || c == '-') && (s.charAt(pos - 1) == 'e' || s.charAt(pos - 1) == 'E'))) {
					fraction = true;
					pos++;
				} else {
					break;
				}
			}
			String t = s.substring(start, pos);
			try {
				if (!fraction) {
					long l = Long.parseLong(t);
					if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
						return Integer.valueOf((int) l);
					return Long.valueOf(l);
				}
				return Double.valueOf(t);
			} catch (NumberFormatException e) {
				try {
					return Double.valueOf(t);
				} catch (NumberFormatException e2) {
					throw error("Bad number " + t);
				}
			}
		}
	}
}
