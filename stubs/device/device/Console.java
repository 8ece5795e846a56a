// The device stand-in (the phone) for running the app here: runs the manifest's launcher activity under
// Robolectric and reads one command a line from standard input, printing the screen after each (see
// README and PROJECT.md, "Device console"). Started by stubs/start; not a test (surefire never runs it).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.bluetooth.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.Resources;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.widget.*;

import com.app.grismobileagent.FireBase.GMAFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class Console {
	/** One activity on the back stack, with the activity that started it (for its result). */
	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Activity caller;
		Intent intent;
	}

	static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	final List<Entry> stack = new ArrayList<>();
	final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	final List<String> events = Collections.synchronizedList(new ArrayList<>());
	Application app;
	Resources res;
	String pkg;
	int toastsSeen;
	int startId;
	long lastAdvance;
	Entry photoCaller;	// the activity waiting for the camera (ACTION_IMAGE_CAPTURE)
	Intent photoIntent;
	GMAFirebaseMessagingService fcm;
	BluetoothDevice printer;
	BluetoothSocket printerSocket;
	Echo printerOut;

	public static void main(String[] args) {
		org.junit.runner.Result r = new JUnitCore().run(Console.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		res = app.getResources();
		pkg = app.getPackageName();
		lastAdvance = System.currentTimeMillis();
		String[] perms = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (perms != null)
			shadowOf(app).grantPermissions(perms);	// the user allowed everything the app asks for
		Robolectric.buildContentProvider(Media.class).create("media");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));	// the app's sounds play
		startServer();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		if (found.isEmpty())
			throw new IllegalStateException("no launcher activity in the manifest");
		launch.setComponent(new ComponentName(pkg, found.get(0).activityInfo.name));
		launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		guard(() -> push(launch, null));
		settle(800);
		out.println("Device ready: " + found.get(0).activityInfo.name + ". Commands: show, tap, longtap, type, pick, menu, back, "
				+ "search, wait, shot, scan, gps, printer, photo, push, token, alarm, quit");
		printEvents();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.equals("quit") || line.equals("exit"))
				break;
			out.println("> " + line);
			String l = line;
			guard(() -> command(l));
			if (stack.isEmpty()) {
				printEvents();
				out.println("(the app has closed)");
				break;
			}
			printEvents();
			out.print(screen());
		}
	}

	interface Action { void run() throws Exception; }

	/** A command the console cannot carry out (not the app's fault). */
	static class Oops extends RuntimeException {
		Oops(String m) { super(m); }
	}

	/**
	 * On Android an uncaught exception on the main thread ends the app's process. Here a crash in
	 * a command or lifecycle call is only logged as a "!" line with its first frame in the app's
	 * package, and the console goes on with the same activities.
	 */
	void guard(Action a) {
		try {
			a.run();
		} catch (Throwable t) {
			while (t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null)
				t = t.getCause();
			if (t instanceof Oops) {
				events.add("! " + t.getMessage());
				return;
			}
			events.add("! crash: " + t);
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith(pkg)) {
					events.add("!   at " + e);
					break;
				}
			t.printStackTrace();
		}
	}

	/** The media store's file scan, which file Uris handed to the camera go through: the file's own Uri back. */
	public static class Media extends ContentProvider {
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			if ("scan_file".equals(method))
				b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		@Override public boolean onCreate() { return true; }
		@Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	void startServer() {
		try {
			Class<?> c = Class.forName("stubserver.Server");
			c.getMethod("start", int.class, int.class, File.class).invoke(null, 80, 443, new File("target/server-state"));
		} catch (ClassNotFoundException e) {
			System.err.println("console: no server stand-in (stubserver.Server) on the class path");
		} catch (Exception e) {
			System.err.println("console: the server stand-in did not start: " + e);
			e.printStackTrace();
		}
	}

	void command(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String cmd = w[0], arg = w.length > 1 ? w[1].trim() : "";
		switch (cmd) {
			case "show": break;
			case "tap": tap(arg, false); break;
			case "longtap": tap(arg, true); break;
			case "type": {
				String[] a = key(arg);
				View v = field(a[0], EditText.class);
				if (!(v instanceof TextView))
					throw new Oops("no text field " + a[0]);
				if (!v.isEnabled())
					throw new Oops(a[0] + " is disabled");
				v.requestFocus();
				((TextView) v).setText(a[1]);
				break;
			}
			case "pick": pick(arg); break;
			case "menu": menu(arg); break;
			case "search": search(arg); break;
			case "back": back(); break;
			case "wait": runFor(arg.isEmpty() ? 1000 : Long.parseLong(arg)); return;
			case "shot": shot(new File(arg.isEmpty() ? "screen.png" : arg)); break;
			case "scan":
				if (!ZXingScannerView.scan(arg))
					events.add("(the camera is not scanning)");
				break;
			case "gps": gps(arg); break;
			case "printer": printer(arg); break;
			case "photo": photo(); break;
			case "push": {
				JSONObject o = new JSONObject(arg);
				RemoteMessage.Builder b = new RemoteMessage.Builder("1@fcm.googleapis.com");
				for (Iterator<String> k = o.keys(); k.hasNext(); ) {
					String key = k.next();
					b.addData(key, o.get(key).toString());
				}
				RemoteMessage m = b.build();
				GMAFirebaseMessagingService svc = fcm();
				background(() -> svc.onMessageReceived(m));	// FCM calls it on a worker thread
				break;
			}
			case "token": {
				GMAFirebaseMessagingService svc = fcm();
				background(() -> svc.onNewToken(arg));
				break;
			}
			case "alarm": alarm(); break;
			default:
				events.add("! unknown command: " + cmd);
				return;
		}
		settle(500);
	}

	/** Runs r on a worker thread, as the system would deliver it (FCM, job service). */
	void background(Runnable r) {
		Thread t = new Thread(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				// Likewise an exception on a worker thread, which would end the process on a
				// device, is only reported here.
				events.add("! crash in background: " + e);
				e.printStackTrace();
			}
		});
		t.start();
	}

	GMAFirebaseMessagingService fcm() {
		if (fcm == null)
			fcm = Robolectric.setupService(GMAFirebaseMessagingService.class);
		return fcm;
	}

	/** Views (and list rows, dialog buttons, popup items, notifications) answer to their id name or text. */
	void tap(String arg, boolean lng) throws Exception {
		if (!lng && clickPopup(arg))
			return;
		for (View root : roots()) {
			Object[] t = target(root, arg);
			if (t == null)
				continue;
			View v = (View) t[0];
			if (t.length == 1) {
				if (!v.isEnabled())
					throw new Oops(arg + " is disabled");
				t = clickable(v, lng);
				v = (View) t[0];
				View f = t.length == 1 && !v.isClickable() ? field(arg, EditText.class) : null;
				if (f != null && f.hasOnClickListeners())
					v = f;
			}
			// Clicks are performed directly, with no touch events, so an OnTouchListener or
			// onTouchEvent the app relies on is never reached.
			if (t.length == 1) {
				if (lng)
					v.performLongClick();
				else
					v.performClick();
			} else {
				AdapterView<?> av = (AdapterView<?>) t[1];
				int pos = (Integer) t[2];
				long id = av.getAdapter().getItemId(pos);
				if (lng) {
					if (av.getOnItemLongClickListener() != null)
						av.getOnItemLongClickListener().onItemLongClick(av, v, pos, id);
				} else if (av.getOnItemClickListener() == null && findVisible(v, x -> x instanceof CompoundButton) != null)
					findVisible(v, x -> x instanceof CompoundButton).performClick(); // a row that only has its check box
				else
					av.performItemClick(v, pos, id);
			}
			return;
		}
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		for (StatusBarNotification sb : shadowOf(nm).getActiveNotifications()) {
			Notification n = sb.getNotification();
			if (matches(notificationText(n), arg, false) && n.contentIntent != null) {
				n.contentIntent.send();
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
					nm.cancel(sb.getTag(), sb.getId());
				return;
			}
		}
		View f = field(arg, EditText.class);
		if (f != null) {
			f.performClick();
			return;
		}
		throw new Oops("nothing to tap: " + arg);
	}

	/** What a tap on v reaches, as a finger would: v or the first view inside it with a click listener, else the
	 * nearest of v and its ancestors that takes the tap, or the row of an adapter view v is in ({row view,
	 * adapter view, position}); else v. */
	Object[] clickable(View v, boolean lng) {
		View d = lng ? null : findVisible(v, View::hasOnClickListeners);
		if (d != null)
			return new Object[] {d};
		for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
			if (lng ? x.isLongClickable() : x.isClickable())
				return new Object[] {x};
			if (x.getParent() instanceof AdapterView) {
				AdapterView<?> av = (AdapterView<?>) x.getParent();
				return new Object[] {x, av, av.getPositionForView(x)};
			}
		}
		return new Object[] {v};
	}

	/** {view} or {row view, adapter view, position}; by id name, then exact text, then part of a text. */
	Object[] target(View root, String arg) {
		int[] ids = idOf(arg);
		if (ids != null) {
			View v = findVisible(root, x -> x.getId() != View.NO_ID && (x.getId() == ids[0] || x.getId() == ids[1]));
			if (v != null)
				return new Object[] {v};
		}
		for (boolean exact : new boolean[] {true, false}) {
			View v = findVisible(root, x -> x instanceof TextView && matches(text(x), arg, exact)
					|| x.getContentDescription() != null && matches(x.getContentDescription().toString(), arg, exact));
			if (v != null)
				return new Object[] {v};
			List<View> lists = new ArrayList<>();
			findVisible(root, x -> { if (x instanceof AdapterView && !(x instanceof Spinner)) lists.add(x); return false; });
			for (View l : lists) {
				AdapterView<?> av = (AdapterView<?>) l;
				Adapter a = av.getAdapter();
				for (int i = 0; a != null && i < a.getCount(); i++) {
					if (!matches(rowText(av, i), arg, exact))
						continue;
					View rv = av.getChildAt(i - av.getFirstVisiblePosition());
					if (rv == null)
						rv = a.getView(i, null, av);
					return new Object[] {rv, av, i};
				}
			}
		}
		return null;
	}

	/** {field, rest}: the first word of arg, or its start in double quotes ("Номер заказа"). */
	static String[] key(String arg) {
		int e = arg.startsWith("\"") ? arg.indexOf('"', 1) : -1;
		String[] a = e > 0 ? new String[] {arg.substring(1, e), arg.substring(e + 1)} : arg.split("\\s", 2);
		return new String[] {a[0], a.length > 1 ? a[1].trim() : ""};
	}

	/** A field of the given kind, in the topmost dialog first: by id name, by its hint, or as the first one after
	 * the label (a TextView) with that text; exact texts first. */
	View field(String key, Class<? extends View> kind) {
		int[] ids = idOf(key);
		for (View root : roots()) {
			View v = ids == null ? null : findVisible(root, x -> x.getId() != View.NO_ID && (x.getId() == ids[0] || x.getId() == ids[1]));
			for (boolean exact : new boolean[] {true, false}) {
				boolean[] label = {false};
				if (v == null)
					v = findVisible(root, x -> x instanceof EditText && ((EditText) x).getHint() != null
							&& matches(((EditText) x).getHint().toString(), key, exact));
				if (v == null)
					v = findVisible(root, x -> {
						if (kind.isInstance(x) && label[0])
							return true;
						if (x instanceof TextView && !(x instanceof EditText) && matches(text(x), key, exact))
							label[0] = true;
						return false;
					});
			}
			if (v != null)
				return v;
		}
		return null;
	}

	void pick(String arg) {
		String[] a = key(arg);
		View v = field(a[0], AdapterView.class);
		if (!(v instanceof AdapterView))
			throw new Oops("no spinner " + a[0]);
		if (!v.isEnabled())
			throw new Oops(a[0] + " is disabled");
		AdapterView<?> sp = (AdapterView<?>) v;
		String want = a[1];
		for (boolean exact : new boolean[] {true, false})
			for (int i = 0; i < sp.getAdapter().getCount(); i++)
				if (matches(rowText(sp, i), want, exact)) {
					sp.setSelection(i);
					return;
				}
		throw new Oops("no item " + want + " in " + a[0]);
	}

	void menu(String arg) {
		if (clickPopup(arg))
			return;
		Activity a = top().activity;
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		// Android creates the options menu once and calls only onPrepareOptionsMenu before each
		// showing; here onCreateOptionsMenu runs on a fresh menu every time this command is used.
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		MenuItem it = menuItem(m, arg);
		if (it == null)
			throw new Oops("no menu item " + arg);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it);
	}

	/** The phone's search box: the query goes to the top activity as ACTION_SEARCH (a singleTop one gets onNewIntent). */
	void search(String query) throws Exception {
		Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.setComponent(new ComponentName(pkg, top().activity.getClass().getName()));
		push(i, top());
	}

	boolean clickPopup(String title) {
		PopupMenu pm = popup();
		MenuItem it = pm == null ? null : menuItem(pm.getMenu(), title);
		if (it == null)
			return false;
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(it);
		pm.dismiss();
		return true;
	}

	MenuItem menuItem(Menu m, String title) {
		for (boolean exact : new boolean[] {true, false})
			for (int i = 0; i < m.size(); i++) {
				MenuItem it = m.getItem(i);
				if (it.isVisible() && it.getTitle() != null && matches(it.getTitle().toString(), title, exact))
					return it;
			}
		return null;
	}

	void back() {
		PopupMenu pm = popup();
		if (pm != null) {
			pm.dismiss();
			return;
		}
		List<Dialog> ds = dialogs();
		if (!ds.isEmpty()) {
			Dialog d = ds.get(ds.size() - 1);
			if (shadowOf(d).isCancelable())
				d.cancel();
			return;
		}
		top().activity.onBackPressed();
		if (stack.size() == 1 && !top().activity.isFinishing())
			events.add("(the app goes to the background; the console keeps it on screen)");
	}

	void gps(String arg) {
		String[] a = arg.split("[\\s,]+");
		LocationManager lm = app.getSystemService(LocationManager.class);
		for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(p);
			l.setLatitude(Double.parseDouble(a[0]));
			l.setLongitude(Double.parseDouble(a[1]));
			l.setAccuracy(p.equals(LocationManager.GPS_PROVIDER) ? 5 : 30);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).setProviderEnabled(p, true);
			shadowOf(lm).setLastKnownLocation(p, l);
			// Both providers get the same point at once, GPS with 5 m and network with 30 m
			// accuracy, whereas a device reports them independently and at different times.
			shadowOf(lm).simulateLocation(l);
		}
	}

	void printer(String arg) throws Exception {
		String[] a = arg.split("\\s+");
		String mac = a[a.length - 1].toUpperCase();
		String name = arg.substring(0, arg.length() - a[a.length - 1].length()).trim();
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		shadowOf(ba).setEnabled(true);
		printer = ba.getRemoteDevice(mac);
		shadowOf(printer).setName(name.isEmpty() ? "Printer" : name);
		shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(ba.getBondedDevices());
		bonded.add(printer);
		shadowOf(ba).setBondedDevices(bonded);
		printerSocket = null;
		checkPrinter();
	}

	/** Robolectric hands out one RFCOMM socket at a time; a fresh one, echoing, once the app has closed the last. */
	void checkPrinter() throws Exception {
		if (printer == null)
			return;
		if (printerSocket != null && !"CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(printerSocket), "state"))))
			return;
		if (printerSocket != null)
			ShadowBluetoothDevice.reset();
		if (printerOut == null)
			printerOut = new Echo();
		printerSocket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(printerSocket).setOutputStream(printerOut);
	}

	/** What the app writes to the printer, ESC/POS commands dropped, code page 1251 as the printer reads it. */
	static class Echo extends PipedOutputStream {
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();

		@Override public synchronized void write(int b) { buf.write(b); }
		@Override public synchronized void write(byte[] b, int off, int len) { buf.write(b, off, len); }
		@Override public void flush() { }	// not connected to a pipe
		@Override public void close() { }

		synchronized String take() {
			byte[] b = buf.toByteArray();
			buf.reset();
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			for (int i = 0; i < b.length; i++) {
				int c = b[i] & 0xff;
				if (c == 0x1b || c == 0x1c || c == 0x1d)
					i += i + 1 < b.length && b[i + 1] == '@' ? 1 : 2;
				else if (c >= 0x20 || c == '\n')
					t.write(c);
			}
			return new String(t.toByteArray(), Charset.forName("windows-1251"));
		}
	}

	/** The camera app answers the pending picture request: a picture in EXTRA_OUTPUT, RESULT_OK. */
	void photo() throws Exception {
		if (photoIntent == null)
			throw new Oops("no picture was asked for");
		Bitmap bm = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.rgb(70, 130, 180));
		Paint p = new Paint();
		p.setColor(Color.YELLOW);
		c.drawCircle(160, 120, 70, p);
		p.setColor(Color.BLACK);
		p.setTextSize(24);
		c.drawText("photo " + new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()), 20, 40, p);
		Uri uri = photoIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent data = new Intent();
		if (uri != null) {
			OutputStream os;
			if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
				File f = new File(uri.getPath());
				if (f.getParentFile() != null)
					f.getParentFile().mkdirs();
				os = new FileOutputStream(f);
			} else
				os = app.getContentResolver().openOutputStream(uri);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.close();
			events.add("(camera: picture saved to " + uri + ")");
		} else
			data.putExtra("data", Bitmap.createScaledBitmap(bm, 160, 120, false));
		Entry caller = photoCaller;
		Intent req = photoIntent;
		photoCaller = null;
		photoIntent = null;
		if (stack.contains(caller))
			shadowOf(caller.activity).receiveResult(req, Activity.RESULT_OK, data);
	}

	void alarm() throws Exception {
		ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
		if (next == null) {
			events.add("(no alarm is set)");
			return;
		}
		boolean wall = next.type == AlarmManager.RTC || next.type == AlarmManager.RTC_WAKEUP;
		long due = next.triggerAtTime - (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime());
		// Unlike AlarmManager, the next alarm fires on command whether or not it is due. Only
		// elapsed-realtime alarms move the device clock forward to their time; wall-clock ones
		// fire early. E.g. an ELAPSED_REALTIME alarm due in 90 s first advances the main looper by
		// 90 s.
		if (due > 0 && !wall)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due));
		events.add("(alarm " + (next.operation != null ? shadowOf(next.operation).getSavedIntent() : next.getTag()) + ")");
		am.fireAlarm(next);
		Intent i = next.operation == null ? null : shadowOf(next.operation).getSavedIntent();
		if (i != null && shadowOf(next.operation).isBroadcast() && shadowOf(app).getReceiversForIntent(i).isEmpty()) {
			String cls = i.getComponent() != null && i.getComponent().getPackageName().equals(pkg) ? i.getComponent().getClassName() : null;
			if (cls != null)	// a manifest receiver without intent filter: Robolectric does not deliver to it, the system would
				((BroadcastReceiver) Class.forName(cls).getDeclaredConstructor().newInstance()).onReceive(app, i);
		}
	}

	/** Lets the main looper, the clock and the background threads run for ms of real time. */
	void runFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			advance();
			pump();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		advance();
		pump();
	}

	/** Runs until the screen has been still for a while (at least min ms, at most 4 s). */
	void settle(long min) throws Exception {
		long start = System.currentTimeMillis(), still = start;
		String last = null;
		while (true) {
			runFor(100);
			String now = screen();
			long t = System.currentTimeMillis();
			if (!now.equals(last)) {
				last = now;
				still = t;
			}
			if (t - start >= min && t - still >= 300 || t - start > 4000)
				return;
		}
	}

	/** The device's clock follows real time (at most a minute at once); due main-thread work runs. */
	void advance() {
		long now = System.currentTimeMillis();
		// The device clock follows real time but moves at most a minute per step. After five idle
		// minutes at the prompt the device sees only 60 s pass, and timers due later stay pending.
		long d = Math.min(now - lastAdvance, 60000);
		lastAdvance = now;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(d, 0)));
	}

	/** Follows what the app started or finished. */
	void pump() throws Exception {
		for (int round = 0; round < 20; round++) {
			boolean changed = false;
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				Intent started = i;
				guard(() -> push(started, stack.isEmpty() ? null : top()));
				changed = true;
			}
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				Intent started = i;
				guard(() -> startService(started));
				changed = true;
			}
			while ((i = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> sc = services.remove(className(i, false));
				if (sc != null)
					guard(sc::destroy);
			}
			for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
				ServiceController<? extends Service> sc = it.next().getValue();
				if (shadowOf(sc.get()).isStoppedBySelf()) {
					it.remove();
					guard(sc::destroy);
				}
			}
			changed |= jobs();
			for (int k = stack.size() - 1; k >= 0; k--)
				if (stack.get(k).activity.isFinishing()) {
					pop(k);
					changed = true;
				}
			if (!changed)
				break;
			shadowOf(Looper.getMainLooper()).idle();
		}
		checkPrinter();
	}

	Entry top() {
		return stack.get(stack.size() - 1);
	}

	/** The activity class an intent opens in this app, or null for another app's. */
	String className(Intent i, boolean activity) {
		ComponentName c = i.getComponent();
		if (c == null) {
			ResolveInfo r = activity ? app.getPackageManager().resolveActivity(i, 0) : app.getPackageManager().resolveService(i, 0);
			if (r == null)
				return null;
			c = activity ? new ComponentName(r.activityInfo.packageName, r.activityInfo.name)
					: new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
		}
		return c.getPackageName().equals(pkg) ? c.getClassName() : null;
	}

	@SuppressWarnings("unchecked")
	void push(Intent intent, Entry caller) throws Exception {
		String cls = className(intent, true);
		if (cls == null) {
			systemIntent(intent, caller);
			return;
		}
		if (!stack.isEmpty()) {
			ActivityInfo ai = app.getPackageManager().getActivityInfo(new ComponentName(pkg, cls), 0);
			// Only singleTop (manifest or FLAG_ACTIVITY_SINGLE_TOP) and FLAG_ACTIVITY_CLEAR_TOP
			// are honoured. singleTask, singleInstance and task flags such as NEW_TASK change
			// nothing, so any other start adds a new entry, as standard launch mode would.
			boolean singleTop = ai.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
			boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			for (int k = stack.size() - 1; clearTop && k >= 0; k--)
				if (stack.get(k).activity.getClass().getName().equals(cls)) {
					while (stack.size() > k + 1)
						pop(stack.size() - 1);
					break;
				}
			// With CLEAR_TOP alone, Android finishes and recreates a standard-mode activity; here
			// the instance found always gets onNewIntent instead.
			if ((singleTop || clearTop) && top().activity.getClass().getName().equals(cls)) {
				top().controller.pause().newIntent(intent).resume();
				return;
			}
		}
		Entry e = new Entry();
		e.caller = caller == null ? null : caller.activity;
		e.intent = intent;
		if (caller != null)
			caller.controller.pause();
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls, true, getClass().getClassLoader());
		e.controller = Robolectric.buildActivity(c, intent);
		e.activity = e.controller.get();
		stack.add(e);
		e.controller.setup();
		if (caller != null && stack.contains(caller))
			caller.controller.stop();
		events.add("(opened " + c.getSimpleName() + ")");
	}

	void pop(int k) {
		Entry e = stack.remove(k);
		boolean wasTop = k == stack.size();
		guard(() -> e.controller.pause());
		if (e.caller != null)
			for (Entry c : stack)
				if (c.activity == e.caller) {
					int code = shadowOf(e.activity).getResultCode();
					Intent data = shadowOf(e.activity).getResultIntent();
					try {
						// This runs while the caller is still stopped, so onActivityResult comes
						// before onRestart and onStart, whereas Android calls it just before
						// onResume.
						shadowOf(c.activity).receiveResult(e.intent, code, data);
					} catch (NullPointerException notForResult) {
						// started with startActivity: no result goes back
					}
				}
		if (wasTop && !stack.isEmpty())
			guard(() -> top().controller.restart().resume());
		guard(() -> e.controller.stop().destroy());
		events.add("(closed " + e.activity.getClass().getSimpleName() + ")");
	}

	/** Another app's screen (camera, share, dialer, maps, installer): told on the console. */
	void systemIntent(Intent i, Entry caller) {
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())) {
			photoCaller = caller;
			photoIntent = i;
			events.add("(the camera is open: `photo` takes the picture)");
			return;
		}
		Intent shown = i;
		if (Intent.ACTION_CHOOSER.equals(i.getAction()) && i.getParcelableExtra(Intent.EXTRA_INTENT) != null)
			shown = i.getParcelableExtra(Intent.EXTRA_INTENT);
		StringBuilder s = new StringBuilder("(system: " + shown.getAction());
		if (shown.getData() != null)
			s.append(' ').append(shown.getData());
		if (shown.getType() != null)
			s.append(" type=").append(shown.getType());
		Bundle x = shown.getExtras();
		if (x != null)
			for (String k : x.keySet())
				s.append(' ').append(k.replace("android.intent.extra.", "")).append('=').append(x.get(k));
		events.add(s.append(')').toString());
	}

	@SuppressWarnings("unchecked")
	void startService(Intent i) throws Exception {
		String cls = className(i, false);
		if (cls == null)
			return;
		ServiceController<? extends Service> sc = services.get(cls);
		if (sc == null) {
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(cls, true, getClass().getClassLoader());
			sc = Robolectric.buildService(c, i).create();
			services.put(cls, sc);
			events.add("(service " + c.getSimpleName() + " started)");
		}
		// One counter serves all services, unlike Android's per-service start ids: after two
		// starts of one service, the first start of another gets id 3, not 1.
		sc.withIntent(i).startCommand(0, ++startId);
	}

	/** JobIntentService work the app enqueued: run on a worker thread, as the job service would. */
	boolean jobs() throws Exception {
		JobScheduler js = app.getSystemService(JobScheduler.class);
		boolean any = false;
		for (JobInfo j : js.getAllPendingJobs()) {
			ComponentName c = j.getService();
			if (c == null || !c.getPackageName().equals(pkg))
				continue;
			Class<?> cls = Class.forName(c.getClassName(), true, getClass().getClassLoader());
			if (!androidx.core.app.JobIntentService.class.isAssignableFrom(cls))
				continue;
			js.cancel(j.getId());
			@SuppressWarnings("unchecked")
			Service s = Robolectric.buildService((Class<? extends Service>) cls).create().get();
			java.lang.reflect.Method work = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
			work.setAccessible(true);
			background(() -> {
				try {
					// JobIntentService would hand onHandleWork each enqueued Intent in turn. Here
					// it gets a single empty Intent per pending job, so extras the app put in its
					// work are not seen.
					work.invoke(s, new Intent());
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e.getCause());
				}
			});
			events.add("(job " + cls.getSimpleName() + " runs)");
			any = true;
		}
		return any;
	}

	/** The open dialogs of the top activity (or of no activity). */
	List<Dialog> dialogs() {
		List<Dialog> ds = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			if (d.isShowing() && (!(c instanceof Activity) || !stack.isEmpty() && c == top().activity))
				ds.add(d);
		}
		return ds;
	}

	PopupMenu popup() {
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		return pm != null && shadowOf(pm).isShowing() ? pm : null;
	}

	/** Where taps go: the topmost dialog first, then the activity. */
	List<View> roots() {
		List<View> r = new ArrayList<>();
		List<Dialog> ds = dialogs();
		for (int k = ds.size() - 1; k >= 0; k--)
			r.add(ds.get(k).getWindow().getDecorView());
		if (!stack.isEmpty())
			r.add(top().activity.getWindow().getDecorView());
		return r;
	}

	void printEvents() {
		if (printerOut != null) {
			String p = printerOut.take();
			if (!p.isEmpty())
				for (String l : p.split("\n", -1))
					events.add("printer| " + l);
		}
		List<Toast> ts = shadowOf(app).getShownToasts();
		for (; toastsSeen < ts.size(); toastsSeen++)
			events.add("toast: " + ReflectionHelpers.getField(Shadow.extract(ts.get(toastsSeen)), "text"));
		synchronized (events) {
			for (String e : events)
				out.println(e);
			events.clear();
		}
	}

	String screen() {
		if (stack.isEmpty())
			return "";
		StringBuilder s = new StringBuilder();
		Activity a = top().activity;
		StringBuilder path = new StringBuilder();
		for (Entry e : stack)
			path.append(path.length() > 0 ? " > " : "").append(e.activity.getClass().getSimpleName());
		s.append("== ").append(a.getClass().getName().replace(pkg + ".", "")).append("   [").append(path).append("]\n");
		walk(a.getWindow().getDecorView(), "  ", s);
		for (Dialog d : dialogs()) {
			s.append("  -- dialog ").append(d.getClass().getSimpleName()).append(" --\n");
			walk(d.getWindow().getDecorView(), "    ", s);
		}
		PopupMenu pm = popup();
		if (pm != null) {
			s.append("  -- popup menu --\n");
			for (int i = 0; i < pm.getMenu().size(); i++)
				if (pm.getMenu().getItem(i).isVisible())
					s.append("    ").append(pm.getMenu().getItem(i).getTitle()).append('\n');
		}
		for (StatusBarNotification sb : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications())
			s.append("  notification: ").append(notificationText(sb.getNotification())).append('\n');
		return s.toString();
	}

	String notificationText(Notification n) {
		Bundle x = n.extras;
		return x.getCharSequence(Notification.EXTRA_TITLE) + " — " + x.getCharSequence(Notification.EXTRA_TEXT);
	}

	void walk(View v, String indent, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String d = describe(v);
		String in = indent;
		if (d != null) {
			s.append(indent).append(d).append('\n');
			in = indent + "  ";
		}
		if (v instanceof AdapterView) {
			if (v instanceof Spinner)
				return;
			AdapterView<?> av = (AdapterView<?>) v;
			Adapter a = av.getAdapter();
			int n = a == null ? 0 : a.getCount();
			int cols = v instanceof GridView ? Math.max(1, ((GridView) v).getNumColumns()) : 1;
			for (int i = 0; i < n && i < 30 * cols; i++)
				s.append(i % cols == 0 ? in + "[" + i + "] " : " ¦ ").append(rowText(av, i)).append(i % cols == cols - 1 || i == n - 1 ? "\n" : "");
			if (n > 30 * cols)
				s.append(in).append("... ").append(n).append(" items\n");
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				walk(((ViewGroup) v).getChildAt(i), in, s);
	}

	String describe(View v) {
		String id = null;
		boolean own = false;
		if (v.getId() != View.NO_ID)
			try {
				id = res.getResourceEntryName(v.getId());
				own = !"android".equals(res.getResourcePackageName(v.getId()));
			} catch (Resources.NotFoundException e) {
				// a generated id
			}
		String text = v instanceof TextView ? text(v) : null;
		if (v instanceof ViewGroup && !(v instanceof AdapterView) && !own)
			return null;
		if (id == null && (text == null || text.isEmpty()) && !(v instanceof EditText) && !(v instanceof Spinner))
			return null;	// fields are shown even without id or text: `type`/`pick` reach them by their label
		StringBuilder s = new StringBuilder();
		if (id != null)
			s.append('#').append(id).append(' ');
		s.append(v.getClass().getSimpleName());
		if (v instanceof CompoundButton)
			s.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
		if (text != null)
			s.append(" \"").append(text).append('"');
		if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null)
			s.append(" (hint: ").append(((EditText) v).getHint()).append(')');
		if (v instanceof Spinner) {
			AdapterView<?> sp = (AdapterView<?>) v;
			int p = sp.getSelectedItemPosition();
			s.append(" = ").append(p < 0 ? "(none)" : '"' + rowText(sp, p) + '"');
			s.append(" (").append(sp.getAdapter() == null ? 0 : sp.getAdapter().getCount()).append(" items)");
		}
		if (!v.isEnabled())
			s.append(" (disabled)");
		return s.toString();
	}

	static String text(View v) {
		CharSequence t = ((TextView) v).getText();
		return t == null ? "" : t.toString().trim().replace("\n", " / ");
	}

	static boolean matches(String have, String want, boolean exact) {
		if (have == null)
			return false;
		have = have.trim().toLowerCase();
		want = want.trim().toLowerCase();
		return exact ? have.equals(want) : !want.isEmpty() && have.contains(want);
	}

	/** A row's texts; a cursor adapter's cursor is left where the app had it (reading a row moves it). */
	String rowText(AdapterView<?> av, int i) {
		Adapter a = av.getAdapter();
		android.database.Cursor c = a instanceof CursorAdapter ? ((CursorAdapter) a).getCursor() : null;
		int at = c == null ? 0 : c.getPosition();
		try {
			try {
				StringBuilder s = new StringBuilder();
				texts(a.getView(i, null, av), s);
				if (s.length() > 0)
					return s.toString();
			} catch (RuntimeException e) {
				// an adapter that needs a laid-out parent: its item's own text below
			}
			Object o = a.getItem(i);
			return o == null ? "" : o.toString();
		} finally {
			if (c != null && !c.isClosed())
				c.moveToPosition(at);
		}
	}

	static void texts(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			String t = text(v);
			if (v instanceof CompoundButton)
				t = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t;
			if (!t.isEmpty())
				s.append(s.length() > 0 ? " | " : "").append(t);
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), s);
	}

	/** The app's and the platform's id of that name (0 where none), or null. */
	int[] idOf(String name) {
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]*"))
			return null;
		int[] ids = {res.getIdentifier(name, "id", pkg), res.getIdentifier(name, "id", "android")};
		return ids[0] == 0 && ids[1] == 0 ? null : ids;
	}

	interface ViewTest { boolean test(View v); }

	static View findVisible(View v, ViewTest t) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (t.test(v))
			return v;
		if (v instanceof ViewGroup && !(v instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findVisible(((ViewGroup) v).getChildAt(i), t);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The activity's window with the open dialogs over it, as a PNG. */
	void shot(File f) throws Exception {
		View decor = top().activity.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		if (w == 0 || h == 0) {
			w = res.getDisplayMetrics().widthPixels;
			h = res.getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.WHITE);
		decor.draw(c);
		for (Dialog d : dialogs()) {
			View dv = d.getWindow().getDecorView();
			if (dv.getWidth() == 0) {
				dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
				dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			}
			c.drawColor(0x80000000);
			c.save();
			c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		if (f.getAbsoluteFile().getParentFile() != null)
			f.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		events.add("(screenshot " + f.getPath() + ", " + w + "x" + h + ")");
	}
}
