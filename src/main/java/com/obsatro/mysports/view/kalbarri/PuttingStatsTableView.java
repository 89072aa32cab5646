/*
 * Assembles a fixed table of putt statistics from one header, four rows and a footer declared in
 * its inflated layout. The constructors chain into the three-argument one, whose init finds the
 * six child views and fills their static labels and icons from the view's XML attributes. After
 * that, every public method forwards a value or a visibility to a single child, so a caller fills
 * in numbers row by row and decides per child which average texts to show, because hiding a column
 * in one child does not hide it in the others.
 */
package com.obsatro.mysports.view.kalbarri;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obsatro.mysports.viewkit.R;

public class PuttingStatsTableView extends LinearLayout {

    /**
     * The six children are found once in init and kept for the life of the view; the setters below
     * use them without null checks.
     */
    private PuttingStatsTableHeader mPuttsTableHeader;

    private PuttingStatsRowItem mFirstRowItem;

    private PuttingStatsRowItem mSecondRowItem;

    private PuttingStatsRowItem mThirdRowItem;

    private PuttingStatsRowItem mFourthRowItem;

    private PuttingStatsTableFooter mPuttsTableFooter;

    public PuttingStatsTableView(Context context) {
        // Passing null attrs and a defStyle of 0 means no XML attributes are read, so every
        // header, row and footer label starts from the attribute defaults described in init.
        this(context, null);
    }

