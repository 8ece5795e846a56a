// Stand-in for the vendor's server (not the real one): the sync exchange.
// The request is the INI-like text of TwebSyncProgress.PrepareRequest / SyncService / ExchangeService;
// its documents and task results are stored (state/documents.csv) and the answer holds every table
// the request asks for, built from the data files and the stored documents, in the form
// TwebSyncProgress.SyncSetData reads: "**********" / "INSERT INTO t (cols) VALUES" / one "(values)" a row.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Sync {
	private final File data, state;

	Sync(File data, File state) {
		this.data = data;
		this.state = state;
	}

	/** One stored document or task result: where it came from and its "key=value" lines in order. */
	static final class Doc {
		String code, dbid, section, received;
		final List<String> items = new ArrayList<>();

		String get(String key) {
			for (String s : items)
				if (s.startsWith(key + "=")) return s.substring(key.length() + 1).trim();
			return "";
		}

		/** The "telo=" lines, split into their fields. */
		List<String[]> lines() {
			List<String[]> out = new ArrayList<>();
			for (String s : items)
				if (s.startsWith("telo=")) out.add(s.substring(5).split(";", -1));
			return out;
		}

		String key() {
			String when = get("date_added") + get("Doc_SaveDate") + get("doc_savedate");
			return code + "|" + dbid + "|" + section + "|" + get("countid") + "|" + when;
		}
	}

	/** Parses the request, stores what it brings, answers with the tables it asks for. */
	String handle(String request) throws IOException {
		Map<String, Map<String, String>> flags = new LinkedHashMap<>();
		List<Doc> docs = new ArrayList<>();
		String section = "";
		Doc doc = null;
		List<String> last = null;
		for (String line : request.split("\r\n|\r|\n")) {
			if (line.startsWith("[") && line.endsWith("]")) {
				section = line.substring(1, line.length() - 1);
				doc = null;
				continue;
			}
			int eq = line.indexOf('=');
			if (eq < 0) { // a value that held a line break (a note)
				if (last != null && !last.isEmpty()) last.set(last.size() - 1, last.get(last.size() - 1) + "\n" + line);
				continue;
			}
			String key = line.substring(0, eq);
			if (key.equals("countid")) {
				doc = new Doc();
				doc.section = section;
				docs.add(doc);
			}
			if (doc == null) {
				flags.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, line.substring(eq + 1));
				last = null;
			} else if (key.equals("doc_end")) {
				doc = null;
			} else {
				doc.items.add(line);
				last = doc.items;
			}
		}
		Map<String, String> sys = flags.getOrDefault("sys_const", new HashMap<>());
		String code = sys.getOrDefault("code", ""), dbid = sys.getOrDefault("dbid", "");
		Csv.append(new File(state, "requests.csv"), Csv.now(), code, request);

		File f = new File(state, "documents.csv");
		Map<String, Doc> known = documents();
		for (Doc d : docs) {
			d.code = code;
			d.dbid = dbid;
			d.received = Csv.now();
			Doc old = known.get(d.key());
			if (old != null && old.items.equals(d.items)) continue; // sent again after a failed apply
			List<Object> row = new ArrayList<>(List.of(code, dbid, d.section, d.received));
			row.addAll(d.items);
			Csv.append(f, row.toArray());
			known.put(d.key(), d);
		}
		return answer(flags);
	}

	/** Every document received so far; one sent again with other content replaces the first. */
	Map<String, Doc> documents() throws IOException {
		Map<String, Doc> docs = new LinkedHashMap<>();
		for (String[] r : Csv.read(new File(state, "documents.csv"))) {
			Doc d = new Doc();
			d.code = r[0];
			d.dbid = r[1];
			d.section = r[2];
			d.received = r[3];
			for (int i = 4; i < r.length; i++) d.items.add(r[i]);
			docs.put(d.key(), d);
		}
		return docs;
	}

	/** Stock per product and warehouse: the opening stock less received orders plus received returns. */
	Map<String, Map<String, Double>> stock() throws IOException {
		Map<String, Map<String, Double>> stock = new LinkedHashMap<>();
		for (String[] r : Csv.data(data, "stock.csv"))
			stock.computeIfAbsent(Csv.f(r, 0), k -> new LinkedHashMap<>()).merge(Csv.f(r, 1), Csv.num(Csv.f(r, 2)), Double::sum);
		String first = Csv.data(data, "warehouses.csv").get(0)[0].trim();
		for (Doc d : documents().values()) {
			int sign = d.section.equals("zayavka") ? -1 : d.section.equals("vozvrat") ? 1 : 0;
			if (sign == 0) continue;
			String wh = d.get("sklad").isEmpty() ? first : d.get("sklad");
			for (String[] t : d.lines())
				stock.computeIfAbsent(t[0], k -> new LinkedHashMap<>()).merge(wh, sign * Csv.num(t[2]), Double::sum);
		}
		return stock;
	}

	private static boolean on(Map<String, Map<String, String>> flags, String section, String key) {
		return "TRUE".equalsIgnoreCase(flags.getOrDefault(section, new HashMap<>()).get(key));
	}

	private String answer(Map<String, Map<String, String>> flags) throws IOException {
		// this stand-in registers no one, and an unregistered install gets every table whatever its
		// boxes ask: SyncSetData empties them all for it
		boolean unregistered = true;
		StringBuilder out = new StringBuilder();
		List<Object[]> rows = new ArrayList<>();
		// tables the app empties on every sync
		if (on(flags, "agent", "IsSync")) {
			for (String[] r : Csv.data(data, "agents.csv")) rows.add(new Object[] {r[1], r[2], Csv.f(r, 3), 0});
			table(out, "agent", "countid,agent_name,marsh,isdel", rows);
		}
		String main = "";
		for (String[] r : Csv.data(data, "currencies.csv")) {
			rows.add(new Object[] {r[0], r[1], Csv.f(r, 2), n(Csv.f(r, 3)), 0});
			if (main.isEmpty() || Csv.f(r, 3).equals("1")) main = r[0];
		}
		table(out, "currencies", "cod,`name`,rate,ismain,isdel", rows, "cod");
		List<Object[]> values = new ArrayList<>();
		for (String[] r : Csv.data(data, "questionnaire.csv")) {
			rows.add(new Object[] {r[0], "0", r[1], Csv.f(r, 2), Csv.f(r, 3)});
			String[] v = Csv.f(r, 4).isEmpty() ? new String[0] : Csv.f(r, 4).split("\\|");
			for (int i = 0; i < v.length; i++) values.add(new Object[] {r[0], String.valueOf(i + 1), v[i]});
		}
		table(out, "anketa_params", "countid,klientid,param_name,param_defvalue,param_type", rows);
		table(out, "anketa_values", "countid,value_id,param_value", values);
		for (String[] r : Csv.data(data, "pricelists.csv")) rows.add(new Object[] {n(r[0]), r[1]});
		table(out, "cenaname", "countid,cena_name", rows);
		for (String[] r : Csv.data(data, "settings.csv")) rows.add(new Object[] {"custom-" + r[0], Csv.f(r, 1)});
		table(out, "gs_const", "constname,valuechar", rows);

		if (unregistered || on(flags, "grouptovar", "IsSync")) {
			List<String[]> groups = Csv.data(data, "groups.csv");
			for (int i = 0; i < groups.size(); i++)
				rows.add(new Object[] {i + 1, groups.get(i)[0], groups.get(i)[1], Csv.f(groups.get(i), 2), 0});
			table(out, "name", "countid,group_number,group_name,group_parent,isdel", rows);
		}
		if (unregistered || on(flags, "tovar", "IsSync")) products(out);

		if (!unregistered && !on(flags, "klient", "IsSync")) return out.toString();
		Map<String, String> groupOf = new HashMap<>();
		for (String[] r : Csv.data(data, "products.csv")) groupOf.put(r[0], r[1]);
		String agent = flags.get("klient").getOrDefault("TypeSyncId", "");
		boolean byAgent = false;
		for (String[] r : Csv.data(data, "agents.csv")) byAgent |= r[1].equals(agent);
		List<String[]> clients = new ArrayList<>();
		for (String[] r : Csv.data(data, "clients.csv"))
			if (!byAgent || r[2].equals(agent)) clients.add(r);
		Set<String> sent = new HashSet<>();
		for (String[] r : clients) sent.add(r[0]);

		// client movements: the opening ones, then those of the received documents, with running saldo
		List<String[]> moves = new ArrayList<>(Csv.data(data, "movements.csv"));
		Map<String, Double> sums = new HashMap<>(), qty = new HashMap<>();
		for (Doc d : documents().values()) {
			String k = d.get("doc_kklient"), id = d.get("countid"), date = d.get("doc_date"), sum = d.get("summa");
			if (d.section.equals("zayavka")) {
				moves.add(new String[] {k, "З-" + id, date, "Заявка", d.get("doc_prim"), sum, "0", main});
				sums.merge(k, Csv.num(sum), Double::sum);
				for (String[] t : d.lines()) qty.merge(k + "|" + groupOf.get(t[0]), Csv.num(t[2]), Double::sum);
			} else if (d.section.equals("vozvrat")) {
				moves.add(new String[] {k, "В-" + id, date, "Возврат", d.get("doc_prim"), "0", sum, main});
			} else if (d.section.equals("prihorder")) {
				String cur = main, paid = d.get("ndoc");
				for (String[] m : moves)
					if (m[0].equals(k) && m[1].equals(paid) && !paid.isEmpty()) cur = Csv.f(m, 7);
				moves.add(new String[] {k, "ПО-" + id, date, "Оплата", paid.isEmpty() ? d.get("doc_prim") : "Оплата по " + paid, "0", sum, cur});
			}
		}
		Map<String, Double> saldo = new HashMap<>();
		List<Object[]> dvij = new ArrayList<>();
		for (String[] m : moves) {
			if (!sent.contains(m[0])) continue;
			double s = saldo.merge(m[0] + "|" + Csv.f(m, 7), Csv.num(m[5]) - Csv.num(m[6]), Double::sum);
			dvij.add(new Object[] {m[0], m[1], m[2], m[3], Csv.f(m, 4), n(m[5]), n(m[6]), s, 0, Csv.f(m, 7)});
		}
		for (String[] r : clients) {
			String days = Csv.f(r, 8);
			List<Object> row = new ArrayList<>(List.of(r[0], r[1], saldo.getOrDefault(r[0] + "|" + main, 0.0),
					n(Csv.f(r, 4)), n(Csv.f(r, 3)), n(Csv.f(r, 7)), n(Csv.f(r, 5)), n(Csv.f(r, 6))));
			for (int d = 1; d <= 7; d++) row.add(days.contains(String.valueOf(d)) ? 1 : 0);
			row.addAll(List.of(0, n(Csv.f(r, 10)), n(Csv.f(r, 9))));
			rows.add(row.toArray());
		}
		table(out, "klient", "countid,klient_name,klient_saldo,klient_limit,klient_cena,dark,klient_lock,hardlock,"
				+ "d1,d2,d3,d4,d5,d6,d7,isdel,klient_min_zayavka,by_route", rows);

		// extra info; a client's location fixed on the phone (coords.php) replaces its coordinates
		Map<String, String> geo = new HashMap<>();
		for (String[] c : Csv.read(new File(state, "coords.csv"))) {
			String[] p = c[2].split(";", -1);
			int at = p.length > 4 && p[0].equals("i") ? p[4].indexOf("kklient|") : -1;
			if (at >= 0) geo.put(p[4].substring(at + 8).split(",")[0].trim(), p[2] + "," + p[3]);
		}
		for (String[] r : Csv.data(data, "client_info.csv")) {
			if (!sent.contains(r[0])) continue;
			boolean coords = r[2].startsWith("Координаты") && geo.containsKey(r[0]);
			rows.add(new Object[] {rows.size() + 1, r[0], n(r[1]), r[2], coords ? geo.remove(r[0]) : Csv.f(r, 3), n(Csv.f(r, 4)), 0});
		}
		for (Map.Entry<String, String> e : geo.entrySet())
			if (sent.contains(e.getKey())) rows.add(new Object[] {rows.size() + 1, e.getKey(), 3, "Координаты", e.getValue(), 1, 0});
		table(out, "spr_dopinfo", "spr_id,countid,param_id,param_name,param_value,is_visible,isdel", rows);
		if (on(flags, "klient", "IsSyncDvijenie"))
			table(out, "dvijenie", "klientid,ndoc,doc_date,doc_tip,prim,debet,kredit,saldo,isdel,currency", dvij);

		for (String[] r : Csv.data(data, "plan.csv")) {
			if (!sent.contains(r[0])) continue;
			String counts = Csv.f(r, 4);
			double fact = Csv.num(r[3]) + (counts.equals("sum") ? sums.getOrDefault(r[0], 0.0)
					: counts.isEmpty() ? 0 : qty.getOrDefault(r[0] + "|" + counts, 0.0));
			rows.add(new Object[] {r[0], r[1], r[2], fmt(fact), fmt(Csv.num(r[2]) - fact), Csv.f(r, 5), 0});
		}
		table(out, "klient_plan", "klientid,title,`plan`,fact,saldo,prim,isdel", rows);
		for (String[] r : Csv.data(data, "client_products.csv"))
			if (sent.contains(r[0])) rows.add(new Object[] {r[0], r[1], 0});
		table(out, "spr_klienttovar", "klientid,tcod,isdel", rows);
		for (String[] r : Csv.data(data, "paytypes.csv")) rows.add(new Object[] {r[0], r[1], 0});
		table(out, "vid_oplat", "cod,`name`,isdel", rows, "cod");
		for (String[] r : Csv.data(data, "discounts.csv"))
			rows.add(new Object[] {r[0], r[1], r[2], n(r[3]), n(r[4]), 0, n(r[5]), n(Csv.f(r, 6)), Csv.f(r, 7), Csv.f(r, 8), n(Csv.f(r, 9))});
		table(out, "skidka", "tovar_tcod,group_number,klient_countid,tovar_cena,tovar_percent,isdel,tovar_prior,"
				+ "tovar_cena_id,brand_id,vid_oplat,kratnost", rows);

		for (String[] r : Csv.data(data, "tasks.csv"))
			rows.add(new Object[] {r[0], r[1], r[2], r[3], n(r[4]), r[5], n(r[6]), r[7], r[8], 0});
		table(out, "`task`", "task_id,task_title,title,description,multiple,client_cod,client_required,date_min,date_max,isdel", rows);
		for (String[] r : Csv.data(data, "task_params.csv")) {
			rows.add(new Object[] {r[0], n(r[1]), r[2], r[3], r[4], n(r[5]), 0});
			String[] opts = Csv.f(r, 6).isEmpty() ? new String[0] : Csv.f(r, 6).split("\\|");
			for (int i = 0; i < opts.length; i++) {
				String[] o = opts[i].split("=", 2);
				values.add(new Object[] {r[0], r[2], i + 1, o[0], o[1], 0});
			}
		}
		table(out, "task_param", "task_id,sort_order,`key`,`type`,title,required,isdel", rows);
		table(out, "task_param_value", "task_id,`key`,sort_order,val,title,isdel", values);
		return out.toString();
	}

	private void products(StringBuilder out) throws IOException {
		Map<String, String[]> prices = new HashMap<>();
		int lists = 0;
		for (String[] r : Csv.data(data, "prices.csv")) {
			prices.put(r[0], r);
			lists = Math.max(lists, r.length - 1);
		}
		StringBuilder cols = new StringBuilder("tcod,group_number,tovar_name");
		for (int i = 1; i <= lists; i++) cols.append(",tovar_cena").append(i);
		cols.append(",tovar_ost,isdel,tovar_kolnal,tovar_kolbeznal,tovar_klient_ost,tovar_klient_ost_last,tovar_massa,tovar_skidka,"
				+ "tovar_cenaprod,tovar_cenaprod_origin,tovar_vip,tovar_pack,cenaedit,textfild,brand_id,tovar_ean,prior,price_id,"
				+ "kratnost,tovar_unit,bgcolor,textcolor");
		Map<String, Map<String, Double>> stock = stock();
		List<Object[]> rows = new ArrayList<>(), data2 = new ArrayList<>(), ost = new ArrayList<>();
		for (String[] r : Csv.data(data, "products.csv")) {
			List<Object> row = new ArrayList<>(List.of(r[0], r[1], r[2]));
			String[] p = prices.getOrDefault(r[0], new String[] {r[0]});
			for (int i = 1; i <= lists; i++) row.add(n(Csv.f(p, i)));
			double total = 0;
			for (Map.Entry<String, Double> e : stock.getOrDefault(r[0], new HashMap<>()).entrySet()) {
				total += e.getValue();
				ost.add(new Object[] {ost.size() + 1, r[0], e.getKey(), e.getValue(), 0});
			}
			Object price = n(Csv.f(p, 1));
			row.addAll(List.of(total, 0, 0, 0, 0, 0, n(Csv.f(r, 6)), 0, price, price, n(Csv.f(r, 7)), n(Csv.f(r, 5)), n(Csv.f(r, 10)),
					Csv.f(r, 12), Csv.f(r, 4), Csv.f(r, 3), 0, 0, n(Csv.f(r, 11)), "", Csv.f(r, 8), Csv.f(r, 9)));
			rows.add(row.toArray());
			if (!Csv.f(r, 13).isEmpty()) data2.add(new Object[] {r[0], "description", Csv.f(r, 13), 0});
		}
		table(out, "name2", cols.toString(), rows);
		table(out, "name2_ost", "id,tcod,tovar_sklad,tovar_ost,isdel", ost);
		for (String[] r : Csv.data(data, "colors.csv")) rows.add(new Object[] {r[0], r[1], r[2], 0});
		table(out, "name2_filter", "bgcolor,textcolor,title,isdel", rows);
		table(out, "name2_data", "tcod,`key`,`value`,isdel", data2, "tcod");
		for (String[] r : Csv.data(data, "brands.csv")) rows.add(new Object[] {r[0], r[1]});
		table(out, "brand_names", "countid,brand_name", rows);
		List<String[]> wh = Csv.data(data, "warehouses.csv");
		for (int i = 0; i < wh.size(); i++) rows.add(new Object[] {i + 1, wh.get(i)[0], wh.get(i)[1]});
		table(out, "sklad", "countid,sklad_id,sklad_name", rows);
	}

	/**
	 * Writes one table and empties the row list. With a key column, the rows are preceded by a
	 * DELETE of the unmarked rows they replace: SyncService marks no currencies, vid_oplat or
	 * name2_data rows for deletion, so without it each auto-sync would add them again
	 * (TwebSyncProgress marks them all first, so there the DELETE removes nothing).
	 */
	private static void table(StringBuilder out, String name, String cols, List<Object[]> rows, String... key) {
		if (rows.isEmpty()) return;
		if (key.length > 0) {
			StringBuilder in = new StringBuilder();
			for (Object[] r : rows) in.append(in.length() == 0 ? "(" : ",").append(lit(r[0]));
			out.append("**********\nDELETE FROM ").append(name).append(" WHERE isdel=0 AND ").append(key[0]).append(" IN\n")
					.append(in).append(")\n");
		}
		out.append("**********\nINSERT INTO ").append(name).append(" (").append(cols).append(") VALUES\n");
		for (Object[] r : rows) {
			out.append('(');
			for (int i = 0; i < r.length; i++) out.append(i > 0 ? "," : "").append(lit(r[i]));
			out.append(")\n");
		}
		rows.clear();
	}

	private static Object n(String s) {
		return s.trim().isEmpty() ? 0 : Csv.num(s);
	}

	private static String fmt(double d) {
		return BigDecimal.valueOf(d).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static String lit(Object v) {
		if (v == null) return "NULL";
		if (v instanceof Double) return fmt((Double) v);
		if (v instanceof Number) return v.toString();
		return "'" + v.toString().replace("'", "''").replace('\r', ' ').replace('\n', ' ') + "'";
	}
}
