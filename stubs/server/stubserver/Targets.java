// Stand-in for the vendor's server (not the real one): targets, /android_clients/exchange/target.php.
// a=sync (TargetService), a=save and a=status (TfrmTargetView), a=firebase (GMAFirebaseMessagingService);
// the field "data" is JSON. Targets and histories start from the data files; changes go to the state dir.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class Targets {
	static final String[] COLS = {"target_id", "user_id", "owner_id", "agent_id", "date_added", "modified_index", "name",
			"description", "date_target", "target_color_id", "target_tag_id", "target_status_id"};
	static final String[] HCOLS = {"target_history_id", "target_id", "date_added", "agent_id", "target_status_id", "comment"};
	private final File data, state;
	private final Properties props;

	Targets(File data, File state, Properties props) {
		this.data = data;
		this.state = state;
		this.props = props;
	}

	String handle(String action, String code, String json) throws IOException {
		Map<String, Object> in = json.trim().isEmpty() ? new LinkedHashMap<>() : Json.obj(json);
		if (code.isEmpty()) code = str(in.get("sys_const") instanceof Map ? ((Map<?, ?>) in.get("sys_const")).get("code") : "");
		int agent = Integer.parseInt(props.getProperty("agent." + code, props.getProperty("agent.default", "1")));
		Map<String, Object> out = new LinkedHashMap<>();
		switch (action) {
			case "sync": return sync(str(in.get("last_sync_time")), agent);
			case "firebase":
				Csv.append(new File(state, "firebase.csv"), Csv.now(), str(in.get("code")), str(in.get("token")));
				out.put("success", true);
				return Json.str(out);
			case "save":
			case "status": return change(action, in, agent);
			default:
				out.put("errors", List.of("Неизвестное действие: " + action));
				return Json.str(out);
		}
	}

	private String sync(String since, int agent) throws IOException {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("agent_id", agent);
		out.put("user_id", Integer.parseInt(props.getProperty("user_id", "1")));
		List<Object> agents = new ArrayList<>(), colors = new ArrayList<>(), statuses = new ArrayList<>(), tags = new ArrayList<>();
		for (String[] r : Csv.data(data, "agents.csv")) agents.add(map("agent_id", Integer.parseInt(r[0]), "name", r[2]));
		for (String[] r : Csv.data(data, "target_refs.csv")) {
			int id = Integer.parseInt(r[1]);
			if (r[0].equals("status")) statuses.add(map("target_status_id", id, "name", r[2], "default", Csv.num(Csv.f(r, 3)) > 0 ? 1 : 0));
			if (r[0].equals("color")) colors.add(map("target_color_id", id, "name", r[2], "color", Csv.f(r, 3)));
			if (r[0].equals("tag")) tags.add(map("target_tag_id", id, "name", r[2]));
		}
		out.put("agents", agents);
		out.put("target_colors", colors);
		out.put("target_statuses", statuses);
		out.put("target_tags", tags);
		// since the last sync: only what changed from then on (a second twice does no harm)
		List<Object> targets = new ArrayList<>(), histories = new ArrayList<>();
		for (Map<String, Object> t : targets().values())
			if (mine(t, agent) && str(t.get("date_modified")).compareTo(since) >= 0) targets.add(view(t));
		for (Map<String, Object> h : histories()) if (str(h.get("date_added")).compareTo(since) >= 0) histories.add(h);
		out.put("targets", targets);
		out.put("target_histories", histories);
		out.put("timestamp", Csv.now());
		return Json.str(out);
	}

	private String change(String action, Map<String, Object> in, int agent) throws IOException {
		Map<Integer, Map<String, Object>> all = targets();
		long id = (long) Csv.num(str(in.get("target_id")));
		Map<String, Object> t = all.get((int) id);
		List<String> errors = new ArrayList<>();
		Map<Integer, Boolean> statuses = new LinkedHashMap<>();
		for (String[] r : Csv.data(data, "target_refs.csv"))
			if (r[0].equals("status")) statuses.put(Integer.parseInt(r[1]), Csv.num(Csv.f(r, 3)) > 0);
		int status = action.equals("status") ? (int) Csv.num(str(in.get("target_status_id"))) : 0;
		if (id > 0 && t == null) errors.add("Задача не найдена.");
		else if (t != null && !mine(t, agent)) errors.add("Нет прав на изменение задачи.");
		else if (t != null && Csv.num(str(in.get("modified_index"))) != Csv.num(str(t.get("modified_index"))))
			errors.add("Задача была изменена. Обновите данные и повторите.");
		else if (action.equals("status") && (t == null || !statuses.containsKey(status))) errors.add("Неверный статус задачи.");
		else if (action.equals("save") && str(in.get("name")).trim().isEmpty()) errors.add("Не указано название задачи.");
		Map<String, Object> out = new LinkedHashMap<>();
		if (!errors.isEmpty()) {
			out.put("errors", errors);
			return Json.str(out);
		}
		String now = Csv.now(), comment = str(in.get("comment"));
		if (t == null) { // a new target: this agent owns it, with the default status
			t = new LinkedHashMap<>();
			id = all.isEmpty() ? 1 : Collections.max(all.keySet()) + 1;
			t.put("target_id", id);
			t.put("user_id", Integer.parseInt(props.getProperty("user_id", "1")));
			t.put("owner_id", agent);
			t.put("agent_id", agent);
			t.put("date_added", now);
			t.put("modified_index", 0);
			t.put("target_color_id", 0);
			t.put("target_tag_id", 0);
			t.put("date_target", "");
			t.put("description", "");
			for (Map.Entry<Integer, Boolean> e : statuses.entrySet()) if (e.getValue()) status = e.getKey();
			comment = "Создана";
			all.put((int) id, t);
		}
		if (action.equals("save"))
			for (String k : new String[] {"name", "description", "agent_id", "date_target", "target_color_id", "target_tag_id"})
				if (in.containsKey(k)) t.put(k, in.get(k));
		if (status > 0) {
			t.put("target_status_id", status);
			List<Map<String, Object>> hs = histories();
			long hid = 1;
			for (Map<String, Object> h : hs) hid = Math.max(hid, (long) Csv.num(str(h.get("target_history_id"))) + 1);
			Csv.append(new File(state, "target_history.csv"), hid, id, now, agent, status, comment);
		}
		t.put("modified_index", (long) Csv.num(str(t.get("modified_index"))) + 1);
		t.put("date_modified", now);
		List<String> lines = new ArrayList<>();
		for (Map<String, Object> x : all.values()) {
			List<Object> row = new ArrayList<>();
			for (String c : COLS) row.add(str(x.get(c)));
			row.add(str(x.get("date_modified")));
			lines.add(Csv.join(row.toArray()));
		}
		Csv.write(new File(state, "targets.csv"), lines);
		List<Object> history = new ArrayList<>();
		for (Map<String, Object> h : histories()) if (Csv.num(str(h.get("target_id"))) == id) history.add(h);
		out.put("target_info", view(t));
		out.put("user_id", Integer.parseInt(props.getProperty("user_id", "1")));
		out.put("target_history", history);
		return Json.str(out);
	}

	private static boolean mine(Map<String, Object> t, int agent) {
		return Csv.num(str(t.get("agent_id"))) == agent || Csv.num(str(t.get("owner_id"))) == agent;
	}

	/** The targets as the server keeps them: its own copy once one changed, else the data file. */
	private Map<Integer, Map<String, Object>> targets() throws IOException {
		File mine = new File(state, "targets.csv");
		Map<Integer, Map<String, Object>> all = new LinkedHashMap<>();
		for (String[] r : mine.isFile() ? Csv.read(mine) : Csv.data(data, "targets.csv")) {
			Map<String, Object> t = new LinkedHashMap<>();
			for (int i = 0; i < COLS.length; i++) t.put(COLS[i], i == 4 || i == 8 ? Csv.date(Csv.f(r, i)) : Csv.f(r, i));
			t.put("date_modified", r.length > COLS.length ? r[COLS.length] : t.get("date_added"));
			all.put(Integer.parseInt(r[0]), t);
		}
		return all;
	}

	private List<Map<String, Object>> histories() throws IOException {
		List<String[]> rows = new ArrayList<>(Csv.data(data, "target_history.csv"));
		rows.addAll(Csv.read(new File(state, "target_history.csv")));
		List<Map<String, Object>> out = new ArrayList<>();
		for (String[] r : rows) {
			Map<String, Object> h = new LinkedHashMap<>();
			for (int i = 0; i < HCOLS.length; i++) h.put(HCOLS[i], i == 2 || i == 5 ? Csv.date(Csv.f(r, i)) : num(Csv.f(r, i)));
			out.add(h);
		}
		return out;
	}

	/** A target as the app reads it: numbers for the ids, text for the rest. */
	private static Map<String, Object> view(Map<String, Object> t) {
		Map<String, Object> v = new LinkedHashMap<>();
		for (String c : COLS) {
			String s = str(t.get(c));
			v.put(c, c.endsWith("_id") || c.equals("modified_index") ? num(s) : s);
		}
		return v;
	}

	private static Object num(String s) {
		return s.isEmpty() ? 0L : (long) Csv.num(s);
	}

	private static String str(Object o) {
		if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
		return o == null ? "" : o.toString();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
