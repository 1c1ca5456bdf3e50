/*
 * Shows one packing-list item passed in by intent and lets the user change its title, emoji,
 * needed amount, category, topic, bag, notes and shopping status, each through its own dialog.
 * onCreate binds the views and reads the item, the list settings and the custom topics from the
 * intent extras, then fillData renders them. fillData must run first because it creates the
 * settings helper that the topic, bag and label-update code use. Every change goes through
 * saveIngredient, which writes to the database and sets the edited flag. Title and emoji changes
 * also restart the screen with the same extras. On back or up, an edited item is handed back to
 * TabsActivity with the backstack cleared, and user actions are sent as analytics events.
 */
package com.fenletix.packking.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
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
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IngredientDetailActivity extends AppCompatActivity {

    /**
     * Used both as the log tag and as the analytics event category for custom-bag actions.
     */
    private String TAG = "IngredientDetailA";

    private Context mContext;
    private ActionBar mAb;
    private ListSettingsHelper settingsHelper;
    private IngredientSQLiteHelper sqLiteHelper;
    private IngredientItem ingredient;
    private ListSettingsItem listSettings;
    /**
     * Parallel to the topic spinner: index i holds the id of the title at spinner position i. It
     * is rebuilt each time the topic dialog opens.
     */
    String[] topicsIdArray;
    /**
     * Parallel to the category spinner entries, loaded from resources; the OK handler maps the
     * selected position to an id through it.
     */
    String[] categoriesIdArray;
    String productSearchTerm;
    /**
     * Kept as a field because the plus and minus listeners in the amount dialog change it, and
     * anonymous classes can only capture effectively final locals.
     */
    int amountNeeded;
    /**
     * Intent extra key that carries the edited flag into a restarted copy of this screen, so a
     * change saved before the restart still counts on the way back.
     */
    private static String INGREDIENTEDITED = "ingredientEdited";
    /**
     * Set by saveIngredient; goToTabsActivity reads it to decide whether to return results to
     * TabsActivity.
     */
    boolean edited;

    private Tracker mTracker;


    @BindView(R.id.tvShownNeededAmount) TextView tvNeededAmount;
    @BindView(R.id.tvShownBag) TextView tvBag;
    @BindView(R.id.tvShownCategory) TextView tvCategory;
    @BindView(R.id.tvShownTopic) TextView tvTopic;
    @BindView(R.id.tvShownNotes) TextView tvNotes;
    @BindView(R.id.tvShownEmoji) TextView tvEmoji;
    @BindView(R.id.cbShopping) CheckBox cbShopping;
    @BindView(R.id.toolbar) Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        // Binding must follow setContentView, and initToolbar needs the bound toolbar.
        // getIngredient must run before fillData, which reads the fields it fills.
        setContentView(R.layout.activity_ingredient_detail);
        ButterKnife.bind(this); //für relevante Daten /Felder sind unter @bindview deklariert.
        initToolbar();
        getIngredient();
        fillData();

        // The tracker is assigned only after fillData, so any code reached from fillData during
        // onCreate sees mTracker as null.
        mTracker = ((AnalyticsHelper) getApplication()).getDefaultTracker();
        Log.i(TAG, "Setting screen: " + ingredient.getmTitle());
        // The screen name joins the category id and the title after a fixed prefix, so screen
        // views are grouped per item.
        mTracker.setScreenName("IngredientDetail~" + ingredient.getmCategory() + "," + ingredient.getmTitle());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Menüauswahl ermöglichen. je nachdem was ausgewählt wurde, wird eine dementsprechende Aktion durchgeführt.
        switch(item.getItemId()) {
            case android.R.id.home:
                //Zurück in den Hauptbildschirm.
                goToTabsActivity();
                return true;
            case R.id.action_editName:
                //Dialogfenster für Namensbearbeitung öffnen
                editName();
                return true;
            // Opens the feedback dialog, whose report leaves the app only as an analytics event.
            case R.id.action_report:
                reportItem();
                return true;
            default:
                //standard behaviour
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a dialog where the user can flag the title as unclear or suggest a better word;
     * nothing is stored locally.
     */
    private void reportItem(){
        final Builder builder = new Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.report_dialog, null);
        builder.setTitle(ingredient.getmTitle() + ":\n" + getString(R.string.report_anything_wrong));
        builder.setView(dialogView);

        final CheckBox checkBetterWord = dialogView.findViewById(R.id.check_betterword);
        final EditText betterWord = dialogView.findViewById(R.id.dialog_edit_text);
        betterWord.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the checkbox in step with the field: typing checks it and clearing the
                // text unchecks it, so the box shows whether a suggestion exists.
                checkBetterWord.setChecked(betterWord.getText().length() > 0);
            }
        });
        builder.setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CheckBox checkBox = dialogView.findViewById(R.id.check_dontunderstand);
                boolean dontUnderstand = checkBox.isChecked();
                String defaultTitle = ingredient.getmTitle();
                String betterWordString = betterWord.getText().toString();
                // Skips sending when there is nothing to report: the box is unchecked and the
                // suggestion is empty or equal to the current title. With the box checked, even an
                // empty suggestion is sent.
                if (!dontUnderstand && (betterWordString.equals("") || betterWordString.equals(defaultTitle))){
                    return;
                }
                // Label example: title Towel, suggestion Bath towel and box unchecked give "Towel
                // : Bath towel; false".
                String description = defaultTitle + " : " + betterWordString + "; " + dontUnderstand;
                // The action joins the device language code and the item id with a tilde, e.g.
                // "en~" followed by the id.
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Reported").setAction(Locale.getDefault().getLanguage() + "~" + ingredient.getmIngredientID()).setLabel(description).build());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel :(
            }
        });

        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to open with the dialog so the suggestion can be typed
        // straight away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Leaves this screen. Only when something was saved does it start TabsActivity with the
     * changed item, the list settings and the custom topics; otherwise it just finishes and the
     * previous screen shows again.
     */
    private void goToTabsActivity(){

        if (edited) {//dafür sorgen, dass vom EditActivity (IngredientDetailActivity) zurück zum VorherActivity, dem Hauptactivity(TabActivity)gelangt wird, ohne dass der Backstack zerfes
            Intent i = new Intent(IngredientDetailActivity.this, TabsActivity.class); // zurück zu tabsactivity
            // CLEAR_TOP finishes the activities above an existing TabsActivity in the task,
            // including restarted copies of this screen, so back does not return to them.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // backstack wird gelöscht
            i.putExtra("LISTSETTINGS", listSettings);
            i.putExtra("CUSTOMTOPICSLIST", customTopicsList);
            // TabsActivity receives the changed item under this key.
            i.putExtra("LASTEDITEDINGREDIENT",  ingredient);
            startActivity(i);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("IngredientDetail").setAction("IngredientEdited").setLabel(ingredient.toString()).build());

            String message = getString(R.string.toast_changes_saved);
            Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
            toast.show();
        }
        // Runs in both cases, so back and up never leave this screen on the stack.
        finish();
    }




    @Override
    public void onBackPressed() {
        //zurück zur Mainactivity ermöglichen
        goToTabsActivity();
    }

    private void initToolbar(){
        //toolbar einblenden
        setSupportActionBar(toolbar);
        mAb = getSupportActionBar();
        mAb.setDisplayHomeAsUpEnabled(true);//ermöglicht, dass die app icon gedrückt werden kann---drückbar gemacht wird
    }
    /**
     * Renders every field of the item and creates settingsHelper, which updateBagTv, onClickTopic
     * and initAndUpdateBag rely on; those paths therefore need an item to have been passed in.
     */
    private void fillData(){
        //die relevanten Daten ausfüllen
        if(ingredient != null) {//ohne intent kein Ingredient Editable...
            //Titel und Emoji in der Toolbar anzeigen
            String emoji = ingredient.getmEmoji();
            if(emoji != null && !emoji.isEmpty()) {//es müssen zuerst auf Nullität geprüft werden, da das Herauslesen von emoji sonst NULL PointerException hervorruft
                // The toolbar shows the title followed by a space and the emoji.
                mAb.setTitle(ingredient.getmTitle() + " " + emoji);
            }else{
                mAb.setTitle(ingredient.getmTitle());
            }
            //benötigte Menge bestimmen
            tvNeededAmount.setText(ingredient.getmAmountNeededForTrip() + "");
            //relevante Settings dem eigenen Listeneinstellungs-Objekt zuordnen
            settingsHelper = new ListSettingsHelper(mContext,listSettings);

            // For categories only the first lookup slot is filled; the topic slot and the custom
            // list are null here.
            tvCategory.setText(settingsHelper.getTitleForId(ingredient.getmCategory(),null,null));
            // The topic title is tried through the generic lookup with the custom topics first;
            // only when that yields null does the topic-specific lookup run.
            String topicTitle = settingsHelper.getTitleForId(null,ingredient.getmMatchingTopic(), customTopicsList);
            if(topicTitle == null){
                topicTitle = settingsHelper.getTopicTitleForId(ingredient.getmMatchingTopic(), customTopicsList);
            }
            tvTopic.setText(topicTitle);
            updateBagTv(ingredient.getmTransportBag());
            initBuyStatus();
            // Notes and emoji are only written when a value exists, so the layout's default text
            // stays for empty ones.
            if(ingredient.getmNote() != null && !ingredient.getmNote().isEmpty()) {
                tvNotes.setText(ingredient.getmNote());
            }
            if(emoji != null && !emoji.isEmpty()) {
                tvEmoji.setText(emoji);
            }else{
                // Without a stored emoji, older items may still carry one at the end of the title;
                // parseEmojiIfNecessary moves it out.
                parseEmojiIfNecessary();
            }

        }


    }

    private void updateBagTv(String bagId){
        System.out.println("updateBagTv: " + bagId);
        // The same bag id goes into both lookup slots, along with the custom topics, for the
        // helper to resolve the shown bag title.
        tvBag.setText(settingsHelper.getTitleForId(bagId,bagId,customTopicsList));
    }

    /**
     * Reads all state from the launching intent. A missing extra leaves its field null and edited
     * defaults to false; fillData skips rendering when the item is missing.
     */
    private void getIngredient(){
        //mittels intent ingredient übernehmen
        Intent i = getIntent();
        ingredient = i.getParcelableExtra("INGREDIENT");
        listSettings = i.getParcelableExtra("LISTSETTINGS");
        customTopicsList = getIntent().getParcelableArrayListExtra("CUSTOMTOPICSLIST");
        edited = i.getBooleanExtra(INGREDIENTEDITED, false);
    }
    /**
     * Does nothing when the title is unchanged. Otherwise it saves, then finishes and relaunches
     * this activity with the updated item so onCreate rebuilds the toolbar title. The edited flag
     * passed along is already true because saveIngredient just set it.
     */
    private void titleEdited(String newTitle){ //speichern des neuen Titels
        String currentTitle = ingredient.getmTitle();
        if(!currentTitle.equals(newTitle)) {
            ingredient.setmTitle(newTitle);
            saveIngredient(ingredient);
            //Aktivität neu starten---ingredient muss abgeschickt werden, ansonsten gibt es NullpointerException
            finish();
            Intent i = new Intent(mContext, IngredientDetailActivity.class);//die detail activity neu öffnen (wird ja neuinitialisiert)
            i.putExtra("INGREDIENT", ingredient);
            i.putExtra("LISTSETTINGS", listSettings);
            i.putExtra(INGREDIENTEDITED, edited);
            i.putExtra("CUSTOMTOPICSLIST", customTopicsList);
            startActivity(i);
            String description = currentTitle + " : " + newTitle;
            // mTracker can be null here when this is reached from fillData through
            // parseEmojiIfNecessary during onCreate, since the tracker is assigned after fillData.
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("EditedTitle").setAction(Locale.getDefault().getLanguage() + "~" + ingredient.getmIngredientID()).setLabel(description).build());
            }
        }
    }
    /**
     * Stores the new emoji when none is set, when the stored one is empty, or when it differs; an
     * identical non-empty emoji leaves everything as is. Like titleEdited, it saves and restarts
     * the screen so the toolbar shows the new value.
     */
    private void emojiEdited(String newEmoji){
        String currentEmoji = ingredient.getmEmoji();
        if(currentEmoji==null) {//currentemoji auch check auf null
            ingredient.setmEmoji(newEmoji);
            saveIngredient(ingredient);
            //Aktivität neu starten---ingredient muss abgeschickt werden, ansonsten gibt es NullpointerException
            finish();
            Intent i = new Intent(mContext, IngredientDetailActivity.class);//die detail activity neu öffnen (wird ja neuinitialisiert)
            i.putExtra("INGREDIENT", ingredient);
            i.putExtra("LISTSETTINGS", listSettings);
            i.putExtra(INGREDIENTEDITED, edited);
            i.putExtra("CUSTOMTOPICSLIST", customTopicsList);
            startActivity(i);
            // For a first emoji the label starts with the text null, e.g. "null : " followed by
            // the new emoji.
            String description = currentEmoji + " : " + newEmoji;
            mTracker.send(new HitBuilders.EventBuilder().setCategory("EmojiEdited").setAction(Locale.getDefault().getLanguage() + "~" + ingredient.getmIngredientID()).setLabel(description).build());
        }else{
            if(currentEmoji != null) {
                if (currentEmoji.isEmpty() || !currentEmoji.equals(newEmoji)){
                    ingredient.setmEmoji(newEmoji);
                    saveIngredient(ingredient);
                    //Aktivität neu starten---ingredient muss abgeschickt werden, ansonsten gibt es NullpointerException
                    finish();
                    Intent i = new Intent(mContext, IngredientDetailActivity.class);//die detail activity neu öffnen (wird ja neuinitialisiert)
                    i.putExtra("INGREDIENT", ingredient);
                    i.putExtra("LISTSETTINGS", listSettings);
                    i.putExtra(INGREDIENTEDITED, edited);
                    i.putExtra("CUSTOMTOPICSLIST", customTopicsList);
                    startActivity(i);
                    String description = currentEmoji + " : " + newEmoji;
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("EmojiEdited").setAction(Locale.getDefault().getLanguage() + "~" + ingredient.getmIngredientID()).setLabel(description).build());
                }
            }
        }
    }
    /**
     * Bound both to the title view and to the edit-name menu action. Pre-fills the current title
     * with the cursor at its end; OK hands the text to titleEdited, which ignores an unchanged
     * title.
     */
    @OnClick(R.id.tv_title)
    void editName(){
        //Dialogfenster für Namensbearbeitung öffnen
        final Builder builder = new Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        builder.setTitle(R.string.question_title);
        builder.setView(dialogView);
        final EditText titleText = dialogView.findViewById(R.id.dialog_edit_text);
        titleText.setText(ingredient.getmTitle());
        titleText.setSelection(titleText.getText().length());
        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String editedTitle = titleText.getText().toString();
                titleEdited(editedTitle);
                titleText.clearComposingText();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel :(
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * The dialog edits a working copy in amountNeeded, and only OK writes it back; cancel leaves
     * the item untouched. The minus icon is drawn in the secondary color whenever it can no longer
     * lower the value.
     */
    @OnClick(R.id.tv_neededAmount)
    void onClickNeededAmount(){
        Builder builder = new Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        builder.setTitle(R.string.question_needed);
        builder.setView(dialogView);

        final ImageView ivQuMinus = dialogView.findViewById(R.id.ivQuMinus);
        final ImageView ivQuPlus = dialogView.findViewById(R.id.ivQuPlus);
        final TextView tvShownQuantity = dialogView.findViewById(R.id.tvShownQuantity);
        amountNeeded = ingredient.getmAmountNeededForTrip();

        // A stored value of 0 or 1 opens the picker at 1 with minus greyed; a stored 3 starts at 3
        // with minus active.
        if (amountNeeded > 1){
            ivQuMinus.setColorFilter(ContextCompat.getColor(mContext,R.color.textPrimary));
        } else {
            ivQuMinus.setColorFilter(ContextCompat.getColor(mContext,R.color.textSecondary));
            amountNeeded = 1; //default muss 1 sein, ausserdem darf nichts zurückgespeichert werden, wenn amountneeded <= 1
        }

        tvShownQuantity.setText(amountNeeded + "");

        ivQuMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1: from 2 it drops to 1 and greys itself, and further taps do
                // nothing.
                if (amountNeeded > 1){
                    amountNeeded--;
                    tvShownQuantity.setText(amountNeeded + "");

                    if (amountNeeded <= 1){
                        ivQuMinus.setColorFilter(ContextCompat.getColor(mContext,R.color.textSecondary));
                    }

                }
            }
        });

        ivQuPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus has no upper bound and re-activates minus as soon as the value passes 1.
                amountNeeded++;
                tvShownQuantity.setText(amountNeeded + "");

                if (amountNeeded > 1){
                    ivQuMinus.setColorFilter(ContextCompat.getColor(mContext,R.color.textPrimary));
                }
            }
        });

        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (amountNeeded < 1) {
                    amountNeeded = 0;
                }

                // 1. Amount im Ingredient geändert
                ingredient.setmAmountNeededForTrip(amountNeeded);
                // Setting an explicit trip amount clears the per-day amount, so the item keeps
                // only the fixed count.
                ingredient.setmAmountNeededPerDay(0.0);

                // 2. Textview übernimmt neuen Amount
                tvNeededAmount.setText(amountNeeded + "");

                // 3. Insert in die Datenbank
                saveIngredient(ingredient);

            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel :(
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Category choices come from two fixed resource arrays whose titles and ids must line up index
     * by index.
     */
    @OnClick(R.id.tvShownCategory)
    void onClickCategory(){
        Builder builder = new Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.spinner_dialog, null);
        builder.setTitle(R.string.question_category);
        builder.setView(dialogView);
        final Spinner spinner = dialogView.findViewById(R.id.dialog_spinner);
        //holt Daten aus Resourcen und packt sie in Adapter
        String[] categories = getResources().getStringArray(R.array.categories_default_strings);
        categoriesIdArray = getResources().getStringArray(R.array.categories_default_ids);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,categories);
        //stellt sicher, dass das adapterobjekt das resultat der automatischen konvertierung ersetzt
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        String categoryID;
        // Without an item, the preselected id is taken from a categoryId intent extra instead.
        if (ingredient != null){
            categoryID = ingredient.getmCategory();
        } else {
            Intent i = getIntent();
            categoryID = i.getStringExtra("categoryId");
        }

        // Falls back to the first entry when the id is not in the list.
        int selection = 0;
        for(int i = 0; i < categoriesIdArray.length; i++){
            if(categoriesIdArray[i].equals(categoryID)){
                selection = i;
                break;
            }
        }

        spinner.setSelection(selection,true);

        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String selectedCatString = (String) spinner.getSelectedItem();
                // The position is mapped through categoriesIdArray, so the item stores the id
                // while the view shows the title.
                String selectedCatId = categoriesIdArray[spinner.getSelectedItemPosition()];
               ingredient.setmCategory(selectedCatId);
               tvCategory.setText(selectedCatString);
               saveIngredient(ingredient);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel :(
            }
        });

        builder.create().show();
    }


    /**
     * Unlike categories, topic choices are built at runtime from the selected topics plus the
     * custom ones, so both arrays are refilled each time the dialog opens.
     */
    @OnClick(R.id.tvShownTopic)
    void onClickTopic(){
        Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.spinner_dialog, null);
        builder.setTitle(R.string.question_topic);
        builder.setView(dialogView);
        final Spinner spinner = dialogView.findViewById(R.id.dialog_spinner);

        //holt einstellungen (custom + normale) und packt sie in Adapter

        ArrayList<TopicItem> topicsList = settingsHelper.getAllSelectedTopics(customTopicsList);
        // Titles and ids are filled in the same order, so one spinner position indexes both
        // arrays.
        String[] topics = new String[topicsList.size()];
        topicsIdArray = new String[topicsList.size()];

        for(int i = 0; i < topicsList.size(); i++){
            topics[i] = topicsList.get(i).getmTitle();
            topicsIdArray[i] = topicsList.get(i).getmItemId();
        }
        String topicID;
        if (ingredient != null){
            topicID = ingredient.getmMatchingTopic();
        } else {
            Intent i = getIntent();
            topicID = i.getStringExtra("topicId");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, topics);
        //stellt sicher, dass das adapterobjekt das resultat der automatischen konvertierung ersetzt
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        // As for categories, an id that is not found preselects the first entry.
        int selection = 0;
        for(int i = 0; i < topicsIdArray.length; i++){
            if(topicsIdArray[i].equals(topicID)){
                selection = i;
                break;
            }
        }

        spinner.setSelection(selection,true);

        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String selectedTopicString = (String) spinner.getSelectedItem();
                String selectedTopicId = topicsIdArray[spinner.getSelectedItemPosition()];
                // Both the topic and the matching topic are set to the same id; fillData reads the
                // matching topic for the label.
                ingredient.setmTopic(selectedTopicId);
                ingredient.setmMatchingTopic(selectedTopicId);
                tvTopic.setText(selectedTopicString);
                saveIngredient(ingredient);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel :(
            }
        });
        builder.create().show();
    }

    /**
     * Grid in the currently open bag dialog; initAndUpdateBag replaces its adapter on each change.
     */
    SelectGridView bagGridView;
    ImageAdapter bagImageAdapter;
    /**
     * Last list shown in the bag grid; addCustomBag removes the plus entry from it, and
     * deleteCustomBagDialog names its first entry as the destination of moved items.
     */
    ArrayList<TopicItem> bagList;
    /**
     * Custom topics passed in by intent. Bag edits add, rename and remove entries here as well as
     * in the database, and the list is passed on when leaving or restarting.
     */
    ArrayList<TopicItem> customTopicsList;
    /**
     * Prefix of ids of user-made bags; only ids containing it can be edited or deleted from the
     * grid.
     */
    public static final String CUSTOMBAG = "CUSTOMBAG";




    /**
     * Opens a grid of bags with the current one marked. The first initAndUpdateBag call gets a
     * placeholder carrying the current id, so it only marks the selection and saves nothing.
     */
    @OnClick(R.id.tvShownBag)
    void onClickBag(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_gridselect, null);
        builder.setTitle(R.string.question_bag);
        builder.setView(dialogView);

        bagGridView = dialogView.findViewById(R.id.gridview);
        String currentBagId = ingredient.getmTransportBag();
        TopicItem currentBag = new TopicItem();
        currentBag.setmItemId(currentBagId);
        initAndUpdateBag(currentBag);

        bagGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final TopicItem customBag = (TopicItem) bagImageAdapter.getItem(position);
                // Index 0 maps to edit and 1 to delete in the switch below.
                final CharSequence[] items = {"Edit", "Delete"};
                AlertDialog.Builder itemsDialogBuilder = new Builder(IngredientDetailActivity.this);
                itemsDialogBuilder.setTitle(customBag.getmTitle());
                itemsDialogBuilder.setItems(items, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item){
                            case 0:
                                addCustomBag(customBag);
                                break;
                            case 1:
                                deleteCustomBagDialog(customBag);
                                break;
                        }
                    }
                });
                //nur eigene Taschen können bearbeitet oder gelöscht werden
                if (customBag.getmItemId().contains(CUSTOMBAG)){
                    itemsDialogBuilder.show();
                } else{
                    // For default bags no menu appears and the long press is reported as not
                    // handled.
                    return false;
                }
                return true;
            }
        });

        bagGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TopicItem selectedItem = (TopicItem) bagImageAdapter.getItem(position);
                // The trailing plus entry is recognised by its id and opens the add dialog instead
                // of being selected.
                if(!selectedItem.getmItemId().equals("addCustomBagButton")){
                    initAndUpdateBag(selectedItem);
                }else{
                    addCustomBag(null);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Rebuilds the whole grid on each call: default bags from the settings, then the custom
     * topics, with the given id marked selected and the plus entry appended last. The label is
     * refreshed from the new id.
     */
    private void initAndUpdateBag(TopicItem selectedItem){

        bagList = settingsHelper.getSettingsForCategory("bag");
        bagList.addAll(customTopicsList);
        final String newBagId = selectedItem.getmItemId();
        bagList = getSelectedCustomTopicList(bagList, selectedItem.getmItemId());
        // Appended after the selection marking, so the plus entry stays last.
        bagList.add(TopicItem.plusButton);
        bagImageAdapter = new ImageAdapter(mContext, "bag", bagList);
        bagGridView.setAdapter(bagImageAdapter);
        String currentBagId = ingredient.getmTransportBag();
        System.out.println("ingredient: " + ingredient.toString());
        System.out.println("boolean problem: " + currentBagId + " : " + "equals" + " : " + newBagId);
        updateBagTv(newBagId);
        // Re-selecting the current bag leaves the item and the edited flag untouched; only a real
        // change is saved.
        if(!currentBagId.equals(newBagId)) {
            ingredient.setmTransportBag(newBagId);
            saveIngredient(ingredient);
        }
    }

    /**
     * One dialog serves both cases: null creates a new bag, otherwise the given bag is renamed.
     * Input is capped at 20 characters, and names of two characters or fewer are ignored without
     * feedback.
     */
    private void addCustomBag(final TopicItem editedItem){
        final AlertDialog.Builder builder = new Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_text_dialog, null);
        builder.setTitle("Give your custom bag a name");
        builder.setView(dialogView);
        final EditText customBagTitle = dialogView.findViewById(R.id.dialog_edit_text);
        if(editedItem != null){
            customBagTitle.setText(editedItem.getmTitle());
            customBagTitle.setSelection(customBagTitle.getText().length());
        }
        customBagTitle.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        builder.setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                TopicItem customBag;
                customBagTitle.clearComposingText();
                String customEntryText = customBagTitle.getText().toString();
                // The database helper is created lazily here and in saveIngredient; both share the
                // same field.
                if (sqLiteHelper == null) {
                    sqLiteHelper = new IngredientSQLiteHelper(mContext);
                }
                if (customEntryText.length() > 2) {
                    String action;
                    if (editedItem == null) {
                        // Id example: "Blue bag, 2" becomes "BLUE BAG, 2", loses comma and spaces
                        // to "BLUEBAG2", keeps only letters as "BLUEBAG", then gets a random
                        // suffix from 0 to 999, e.g. "CUSTOMBAG_BLUEBAG_417". The suffix makes
                        // equal names likely to get distinct ids.
                        String customBagId = CUSTOMBAG + "_" +  customEntryText.toUpperCase().replaceAll(",","").replaceAll(";","").replaceAll(" ","").replaceAll("[^a-zA-ZöÖäÄüÜß]","") + "_" + new Random().nextInt(1000);

                        customBag = new TopicItem(customBagId, customEntryText,R.drawable.ic_suitcase,true,"bag" );
                        bagList.remove(TopicItem.plusButton);
                        // The database row id returned by saveTopic is kept on the item, separate
                        // from the text id.
                        int customBagDbId = (int) sqLiteHelper.saveTopic(customBag);
                        customBag.setmId(customBagDbId);
                        customTopicsList.add(customBag);
                        action = "CustomBagAdded";
                    } else {
                        // Renaming changes the object held in customTopicsList in place and writes
                        // it again with saveTopic.
                        int index = customTopicsList.indexOf(editedItem);
                        editedItem.setmTitle(customEntryText);
                        customTopicsList.set(index, editedItem);
                        sqLiteHelper.saveTopic(editedItem);
                        customBag = editedItem;
                        action = "CustomBagEdited";
                    }
                    // Selects the new or renamed bag, which redraws the grid with the plus entry
                    // again and saves the item if its bag changed.
                    initAndUpdateBag(customBag);
                    mTracker.send(new HitBuilders.EventBuilder().setCategory(TAG).setAction(action).setLabel(customBag.toString()).build());
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //close dialog- no action performed :(
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Asks before deleting a user bag; the message names the first entry of bagList as the place
     * its items move to.
     */
    private void deleteCustomBagDialog(final TopicItem customBag){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.question_sure).setMessage(("Your bag [TOPICNAME] will be deleted. All associated items will be moved to " + bagList.get(0).getmTitle() + ".").replace("[TOPICNAME]", customBag.getmTitle()) + " " + getString(R.string.message_no_undo_action));
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                IngredientSQLiteHelper myDb = new IngredientSQLiteHelper(mContext);
                myDb.deleteTopic(customBag);
                customTopicsList.remove(customBag); //entferne gleich vom Objekt, damit auch wirklich das nimmer vorhanden ist
                String currentBagId = ingredient.getmTransportBag();
                String newBagId;
                // Only an item that sat in the deleted bag is moved, to the fixed id MAIN;
                // otherwise its bag stays and the grid is just redrawn without the deleted entry.
                if(currentBagId.equals(customBag.getmItemId())){
                    newBagId = "MAIN" ;
                }else{
                    newBagId = currentBagId;
                }
                TopicItem newBag = new TopicItem();
                newBag.setmItemId(newBagId);
                initAndUpdateBag(newBag);

                mTracker.send(new HitBuilders.EventBuilder().setCategory(TAG).setAction("CustomBagDeleted").setLabel(customBag.toString()).build());
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // if canceled:
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling is logged as well, with the list settings as the label.
                mTracker.send(new HitBuilders.EventBuilder().setCategory(TAG).setAction("DeleteCustomBagUndo").setLabel(listSettings.toString()).build());
            }
        });
        builder.create().show();
    }

    /**
     * Opens the notes editor pre-filled with the current note; an empty note is saved too and
     * clears the shown text.
     */
    @OnClick(R.id.tvShownNotes)
    void onClickNotes(){
        Builder builder = new Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        builder.setTitle(R.string.question_notes);
        builder.setView(dialogView);

        final EditText notesText = dialogView.findViewById(R.id.dialog_edit_text);
        notesText.setText(ingredient.getmNote());
        notesText.setSelection(notesText.getText().length());

        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String note = notesText.getText().toString();
                ingredient.setmNote(note);
                tvNotes.setText(note);
                saveIngredient(ingredient);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel :(
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Opens an editor for the emoji with the current value and the cursor at its end.
     */
    @OnClick(R.id.tvShownEmoji)
    void onClickEmoji(){
        Builder builder = new Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.edit_text_dialog, null);
        builder.setTitle("Emoji");
        builder.setView(dialogView);

        final EditText emojiText = dialogView.findViewById(R.id.dialog_edit_text);
        emojiText.setText(ingredient.getmEmoji());
        emojiText.setSelection(emojiText.getText().length());

        builder.setPositiveButton(R.string.mdtp_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String emoji = emojiText.getText().toString();
                // Accepts at most 8 chars counted as UTF-16 units, so each code point built from a
                // surrogate pair uses two; an unchanged value does nothing.
                if(emoji.length()<=8 && !emoji.equals(ingredient.getmEmoji())) {
                    emojiEdited(emoji);
                    saveIngredient(ingredient);
                }

            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel :(
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Status is stored as 1 for bought and 0 otherwise. The checked state is set before the
     * listener is attached, so showing the stored status does not trigger a save.
     */
    private void initBuyStatus(){
        //checkbox icon
        boolean buyStatus = (ingredient.getmBuyStatus() == 1);
        cbShopping.setChecked(buyStatus);
        cbShopping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int buyStatus = isChecked ? 1 : 0;
                ingredient.setmBuyStatus(buyStatus);
                saveIngredient(ingredient);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Returning true makes the inflated menu visible.
            getMenuInflater().inflate(R.menu.menu_ingredient_detail, menu);
        return true;

    }
    /**
     * Every edit goes through here, so the edited flag is raised on any save; the database helper
     * is created lazily on first use.
     */
    private void saveIngredient(IngredientItem ingredient){
        edited = true;//änderungen wurden gemacht!
        if (sqLiteHelper == null) {
            sqLiteHelper = new IngredientSQLiteHelper(mContext);
        }
        sqLiteHelper.saveIngredient(ingredient);
    }

    /**
     * Runs only for items whose database version is below 24. It takes the last space-separated
     * word of the title and collects the characters in it that match the pattern.
     */
    private void parseEmojiIfNecessary() {//parse old emoji from title
        if (ingredient.getmDatabaseVersion() < 24) {
            String fullTitle = ingredient.getmTitle();
            String[] split = fullTitle.split(" ");
            // A single-word title is left alone.
            if (split.length > 1) {
                String potentialEmoji = split[split.length - 1];
                System.out.println("potentialEmoji: " + potentialEmoji);
                Pattern emoji = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                Matcher emojiMatcher = emoji.matcher(potentialEmoji);
                String emojiString = "";
                while (emojiMatcher.find()) {
                    emojiString += emojiMatcher.group();
                }
                if (emojiString != "") {
                    // Removes the found characters with their leading space; e.g. title "Hat E"
                    // with E matching gives "Hat". The cut is kept only if the title no longer
                    // contains them; then the emoji is stored, the version set to 25 so the check
                    // above skips it next time, and titleEdited saves and restarts the screen.
                    String pureTitle = fullTitle.replace(" " + emojiString, "");
                    if (!pureTitle.contains(emojiString)) {
                        ingredient.setmEmoji(emojiString);
                        ingredient.setmDatabaseVersion(25);
                        titleEdited(pureTitle);
                    }
                }
            }
        }
    }
    /**
     * Marks in place every item whose id equals itemId as selected and all others as not, so
     * duplicates of the id are all selected; returns the same list object.
     */
    private static ArrayList<TopicItem> getSelectedCustomTopicList(ArrayList<TopicItem> allItems, String itemId){
        for (int i = 0; i < allItems.size();i++){
            boolean selectedstatus = (allItems.get(i).getmItemId().equals(itemId) ? true : false);
            allItems.get(i).setmSelectedStatus(selectedstatus);
        }
        return allItems;
    }



}
