/*
 * Provides the form for creating, editing or duplicating a trip packing list: the title, the date
 * range, the laundry interval and several selectable topic grids. onCreate reads an optional
 * ListSettingsItem from the intent, where absence means a new list. It wraps that item in a
 * ListSettingsHelper that holds the topic selections, and each set* method then binds one part of
 * the form to the shared listSettings object. Saving checks the title and that at least one
 * activity is chosen, and may route through the upgrade screen when other lists exist. It then
 * writes the trip through IngredientSQLiteHelper and either starts DataInitService for a new trip
 * or reopens TabsActivity for an edited one, first asking about recalculation if the duration or
 * laundry interval changed. Custom topics live in a list whose last entry is an add tile until
 * saving removes it, and back navigation is blocked once saving has begun.
 */
package com.fenletix.packking.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenletix.packking.R;
import com.fenletix.packking.adapter.ImageAdapter;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.AnalyticsHelper;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.helper.SelectGridView;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.fenletix.packking.services.DataInitService;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.leavjenn.smoothdaterangepicker.Utils;
import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class CreateListActivity extends AppCompatActivity {

    /**
     * Category keys passed to ImageAdapter and ListSettingsHelper to choose which topic group a
     * grid shows and where its selection is stored; DUPLICATETRIPID also names the extra sent to
     * DataInitService.
     */
    public static final String ACCOMMODATION = "ACCOMMODATION";
    public static final String TRANSPORT = "TRANSPORT";
    public static final String SEX = "SEX";
    public static final String WEATHER = "WEATHER";
    public static final String ACTIVITIES = "ACTIVITIES";
    public static final String TRIPNAME = "DESTINATION";
    public static final String DESTINATION = "DESTINATION";
    public static final String DATE_START = "DATE_START";
    public static final String DATE_END = "DATE_END";
    public static final String DURATION_NIGHTS = "DURATION_NIGHTS";
    public static final String DUPLICATETRIPID = "DUPLICATETRIPID";
    public static final String CATEGORY = "CATEGORY";
    public static final String CUSTOMTOPIC = "CUSTOMTOPIC";
    /**
     * Item id of the add tile appended to the custom topics grid; clicks compare against it to
     * open the new-topic dialog instead of toggling a selection.
     */
    private static final String ADDCUSTOM = "ADDCUSTOM";
    /**
     * ButterKnife fills these view fields during ButterKnife.bind in onCreate, so none of them may
     * be touched before that call.
     */
    @BindView(R.id.buttonDate)
    Button dateButton;
    @BindView(R.id.cbLaundry)
    CheckBox cbLaundry;
    @BindView(R.id.btLaundryDays)
    Button btLaundryDays;
    @BindView(R.id.etPromptTitle)
    EditText promptTitle;
    @BindView(R.id.gridviewActivities)
    SelectGridView gvActivities;
    @BindView(R.id.gridviewCustomTopics)
    SelectGridView gvCustomTopics;
    @BindView(R.id.gridviewTransport)
    SelectGridView gvTransport;
    @BindView(R.id.gridviewWeather)
    SelectGridView gvWeather;
    @BindView(R.id.gridviewSex)
    SelectGridView gvSex;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.deleteButton)
    Button deleteButton;
    @BindView(R.id.progress_view)
    CircularProgressView progressView;
    @BindView(R.id.laundry)
    RelativeLayout rlLaundry;
    @BindView(R.id.tvLaundryAfterPart1)
    TextView tvLaundryAfterPart1;
    @BindView(R.id.tvLaundryAfterPart2)
    TextView tvLaundryAfterPart2;
    @BindView(R.id.formCompletedButton)
    Button completedButton;
    /**
     * Created at the end of onCreate; the setup methods that run before it use it only inside
     * click handlers, which cannot fire until the activity is shown.
     */
    IngredientSQLiteHelper sqLiteHelper;
    Context mContext;
    ListSettingsHelper settingsHelper;
    /**
     * The trip being edited; the form controls write straight into this object, and
     * saveListSettings persists it.
     */
    ListSettingsItem listSettings;
    /**
     * Custom topics shown in gvCustomTopics, with the add tile kept as the last element;
     * saveListSettings drops that tile before handing the list on.
     */
    ArrayList<TopicItem> customTopicsList;
    ImageAdapter customTopicsAdapter;
    /**
     * Set once a custom topic is deleted, so leaving the screen goes through the list overview
     * instead of just finishing.
     */
    boolean customTopicDeleted;
    Calendar startDate;
    Calendar endDate;
    /**
     * Both are derived in setDateButton, where durationDays is durationNights plus one.
     */
    int durationNights;
    int durationDays;
    /**
     * True only when no settings came in the intent; startInitOfNewList clears it, and
     * onCreateOptionsMenu adds the save action only when it is false.
     */
    boolean newList;
    /**
     * Duration and laundry interval as loaded; saveListSettings compares the current values
     * against them to decide whether to ask about recalculating quantities. Both stay 0 for a new
     * list.
     */
    int oldDuration;
    int oldLaundryFrequency;
    String oldTopics;
    /**
     * Working laundry interval shown on btLaundryDays and edited in the picker dialog; it reaches
     * listSettings only when the checkbox is checked or Done is pressed.
     */
    int laundryDays;
    boolean resultOfAlertDurationChanged;
    /**
     * Id of the trip being copied, read only when settings were passed in; 0 means no duplication.
     */
    int duplicateTripId;
    /**
     * Set when saving starts; goBack then ignores both the back key and the toolbar home button.
     */
    boolean freezeGoBack;
    /**
     * Number of lists that already exist, read from the intent with 77 when the extra is missing;
     * createList skips the upgrade check only when it is below 1.
     */
    int existingLists;
    String oldSex;
    private Tracker mTracker;
    private GoogleApiClient client;
    private String TAG = "CreateListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.activity_create_list);
        ButterKnife.bind(this);
        // Order matters: getListSettingsData must run before the later set* calls because they
        // read listSettings or settingsHelper, and setEtTitle must precede setIfDuplicateNecessary
        // so its text watcher also carries the rewritten copy title into listSettings.
        initToolbar();
        getListSettingsData();
        setEtTitle();
        setDateButton();
        setGvWeather();
        setGvSex();
        setGvTransport();
        setGvActivities();
        setGvCustomTopics();
        setDeleteButton();
        setIfDuplicateNecessary();
        sqLiteHelper = new IngredientSQLiteHelper(mContext);

        // Log the user's screenview hit.
        mTracker = ((AnalyticsHelper) this.getApplication()).getDefaultTracker();
        Log.i(TAG, "Setting screen: " + listSettings.getmTitle());
        mTracker.setScreenName("CreateList~" + listSettings.getmId());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        // The home button shows a close icon and is routed through goBack in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    /**
     * Reads the trip to edit from the LISTSETTINGS extra. Without it, a fresh ListSettingsItem is
     * made and the old topic and sex strings start empty; with it, the duplicate id is read and
     * the loaded duration, laundry interval, topics and sex are recorded before the form can
     * change them.
     */
    private void getListSettingsData() {
        Intent intent = getIntent();

        listSettings = intent.getParcelableExtra("LISTSETTINGS");
        Log.i(TAG, "getParcelableExtra ListSettings Null?:" + (listSettings == null));
        existingLists = intent.getIntExtra("ExistingLists", 77);
        if (listSettings == null) {
            newList = true;
            listSettings = new ListSettingsItem();
            Log.i(TAG, "newListSettingsItem:" + listSettings.getmId());
            oldTopics = "";
            oldSex = "";
        } else {
            duplicateTripId = intent.getIntExtra("DUPLICATETRIPID", 0);
            oldDuration = listSettings.getmDuration();
            oldLaundryFrequency = listSettings.getmLaundry();
            oldTopics = listSettings.getmTopics();
            oldSex = listSettings.getmSex();

        }

        // The helper is given this same listSettings instance, which the grids and createList then
        // query for the current selection.
        settingsHelper = new ListSettingsHelper(mContext, listSettings);

    }

    /**
     * Checks run in order: an empty title, then no selected activity, each shows a toast and
     * stops. A user with no existing lists saves at once; anyone else goes to the upgrade screen,
     * and onActivityResult saves only on RESULT_OK. Example: existingLists 0 saves directly, while
     * 2, or a missing extra read as 77, goes through checkPremiumFeature.
     */
    @OnClick(R.id.formCompletedButton)
    void createList() {
        if (listSettings.getmTitle().isEmpty()) {
            Toast.makeText(this, R.string.toast_missing_title, Toast.LENGTH_LONG).show();
        } else if (settingsHelper.getTopicPreferencesString(ACTIVITIES).isEmpty()) {
            Toast.makeText(this, R.string.toast_missing_topic, Toast.LENGTH_LONG).show();
        } else if (existingLists < 1) {
            saveListSettings();
        } else {
            checkPremiumFeature();
        }
    }

    /**
     * Opens a plus/minus picker for the laundry interval. Minus stops at 3 and greys out there,
     * and plus stops once the value reaches the trip's nights. Example: with 6 nights and a
     * current value of 2, the dialog opens at 3 and can be raised to 6.
     */
    @OnClick(R.id.btLaundryDays)
    void onClickLaundryDays() {
        // Captured so Cancel can put the stored frequency and the shown number back. Plus and minus
        // only change the laundryDays field, and Done is what commits it.
        final int laundryDaysBefore = listSettings.getmLaundry();
        final int laundryDaysShown = laundryDays;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.number_picker_dialog, null);
        builder.setView(dialogView);
        final ImageView ivQuMinus = dialogView.findViewById(R.id.ivQuMinus);
        final ImageView ivQuPlus = dialogView.findViewById(R.id.ivQuPlus);
        final TextView tvShownQuantity = dialogView.findViewById(R.id.tvShownQuantity);

        // Values below the floor of 3 are raised before showing; this changes the field itself,
        // which Cancel then restores.
        if(laundryDays < 3){
            laundryDays = 3;
            ivQuMinus.setColorFilter(ContextCompat.getColor(mContext, R.color.textSecondary));
        } else {
            ivQuMinus.setColorFilter(ContextCompat.getColor(mContext, R.color.textPrimary));
        }
        tvShownQuantity.setText("" + laundryDays);

        ivQuMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (laundryDays > 3) {
                    laundryDays--;

                    tvShownQuantity.setText("" + laundryDays);
                    if (laundryDays <= 3) {
                        ivQuMinus.setColorFilter(ContextCompat.getColor(mContext, R.color.textSecondary));
                    }
                }
            }
        });

        ivQuPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Plus is allowed only while the value is below the trip's nights, so the interval
                // never exceeds the duration.
                if(listSettings.getmDuration() > laundryDays){
                laundryDays++;

                tvShownQuantity.setText("" + laundryDays);
                if (laundryDays > 3) {
                    ivQuMinus.setColorFilter(ContextCompat.getColor(mContext, R.color.textPrimary));
                }else {
                    ivQuMinus.setColorFilter(ContextCompat.getColor(mContext, R.color.textSecondary));
                }
                }
            }
        });

        // Done stores the value, updates the button and checks the box; if the box was unchecked,
        // its change listener writes laundryDays to listSettings once more.
        builder.setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listSettings.setmLaundry(laundryDays);
                btLaundryDays.setText(laundryDays + "");
                cbLaundry.setChecked(true);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listSettings.setmLaundry(laundryDaysBefore);
                laundryDays = laundryDaysShown;
            }
        });

        AlertDialog dialogQu = builder.create();

        dialogQu.show();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing overview instance forward and closes the
     * activities above it.
     */
    private void goBackToListOverview() {
        Intent intent = new Intent(mContext, ListOverviewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before deleting. Yes starts the overview, deletes the trip, logs the
     * event and finishes this screen; Cancel only logs.
     */
    @OnClick(R.id.deleteButton)
    void onClickDeleteButton() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // [TRIPNAME] in the string resource is replaced with the current title, which already
        // includes any unsaved edits from the title field.
        String deleteString = getString(R.string.delete_trip_message).replace("[TRIPNAME]", listSettings.getmTitle());
        builder.setTitle(R.string.question_sure).setMessage(deleteString + " " + getString(R.string.message_no_undo_action));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(mContext);
                goBackToListOverview();
                sqLiteHelper.deleteTrip(listSettings);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("ListDeleted")
                        .setLabel(listSettings.toString())
                        .build());
                finish();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("DeleteListUndo")
                        .setLabel(listSettings.toString())
                        .build());
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Persists the form and moves on. It first freezes the screen: back navigation is blocked, the
     * done button is swapped for a spinner, and click handlers are removed from the custom topics,
     * activities, transport and sex grids. The activity, weather and sex selections are then
     * copied from settingsHelper into listSettings before saveTrip runs.
     */
    private void saveListSettings() {

        freezeGoBack = true;
        completedButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.startAnimation();
        gvCustomTopics.setOnItemLongClickListener(null);
        gvCustomTopics.setOnItemClickListener(null);
        gvActivities.setOnItemClickListener(null);
        gvTransport.setOnItemClickListener(null);
        gvSex.setOnItemClickListener(null);

        String topics = settingsHelper.getTopicPreferencesString(ACTIVITIES);
        String weather = settingsHelper.getTopicPreferencesString(WEATHER);
        String sex = settingsHelper.getTopicPreferencesString(SEX);
        listSettings.setmTopics(topics);
        listSettings.setmWeather(weather);
        listSettings.setmSex(sex);
        // The id is read before saveTrip, so the branch below tests whether the trip was new when
        // this save began.
        int id = listSettings.getmId();
        ListSettingsItem savedListSettingsItem = sqLiteHelper.saveTrip(listSettings);

        Intent intent = new Intent(this, TabsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Removes the trailing add tile so it is not passed to the service or TabsActivity as a
        // real topic; the size check guards an empty list.
        if (customTopicsList.size() > 0) {
            customTopicsList.remove(customTopicsList.size() - 1);
        }

        // A new trip is handed to DataInitService; this branch neither starts TabsActivity nor
        // finishes the activity itself, and the TabsActivity intent is used only for an edited
        // trip.
        if (id == 0) {
            // The service initialises the new trip asynchronously
            startInitOfNewList(savedListSettingsItem);

            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(TAG)
                    .setAction("Created")
                    .setLabel(listSettings.toString())
                    .build());
        } else {
            intent.putExtra("LISTSETTINGS", listSettings);
            intent.putExtra("CUSTOMTOPICSLIST", customTopicsList);
            // A change to either the nights or the laundry interval compared with the loaded
            // values triggers the recalculation question; otherwise TabsActivity opens directly.
            // Example: a trip loaded with 7 nights and laundry 5 whose dates now give 9 nights is
            // asked first.
            if (listSettings.getmDuration() != oldDuration || listSettings.getmLaundry() != oldLaundryFrequency) {
                alertDurationOrLaundryChanged(intent);
            } else {
                startActivity(intent);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("Updated")
                        .setLabel(listSettings.toString())
                        .build());
                finish();
            }
        }
    }

    /**
     * Loads the stored start and end times, renders them as a two-line label with nights and days,
     * writes the nights back as the duration and refreshes the laundry row. If a stored value is
     * not a number, the NumberFormatException leaves that calendar, and any not yet parsed, at the
     * current time.
     */
    private void setDateButton() {

        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();

        try {
            startDate.setTimeInMillis(Long.valueOf(listSettings.getmStartDate()));
            endDate.setTimeInMillis(Long.valueOf(listSettings.getmEndDate()));
        } catch (NumberFormatException nfe) {
        }

        // SimpleDateFormat without a locale argument uses the device default, so the month
        // abbreviations follow the system language.
        SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM dd");
        String startDateString = monthDayFormat.format(startDate.getTime());
        String endDateString = monthDayFormat.format(endDate.getTime());

        // Nights come from Utils.daysBetween and days are one more, so if it returns 4 the label
        // ends with 4 nights / 5 days.
        durationNights = Utils.daysBetween(startDate, endDate);
        durationDays = durationNights + 1;

        // The duration is overwritten on every call, so the value compared with oldDuration at
        // save time is the one implied by the current dates.
        listSettings.setmDuration(durationNights);

        String buttonText = startDateString + " - " + endDateString + "\n" + durationNights + " " + getString(R.string.string_x_nights) +
                " / " + durationDays + " " + getString(R.string.string_x_days);

        dateButton.setText(buttonText);
        initLaundry();
    }

    /**
     * Shows the range picker. On confirmation it sets both calendars, stores their times as
     * millisecond strings in listSettings and reruns setDateButton, which parses those strings
     * again. Calendar.set with year, month and day keeps each calendar's existing time of day, and
     * months are zero-based as in Calendar.
     */
    @OnClick(R.id.buttonDate)
    public void showDatePickerDialog(View v) {

        SmoothDateRangePickerFragment smoothDateRangePickerFragment = SmoothDateRangePickerFragment.newInstance(
                new SmoothDateRangePickerFragment.OnDateRangeSetListener() {
                    @Override
                    public void onDateRangeSet(SmoothDateRangePickerFragment view,
                                               int yearStart, int monthStart,
                                               int dayStart, int yearEnd,
                                               int monthEnd, int dayEnd) {
                        startDate.set(yearStart, monthStart, dayStart);
                        endDate.set(yearEnd, monthEnd, dayEnd);

                        listSettings.setmStartDate("" + startDate.getTimeInMillis());
                        listSettings.setmEndDate("" + endDate.getTimeInMillis());
                        System.out.println("listSettings: " + listSettings.toString());
                        setDateButton();
                    }


                }
        );
        smoothDateRangePickerFragment.show(getFragmentManager(), "smoothDateRangePicker");
    }

    /**
     * Fills the title field and mirrors every edit into listSettings through a TextWatcher. A
     * title of two or more characters starts with a null input type, so focusing the field does
     * not bring up the keyboard; tapping it switches to plain text input and forces the keyboard
     * open.
     */
    private void setEtTitle() {
        String title = "";
        title = listSettings.getmTitle();

        promptTitle.setText(title);
        promptTitle.setSelection(promptTitle.getText().length());

        promptTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String newString = editable.toString();
                listSettings.setmTitle(newString);
            }
        });

        if (title.length() > 1) {
            promptTitle.setInputType(InputType.TYPE_NULL);
            promptTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    promptTitle.setInputType(InputType.TYPE_CLASS_TEXT);
                    promptTitle.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(promptTitle, InputMethodManager.SHOW_FORCED);

                }
            });
        }
    }

    /**
     * Each grid click toggles the item through settingsHelper and then replaces the adapter, so
     * every cell is rebuilt from the helper's updated selection.
     */
    private void setGvWeather() {

        gvWeather.setChoiceMode(SelectGridView.CHOICE_MODE_MULTIPLE);
        gvWeather.setAdapter(new ImageAdapter(mContext, WEATHER, settingsHelper));
        gvWeather.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                settingsHelper.setSettingsForPositionAndCategory(WEATHER, position);
                gvWeather.setAdapter(new ImageAdapter(mContext, WEATHER, settingsHelper));
            }
        });
    }

    /**
     * Same toggle-and-rebuild pattern as the weather grid, applied to the transport category.
     */
    private void setGvTransport() {

        gvTransport.setAdapter(new ImageAdapter(mContext, TRANSPORT, settingsHelper));
        gvTransport.setChoiceMode(SelectGridView.CHOICE_MODE_MULTIPLE);
        gvTransport.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                settingsHelper.setSettingsForPositionAndCategory(TRANSPORT, position);
                gvTransport.setAdapter(new ImageAdapter(mContext, TRANSPORT, settingsHelper));
            }
        });
    }

    /**
     * Applies the essentials activity only to a brand-new list that is not a copy. It runs before
     * the activities adapter is created, so the grid's first drawing already reflects it.
     */
    private void setEssentialsAsDefault() {
        if (listSettings.getmId() < 1 && duplicateTripId == 0) {
            settingsHelper.swapPreferenceStatus("ACTIVITY_ESSENTIALS", ACTIVITIES);
        }
    }

    private void setGvActivities() {
        setEssentialsAsDefault();

        ImageAdapter activitiesAdapter = new ImageAdapter(mContext, ACTIVITIES, settingsHelper);
        gvActivities.setChoiceMode(SelectGridView.CHOICE_MODE_MULTIPLE);
        gvActivities.setAdapter(activitiesAdapter);
        gvActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                settingsHelper.setSettingsForPositionAndCategory(ACTIVITIES, position);
                gvActivities.setAdapter(new ImageAdapter(mContext, ACTIVITIES, settingsHelper));
            }
        });

    }

    /**
     * Builds the custom topics grid from the CUSTOMTOPICSLIST extra, refreshed through
     * settingsHelper, or from an empty list when the extra is absent, and then appends the add
     * tile. A click on a topic flips its selected flag and its stored preference together and
     * redraws; a click on the add tile opens the create dialog. A long press offers Edit and
     * Delete for any tile except the add tile.
     */
    private void setGvCustomTopics() {
        gvCustomTopics.setChoiceMode(SelectGridView.CHOICE_MODE_MULTIPLE);

        ArrayList<TopicItem> currentTopics = getIntent().getParcelableArrayListExtra("CUSTOMTOPICSLIST");
        customTopicsList = new ArrayList<>();
        if (currentTopics != null) {
            customTopicsList = settingsHelper.getUpdatedCustomTopics(currentTopics);
        }
        TopicItem plusTopic = new TopicItem(ADDCUSTOM, getString(R.string.action_add_new_topic), R.drawable.icon_plus, false, "topic");
        customTopicsList.add(plusTopic);
        customTopicsAdapter = new ImageAdapter(mContext, CUSTOMTOPIC, customTopicsList);
        gvCustomTopics.setAdapter(customTopicsAdapter);
        gvCustomTopics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final TopicItem topicItem = (TopicItem) customTopicsAdapter.getItem(position);
                final String itemId = topicItem.getmItemId();
                // A null item id counts as a normal topic, so only the exact ADDCUSTOM id opens
                // the create dialog.
                if (itemId == null || !itemId.equals(ADDCUSTOM)) {
                    topicItem.swapSelectedStatus();
                    customTopicsList.set(customTopicsList.indexOf(topicItem), topicItem);
                    settingsHelper.swapPreferenceStatus(topicItem.getmItemId(), CUSTOMTOPIC);
                    customTopicsAdapter.notifyDataSetChanged();
                } else {
                    addCustomTopic(null);
                }
            }
        });
        gvCustomTopics.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final TopicItem customTopic;
                customTopic = (TopicItem) customTopicsAdapter.getItem(position);
                // The item indices match the switch below: 0 reuses the create dialog with the
                // topic prefilled, and 1 asks before deleting.
                CharSequence[] items = {"Edit", "Delete"};

                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(mContext);
                builder.setTitle(customTopic.getmTitle());

                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                addCustomTopic(customTopic);
                                break;
                            case 1:
                                deleteCustomTopicDialog(customTopic);
                                break;
                        }
                    }
                });
                // Do not trigger long-press on last item: plus-button
                if (position == customTopicsAdapter.getCount() - 1) {
                    return false;
                }
                builder.show();
                return true;

            }
        });
    }

    /**
     * Confirms deleting a custom topic. Yes removes it from the database, the in-memory list and
     * the stored settings, rebuilds the adapter, and sets customTopicDeleted so that leaving the
     * screen reopens the overview; Cancel only logs an event.
     */
    private void deleteCustomTopicDialog(final TopicItem customTopic) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogMessage = getString(R.string.delete_custom_topic).replace("[TOPICNAME]", customTopic.getmTitle());
        dialogMessage = dialogMessage + " " + getString(R.string.delete_custom_items) + " " + getString(R.string.message_no_undo_action);
        builder.setTitle(R.string.question_sure).setMessage(dialogMessage);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                customTopicDeleted = true;
                IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(mContext);
                sqLiteHelper.deleteTopic(customTopic);
                customTopicsList.remove(customTopic);
                customTopicsAdapter = new ImageAdapter(mContext, CUSTOMTOPIC, customTopicsList);
                gvCustomTopics.setAdapter(customTopicsAdapter);
                settingsHelper.removeCustomTopicFromSettings(customTopic.getmItemId());
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("CustomTopicDeleted")
                        .setLabel(customTopic.toString())
                        .build());
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("DeleteListUndo")
                        .setLabel(listSettings.toString())
                        .build());
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Runs only when a source trip id was passed: the toolbar title names the trip being copied,
     * the explanation dialog opens, and the title field gets the copy noun appended.
     */
    private void setIfDuplicateNecessary() {

        if (duplicateTripId > 0) {
            getSupportActionBar().setTitle(getString(R.string.duplicate_trip).replace("[TRIPNAME]", listSettings.getmTitle()));
            alertDuplicateExplanation();
            String title = listSettings.getmTitle();
            promptTitle.setText(title + " " + getString(R.string.duplicate_copy_noun));
        }
    }

    /**
     * Shows a text dialog for a new topic when itemToEdit is null, or for renaming an existing
     * one. Input is capped at 20 characters, and Done does nothing unless the text has at least 3.
     * Both paths save through sqLiteHelper, rebuild the adapter from customTopicsList and log
     * whether a topic was added or edited.
     */
    private void addCustomTopic(final TopicItem itemToEdit) {
        promptTitle.clearFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_text_dialog, null);
        builder.setTitle(R.string.question_give_custom_name);
        builder.setView(dialogView);
        final EditText customTopicTitle = dialogView.findViewById(R.id.dialog_edit_text);
        if (itemToEdit != null) {
            customTopicTitle.setText(itemToEdit.getmTitle());
            customTopicTitle.setSelection(customTopicTitle.getText().length());
        }

        customTopicTitle.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        builder.setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                customTopicTitle.clearComposingText();
                String title = customTopicTitle.getText().toString();
                if (title.length() > 2) {
                    TopicItem addedTopic;
                    String action;
                    if (itemToEdit == null) {
                        // The id is CUSTOMTOPIC_, then the upper-cased title stripped of
                        // everything but letters (German umlauts and ß included), an underscore
                        // and a random number from 0 to 999. Example: Ski, Trip becomes
                        // CUSTOMTOPIC_SKITRIP_ followed by that number.
                        String uniqueId = ("CUSTOMTOPIC_" + title.toUpperCase().replaceAll(",","").replaceAll(";","")
                                .replaceAll(" ","").replaceAll("[^a-zA-ZöÖäÄüÜß]","") + "_" + new Random().nextInt(1000));
                        addedTopic = new TopicItem(uniqueId, title, R.drawable.ic_suitcase, true, "topic");
                        // The add tile is taken off the end and put back after the new topic,
                        // which keeps it last in the list.
                        TopicItem topicItemPlus = customTopicsList.get(customTopicsList.size() - 1);
                        customTopicsList.remove(topicItemPlus);
                        // The database id returned by saveTopic is narrowed to int and stored on
                        // the topic.
                        long newId = sqLiteHelper.saveTopic(addedTopic);
                        addedTopic.setmId((int) newId);
                        customTopicsList.add(addedTopic);
                        customTopicsList.add(topicItemPlus);
                        // The new topic's id goes through swapPreferenceStatus just as a grid
                        // click would, so settingsHelper records it in the selection.
                        settingsHelper.swapPreferenceStatus(addedTopic.getmItemId(), CUSTOMTOPIC);
                        action = "CustomTopicAdded";
                    } else {
                        // Editing keeps the item's object, id and position and changes only its
                        // title.
                        int index = customTopicsList.indexOf(itemToEdit);
                        itemToEdit.setmTitle(title);
                        customTopicsList.set(index, itemToEdit);
                        addedTopic = itemToEdit;
                        sqLiteHelper.saveTopic(itemToEdit);
                        action = "CustomTopicEdited";
                    }
                    customTopicsAdapter = new ImageAdapter(mContext, CUSTOMTOPIC, customTopicsList);
                    gvCustomTopics.setAdapter(customTopicsAdapter);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(TAG)
                            .setAction(action)
                            .setLabel(addedTopic.toString())
                            .build());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        // The dialog's window asks for the soft keyboard to be visible as soon as it opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }


    /**
     * Same toggle-and-rebuild pattern for the sex category; the stored string is read back from
     * settingsHelper at save time.
     */
    private void setGvSex() {
        ImageAdapter sexAdapter = new ImageAdapter(mContext, SEX, settingsHelper);
        gvSex.setChoiceMode(SelectGridView.CHOICE_MODE_MULTIPLE);
        gvSex.setAdapter(sexAdapter);
        gvSex.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                settingsHelper.setSettingsForPositionAndCategory(SEX, position);
                gvSex.setAdapter(new ImageAdapter(mContext, SEX, settingsHelper));
            }
        });
    }

    /**
     * Delete is offered only when the trip id is not 0.
     */
    private void setDeleteButton() {
        if (listSettings.getmId() == 0) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    //  This method hides/shows the laundry-row depending on the duration.
    private void initLaundry() {
        // The laundry row appears only for trips of 5 or more nights; shorter trips hide it.
        if (listSettings.getmDuration() >= 5) {
            String textWithTwoParts = getString(R.string.laundry_yes_after_x_days);
            // The resource text is split at the [X] placeholder so the day button can sit between
            // the two halves; without a second half, part 2 keeps its previous text.
            String[] splittedText = textWithTwoParts.split("\\[X\\]");
            tvLaundryAfterPart1.setText(splittedText[0]);
            if(splittedText.length > 1) {
                tvLaundryAfterPart2.setText(splittedText[1]);
            }
            rlLaundry.setVisibility(View.VISIBLE);
            laundryDays = listSettings.getmLaundry();
            // A stored interval above 0 means laundry is on. Otherwise the box is unchecked and a
            // suggestion is shown: 7 days for 8 or more nights, else nights minus 2. Example: 5
            // nights suggests 3, 7 nights suggests 5 and 10 nights suggests 7.
            if (laundryDays > 0) {
                cbLaundry.setChecked(true);
                btLaundryDays.setText("" + laundryDays);
            } else {
                cbLaundry.setChecked(false);

                if (listSettings.getmDuration() >= 8) {
                        laundryDays = 7;
                        btLaundryDays.setText("" + laundryDays);
                } else {
                    laundryDays = listSettings.getmDuration() - 2;
                    btLaundryDays.setText("" + laundryDays);
                }
            }
            // The checkbox decides what is stored: checked copies the current laundryDays and
            // unchecked stores 0. Each date change sets a new listener, replacing the previous
            // one.
            cbLaundry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        listSettings.setmLaundry(laundryDays);
                    } else {
                        listSettings.setmLaundry(0);
                    }
                }
            });
        } else {
            rlLaundry.setVisibility(View.GONE);
        }
    }

    /**
     * Ignored once saving has started. After a custom topic deletion the overview is restarted
     * with CLEAR_TOP before finishing; otherwise the screen just finishes.
     */
    private void goBack() {
        if (!freezeGoBack) {
            if (customTopicDeleted) {
                goBackToListOverview();
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Explains duplication: OK keeps the form open, while Cancel finishes the screen before
     * anything has been saved.
     */
    private void alertDuplicateExplanation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.duplicate_trip).replace("[TRIPNAME]", listSettings.getmTitle())).setMessage(R.string.duplicate_explanation);
        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks whether quantities should be recalculated for the new duration or laundry interval. Yes
     * runs recalculateNeededQuantities for the trip's permanent id before opening TabsActivity,
     * and No opens it unchanged. Both answers log their choice and finish this screen.
     */
    private void alertDurationOrLaundryChanged(Intent intent) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.laundry_recalculate_question).setTitle(R.string.laundry_duration_changed);
        resultOfAlertDurationChanged = false;
        // Saving has already frozen the screen, so only the two answers may close this dialog.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultOfAlertDurationChanged = true;
                IngredientSQLiteHelper sqLiteHelper = new IngredientSQLiteHelper(mContext);
                sqLiteHelper.recalculateNeededQuantities(listSettings.getmPermanentId());
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("UpdatedRecalculateYes")
                        .setLabel(listSettings.toString())
                        .build());
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultOfAlertDurationChanged = false;
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(TAG)
                        .setAction("UpdatedRecalculateNo")
                        .setLabel(listSettings.toString())
                        .build());
                startActivity(intent);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Opens the upgrade screen with request code 22; onActivityResult matches that code to resume
     * saving.
     */
    private void checkPremiumFeature() {
        Log.i(TAG, "checkPremiumFeature()");
        Intent intent = new Intent(this, UpgradeBillingActivity.class);
        intent.putExtra("SOURCEREQUEST", TAG + "_CreateList");
        startActivityForResult(intent, 22);

    }

    /**
     * On RESULT_OK from the upgrade screen, SORTBYSETTING is set to 1 and the save proceeds. A
     * cancelled result only logs, leaving the form open and not frozen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 22) {

            if (resultCode == RESULT_OK) {
                Log.i(TAG, "RESULT_OK");
                settingsHelper.setIntSettingsByKey("SORTBYSETTING", 1);
                saveListSettings();
            }
            if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "RESULT_CANCELED");
            }
        }
    }

    /**
     * Sends DataInitService the custom topics, already without the add tile, and the settings
     * returned by saveTrip, plus the source trip id only when copying.
     */
    private void startInitOfNewList(ListSettingsItem savedItem) {
        Intent serviceIntent = new Intent(this, DataInitService.class);
        serviceIntent.putExtra("CUSTOMTOPICSLIST", customTopicsList);
        serviceIntent.putExtra("LISTSETTINGS", savedItem);
        if (duplicateTripId > 0) {
            serviceIntent.putExtra(DUPLICATETRIPID, duplicateTripId);
        }
        startService(serviceIntent);
        // With newList cleared, the next build of the options menu includes the save action.
        newList = false;

    }

    /**
     * The save action is inflated only for an existing list, so a new list saves through the form
     * button alone; returning true shows the menu in either case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!newList) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
        }
        return true;
    }

    /**
     * Save runs the same checks as the form button, and home goes through goBack, so it is ignored
     * while saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_save:
                createList();
                return true;
            case android.R.id.home:
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
