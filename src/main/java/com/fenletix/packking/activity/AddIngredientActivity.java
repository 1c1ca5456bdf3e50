/*
 * Shows a form for a new ingredient with a title, a quantity stepper and spinners for category,
 * topic and bag, then on save writes the ingredient to SQLite and reopens the tabs screen with it.
 * onCreate reads the launch intent before building the spinners, because each spinner looks up its
 * preselected id in fields that getListSettings fills. Each spinner has a parallel id array whose
 * indices match the adapter positions, and saveState uses it to turn selected positions back into
 * ids. The quantity lives in amountNeeded and the minus button never takes it below 1. A screen
 * view is sent on create, and an event labelled with the saved ingredient is sent after saving.
 */
package com.fenletix.packking.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.fenletix.packking.R;
import com.fenletix.packking.database.IngredientSQLiteHelper;
import com.fenletix.packking.helper.AnalyticsHelper;
import com.fenletix.packking.helper.ListSettingsHelper;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * AddIngredientActivity presents the user with a quickadd prompt, where title, quantity, category, matching topic and transport bag can be set 
 */
public class AddIngredientActivity extends AppCompatActivity {
	
	   Context context;

	   /**
	    * Serves as the log tag, the prefix of the analytics screen name and the category of the
	    * save event.
	    */
	   private String TAG = "AddIngredient";
	   Tracker mTracker;
	   /**
	    * Starts as "ADD" to build the screen name, then onCreate replaces it with
	    * "IngredientAdded", which becomes the action of the save event.
	    */
	   private String mTrackerAction = "ADD";
	   
	   private ListSettingsItem listSettings;
	   ArrayList<TopicItem> customTopicsList;
	   private IngredientItem ingredient;
	   /**
	    * Current quantity shown in tvShownQuantity; it changes only through initQuantityPlusMinus.
	    */
	   int amountNeeded;
	   /**
	    * The selected ids only choose each spinner's starting position; each id array holds ids in
	    * the same order as that spinner's entries.
	    */
	   String selectedCategoryId;
	   String[] categoriesIdArray;
	   String selectedTopicId;
	   String[] topicsIdArray;
	   String selectedBagId;
	   String[] bagsIdArray;
	   
	   @BindView(R.id.toolbar) Toolbar toolbar;
	   @BindView(R.id.etPromptTitle) EditText promptTitle;
	   @BindView(R.id.spinnerCategory) Spinner promptCategory;
	   @BindView(R.id.spinnerTopic) Spinner promptTopic;
	   @BindView(R.id.spinnerBag) Spinner promptBag;
	   @BindView(R.id.tvShownQuantity) TextView tvShownQuantity;
	   @BindView(R.id.ivQuMinus) ImageView ivQuMinus;
	   @BindView(R.id.ivQuPlus) ImageView ivQuPlus;

	   /**
	    * Extra key under which the newly saved ingredient is handed to TabsActivity.
	    */
	   public static final String LASTEDITEDINGREDIENT = "LASTEDITEDINGREDIENT";
	
	   
	   
	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   setContentView(R.layout.activity_add_ingredient);
		   ButterKnife.bind(this);

		   context = getApplicationContext();
		   initToolbar();
		   // Must run before the spinner setup, which reads listSettings, customTopicsList and the
		   // selected ids set here.
		   getListSettings();
		   initCategorySpinner();
		   initTopicSpinner();
		   initBagSpinner();
		   // Starting at 1 shows the minus icon in the secondary colour.
		   initQuantityPlusMinus(1);

		   // Obtain the shared Tracker instance.
		   AnalyticsHelper application = (AnalyticsHelper) getApplication();
		   mTracker = application.getDefaultTracker();
		   
