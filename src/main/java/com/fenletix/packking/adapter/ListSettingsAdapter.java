/*
 * Fills a RecyclerView with a mixed list of section headers, packing-list entries and advice
 * cards. Each element's getType picks both the row layout and the binding branch. List entries
 * show a title, an optional date and a checked/total progress figure. That figure comes from the
 * database into the shared fields added, checked and percent just before they are read. Tapping a
 * list opens it, and a long press offers edit, copy or delete. Advice cards open an article, and
 * when UPGRADED is set they can be removed together with their header. The element list passed in
 * is held by reference and changed in place on removals.
 */
package com.fenletix.packking.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenletix.packking.R;
import com.fenletix.packking.activity.ArticleActivity;
import com.fenletix.packking.activity.CreateListActivity;
import com.fenletix.packking.activity.TabsActivity;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.SharedPrefsHelper;
import com.fenletix.packking.models.AdviseElement;
import com.fenletix.packking.models.HeaderListElement;
import com.fenletix.packking.models.ListElement;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class ListSettingsAdapter extends RecyclerView.Adapter<ListSettingsAdapter.ViewHolder> {

    Context mContext;

    /**
     * Indices in this list are the adapter positions; removals change it in place and then notify
     * the matching positions.
     */
    private List<ListElement> mListElements;

    /**
     * This list is passed unchanged as the CUSTOMTOPICSLIST extra to each list screen this adapter
     * opens.
     */
    private ArrayList<TopicItem> mCustomTopicsList;
    /**
     * These hold the results of calculateAddedCheckedPercent for the trip last passed to it;
     * onBindViewHolder reads them right after making that call.
     */
    int added, checked, percent;

    private Tracker mTracker;

    /**
     * The hosting activity shows the dialogs and starts the edit and copy screens, and it is
     * finished after a list is opened.
     */
    private final Activity mActivity;
    String addedCheckedWithIcons;

    public ListSettingsAdapter(Activity activity, Context context, List<ListElement> listElements, ArrayList<TopicItem> topicsList) {
        mActivity = activity;
        mContext = context;
        mListElements = listElements;
        mCustomTopicsList = topicsList;
    }

    @Override
    public int getItemViewType(int position) {
        // The element type doubles as the view type, so onCreateViewHolder receives the same
        // constants it compares against.
        return mListElements.get(position).getType();
    }

    /**
     * One holder class serves all three row layouts, and each bind touches only the views that
     * belong to the bound element's type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.settingsTitle)
        TextView mTitle;
        @BindView(R.id.settingsDescription)
        TextView mDescription;
        @BindView(R.id.checkStatuses)
        TextView mCheckStatuses;
        @BindView(R.id.listsettingsItem)
        public LinearLayout mListsettingsLayout;
        @BindView(R.id.adviseItem)
        public LinearLayout mAdviseLayout;
        @BindView(R.id.progressBar)
        ProgressBar mProgressBar;
        @BindView(R.id.headerDrawable)
        public ImageView headerDrawable;
        @BindView(R.id.headerTitle)
        public TextView headerTextView;
        @BindView(R.id.adviseTitle)
        public TextView adviseTitle;
        @BindView(R.id.adviseText)
        public TextView adviseText;

        public ViewHolder(View v) {
            super(v);
            // Field binding is delegated to ListSettingsAdapter$ViewHolder_ViewBinding, whose
            // optional lookups leave fields null for ids the inflated layout lacks.
            ButterKnife.bind(this, v);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view; 3 = list settings, 4 = travel advise, 0 = header
        View v = null;
        if (viewType == ListElement.TYPE_LISTSETTING) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_listsettings, parent, false);

        } else if (viewType == ListElement.TYPE_ADVISE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_traveladvise, parent, false);
        } else if (viewType == ListElement.TYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_item, parent, false);
        } else {
            return null;
        }

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The element is final so the listeners below can capture it; they act on this object
        // rather than on the position, except for the delete call.
        final ListElement current = mListElements.get(position);

        if (current.getType() == ListElement.TYPE_LISTSETTING) {
            final ListSettingsItem tripSettings = ((ListSettingsItem) current);
            holder.mTitle.setText(tripSettings.getmTitle());
            String dateString = tripSettings.getDateString(mContext);

            // An empty date string hides the description with GONE, so the row closes up around
            // it.
            if (dateString.equals("")) {
                holder.mDescription.setVisibility(View.GONE);
            } else {
                holder.mDescription.setVisibility(View.VISIBLE);
                holder.mDescription.setText(dateString);
            }

            // The counts are read from the database again on every bind.
            calculateAddedCheckedPercent(tripSettings.getmPermanentId());
            if (added > 0 || checked > 0) {
                holder.mCheckStatuses.setVisibility(View.VISIBLE);
                // For example, added 3 and checked 1 give "1/4" on one line and "25%" on the next.
                holder.mCheckStatuses.setText(checked + "/" + (added + checked) + "\n" + percent + "%");
            } else {
                //set the check statuses invisible if no items in list
                holder.mCheckStatuses.setVisibility(View.INVISIBLE);
            }

            // Below Lollipop the bar is removed from the layout; otherwise it shows percent, which
            // lies between 0 and 100.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                holder.mProgressBar.setVisibility(View.GONE);
            } else {
                holder.mProgressBar.setProgress(percent);
            }

            holder.mListsettingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, TabsActivity.class);
                    // The tabs screen receives this list's settings and the custom topics, and
                    // finishing the host afterwards removes it from the back stack.
                    intent.putExtra("LISTSETTINGS", (ListSettingsItem) current);
                    intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    mActivity.finish();
                }
            });
            holder.mListsettingsLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The order of these options must match the switch cases below: 0 edit, 1
                    // copy, 2 delete.
                    CharSequence[] options = new CharSequence[]{mContext.getString(R.string.action_edit_list),
                            mContext.getString(android.R.string.copy),
                            mContext.getString(R.string.action_delete_trip)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            switch (item) {
                                case 0:
                                    Intent intent = new Intent(mContext, CreateListActivity.class);
                                    intent.putExtra("LISTSETTINGS", (ListSettingsItem) current);
                                    intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mActivity.startActivity(intent);
                                    break;
                                case 1:
                                    goToDuplicate((ListSettingsItem) current);
                                    break;
                                case 2:
                                    // deleteTrip asks for its own confirmation, so nothing is
                                    // removed until that is accepted.
                                    deleteTrip((ListSettingsItem) current, position);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                    return true;
                }
            });

        } else if (current.getType() == ListElement.TYPE_ADVISE) {
            final AdviseElement adv = (AdviseElement) current;
            holder.adviseTitle.setText(adv.getmTitle());
            holder.adviseText.setText(adv.getmText());

            holder.mAdviseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("navigate to  WebView");
                    Intent intent = new Intent(mContext, ArticleActivity.class);
                    // The article URL is the only extra given to ArticleActivity.
                    intent.putExtra("articleURL", adv.getmURL());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });

            final SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(mContext);
            // The remove option is offered only when the stored UPGRADED flag is true.
            if (sharedPrefsHelper.receiveBool("UPGRADED")) {
                holder.mAdviseLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        CharSequence[] options = new CharSequence[]{mContext.getString(R.string.action_remove)};
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                switch (item) {
                                    case 0:
                                        // Stores true under the article URL as its key, recording
                                        // that this advice was removed.
                                        sharedPrefsHelper.writeBool(adv.getmURL(), true);

                                        // remove the advise and the header right before it
                                        int adviceIndex = mListElements.indexOf(current);
                                        // Removing the advice first shifts its header to
                                        // adviceIndex - 1; this assumes every advice sits
                                        // directly after its header and never at position 0.
                                        mListElements.remove(adviceIndex);
                                        mListElements.remove(adviceIndex - 1);
                                        // A single notification covers both removed rows, starting
                                        // at the header's old position.
                                        notifyItemRangeRemoved(adviceIndex - 1, 2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        builder.show();
                        return true;
                    }
                });
            }
        } else if (current.getType() == ListElement.TYPE_HEADER) {
            final HeaderListElement headerListElement = ((HeaderListElement) current);
            String headerTitle = headerListElement.getHeaderTitle();
            holder.headerTextView.setText(headerTitle);
            // Drawable id 0 means no icon; the image view is then cleared.
            if (headerListElement.getHeaderDrawable() != 0) {
                holder.headerDrawable.setImageResource(headerListElement.getHeaderDrawable());
            } else {
                holder.headerDrawable.setImageDrawable(null);
            }
        }
    }

    /**
     * Opens the create screen prefilled from t and passes t's permanent id as DUPLICATETRIPID.
     * That id is read before t's id is set to 0, and t is the same object held in the list.
     */
    private void goToDuplicate(ListSettingsItem t) {
        Intent intent = new Intent(mContext, CreateListActivity.class);
        intent.putExtra("DUPLICATETRIPID", t.getmPermanentId());
        t.setmId(0);
        intent.putExtra("LISTSETTINGS", t);
        intent.putExtra("CUSTOMTOPICSLIST", mCustomTopicsList);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counting each element gives the same value as the list's size.
        int howMany = 0;
        for (ListElement element : mListElements) {
            howMany++;
            element.getType();
        }
        return howMany;
    }

    /**
     * Counts the trip's items with status "1STARRED" as added and "2DONE" as checked, and stores
     * checked as an integer percentage of their sum.
     */
    private void calculateAddedCheckedPercent(int tripId) {
        IngredientSQLiteHelper ingrSql = new IngredientSQLiteHelper(mContext);
        added = ingrSql.getCountedIngredientsForStatus(tripId, "1STARRED");
        checked = ingrSql.getCountedIngredientsForStatus(tripId, "2DONE");
        percent = 0;
        // Requiring checked > 0 also keeps basis above zero. Integer division truncates, so
        // checked 1 and added 2 give 100 / 3 = 33.
        if (checked > 0) {
            int basis = added + checked;
            percent = checked * 100 / basis;
            percent = Math.round(percent);
        }
    }

    private void deleteTrip(final ListSettingsItem l, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        // The message replaces "[TRIPNAME]" with the trip title and appends the no-undo notice.
        builder.setTitle(R.string.question_sure)
                .setMessage(mContext.getString(R.string.delete_trip_message).replace("[TRIPNAME]", l.getmTitle()) + "  " + mContext.getString(R.string.message_no_undo_action));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                IngredientSQLiteHelper isql = new IngredientSQLiteHelper(mContext);
                // The trip is deleted from the database first, and then its row is dropped from
                // the list.
                isql.deleteTrip(l);
                // tripPosition counts every element before the match, headers and advice included,
                // so it equals the adapter position that notifyItemRemoved needs.
                int tripPosition = 0;
                for (ListElement element : mListElements) {
                    if (element.getType() == ListElement.TYPE_LISTSETTING && ((ListSettingsItem) element).getmPermanentId() == l.getmPermanentId()) {
                        mListElements.remove(l);
                        notifyItemRemoved(tripPosition);
                        // Breaking right after the removal stops the for-each loop before its
                        // iterator is used again, which could otherwise throw
                        // ConcurrentModificationException.
                        break;
                    }
                    tripPosition++;
                }

            }
        });
        // Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