    public PuttingStatsTableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuttingStatsTableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.putting_stats_table, this);
        setOrientation(LinearLayout.VERTICAL);

        // The casts require each id in the putting_stats_table layout to name a view of the
        // matching class, otherwise construction throws a ClassCastException.
        mPuttsTableHeader = (PuttingStatsTableHeader) findViewById(R.id.putts_table_header);
        mFirstRowItem = (PuttingStatsRowItem) findViewById(R.id.first_row_item);
        mSecondRowItem = (PuttingStatsRowItem) findViewById(R.id.second_row_item);
        mThirdRowItem = (PuttingStatsRowItem) findViewById(R.id.third_row_item);
        mFourthRowItem = (PuttingStatsRowItem) findViewById(R.id.fourth_row_item);
        mPuttsTableFooter = (PuttingStatsTableFooter) findViewById(R.id.putts_table_footer);

        // Values come from the XML attrs first, then from the theme through defStyle; a default
        // style resource of 0 adds nothing further.
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.PuttingStatsTableView,
                                        defStyle, 0);

        // getString returns null for an unset text attribute, and TextView shows null as empty
        // text, so a missing title leaves a blank cell rather than failing.
        mPuttsTableHeader.setFirstColumnTitle(a.getString(R.styleable
                                                                  .PuttingStatsTableView_first_column_header_text));
        mPuttsTableHeader.setSecondColumnTitle(a.getString(R.styleable
                                                                   .PuttingStatsTableView_second_column_header_text));
        mPuttsTableHeader.setThirdColumnTitle(a.getString(R.styleable
                                                                  .PuttingStatsTableView_third_column_header_text));

        mFirstRowItem.setPuttTypeText(a.getString(R.styleable.PuttingStatsTableView_first_row_text));
        // An unset image attribute yields the default id 0, which is passed unchanged to the row's
        // int overload and looked up there as a drawable, so layouts using this view are expected
        // to set each row image.
        mFirstRowItem.setPuttTypeImage(a.getResourceId(R.styleable
                                                               .PuttingStatsTableView_first_row_image,
                                                       0));

        mSecondRowItem
                .setPuttTypeText(a.getString(R.styleable.PuttingStatsTableView_second_row_text));
        mSecondRowItem.setPuttTypeImage(a.getResourceId(R.styleable
                                                                .PuttingStatsTableView_second_row_image,
                                                        0));

        mThirdRowItem.setPuttTypeText(a.getString(R.styleable.PuttingStatsTableView_third_row_text));
        mThirdRowItem.setPuttTypeImage(a.getResourceId(R.styleable
                                                               .PuttingStatsTableView_third_row_image,
                                                       0));

        mFourthRowItem.setPuttTypeText(a.getString(R.styleable.PuttingStatsTableView_fourth_row_text));
        mFourthRowItem.setPuttTypeImage(a.getResourceId(R.styleable
                                                                .PuttingStatsTableView_fourth_row_image,
                                                        0));

        mPuttsTableFooter.setTitle((a.getString(R.styleable.PuttingStatsTableView_footer_title_text)));
        // recycle hands the TypedArray back for reuse, so it must be the last use of a; every
        // attribute is read above it.
        a.recycle();
    }

    /**
     * Visibility setters take View.VISIBLE, INVISIBLE or GONE and affect only the named header
     * cell; the matching row and footer cells keep their own state.
     */
    public void setFirstColumnHeaderVisibility(int visibility) {
        mPuttsTableHeader.setFirstColumnTitleVisibility(visibility);
    }

    public void setSecondColumnHeaderVisibility(int visibility) {
        mPuttsTableHeader.setSecondColumnTitleVisibility(visibility);
    }

    public void setThirdColumnHeaderVisibility(int visibility) {
        mPuttsTableHeader.setThirdColumnTitleVisibility(visibility);
    }

    public void setHeaderTitleVisibility(int visibility) {
        mPuttsTableHeader.setHeaderTitleVisibility(visibility);
    }

    public void setHeaderTitleText(String headerText) {
        mPuttsTableHeader.setHeaderTitleText(headerText);
    }

    public void setFirstColumnTitle(String columnTitle) {
        mPuttsTableHeader.setFirstColumnTitle(columnTitle);
    }

    public void setSecondColumnTitle(String columnTitle) {
        mPuttsTableHeader.setSecondColumnTitle(columnTitle);
    }

    public void setThirdColumnTitle(String columnTitle) {
        mPuttsTableHeader.setThirdColumnTitle(columnTitle);
    }

    /**
     * This hides or shows the whole footer bar, unlike setFooterAverageColumnVisibility, which
     * touches only the footer's average text.
     */
    public void setFooterVisibility(int visibility) {
        mPuttsTableFooter.setVisibility(visibility);
    }

    public void setFooterAverageColumnVisibility(int visibility) {
        mPuttsTableFooter.setAveragePuttsVisibility(visibility);
    }

    public void setFooterTitle(String title) {
        mPuttsTableFooter.setTitle(title);
    }

    public void setFooterAverageValue(String averageValue) {
        mPuttsTableFooter.setAveragePutts(averageValue);
    }

    public void setFooterTotalValue(String totalValue) {
        mPuttsTableFooter.setTotalPutts(totalValue);
    }

    /**
     * Each row has four setters, each forwarding to one PuttingStatsRowItem; values are strings
     * shown as given, so rounding and units are up to the caller.
     */
    public void setFirstRowItemTitle(String title) {
        mFirstRowItem.setPuttTypeText(title);
    }

    public void setFirstRowItemAverageColumnVisibility(int visibility) {
        mFirstRowItem.setAverageTextVisibility(visibility);
    }

    public void setFirstRowItemAverageValue(String averageValue) {
        mFirstRowItem.setAvgPutts(averageValue);
    }

    public void setFirstRowItemTotalValue(String totalValue) {
        mFirstRowItem.setTotalPutts(totalValue);
    }

    public void setSecondRowItemTitle(String title) {
        mSecondRowItem.setPuttTypeText(title);
    }

    public void setSecondRowItemAverageColumnVisibility(int visibility) {
        mSecondRowItem.setAverageTextVisibility(visibility);
    }

    public void setSecondRowItemAverageValue(String averageValue) {
        mSecondRowItem.setAvgPutts(averageValue);
    }

    public void setSecondRowItemTotalValue(String totalValue) {
        mSecondRowItem.setTotalPutts(totalValue);
    }

    public void setThirdRowItemTitle(String title) {
        mThirdRowItem.setPuttTypeText(title);
    }

    public void setThirdRowItemAverageColumnVisibility(int visibility) {
        mThirdRowItem.setAverageTextVisibility(visibility);
    }

    public void setThirdRowItemAverageValue(String averageValue) {
        mThirdRowItem.setAvgPutts(averageValue);
    }

    public void setThirdRowItemTotalValue(String totalValue) {
        mThirdRowItem.setTotalPutts(totalValue);
    }

    public void setFourthRowItemTitle(String title) {
        mFourthRowItem.setPuttTypeText(title);
    }

    public void setFourthRowItemAverageColumnVisibility(int visibility) {
        mFourthRowItem.setAverageTextVisibility(visibility);
    }

    public void setFourthRowItemAverageValue(String averageValue) {
        mFourthRowItem.setAvgPutts(averageValue);
    }

    /**
     * Totals are displayed exactly as passed; nothing here sums the rows into the footer, so
     * setFooterTotalValue has to be called separately.
     */
    public void setFourthRowItemTotalValue(String totalValue) {
        mFourthRowItem.setTotalPutts(totalValue);
    }
}