		   // Track screen views for add screen
		   mTrackerAction = "ADD";
		   Log.i(TAG, "Setting screen: " + mTrackerAction);
		   mTracker.setScreenName(TAG + "~" + mTrackerAction); 
		   mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		   // Changed only after the screen view is sent, so the screen name keeps "ADD" while the
		   // later event uses this action.
		   mTrackerAction = "IngredientAdded";
	   }
	   
	  private void initCategorySpinner() {
	        // Titles and ids come from two resource arrays that must match in length and order,
	        // because spinner position i maps to categoriesIdArray[i].
	        String[] categoriesStringArray = getResources().getStringArray(R.array.categories_default_strings);
	        int defaultPosition = 0;

	        //fill the array for easier access to indices
	        categoriesIdArray = getResources().getStringArray(R.array.categories_default_ids);
	        
	        ArrayAdapter<String> promptCategoryAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, categoriesStringArray);
	        promptCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
	        promptCategory.setAdapter(promptCategoryAdapter);

	        // If selectedCategoryId is null or not in the array, equals never matches and the
	        // spinner falls back to position 0.
	        for (int i = 0; i < categoriesIdArray.length; i++) {
	            if (categoriesIdArray[i].equals(selectedCategoryId)) {
	                defaultPosition = i;
	                break;
	            }
	        }

		   promptCategory.setSelection(defaultPosition, true);
	   }

	   private void initTopicSpinner() {
		   int defaultPosition = 0;
		   
		   //call helper method to build the matching topics
		   ListSettingsHelper listSettingsHelper = new ListSettingsHelper(context, listSettings);
		   // The returned topics fill two parallel arrays, titles for display and ids for
		   // saveState.
		   ArrayList<TopicItem> topicsList = listSettingsHelper.getAllSelectedTopics(customTopicsList);
		   
		   //fill the topic array for using the ids and another one with the titles
		   String[] matchingTopicStringArray = new String[topicsList.size()];
		   topicsIdArray = new String[topicsList.size()];
		   for (int i = 0; i < topicsList.size();		   i++) {
			   matchingTopicStringArray[i] = topicsList.get(i).getmTitle();
			   topicsIdArray[i] = topicsList.get(i).getmItemId();
		   }
		   
		   //build the adapter with the titles
		   ArrayAdapter<String> promptTopicAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, matchingTopicStringArray);
		   promptTopicAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		   
		   promptTopic.setAdapter(promptTopicAdapter);

		   // As with categories, a missing or unknown topic id leaves the first topic selected.
		   for (int i = 0; i < topicsIdArray.length; i++) {
	            if (topicsIdArray[i].equals(selectedTopicId)) {
	                defaultPosition = i;
	                break;
	            }
	        }

		   promptTopic.setSelection(defaultPosition, true);
	   }

	   private void initBagSpinner() {
		   int defaultPosition = 0;
		   
		   //get the bags from the list settings and the custom topics and save their titles in an array
		   ListSettingsHelper helper = new ListSettingsHelper(context, listSettings);
		   // Bags from the list settings are combined with the custom topics, then filtered by
		   // type "bag", so only the custom topics of that type remain.
		   ArrayList<TopicItem> bagsList = helper.getSettingsForCategory("bag");
		   // The custom topics extra may be absent, in which case only the settings bags are
		   // offered.
		   if (customTopicsList != null)
			   bagsList.addAll(customTopicsList);
		   
		   bagsList = TopicItem.filterTopicItemsByType(bagsList, "bag");
		   
		   //create the arrays and fill them
		   String[] bagStringArray = new String[bagsList.size()];
		   bagsIdArray = new String[bagsList.size()];
		   for (int i = 0; i < bagsList.size();		   i++) {
			   bagStringArray[i] = bagsList.get(i).getmTitle();
			   bagsIdArray[i] = bagsList.get(i).getmItemId();
		   }
		   
		   //build the adapter with the titles
		   ArrayAdapter<String> promptBagAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, bagStringArray);
		   promptBagAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		   
		   promptBag.setAdapter(promptBagAdapter);

		   //find the pre-set bagid in the array
		   for (int i = 0; i < bagsIdArray.length; i++) {
	            // No match, for example when no bag id was passed and there is no previous
	            // ingredient, keeps the first bag selected.
	            if (bagsIdArray[i].equals(selectedBagId)) {
	                defaultPosition = i;
	                break;
	            }
	        }

		   promptBag.setSelection(defaultPosition, true);
	   }
	   
	   /**
	    * Stores the quantity, shows it and tints the minus icon primary when it can still decrease
	    * and secondary at 1. For example, pressing minus at 2 shows 1 and greys the icon; pressing
	    * it again does nothing.
	    */
	   private void initQuantityPlusMinus(int quantity) {
	        amountNeeded = quantity;
	        tvShownQuantity.setText(amountNeeded + "");
	        if (amountNeeded > 1) {
	            ivQuMinus.setColorFilter(ContextCompat.getColor(context, R.color.textPrimary));
	        } else {
	            ivQuMinus.setColorFilter(ContextCompat.getColor(context, R.color.textSecondary));
	        }
	    }

	    @OnClick(R.id.ivQuMinus)
	    void onClickMinus() {
	        if (amountNeeded > 1) {
	        	initQuantityPlusMinus(amountNeeded - 1);
	        }
	    }

	    @OnClick(R.id.ivQuPlus)
	    void onClickPlus() {
	    	initQuantityPlusMinus(amountNeeded + 1);
	    }
	 
	   /**
	    * The up button shows a close icon, and onOptionsItemSelected handles it by finishing
	    * without saving.
	    */
	   private void initToolbar(){
		   setSupportActionBar(toolbar);
		   getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		   getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);

	   }
	   
	   /**
	    * With an empty title it only shows a toast and the form stays open; otherwise it saves,
	    * returns RESULT_OK and starts TabsActivity with the settings, the custom topics and the
	    * saved ingredient.
	    */
	   void addIngredient(){
		   if (TextUtils.isEmpty(promptTitle.getText().toString())) {
	            Toast.makeText(this, R.string.toast_missing_name, Toast.LENGTH_LONG).show();
	        } else {
	        	// Must run first because it sets the ingredient field that is put in the extra and
	        	// used as the event label.
	        	saveState();
	        	setResult(RESULT_OK);
	     	    finish();
	     		Intent openListIntent = new Intent(this, TabsActivity.class);
	     		// Activities above an existing TabsActivity in the task are cleared, so the add
	     		// screen does not stay behind the list.
	     		openListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	    		openListIntent.putExtra("LISTSETTINGS", listSettings);
	    		openListIntent.putExtra("CUSTOMTOPICSLIST", customTopicsList);	    		
	    		openListIntent.putExtra(LASTEDITEDINGREDIENT, ingredient);
	    		startActivity(openListIntent);

	     		// Obtain the shared Tracker instance.
	     	   	AnalyticsHelper application = (AnalyticsHelper) getApplication();
	     	   	mTracker = application.getDefaultTracker();

	     	   	mTracker.send(new HitBuilders.EventBuilder()
	     	   			.setCategory(TAG)
	     	                .setAction(mTrackerAction)
	     	                .setLabel(ingredient.toString())
	     	                .build());
	        }  

	   }
	   
	   /**
	    * Builds the ingredient from the title, the quantity and the ids at the three spinners'
	    * selected positions, tied to the list through listSettings.getmPermanentId, stores it with
	    * IngredientSQLiteHelper and keeps it in the ingredient field.
	    */
	   private void saveState() {
		   String title = promptTitle.getText().toString();
		   int quantity = amountNeeded;
		   int posTopics = promptTopic.getSelectedItemPosition();
		   String topicId = topicsIdArray[posTopics];
		   int posCategories = promptCategory.getSelectedItemPosition();
		   String categoryId = categoriesIdArray[posCategories];
		   int posBags = promptBag.getSelectedItemPosition();
		   String bagId = bagsIdArray[posBags];

		   IngredientItem newIngredient = new IngredientItem(title, quantity, categoryId, topicId, bagId, listSettings.getmPermanentId());
		   newIngredient.setmMatchingTopic(topicId);
		   
		   //save ingredient
		   IngredientSQLiteHelper iSQLite = new IngredientSQLiteHelper(context);
		   // The long returned by saveIngredient is narrowed to int and set as the ingredient's
		   // id, so the ingredient passed on carries it.
		   int newId = (int) iSQLite.saveIngredient(newIngredient);
		   newIngredient.setmId(newId);
		   ingredient = newIngredient;
		   
		   Log.i(TAG, "ingredient:" + ingredient.toString());
	 
	   }

		/**
		 * Reads the list settings, custom topics and preselected ids from the intent. Ids passed
		 * explicitly win, and a passed ingredient fills only those still null. For example, with
		 * topicId "x" and no categoryId, the category comes from that ingredient and the topic
		 * stays "x".
		 */
		private void getListSettings(){
			//init extras from the calling activity
			Intent intent = this.getIntent();
		    listSettings = intent.getParcelableExtra("LISTSETTINGS");
		    selectedCategoryId = intent.getStringExtra("categoryId");
		    selectedTopicId = intent.getStringExtra("topicId");
		    customTopicsList = intent.getParcelableArrayListExtra("CUSTOMTOPICSLIST");
		    selectedBagId = intent.getStringExtra("bagId");
		    IngredientItem prevIngredient = intent.getParcelableExtra("INGREDIENT");
		    
		    if (prevIngredient != null){
		    	//if no values are sent get the default values from the existing ingredient
			    if (selectedCategoryId == null)
			    	selectedCategoryId = prevIngredient.getmCategory();
			    if (selectedTopicId == null)
			    	selectedTopicId = prevIngredient.getmMatchingTopic();
			    if (selectedBagId == null)
			    	selectedBagId = prevIngredient.getmTransportBag();
		    }
		   
		}
	   
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	       // Inflate the menu; this adds items to the action bar if it is present.
	       getMenuInflater().inflate(R.menu.menu_add, menu);
	       return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	       // Handle item selection
	       switch (item.getItemId()) {
	          // Closing discards the form without saving.
	          case android.R.id.home:
	             finish();
	             return true;
	          case R.id.action_save:
	             // Saving may leave the activity open if the title is empty.
	             addIngredient();
	             return true;
	          default:
	             return super.onOptionsItemSelected(item);
	       }
	    }
	 	


}
