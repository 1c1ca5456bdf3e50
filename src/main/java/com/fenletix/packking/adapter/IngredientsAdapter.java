/*
 * Feeds a RecyclerView with a mixed list of ingredient rows, section headers, ad rows and advice
 * rows, picking a layout per row type and wiring each ingredient's checkboxes and options menu. An
 * ingredient moves between three check states; each change rebinds the row, moves it within its
 * section through sortItemCheckStatusChangedBefore or sortItemCheckStatusChangedAfter, and saves
 * it through the SQLite helper. Those moves go through removeAddNotifyCheckSort into
 * updatePositions, which writes each row's list index back as its stored sort value. Drags are
 * checked and swapped in onItemMove and renumbered when ViewHolder.onItemClear runs at drop. The
 * context, resources and settings helper are set in onCreateViewHolder and shared by every click
 * handler.
 */
package com.fenletix.packking.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenletix.packking.R;
import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.IngredientDetailActivity;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.AnalyticsHelper;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.models.AdviseElement;
import com.fenletix.packking.models.HeaderListElement;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListElement;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;

public class IngredientsAdapter extends RecyclerView.Adapter<IngredientsAdapter.ViewHolder> implements ItemTouchHelperAdapter {

    private final Activity mActivity;
    private ListSettingsItem mListSettings;
    /**
     * The rows in display order. The constructor keeps the caller's list itself, and every move,
     * removal and undo edits it in place.
     */
    public ArrayList<ListElement> mIngredientList;
    ArrayList<TopicItem> mCustomTopicsList;
    /**
     * Chooses which stored sort slot getSortOrderValue and setSortOrderValue use; a value of 2
     * also lets drags ignore category.
     */
    private int mBasedValue;
    /**
     * Created on the first save, from whatever mContext holds at that moment.
     */
    private IngredientSQLiteHelper sqLiteHelper;
    private Resources res;
    /**
     * Shared by both checkbox listeners; each sets it just before sending its tracker event.
     */
    private String mTrackerAction;
    private ListSettingsHelper mSettingsHelper;
    private Tracker mTracker;
    /**
     * mShowSummary turns off sort renumbering; mShowShopping hides both checkboxes on every
     * ingredient row.
     */
    boolean mShowSummary, mShowShopping;
    /**
     * Set from the parent in onCreateViewHolder or by updatePositionsWithContext; the last
     * assignment serves all rows.
     */
    Context mContext;

    public static final String TAG = "IngredientsAdapter";
    public static final String ADDEDORCHECK = "CHECKEDITEMS";
    public static final String DELETEDITEM = "DELETEDITEM";

    /**
     * Menu labels shared by all instances. All but BUY are read from resources once, when the
     * first menu opens, and BUY is rewritten for every menu.
     */
    public static String ADD, REMOVE, CHECK, UNCHECK, BUY, DELETE, EDIT;

