package com.app.grismobileagent.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.database.Cursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host setting: lets the framework's own managed-cursor code run (Robolectric's Activity shadow only
 * keeps the cursors in a list, so they are never deactivated on stop nor requeried on restart as the
 * platform does; the app's lists rely on that to show rows added on other screens).
 */
@Implements(Activity.class)
public class RealManagedCursors extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected void startManagingCursor(Cursor c) {
		reflector(ManagedCursors.class, activity).startManagingCursor(c);
	}

	@Implementation
	protected void stopManagingCursor(Cursor c) {
		reflector(ManagedCursors.class, activity).stopManagingCursor(c);
	}

	@ForType(Activity.class)
	interface ManagedCursors {
		@Direct
		void startManagingCursor(Cursor c);

		@Direct
		void stopManagingCursor(Cursor c);
	}
}
