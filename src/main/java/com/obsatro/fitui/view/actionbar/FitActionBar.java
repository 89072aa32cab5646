package com.obsatro.fitui.view.actionbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsatro.fitui.util.Typefaces;
import com.obsatro.fitui.util.ViewUtil;
import com.obsatro.fitui.view.SquareImageView;
import com.obsatro.fitui.view.WatchStatusIcon;

/**
 * The app's own action bar: a left container (back icon or text button), a centred title, a right
 * container (text or icon button, or the watch status icon) and a menu button that opens the items
 * of a menu resource as a popup. In XML, android:title gives the starting title.
 */
public class FitActionBar extends RelativeLayout {

    /**
     * Used both as the minimum height and as the forced height in onMeasure; 56 dp at density 3.0
     * gives 168 px.
     */
    private static final int HEIGHT_DP = 56;
    private static final int TEXT_PADDING_DP = 12;
    private static final int TEXT_COLOR = Color.rgb(51, 51, 51);

    private LinearLayout mLeftContainer;
    private LinearLayout mRightContainer;
    private TextView mTitle;
    private ImageButton mMenuButton;
    private PopupMenu mPopupMenu;
    /**
     * May stay null; popup clicks are then consumed and dropped.
     */
    private OnMenuItemClickListener mOnMenuItemClickListener;

    /**
     * Receives the id of the menu item picked from the popup.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemSelected(int itemId);
    }

    public FitActionBar(Context context) {
        super(context);
        // Built without attributes, so there is no XML title to read here.
        initLayout();
    }

    public FitActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
        // Must follow initLayout, because it writes into the title view that initLayout creates.
        readTitle(attrs);
    }

    public FitActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
        readTitle(attrs);
    }

    /**
     * Builds the bar's views. Runs from the constructor, so an override runs before the subclass's
     * own field initialisers; it must call super first.
     */
    protected void initLayout() {
        Context context = getContext();
        setMinimumHeight(ViewUtil.dpToPx(context, HEIGHT_DP));
        // The superclass constructor has already applied any XML background, so white is only a
        // default and does not override one set in the layout.
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }

        mLeftContainer = new LinearLayout(context);
        mLeftContainer.setOrientation(LinearLayout.HORIZONTAL);
        mLeftContainer.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams leftParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(mLeftContainer, leftParams);

        mMenuButton = new ImageButton(context);
        // The right container is placed relative to this id, so the button needs one before the
        // rule below is added.
        mMenuButton.setId(View.generateViewId());
        mMenuButton.setImageResource(android.R.drawable.ic_menu_more);
        mMenuButton.setBackgroundColor(Color.TRANSPARENT);
        mMenuButton.setContentDescription("Menu");
        // Hidden until showMenuButton is called.
        mMenuButton.setVisibility(GONE);
        LayoutParams menuParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        menuParams.addRule(ALIGN_PARENT_RIGHT);
        menuParams.addRule(CENTER_VERTICAL);
        addView(mMenuButton, menuParams);

        mRightContainer = new LinearLayout(context);
        mRightContainer.setOrientation(LinearLayout.HORIZONTAL);
        mRightContainer.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams rightParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Next to the menu button, or at the right edge while the button is gone.
        rightParams.addRule(LEFT_OF, mMenuButton.getId());
        // With alignWithParent, a GONE anchor makes RelativeLayout align the container to the
        // parent's right edge instead.
        rightParams.alignWithParent = true;
        rightParams.addRule(CENTER_VERTICAL);
        addView(mRightContainer, rightParams);

        mTitle = new TextView(context);
        mTitle.setTypeface(Typefaces.get(context, Typefaces.Font.GOTHAM_BOLD));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setTextColor(TEXT_COLOR);
        mTitle.setSingleLine(true);
        mTitle.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centred on the whole bar, not on the space left between the containers, so a long title
        // can run under them; it is added last and so draws on top.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(mTitle, titleParams);

