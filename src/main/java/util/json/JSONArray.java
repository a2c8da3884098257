package util.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array over a live ArrayList: getArray() and getList() hand out that list itself, so
 * changes through it change the array. Failures are unchecked RuntimeExceptions.
 */
public class JSONArray {

	private final ArrayList list = new ArrayList();

	public JSONArray() {
	}

	public JSONArray(String text) {
		JSONObject.Parser p = new JSONObject.Parser(text);
		Object v = p.readValue();
		p.end();
		if (!(v instanceof JSONArray))
			throw new RuntimeException("Not a JSON array: " + text);
		list.addAll(((JSONArray) v).list);
	}

	public int length() {
		return list.size();
	}

	public Object get(int index) {
		Object v = list.get(index);
		if (v == null)
			throw new RuntimeException("Null value at " + index);
		return v;
	}

	public String getString(int index) {
		return JSONObject.valueText(get(index));
	}

	public JSONObject getJSONObject(int index) {
		Object v = get(index);
		if (v instanceof JSONObject)
			return (JSONObject) v;
		throw new RuntimeException("Not a JSON object at " + index);
	}

	public JSONArray getJSONArray(int index) {
		Object v = get(index);
		if (v instanceof JSONArray)
			return (JSONArray) v;
		throw new RuntimeException("Not a JSON array at " + index);
	}

	public JSONArray put(Object value) {
		list.add(JSONObject.wrap(value));
		return this;
	}

	/**
	 * Inserts at index (put(0, header) puts a header row first); past the end, the gap is filled
	 * with nulls.
	 */
	public JSONArray put(int index, Object value) {
		while (list.size() < index)
			list.add(null);
		list.add(index, JSONObject.wrap(value));
		return this;
	}

	/**
	 * The live backing list.
	 */
	public ArrayList getArray() {
		return list;
	}

	public List getList() {
		return list;
	}

	/**
	 * The elements as JSON text (strings quoted), separated by sep.
	 */
	public String join(String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				sb.append(sep);
			JSONObject.write(list.get(i), sb);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "[" + join(",") + "]";
	}
}