    public IngredientsAdapter(Activity activity, ArrayList<ListElement> ingredientList, int basedValue, ListSettingsItem mListSettings, ArrayList<TopicItem> mCustomTopicsList, boolean showSummary, boolean showShopping) {
        mActivity = activity;
        mIngredientList = ingredientList;
        mBasedValue = basedValue;
        this.mListSettings = mListSettings;
        this.mCustomTopicsList = mCustomTopicsList;
        this.mShowSummary = showSummary;
        this.mShowShopping = showShopping;

        // The application object must be an AnalyticsHelper, or this cast throws.
        AnalyticsHelper application = (AnalyticsHelper) activity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public int getItemViewType(int position) {
        // The element's type doubles as the view type that onCreateViewHolder maps to a layout.
        return mIngredientList.get(position).getType();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // These shared fields are refreshed on each holder creation, so the handlers that run
        // later find them set once any row has been created.
        mContext = parent.getContext();
        res = mContext.getResources();

        // A new settings helper is made per holder creation, and the handlers use whichever was
        // made last.
        mSettingsHelper = new ListSettingsHelper(mContext, mListSettings);

        if (viewType == ListElement.TYPE_INGREDIENT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_ingredient_item, parent, false);
        } else if (viewType == ListElement.TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
        } else if (viewType == ListElement.TYPE_AD) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_ingredient_ad, parent, false);
        } else if (viewType == ListElement.TYPE_ADVISE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_traveladvise, parent, false);
        } else {
            // A type outside the four known ones yields no holder.
            return null;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int holderPosition) {
        // The row is looked up by the holder's adapter position, not by the passed index.
        final ListElement current = mIngredientList.get(holder.getAdapterPosition());
        if (current.getType() == ListElement.TYPE_INGREDIENT) {

            final IngredientItem ingredient = (IngredientItem) current;

            // The listeners are cleared first so the setChecked calls below, which put the
            // recycled boxes into this item's state, do not fire the previous item's handlers and
            // change its status.
            holder.doneCheckbox.setOnCheckedChangeListener(null);
            holder.plusCheckbox.setOnCheckedChangeListener(null);

            // 0NOSTATUS shows only the unchecked plus box, 1STARRED only the unchecked done box,
            // and 2DONE the checked done box with a struck title. A status matching none of these
            // leaves the boxes as the recycled view had them.
            if (ingredient.getmCheckStatus().equals("0NOSTATUS")) {
                holder.doneCheckbox.setVisibility(View.GONE);
                holder.plusCheckbox.setVisibility(View.VISIBLE);
                holder.plusCheckbox.setChecked(false);
                holder.doneCheckbox.setChecked(false);
                checkTextView(holder.titleTextView, false);

            } else if (ingredient.getmCheckStatus().equals("1STARRED")) {
                holder.doneCheckbox.setVisibility(View.VISIBLE);
                holder.plusCheckbox.setVisibility(View.GONE);
                holder.plusCheckbox.setChecked(true);
                holder.doneCheckbox.setChecked(false);
                checkTextView(holder.titleTextView, false);

            } else if (ingredient.getmCheckStatus().equals("2DONE")) {
                holder.doneCheckbox.setVisibility(View.VISIBLE);
                holder.plusCheckbox.setVisibility(View.GONE);
                holder.doneCheckbox.setChecked(true);
                checkTextView(holder.titleTextView, true);
            }

            // In the shopping view both boxes are hidden, whatever the status.
            if (mShowShopping) {
                holder.doneCheckbox.setVisibility(View.GONE);
                holder.plusCheckbox.setVisibility(View.GONE);
            }

            String title = ingredient.getmTitle();
            String emoji = ingredient.getmEmoji();
            String show_emoji = "";

            // A null or empty emoji adds nothing; otherwise the emoji follows the title after one
            // space.
            if (emoji != null && !emoji.isEmpty()) {
                show_emoji = " " + emoji;
            }
            holder.titleTextView.setText(title + show_emoji);

            // Size steps use the title length without the emoji, e.g. 22 chars gives 18, 28 gives
            // 17, 31 gives 16. Titles of 16 chars or fewer get the layout's 20 back.
            int chars = title.length();
            if (chars > 16) {
                float titleTextSize = 19;
                if (chars > 30) {
                    titleTextSize = 16;
                } else if (chars > 25) {
                    titleTextSize = 17;
                } else if (chars > 20) {
                    titleTextSize = 18;
                }
                holder.titleTextView.setTextSize(titleTextSize);
            } else {
                holder.titleTextView.setTextSize(20);
            }

            String notes = ingredient.getmNote();

            // The notes pin shows only when the note holds a non-whitespace character.
            if (notes != null && !notes.isEmpty() && notes.trim().length() > 0) {
                holder.mNotesPin.setVisibility(View.VISIBLE);
            } else {
                holder.mNotesPin.setVisibility(View.GONE);
            }

            if (ingredient.getmBuyStatus() == IngredientItem.BUYSTATUS_BUY) {
                holder.mBuyPin.setVisibility(View.VISIBLE);
            } else {
                holder.mBuyPin.setVisibility(View.GONE);
            }

            int amount = ingredient.getmAmountNeededForTrip();

            String show_amount = "";
            // A count of 1 or less shows nothing, so 1 gives an empty label and 3 gives "3".
            if (amount > 1) {
                show_amount += amount;
            }
            holder.amountNeededTextView.setText(show_amount);

            // Tapping the row opens the detail screen for this item.
            holder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startIngredientDetailActivity(ingredient, mListSettings);
                }
            });

            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // Indexes 0 to 4 hold add or remove, check or uncheck, the buy toggle, edit
                    // and delete, matching the cases below.
                    CharSequence[] items = getMenuItemsBasedOnStatus(ingredient);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setTitle(ingredient.getmTitle());
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0:
                                    // Index 0 is told apart by its label. Add only ticks the plus
                                    // box, whose listener then changes the status, sorts and
                                    // saves; remove sets the status directly and moves the item
                                    // down.
                                    if (items[item].equals(ADD)) {
                                        holder.plusCheckbox.setChecked(true);
                                    } else if (items[item].equals(REMOVE)) {
                                        ingredient.setmCheckStatus("0NOSTATUS");
                                        notifyItemChanged(holder.getLayoutPosition());
                                        sortItemCheckStatusChangedAfter(ingredient);
                                        saveIngredient(ingredient);
                                    }
                                    break;
                                case 1:
                                    boolean isDone = false;
                                    // The done box is ticked when the label is CHECK and unticked
                                    // otherwise, and its listener does the rest.
                                    if (items[1].equals(CHECK)) {
                                        isDone = true;
                                    }
                                    holder.doneCheckbox.setChecked(isDone);
                                    break;
                                case 2:
                                    // The buy state flips between its two values with the pin to
                                    // match; the save after the switch stores it.
                                    if (ingredient.getmBuyStatus() == IngredientItem.BUYSTATUS_NO) {
                                        ingredient.setmBuyStatus(IngredientItem.BUYSTATUS_BUY);
                                        holder.mBuyPin.setVisibility(View.VISIBLE);

                                    } else if (ingredient.getmBuyStatus() == IngredientItem.BUYSTATUS_BUY) {
                                        ingredient.setmBuyStatus(IngredientItem.BUYSTATUS_NO);
                                        holder.mBuyPin.setVisibility(View.GONE);
                                    }
                                    break;
                                case 3:
                                    startIngredientDetailActivity(ingredient, mListSettings);
                                    break;
                                case 4:
                                    // List index, layout position and old status are captured
                                    // before removal, so undo can put the item back at the same
                                    // index with its status.
                                    final int listPosition = mIngredientList.indexOf(ingredient);
                                    final int layoutPosition = holder.getLayoutPosition();
                                    final String oldCheckStatus = ingredient.getmCheckStatus();

                                    mIngredientList.remove(ingredient);
                                    // The item is marked DELETED and, through the save after the
                                    // switch, stored with that status.
                                    ingredient.setmCheckStatus("DELETED");
                                    mSettingsHelper.countActivity(DELETEDITEM);
                                    notifyItemRemoved(layoutPosition);
                                    final Snackbar snackbar;
                                    snackbar = Snackbar
                                            .make(mActivity.findViewById(R.id.recyclerview), res.getString(R.string.toast_item_is_deleted), Snackbar.LENGTH_LONG)
                                            .setAction(res.getString(R.string.action_undo), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Undo restores the old status, reinserts the item
                                                    // at the captured list index and saves again,
                                                    // overwriting the DELETED state.
                                                    ingredient.setmCheckStatus(oldCheckStatus);
                                                    mIngredientList.add(listPosition, ingredient);
                                                    notifyItemInserted(listPosition);
                                                    saveIngredient(ingredient);
                                                }
                                            });
                                    snackbar.show();
                                    break;
                            }
                            // Runs for every choice, including those whose checkbox listeners have
                            // already saved.
                            saveIngredient(ingredient);
                        }
                    });
                    builder.show();
                }
            });

            holder.doneCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unticking the done box returns the item to 1STARRED and moves it down within
                    // its section. The add intro snackbar is offered afterwards unless it has
                    // already been shown.
                    if (!isChecked) {
                        mTrackerAction = "UNCHECKED";
                        ingredient.setmCheckStatus("1STARRED");
                        notifyItemChanged(holder.getLayoutPosition());
                        sortItemCheckStatusChangedAfter(ingredient);

                        mSettingsHelper.markIntroductionSnackbarAsShown(ListSettingsHelper.SNACKBAR_UNCHECKINTRO);
                        if (mSettingsHelper.showIntroductionSnackbar(ListSettingsHelper.SNACKBAR_ADDINTRO)) {
                            Snackbar.make(mActivity.findViewById(R.id.recyclerview), res.getString(R.string.snackbar_add_item), Snackbar.LENGTH_INDEFINITE)
                                    .setAction("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mSettingsHelper.markIntroductionSnackbarAsShown(ListSettingsHelper.SNACKBAR_ADDINTRO);
                                        }
                                    })
                                    .show();
                        }
                    } else if (isChecked) {
                        // Ticking marks the item 2DONE and moves it up; the rebind before the sort
                        // redraws the row at its current position.
                        mTrackerAction = "CHECKED";
                        ingredient.setmCheckStatus("2DONE");
                        notifyItemChanged(holder.getLayoutPosition());
                        sortItemCheckStatusChangedBefore(ingredient);

                        mSettingsHelper.markIntroductionSnackbarAsShown(ListSettingsHelper.SNACKBAR_CHECKINTRO);

                        mSettingsHelper.countActivity(ADDEDORCHECK);
                    }
                    // The new status is saved whichever way the box went.
                    saveIngredient(ingredient);

                    // Each toggle sends one event labeled with the item's toString.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction(mTrackerAction)
                            .setLabel(ingredient.toString())
                            .build());
                }
            });

            holder.plusCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Counted both on ticking and on unticking.
                    mSettingsHelper.countActivity(ADDEDORCHECK);

                    if (isChecked) {
                        mTrackerAction = "ADDED";
                        // Adding stars the item and moves it up. The check intro snackbar appears
                        // only while it is still pending, and showing it marks the add intro as
                        // shown at once.
                        ingredient.setmCheckStatus("1STARRED");
                        ListSettingsHelper settingsHelper = new ListSettingsHelper(mContext, mListSettings);
                        if (settingsHelper.showIntroductionSnackbar(ListSettingsHelper.SNACKBAR_CHECKINTRO)) {
                            settingsHelper.markIntroductionSnackbarAsShown(ListSettingsHelper.SNACKBAR_ADDINTRO);
                            Snackbar.make(mActivity.findViewById(R.id.recyclerview), res.getString(R.string.snackbar_check_item), Snackbar.LENGTH_INDEFINITE)
                                    .setAction("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            settingsHelper.markIntroductionSnackbarAsShown(ListSettingsHelper.SNACKBAR_CHECKINTRO);
                                        }
                                    })
                                    .show();
                        }
                        notifyItemChanged(holder.getLayoutPosition());
                        sortItemCheckStatusChangedBefore(ingredient);

                    } else {
                        // Unticking clears the status and moves the item down within its section.
                        Log.i(TAG, "false: " + "0NOSTATUS");
                        ingredient.setmCheckStatus("0NOSTATUS");
                        notifyItemChanged(holder.getLayoutPosition());
                        sortItemCheckStatusChangedAfter(ingredient);
                    }

                    saveIngredient(ingredient);

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction(mTrackerAction)
                            .setLabel(ingredient.toString())
                            .build());

                }
            });


        } else if (current.getType() == ListElement.TYPE_HEADER) {
            HeaderListElement headerListElement = (HeaderListElement) current;
            String title = headerListElement.getHeaderTitle();
            holder.headerTextView.setText(title);

            // A drawable id of 0 means no icon, and the image view is cleared.
            if (headerListElement.getHeaderDrawable() != 0) {
                holder.headerDrawable.setImageResource(headerListElement.getHeaderDrawable());
            } else {
                holder.headerDrawable.setImageDrawable(null);
            }

        } else if (current.getType() == ListElement.TYPE_AD) {

            // Each bind of an ad row issues a new ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            holder.mAdView.loadAd(adRequest);

        } else if (current.getType() == ListElement.TYPE_ADVISE) {

            final AdviseElement adv = (AdviseElement) current;

            holder.adviseTitle.setText(adv.getmTitle());
            holder.adviseText.setText(adv.getmText());

            // Tapping a tip opens the article screen on its URL; the NEW_TASK flag lets the start
            // work from a context that is not an activity.
            holder.mAdviseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    System.out.println("navigate to  WebView");
                    Intent pageintent = new Intent(mContext, ArticleActivity.class);
                    pageintent.putExtra("articleURL", adv.getmURL());
                    pageintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(pageintent);
                }
            });

            final SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(mContext);
            // The remove option is wired only when the UPGRADED preference is true.
            if (sharedPrefsHelper.receiveBool("UPGRADED")) {
                holder.mAdviseLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        CharSequence[] discardTip = {mContext.getString(R.string.action_remove)};

                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setItems(discardTip, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        // The tip's URL is stored as a true preference before the
                                        // rows are removed.
                                        sharedPrefsHelper.writeBool(adv.getmURL(), true);
                                        // The tip is removed first and the row above it second, so
                                        // the lower index stays valid. For example, a tip at 8
                                        // removes 8, then 7, and notifies two rows from 7.
                                        int tipIndex = mIngredientList.indexOf(current);
                                        int headerIndex = tipIndex - 1;

                                        mIngredientList.remove(tipIndex);
                                        mIngredientList.remove(headerIndex);
                                        notifyItemRangeRemoved(headerIndex, 2);
                                        break;
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Moves an item up after its status rose. It walks back from the item's index and stops at the
     * first ingredient with the same status, at a done ingredient when the item is starred, or at
     * a header, then puts the item just below that row. Example: item at 5, rows 4 to 2 not
     * matching, header at 1, so the item goes to 2. When the row directly above stops the walk,
     * pos is 1 and nothing moves; when index 0 passes with no stop, the item stays.
     */
    private void sortItemCheckStatusChangedBefore(IngredientItem item) {
        int oldPos = mIngredientList.indexOf(item);

        for (int pos = 1; pos <= oldPos; pos++) {
            int newPos = oldPos - pos;
            ListElement listElement = mIngredientList.get(newPos);

            if (listElement.getType() == ListElement.TYPE_INGREDIENT) {
                IngredientItem ingredientInList = (IngredientItem) listElement;
                if (ingredientInList.getmCheckStatus().equals(item.getmCheckStatus())
                        || item.getmCheckStatus().equals("1STARRED") && ingredientInList.getmCheckStatus().equals("2DONE")) {
                    if (pos > 1) {
                        removeAddNotifyCheckSort(item, newPos + 1, oldPos);
                    }
                    break;
                }
            } else if (listElement.getType() == ListElement.TYPE_HEADER) {
                if (pos > 1) {
                    removeAddNotifyCheckSort(item, newPos + 1, oldPos);
                }
                break;
            }
        }
    }

    /**
     * Moves an item down after its status fell. It walks forward and stops at the first ingredient
     * with the same status, at an unmarked ingredient when the item is starred, or at a header,
     * then puts the item just above that row; running past the end puts it last. Example: item at
     * 2, header at 5 and no stop before it, so the target is 4, right above the header once the
     * item's own slot is gone. A stop directly below gives the item's own index, so it stays.
     */
    private void sortItemCheckStatusChangedAfter(IngredientItem item) {
        int oldPos = mIngredientList.indexOf(item);

        // The bound runs up to the size so that one step past the last row triggers the move to
        // the end.
        for (int newPos = oldPos + 1; newPos <= mIngredientList.size(); newPos++) {

            if (newPos >= mIngredientList.size()) {
                removeAddNotifyCheckSort(item, newPos - 1, oldPos);
                break;
            }

            ListElement listElement = mIngredientList.get(newPos);

            if (listElement.getType() == ListElement.TYPE_INGREDIENT) {
                IngredientItem ingredientInList = (IngredientItem) listElement;

                if (ingredientInList.getmCheckStatus().equals(item.getmCheckStatus())) {

                    removeAddNotifyCheckSort(item, newPos - 1, oldPos);
                    break;

                } else if (item.getmCheckStatus().equals("1STARRED") && ingredientInList.getmCheckStatus().equals("0NOSTATUS")) {

                    removeAddNotifyCheckSort(item, newPos - 1, oldPos);
                    break;
                }
            } else if (listElement.getType() == ListElement.TYPE_HEADER) {

                removeAddNotifyCheckSort(item, newPos - 1, oldPos);
                break;

            }
        }
    }

    /**
     * newPos is an index in the list after the item is taken out, which is why callers moving down
     * pass one less than the stop row. The renumbering that follows starts at the lower of the two
     * indexes.
     */
    private void removeAddNotifyCheckSort(IngredientItem item, int newPos, int oldPos) {

        if (mIngredientList.contains(item)) {
            mIngredientList.remove(item);
        }

        mIngredientList.add(newPos, item);
        // The move is reported from the index the item had before removal.
        notifyItemMoved(oldPos, newPos);


        updatePositions(oldPos, newPos, "removeAddNotifyCheckSort");
    }

    /**
     * Sets the shared context, which saves need to open the database, then renumbers the given
     * range.
     */
    public void updatePositionsWithContext(Context context, int listPosition, int endPos) {
        this.mContext = context;
        updatePositions(listPosition, endPos, "updatePositionsWithContext");
    }

    /**
     * Rewrites the stored sort value of each ingredient to its list index, starting at the lower
     * of the two positions. It does nothing in the summary view. A requestedEndPos of 0, or one at
     * or beyond the list size, means the last index. Equal positions return early.
     */
    private boolean updatePositions(int oldPos, final int requestedEndPos, String called) {

        if (mShowSummary) {
            return false;
        }

        int endPos;

        if (requestedEndPos == 0 || requestedEndPos >= mIngredientList.size()) {
            endPos = mIngredientList.size() - 1;
        } else {
            endPos = requestedEndPos;
        }

        if (endPos < oldPos) {
            int tempOldPos = oldPos;
            oldPos = endPos;
            endPos = tempOldPos;
        } else if (oldPos == endPos) {
            return false;
        }

        // Index 0 is never renumbered; any start below 1 is raised to 1.
        if (oldPos <= 0) {
            oldPos = 1;
        }

        ListElement listElement = mIngredientList.get(oldPos);

        // a non-ingredient at the start is skipped only if an ingredient follows it
        if (listElement.getType() != ListElement.TYPE_INGREDIENT) {
            if (oldPos + 1 >= mIngredientList.size()) {
                return false;
            }
            listElement = mIngredientList.get(oldPos + 1);

            if (listElement.getType() != ListElement.TYPE_INGREDIENT) {
                return false;
            }
        }

        IngredientItem ingredient = (IngredientItem) listElement;
        int newPos;
        String checkStatus = ingredient.getmCheckStatus();

        if (ingredient.getSortOrderValue(mBasedValue) <= 0) {
            newPos = mIngredientList.size() - 1;
        } else {
            newPos = endPos;
        }

        if (newPos >= mIngredientList.size()) {
            newPos = mIngredientList.size();
        }

        // Holds the last index renumbered. It stays 0 when nothing was renumbered, and the notify
        // below covers oldPos through it.
        int endLoop = 0;

        // The first ingredient is always renumbered. Later ones are renumbered only while they
        // share its status and their stored value differs from their index. A header, any other
        // status, or any other row type ends the run.
        for (int pos = oldPos; pos < mIngredientList.size(); pos++) {
            ListElement listElementInLoop = mIngredientList.get(pos);
            if (listElementInLoop.getType() == ListElement.TYPE_INGREDIENT) {
                IngredientItem ingredientInList = (IngredientItem) listElementInLoop;
                if (pos <= oldPos || ingredientInList.getmCheckStatus().equals(checkStatus) && ingredientInList.getSortOrderValue(mBasedValue) != pos) {

                    ingredientInList.setSortOrderValue(mBasedValue, pos);

                    // Each renumbered item is saved at once.
                    mIngredientList.set(pos, ingredientInList);
                    saveIngredient(ingredientInList);
                    endLoop = pos;

                } else {
                    break;
                }
            } else if (listElementInLoop.getType() == ListElement.TYPE_HEADER) {
                break;
            }
        }

        // Example: renumbering 3 through 6 notifies four rows from 3 and returns true; renumbering
        // only the first row notifies that row and returns false.
        if (endLoop > oldPos) {
            // RecyclerView throws IllegalStateException when notified while it computes a layout
            // or scrolls; the exception is reported to Crashlytics and the notify is skipped.
            try {
                notifyItemRangeChanged(oldPos, endLoop - oldPos + 1);
                return true;
            } catch (IllegalStateException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                return false;
            }
        } else if (endLoop == oldPos) {
            try {
                notifyItemChanged(oldPos);
            } catch (IllegalStateException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return false;
    }

    private void saveIngredient(IngredientItem ingredient) {
        // mContext must already be set, by onCreateViewHolder or updatePositionsWithContext.
        if (sqLiteHelper == null) {
            sqLiteHelper = new IngredientSQLiteHelper(mContext);
        }
        sqLiteHelper.saveIngredient(ingredient);
    }

    /**
     * Sends the item, the list settings and the custom topics list to the detail screen as extras.
     */
    private void startIngredientDetailActivity(IngredientItem ingredient, ListSettingsItem listSettings) {
        Intent intent = new Intent(mActivity, IngredientDetailActivity.class);
        intent.putExtra("INGREDIENT", ingredient);
        intent.putExtra("LISTSETTINGS", listSettings);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        mActivity.startActivity(intent);
    }

    private CharSequence[] getMenuItemsBasedOnStatus(IngredientItem ingredient) {

        String checkStatus = ingredient.getmCheckStatus();

        // Filling the label cache reads res, which onCreateViewHolder sets.
        if (ADD == null) {
            ADD = res.getString(R.string.action_add);
            REMOVE = res.getString(R.string.action_remove);
            CHECK = res.getString(R.string.action_check);
            UNCHECK = res.getString(R.string.action_uncheck);
            DELETE = res.getString(R.string.action_delete);
            EDIT = res.getString(R.string.action_edit);
        }

        String add, check;
        add = ADD;
        check = CHECK;

        // A status matching none of the three keeps the add and check labels set above.
        if (checkStatus.equals("0NOSTATUS")) {
            add = ADD;
            check = CHECK;

        } else if (checkStatus.equals("1STARRED")) {
            add = REMOVE;
            check = CHECK;

        } else if (checkStatus.equals("2DONE")) {
            add = REMOVE;
            check = UNCHECK;
        }

        // The buy label names the opposite of the current buy state.
        if (ingredient.getmBuyStatus() == IngredientItem.BUYSTATUS_NO) {
            BUY = mContext.getString(R.string.activity_shopping_add);
        } else if (ingredient.getmBuyStatus() == IngredientItem.BUYSTATUS_BUY) {
            BUY = mContext.getString(R.string.activity_shopping_remove);
        }

        // This order is the index contract that the options dialog switches on.
        CharSequence[] items = {add, check, BUY, EDIT, DELETE};
        return items;
    }

    @Override
    public int getItemCount() {
        return mIngredientList.size();
    }

    @Override
    public void onItemDismiss(int position) {
        // Only the in-memory list changes here; nothing is saved.
        mIngredientList.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean valid = false;
        // The dragged row must be an ingredient, or this cast throws.
        IngredientItem ingredient = (IngredientItem) mIngredientList.get(fromPosition);

        if (mIngredientList.get(toPosition).getType() == ListElement.TYPE_INGREDIENT) {

            IngredientItem nextIngredient = (IngredientItem) mIngredientList.get(toPosition);

            // A drop is accepted only onto an ingredient with the same status and topic and,
            // unless mBasedValue is 2, the same category.
            if (nextIngredient.getmCheckStatus().equals(ingredient.getmCheckStatus())) {
                if (mBasedValue == 2) {
                    if (nextIngredient.getmMatchingTopic().equals(ingredient.getmMatchingTopic()))
                        valid = true;
                } else {
                    if (nextIngredient.getmCategory().equals(ingredient.getmCategory())
                            && nextIngredient.getmMatchingTopic().equals(ingredient.getmMatchingTopic()))
                        valid = true;
                }
            }

            if (!valid) {
                return false;
            }

            // Adjacent swaps carry the item along and shift the rows in between; moving 2 to 5
            // swaps 2 with 3, 3 with 4, then 4 with 5.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mIngredientList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mIngredientList, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            // Returning true tells the touch helper the move was accepted.
            return true;
        }
        return false;
    }

    // strikes the title through when the item is done
    private TextView checkTextView(TextView textView, boolean isChecked) {
        if (isChecked) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        return textView;
    }

    /**
     * A single holder class serves all four row types. ButterKnife binds the fields, views missing
     * from a type's layout stay null, and each bind branch touches only its own type's views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        @BindView(R.id.ingredientCheckbox)
        public CheckBox doneCheckbox;
        @BindView(R.id.ingredientPlusCheckbox)
        public CheckBox plusCheckbox;
        @BindView(R.id.ingredientItem)
        public LinearLayout mLinearLayout;
        @BindView(R.id.ingredientNotes)
        public ImageView mNotesPin;
        @BindView(R.id.ingredientBuyStatus)
        public ImageView mBuyPin;
        @BindView(R.id.ingredientTitle)
        public TextView titleTextView;
        @BindView(R.id.ingredientAmountNeeded)
        public TextView amountNeededTextView;
        @BindView(R.id.ingredientOptions)
        public RelativeLayout options;
        @BindView(R.id.headerDrawable)
        public ImageView headerDrawable;
        @BindView(R.id.headerTitle)
        public TextView headerTextView;
        @BindView(R.id.ingredientAdView)
        public AdView mAdView;
        @BindView(R.id.adviseItem)
        public LinearLayout mAdviseLayout;
        @BindView(R.id.adviseTitle)
        public TextView adviseTitle;
        @BindView(R.id.adviseText)
        public TextView adviseText;

        public ViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

        /**
         * Called when a drag starts; it highlights the dragged row.
         */
        @Override
        public void onItemSelected() {
            int pos = getLayoutPosition();
            final IngredientItem ingredient = (IngredientItem) mIngredientList.get(pos);

            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * Called when a drag ends. The dragged item's stored sort value still holds its index from
         * before the drag, so it marks the other end of the range to renumber. Example: dragged
         * from 7 to 3, the value is 7, and indexes 3 to 7 are renumbered.
         */
        @Override
        public void onItemClear() {
            int newPos = getLayoutPosition();
            itemView.setBackgroundColor(Color.TRANSPARENT);

            int oldPos = 0;
            int nextPos = getLayoutPosition() + 1;

            String called = "onItemClear():";

            // When a row follows the drop position and the dragged row is an ingredient, its
            // stored value ends the range.
            if (nextPos < mIngredientList.size()) {

                if (mIngredientList.get(newPos).getType() == ListElement.TYPE_INGREDIENT) {
                    oldPos = (((IngredientItem) mIngredientList.get(newPos)).getSortOrderValue(mBasedValue));
                    called = "checksAfter, if,";
                } else if (nextPos < mIngredientList.size() && mIngredientList.get(nextPos).getType() == ListElement.TYPE_INGREDIENT
                        && mIngredientList.get(newPos).getType() == ListElement.TYPE_INGREDIENT) {
                    oldPos = (((IngredientItem) mIngredientList.get(newPos)).getSortOrderValue(mBasedValue));
                    newPos = nextPos;
                    called = "checksAfter, else,";
                }
            } else {
                // For the last row, the row above is looked at: when it is an ingredient past
                // index 0, the range runs from that row to the dragged item's stored value.
                nextPos = getLayoutPosition() - 1;

                if (nextPos < mIngredientList.size()) {
                    if (nextPos > 0) {
                        if (mIngredientList.get(nextPos).getType() == ListElement.TYPE_INGREDIENT) {
                            oldPos = (((IngredientItem) mIngredientList.get(newPos)).getSortOrderValue(mBasedValue));
                            newPos = nextPos;
                        }
                        called = "checksBefore, if,";

                    } else {
                        called = "checksBefore,";
                    }
                }
            }

            // A positive stored value bounds the renumbered range at both ends. A zero, including
            // when no value was read, renumbers from the drop position to the last index, because
            // updatePositions treats the list size as the last index.
            if (oldPos > 0) {
                // when ingredient is enclosed between ingredients

                called += " oldPos > 0,";
                updatePositions(newPos, oldPos, called);

            } else if (oldPos == 0) {
                // when ingredient is moved straight to the end
                // of a category (positioned last)

                updatePositions(newPos, mIngredientList.size(), "oldPos=0");
            }
        }
    }
}