        // Anchored to the menu button so the popup opens next to it.
        mPopupMenu = new PopupMenu(context, mMenuButton);
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (mOnMenuItemClickListener != null) {
                    mOnMenuItemClickListener.onMenuItemSelected(item.getItemId());
                }
                // Reports the click as handled whether or not a listener is set.
                return true;
            }
        });
        mMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupMenu.show();
            }
        });
    }

    /**
     * A wrap_content bar is the bar's own height; its containers fill that, not the screen.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // A wrap_content or unspecified height becomes exactly 56 dp, so the MATCH_PARENT
            // containers take the bar's height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(ViewUtil.dpToPx(getContext(), HEIGHT_DP), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void readTitle(AttributeSet attrs) {
        // Reads only android:title, which is why the value sits at index 0.
        TypedArray array = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.title});
        CharSequence title = array.getText(0);
        // The array is recycled as soon as the value has been read; title is kept as a separate
        // reference.
        array.recycle();
        if (title != null) {
            mTitle.setText(title);
        }
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitleTypeface(Typeface typeface) {
        mTitle.setTypeface(typeface);
    }

    public void setContainerBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Replaces the popup's items with those of the menu resource.
     */
    public void setMenu(int menuResource) {
        // Clearing first keeps repeated calls from stacking the items of several resources.
        mPopupMenu.getMenu().clear();
        mPopupMenu.getMenuInflater().inflate(menuResource, mPopupMenu.getMenu());
    }

    public void removeMenuItem(int itemId) {
        // Only the popup's items change; the menu button keeps its visibility.
        mPopupMenu.getMenu().removeItem(itemId);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void showMenuButton() {
        mMenuButton.setVisibility(VISIBLE);
    }

    public void setMenuButtonOnLongClickListener(OnLongClickListener listener) {
        mMenuButton.setOnLongClickListener(listener);
    }

    public void setLeftIcon(SquareImageView icon, OnClickListener listener) {
        // Each setter empties its side first, so the side holds only the newest button.
        clearLeftContainer();
        addButton(mLeftContainer, icon, listener);
    }

    public void setLeftText(String text, OnClickListener listener) {
        clearLeftContainer();
        addButton(mLeftContainer, textButton(text), listener);
    }

    public void setRightIcon(SquareImageView icon, OnClickListener listener) {
        clearRightContainer();
        addButton(mRightContainer, icon, listener);
    }

    public void setRightText(String text, OnClickListener listener) {
        clearRightContainer();
        addButton(mRightContainer, textButton(text), listener);
    }

    protected void addToRightContainer(WatchStatusIcon icon) {
        // A view can have only one parent and addView throws if it already has one, so the icon is
        // detached from any earlier parent first.
        if (icon.getParent() != null) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        // Unlike the setters, this appends without clearing, so the icon sits beside whatever the
        // right container already holds.
        mRightContainer.addView(icon, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void clearLeftContainer() {
        mLeftContainer.removeAllViews();
    }

    public void clearRightContainer() {
        mRightContainer.removeAllViews();
    }

    /**
     * Empties both containers and the title and hides the menu button; the menu items are kept.
     */
    public void clearActionBar() {
        clearLeftContainer();
        clearRightContainer();
        mTitle.setText("");
        mMenuButton.setVisibility(GONE);
    }

    private TextView textButton(String text) {
        TextView button = new TextView(getContext());
        int padding = ViewUtil.dpToPx(getContext(), TEXT_PADDING_DP);
        // Horizontal padding only, 12 dp per side; the height comes from the container.
        button.setPadding(padding, 0, padding, 0);
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        button.setTextColor(TEXT_COLOR);
        button.setTypeface(Typefaces.get(getContext(), Typefaces.Font.GOTHAM));
        return button;
    }

    private static void addButton(LinearLayout container, View button, OnClickListener listener) {
        button.setOnClickListener(listener);
        // Full-height params make the whole height of the bar the tap target for the button.
        container.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
