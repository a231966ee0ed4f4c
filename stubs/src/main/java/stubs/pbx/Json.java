// Stand-in for the PBX's HTTPS API: the small JSON reader and writer its server uses.
// Objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. Output is compact
// (no space after ':'), because the client tests bodies for "result":"OK" and "wideband":true.
package stubs.pbx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.space();
		if (p.i != text.length()) throw p.error();
		return v;
	}

	private Object value() {
		space();
		if (i >= s.length()) throw error();
		char c = s.charAt(i);
		if (c == '{') {
			i++;
			Map<String, Object> map = new LinkedHashMap<>();
			space();
			if (s.charAt(i) == '}') { i++; return map; }
			do {
				space();
				String key = string();
				space();
				expect(':');
				map.put(key, value());
				space();
			} while (s.charAt(i++) == ',');
			if (s.charAt(i - 1) != '}') throw error();
			return map;
		}
		if (c == '[') {
			i++;
			List<Object> list = new ArrayList<>();
			space();
			if (s.charAt(i) == ']') { i++; return list; }
			do {
				list.add(value());
				space();
			} while (s.charAt(i++) == ',');
			if (s.charAt(i - 1) != ']') throw error();
			return list;
		}
		if (c == '"') return string();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String num = s.substring(start, i);
		if (num.isEmpty()) throw error();
		if (num.matches("-?\\d+")) return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(i++);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			char e = s.charAt(i++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
			default: sb.append(e);
			}
		}
	}

	private void expect(char c) {
		if (i >= s.length() || s.charAt(i) != c) throw error();
		i++;
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + i);
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(StringBuilder sb, Object v) {
		if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				quote(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<Object>) v) {
				if (!first) sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else {
			sb.append(v); // numbers, booleans, null
		}
	}

	private static void quote(StringBuilder sb, String str) {
		sb.append('"');
		for (char c : str.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\t') sb.append("\\t");
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}

	// Small helpers for building answers: obj("a", 1, "b", "x").
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) map.put((String) kv[k], kv[k + 1]);
		return map;
	}

	@SuppressWarnings("unchecked")
	static Object copy(Object v) {
		if (v instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) map.put(e.getKey(), copy(e.getValue()));
			return map;
		}
		if (v instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object o : (List<Object>) v) list.add(copy(o));
			return list;
		}
		return v;
	}
}
