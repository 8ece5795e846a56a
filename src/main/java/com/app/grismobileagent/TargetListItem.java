/*
 * Shows one target row in a list. It inflates item_target_list into a RelativeLayout child and
 * keeps references to its icons and text views. It fills them from XML attributes or, per row,
 * from a Cursor through setTarget. setTarget relies on TargetHelper to turn status, expiry and tag
 * codes into icons, label text and colours, and on DBTarget for the current agent id. The
 * constructors assign fmt, build the views, then apply attributes, because the setters need the
 * views from initView.
 */
package com.app.grismobileagent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TargetListItem extends LinearLayout {

	private RelativeLayout mView;
	private ImageView mImageIconStatus;
	private ImageView mImageIconTag;
	private ImageView mImageIconUser;
	private TextView mText;
	private TextView mTextStatus;
	private TextView mDate;
	private TextView mTextAgent;
	private DBTarget mDBTarget;

	/**
	 * Per-instance display format for the target date, fed by TargetHelper.parseDateTime in
	 * setTarget.
	 */
	private SimpleDateFormat fmt;

	public TargetListItem(Context context) {
		super(context);
		fmt = new SimpleDateFormat("dd MMM yyyy HH:mm");
		initView();
	}

	public TargetListItem(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		fmt = new SimpleDateFormat("dd MMM yyyy HH:mm");
		initView();
		applyCustomAttributes(context, attrs);
	}

	public TargetListItem(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		fmt = new SimpleDateFormat("dd MMM yyyy HH:mm");
		initView();
		applyCustomAttributes(context, attrs);
	}

	/**
	 * Reads drawables and strings from the FilterButton styleable by index (0 status icon, 2 date,
	 * 3 status text, 4 main text), and each read is guarded so a bad attribute only logs. The
	 * status text and date are set even when null, the others only when present. The TypedArray is
	 * recycled at the end.
	 */
	private void applyCustomAttributes(Context context, AttributeSet attrs) {
		TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.FilterButton, 0, 0);

		Drawable icon_status = null;
		Drawable icon_user = null;
		String text = null;
		String text_status = null;
		String text_date = null;

		try {
			icon_status = attrArray.getDrawable(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (icon_status != null) {
			setDrawableStatus(icon_status);
		}

		try {
			icon_user = attrArray.getDrawable(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (icon_user != null) {
			setDrawableStatus(icon_user);
		}

		try {
			text = attrArray.getString(4);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (text != null) {
			setText(text);
		}

		try {
			text_status = attrArray.getString(3);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setTextStatus(text_status);

		try {
			text_date = attrArray.getString(2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setTextDate(text_date);

		try {
			attrArray.recycle();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Must run before any setter, since every setter dereferences the views found here; the layout
	 * is inflated without a root and then added as this view's single child.
	 */
	private void initView() {

		mDBTarget = DBTarget.getInstance(getContext());

		mView = (RelativeLayout) inflate(getContext(),R.layout.item_target_list, null);
		mImageIconStatus = mView.findViewById(R.id.ivIconStatus);
		mImageIconUser = mView.findViewById(R.id.ivIconUser);
		mImageIconTag = mView.findViewById(R.id.ivIconTag);
		mText = mView.findViewById(R.id.tvText);
		mTextStatus = mView.findViewById(R.id.tvTextStatus);
		mTextAgent = mView.findViewById(R.id.tvTextAgent);
		mDate = mView.findViewById(R.id.tvDate);

		addView(mView);
	}

	/**
	 * Forwards the listener to the inflated child rather than registering it on this LinearLayout.
	 */
	@Override
	public void setOnClickListener(@Nullable OnClickListener l) {
		mView.setOnClickListener(l);
	}

	/**
	 * Scales only the alpha channel; e.g. an opaque colour (alpha 255) with factor 0.2 gets alpha
	 * round(51.0) = 51, with RGB unchanged.
	 */
	@ColorInt
	public static int adjustAlpha(@ColorInt int color, float factor) {
		int alpha = Math.round(Color.alpha(color) * factor);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Fills the row from the cursor's current position; it expects the columns name, owner_id,
	 * agent_id, agent_name, target_tag_id, target_color_id, color, target_status_id, expired and
	 * date_target.
	 */
	@SuppressLint("NewApi")
	public void setTarget(Cursor cursor) {

		String name = cursor.getString(cursor.getColumnIndex("name"));
		setText(name);

		int agent_id = mDBTarget.getAgentId();
		int owner_id = cursor.getInt(cursor.getColumnIndex("owner_id"));
		int user_id = cursor.getInt(cursor.getColumnIndex("agent_id"));
		String agent_name = cursor.getString(cursor.getColumnIndex("agent_name"));

		// The agent label shows only for targets the current agent owns; an empty agent_name falls
		// back to the numeric agent_id.
		if (agent_id == owner_id) {
			if (agent_name.isEmpty()) agent_name = user_id + "";
			mTextAgent.setText(agent_name);
			mImageIconUser.setVisibility(View.VISIBLE);
			mTextAgent.setVisibility(View.VISIBLE);

		} else {
			mImageIconUser.setVisibility(View.GONE);
			mTextAgent.setVisibility(View.GONE);
		}

		int target_tag_drawable = TargetHelper.getTagDrawableId(cursor.getInt(cursor.getColumnIndex("target_tag_id")));
		if (target_tag_drawable == 0) {
			mImageIconTag.setVisibility(View.GONE);
		} else {
			mImageIconTag.setVisibility(View.VISIBLE);
			mImageIconTag.setImageResource(target_tag_drawable);
		}

		int target_color_id = cursor.getInt(cursor.getColumnIndex("target_color_id"));
		// The color column is parsed only when target_color_id is positive, then drawn at 20% of
		// its alpha; otherwise the background is reset to transparent, so a row that was tinted
		// before does not keep its tint.
		if (target_color_id > 0) {
			int color = Color.parseColor(cursor.getString(cursor.getColumnIndex("color")));
			this.setBackgroundColor(adjustAlpha(color, 0.2f));
		} else {
			this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}

		int icon_status = TargetHelper.getStatusDrawableId(cursor.getInt(cursor.getColumnIndex("target_status_id")));

		setDrawableStatus(icon_status);

		String state = TargetHelper.getStateText(cursor.getInt(cursor.getColumnIndex("target_status_id")), cursor.getInt(cursor.getColumnIndex("expired")));

		// Empty text from getStateText hides the pill entirely, so its colour and background are
		// set only when it is visible.
		if (state.isEmpty()) {
			mTextStatus.setVisibility(View.GONE);
		} else {
			setTextStatus(state);
			mTextStatus.setVisibility(View.VISIBLE);

			int color = TargetHelper.getStateTextColor(cursor.getInt(cursor.getColumnIndex("target_status_id")), cursor.getInt(cursor.getColumnIndex("expired")));
			mTextStatus.setTextColor(getResources().getColor(color));

			// The pill background follows the colour resource id; any id not listed, including
			// targetYellow, gets the yellow background.
			switch (color) {
				case R.color.targetBlue: // blue
					mTextStatus.setBackgroundResource(R.drawable.target_list_item_background_blue);
					break;
				case R.color.targetGreen: // green
					mTextStatus.setBackgroundResource(R.drawable.target_list_item_background_green);
					break;
				case R.color.targetRed: // red
					mTextStatus.setBackgroundResource(R.drawable.target_list_item_background_red);
					break;
				default: // yellow
					mTextStatus.setBackgroundResource(R.drawable.target_list_item_background_yellow);
					break;
			}

		}

		// An unparseable date_target gives null and hides the date; otherwise it is reformatted
		// with fmt.
		Date date = TargetHelper.parseDateTime(cursor.getString(cursor.getColumnIndex("date_target")));

		if (date == null) {
			mDate.setVisibility(View.GONE);
		} else {
			mDate.setVisibility(View.VISIBLE);
			setTextDate(date);
		}

	}

	/**
	 * A failed resource lookup is logged and leaves the current icon in place.
	 */
	public void setDrawableStatus(int resource) {
		try {
			setDrawableStatus(getResources().getDrawable(resource));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDrawableUser(int resource) {
		try {
			setDrawableUser(getResources().getDrawable(resource));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDrawableStatus(Drawable drawable) {
		mImageIconStatus.setImageDrawable(drawable);
	}

	public void setDrawableUser(Drawable drawable) {
		mImageIconUser.setImageDrawable(drawable);
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setTextStatus(String text) {
		mTextStatus.setText(text);
	}

	public void setTextDate(Date date) {
		setTextDate(fmt.format(date));
	}

	public void setTextDate(String text) {
		mDate.setText(text);
	}
}
