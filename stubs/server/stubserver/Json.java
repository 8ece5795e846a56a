// Stand-in for the vendor's server (not the real one): the little JSON that target.php reads and writes.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(String text) {
		Object o = new Json(text).value();
		if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected");
		return (Map<String, Object>) o;
	}

	private char next() {
		while (Character.isWhitespace(s.charAt(p))) p++;
		return s.charAt(p);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			p++;
			while (next() != '}') {
				String k = string();
				if (next() != ':') throw new IllegalArgumentException("':' expected at " + p);
				p++;
				m.put(k, value());
				if (next() == ',') p++;
			}
			p++;
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			p++;
			while (next() != ']') {
				l.add(value());
				if (next() == ',') p++;
			}
			p++;
			return l;
		}
		if (c == '"') return string();
		for (String w : new String[] {"true", "false", "null"})
			if (s.startsWith(w, p)) {
				p += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		int start = p;
		while (p < s.length() && "+-.eE0123456789".indexOf(s.charAt(p)) >= 0) p++;
		String n = s.substring(start, p);
		if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + p);
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		if (next() != '"') throw new IllegalArgumentException("string expected at " + p);
		StringBuilder sb = new StringBuilder();
		for (p++; s.charAt(p) != '"'; p++) {
			char c = s.charAt(p);
			if (c == '\\') {
				c = s.charAt(++p);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(p + 1, p + 5), 16);
					p += 4;
				} else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
			}
			sb.append(c);
		}
		p++;
		return sb.toString();
	}

	static String str(Object o) {
		if (o == null) return "null";
		if (o instanceof Boolean || o instanceof Long || o instanceof Integer) return o.toString();
		if (o instanceof Number) return Sync.lit(((Number) o).doubleValue());
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(str(String.valueOf(e.getKey()))).append(':').append(str(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			sb.append('[');
			for (Object x : (List<?>) o) sb.append(sb.length() > 1 ? "," : "").append(str(x));
			return sb.append(']').toString();
		}
		sb.append('"');
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
