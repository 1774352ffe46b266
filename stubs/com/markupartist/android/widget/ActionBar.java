// Replacement for the markupartist android-actionbar library's ActionBar: a small working bar written from the app's callers.
package com.markupartist.android.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.actionbar.R;

/**
 * A title bar with an optional home button on the left and a row of action buttons on the right.
 * Each button's tag is its Action, which a click performs while the button is enabled.
 */
public class ActionBar extends RelativeLayout implements View.OnClickListener {
    private final LayoutInflater mInflater;
    private final ImageButton mHomeBtn;
    private final TextView mTitleView;
    private final LinearLayout mActionsView;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.actionbar, this);
        mHomeBtn = (ImageButton) findViewById(R.id.actionbar_home_btn);
        mTitleView = (TextView) findViewById(R.id.actionbar_title);
        mActionsView = (LinearLayout) findViewById(R.id.actionbar_actions);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.actionbar_background);
        }
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.actionbar_height));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
        CharSequence title = a.getString(R.styleable.ActionBar_title);
        if (title != null) {
            setTitle(title);
        }
        a.recycle();
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setTitle(int resid) {
        mTitleView.setText(resid);
    }

    /** Shows the home button with the action's drawable; a click performs the action. */
    public void setHomeAction(Action action) {
        mHomeBtn.setImageResource(action.getDrawable());
        mHomeBtn.setTag(action);
        mHomeBtn.setOnClickListener(this);
        mHomeBtn.setVisibility(View.VISIBLE);
    }

    /** Adds a button for the action at the right end and returns its index. */
    public int addAction(Action action) {
        View holder = mInflater.inflate(R.layout.actionbar_item, mActionsView, false);
        ImageButton button = (ImageButton) holder.findViewById(R.id.actionbar_item);
        button.setImageResource(action.getDrawable());
        button.setTag(action);
        button.setOnClickListener(this);
        mActionsView.addView(holder);
        return mActionsView.getChildCount() - 1;
    }

    /** A disabled action's button is dimmed and does nothing when clicked. */
    public void enableActionAt(int index, boolean enabled) {
        View button = mActionsView.getChildAt(index).findViewById(R.id.actionbar_item);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        if (view.isEnabled() && tag instanceof Action) {
            ((Action) tag).performAction(view);
        }
    }

    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    public static abstract class AbstractAction implements Action {
        private final int mDrawable;

        public AbstractAction(int drawable) {
            mDrawable = drawable;
        }

        @Override
        public int getDrawable() {
            return mDrawable;
        }
    }

    /** Starts the intent's activity, or shows a short notice when no activity takes it. */
    public static class IntentAction extends AbstractAction {
        private final Context mContext;
        private final Intent mIntent;

        public IntentAction(Context context, Intent intent, int drawable) {
            super(drawable);
            mContext = context;
            mIntent = intent;
        }

        @Override
        public void performAction(View view) {
            try {
                mContext.startActivity(mIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, mContext.getText(R.string.actionbar_activity_not_found),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
