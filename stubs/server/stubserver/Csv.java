// Stand-in for the vendor's server (not the real one): its plain-text files.
// Lines are fields split by ';'; '#' starts a comment line; "\;", "\n" and "\\" escape.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

final class Csv {
	private Csv() {
	}

	/** The rows of a data file; a missing data file is an error of the server's data. */
	static List<String[]> data(File dir, String name) throws IOException {
		File f = new File(dir, name);
		if (!f.isFile()) throw new IOException("data file missing: " + f);
		return read(f);
	}

	/** The rows of a file the server wrote; none when it does not exist yet. */
	static List<String[]> read(File f) throws IOException {
		List<String[]> rows = new ArrayList<>();
		if (!f.isFile()) return rows;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			rows.add(split(line));
		}
		return rows;
	}

	static String[] split(String line) {
		List<String> out = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				char n = line.charAt(++i);
				sb.append(n == 'n' ? '\n' : n);
			} else if (c == ';') {
				out.add(sb.toString());
				sb.setLength(0);
			} else sb.append(c);
		}
		out.add(sb.toString());
		return out.toArray(new String[0]);
	}

	static String join(Object... fields) {
		StringBuilder sb = new StringBuilder();
		for (Object o : fields) {
			if (sb.length() > 0) sb.append(';');
			String s = o == null ? "" : o.toString();
			sb.append(s.replace("\\", "\\\\").replace(";", "\\;").replace("\r", "").replace("\n", "\\n"));
		}
		return sb.toString();
	}

	static synchronized void append(File f, Object... fields) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), (join(fields) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	static void write(File f, List<String> lines) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
	}

	/** Field i, "" when the row is shorter. */
	static String f(String[] r, int i) {
		return i < r.length ? r[i].trim() : "";
	}

	static double num(String s) {
		s = s.trim().replace(',', '.');
		return s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** "today[+-N] HH:mm:ss" in a data file is that day relative to now. */
	static String date(String s) {
		if (!s.startsWith("today")) return s;
		String rest = s.substring(5).trim(), time = "00:00:00";
		int sp = rest.indexOf(' ');
		if (rest.contains(":")) {
			time = rest.substring(sp + 1);
			rest = sp < 0 ? "" : rest.substring(0, sp);
		}
		Calendar c = Calendar.getInstance();
		if (!rest.isEmpty()) c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(rest.replace("+", "")));
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " " + time;
	}
}
