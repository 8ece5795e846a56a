/*
 * Builds a compound button from the btn_target_filter layout, showing an icon, a label and a
 * counter badge that hides itself when the count is not positive. Each constructor inflates the
 * layout first. The ones that receive an AttributeSet then apply the FilterButton icon, text and
 * count from XML. Clickability and the click listener are forwarded to the inner container, and
 * clicks are reported with this outer view as their source.
 */
package com.app.grismobileagent;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class TargetFilterButton extends LinearLayout{
    private LinearLayout mView;
    private RelativeLayout mMainContainer;
    private ImageView mImageIcon;
    private ImageView mImageAdd;
    private TextView mText;
    private TextView mCount;

    /**
     * Built in code, so no attributes are read and the counter keeps the state it has in the
     * layout.
     */
    public TargetFilterButton(Context context) {
        super(context);

        initView();
    }

    public TargetFilterButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView();

        applyCustomAttributes(context, attrs);
    }

    public TargetFilterButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();

        applyCustomAttributes(context, attrs);
    }

    /**
     * Each attribute is read separately, so one bad value does not stop the others. The count is
     * always applied, so a missing count hides the counter.
     */
    private void applyCustomAttributes(Context context, AttributeSet attrs) {
        // initialize variables from attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FilterButton, 0, 0);

        Drawable drawableIcon = null;
        try {
            drawableIcon = a.getDrawable(1);
        } catch (Exception e){
            e.printStackTrace();
        }
        if (drawableIcon != null) setDrawableIcon(drawableIcon);

        String text = null;
        try {
            text = a.getString(2);
        } catch (Exception e){
            e.printStackTrace();
        }
        if (text != null) setText(text);

        int count = 0;
        try {
            count = a.getInteger(0, 0);
        } catch (Exception e){
            e.printStackTrace();
        }
        setCount(count);

        // release native resources associated with TypedArray once you are done.
        try {
            // Recycling returns the TypedArray to the framework, and it must not be used after
            // this.
            a.recycle();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initView() {
        // The inflated layout is added as the single child of this LinearLayout, so all drawing
        // and touches happen inside it.
        mView = (LinearLayout) inflate(getContext(), R.layout.btn_target_filter, null);
        mMainContainer = mView.findViewById(R.id.rlMainContainer);
        mImageIcon = mView.findViewById(R.id.ivIcon);
        mImageAdd = mView.findViewById(R.id.ibAdd);
        mText = mView.findViewById(R.id.tvText);
        mCount = mView.findViewById(R.id.tvCounter);
        addView(mView);
    }

    /**
     * Passes the state on to the container and the add image, because those child views receive
     * touches themselves.
     */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        mMainContainer.setClickable(clickable);
        mImageAdd.setClickable(clickable);
    }

    private boolean parentIsClickable() {
        return isClickable();
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        // The listener goes on the inner container, not on this view; as View does, setting one
        // makes the button clickable, and a null listener removes it.
        if (listener != null) setClickable(true);
        mMainContainer.setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View view) {
                // check state of the parent because mMainContainer is child element
                if (!parentIsClickable()) return;

                // Reports this button, not the inner container, as the clicked view.
                listener.onClick(TargetFilterButton.this);
            }
        });
    }

    public interface OnAddNewClickListener {
        public void onAddNewClick(View view);
    }

    public void setOnAddNewClickListener(@Nullable OnAddNewClickListener listener) {
    }

    /**
     * A missing resource is caught and logged, leaving the current icon unchanged.
     */
    public void setDrawableIcon(int id){
        try {
            setDrawableIcon(getResources().getDrawable(id));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setDrawableIcon(Drawable d){
        mImageIcon.setImageDrawable(d);
    }

    public void setText(String text){
        mText.setText(text);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for text it cannot parse, and this method
     * does not catch it.
     */
    public void setTextColor(String color) {
        mText.setTextColor(Color.parseColor(color));
    }

    /**
     * For example, 3 shows "3", while 0 or a negative count removes the badge from the layout with
     * GONE.
     */
    public void setCount(int count){
        if (count > 0){
            mCount.setText("" + count);
            mCount.setVisibility(View.VISIBLE);
        } else {
            mCount.setVisibility(View.GONE);
        }
    }
}
