/*
 * Renders a packing list as one HTML string: a title, an optional date line, and a six-column
 * table that groups items by category. writeToHtml builds the head and styles, generateTable adds
 * the header and footer, and generateHTMLRows walks categories from most to fewest items. For each
 * category it writes a bold title row, then places items two per row. Category titles come from
 * ListSettingsHelper.getTitleForId, using the custom topics given to the constructor.
 */
package com.fenletix.packking.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.core.util.Pair;

import com.fenletix.packking.R;
import com.fenletix.packking.models.IngredientItem;
import com.fenletix.packking.models.ListSettingsItem;
import com.fenletix.packking.models.TopicItem;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PDFPrintHelper {

    Context mContext;
    /**
     * Items grouped by category id; each key becomes one titled section of the table.
     */
    Multimap<String, IngredientItem> ingredientsMap;
    ListSettingsItem listSettings;
    ArrayList<TopicItem> customTopicsList;

    // Sorts the keys by their number of entries, largest first
    private List<String> sortedKeysListByCount(List<String> basicList){
        List<Pair<String, Integer>> entrySetList = new ArrayList<>();

        for(String key : basicList)
        {
            // keys() holds one entry per mapping, so count gives the number of items under the
            // key.
            Pair<String, Integer> pair = new Pair<String, Integer>(key, ingredientsMap.keys().count(key));
            entrySetList.add(pair);
        }

        Collections.sort(entrySetList, new Comparator<Pair<String, Integer>>() {
            @Override
            public int compare
                    (Pair<String, Integer> pair1, Pair<String, Integer> pair2)
            {
                // Negating the ascending comparison puts larger counts first, and because
                // Collections.sort is stable, equal counts keep keySet order.
                return pair1.second.compareTo(pair2.second)*-1;
            }
        });

        // The passed list is cleared and refilled, so the caller gets the same list object back,
        // reordered.
        basicList.clear();
        for(Pair<String, Integer> me: entrySetList)
        {
            basicList.add(me.first);
        }

        return basicList;
    }

    public PDFPrintHelper(Context context, Multimap<String, IngredientItem> ingredientsMap, ListSettingsItem listSettings, ArrayList<TopicItem> customTopics)
    {
        mContext=context;
        this.ingredientsMap = ingredientsMap;
        this.listSettings = listSettings;
        this.customTopicsList = customTopics;
    }

    public String writeToHtml() {

        File path= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String heading = listSettings.getmTitle();
        String fileName = mContext.getString(R.string.app_name)+"-"+heading+".html";
        new File(path, fileName);
        String title = mContext.getString(R.string.string_packing_list)+": "+heading;

        String titleHeader = "<h1>"+title+"</h1>";
        String subtitle ="";

        int duration = listSettings.getmDuration();
        // The date line appears only for trips longer than one night.
        if (duration > 1) {
            subtitle = listSettings.getDateString(mContext) + " ("+duration+" "+mContext.getString(R.string.string_x_nights)+")";
            subtitle = "<p>"+subtitle+"</p>";
        }

        String head ="<html><head><title>"+title+"</title><style type=\"text/css\">\n" +
                    "\t\tbody {\n" +
                    "\t\t\tfont-family: verdana, arial, sans-serif ;\n" +
                    "\t\t\tfont-size: 14px ;\n" +
                    "\t\t\t}\n" +
                    "\t\tth,\n" +
                    "\t\ttd {\n" +
                    "\t\t\tpadding: 4px 4px 4px 4px ;\n" +
                    "\t\t\t}\n" +
                    "\t\tth {\n" +
                    "\t\t\tbackground-color: #d3d3d3;\n" +
                    "\t\t\t}\n" +
                    "\t\t.leftText {\n" +
                    "\t\t\ttext-align: left;\n" +
                    "\t\t\t}\n" +
                    "\t\ttd {\n" +
                    "\t\t\ttext-align: center ;\n" +
                    "\t\t\tborder-bottom: 1px dotted #999999 ;\n" +
                    "\t\t\t}\n" +
                    "\t\ttfoot td {\n" +
                    "\t\t\tborder-bottom-width: 0px ;\n" +
                    "\t\t\tborder-top: 2px solid #333333 ;\n" +
                    "\t\t\tpadding-top: 20px ;\n" +
                    "\t\t\t}\n" +
                    "\t</style></head>";

        String body = "<body>"+titleHeader+subtitle+generateTable()+"\n</body></html>";

        return head+body;
    }

    private String generateHTMLRows ()
    {
        String tableRow = "";

        List<String> sortedList = sortedKeysListByCount(new ArrayList<>(ingredientsMap.keySet()));

        ListSettingsHelper mSettingsHelper = new ListSettingsHelper(mContext,listSettings);


        for (String category: sortedList) {
            List<IngredientItem> tempList = new ArrayList<>(ingredientsMap.get(category));

            // Length is ceil(size/2), raised to 2 when smaller and otherwise increased by one.
            // Each pass i emits one row holding items i and i+length; the cells built for
            // i+2*length are cleared when the next pass starts and are never emitted. Example: 5
            // items give length 4 and rows (0,4), (1,-), (2,-), (3,-), while 1 item gives length
            // 2, rows (0,-) and one fully blank row.
            int length = (tempList.size()/2);

            if ((tempList.size()-length*2)>0) {
                length++;
            }

            if (length < 2) {
                length = 2;
            }
            else {

                length++;

            }

            Log.i("ContentValues", "length: "+ length + "; size: " + tempList.size());

            // The category key is passed as both id and itemId, so it resolves against default
            // categories, bags, custom topics and topic ids, in that order.
            tableRow = tableRow + rowHeader(mSettingsHelper.getTitleForId(category,category,customTopicsList));

            for (int i = 0; i < length; i++) {
                int[] tempArray = {i, i+length,i+length*2};

                String tempStringDisplay = "";
                int count = 0;
                for (int j=0; j<tempArray.length; j++) {
                    count++;
                    // Indexes past the end get blank cells, so every row keeps six columns.
                    if ((tempList.size()) > tempArray[j]) {
                        tempStringDisplay += listItemToRow(tempList.get(tempArray[j]));
                    }
                    else
                    {
                        tempStringDisplay += listItemToRow(null);
                    }
                    // Two items per table row
                    if (count==2) {

                        tableRow = tableRow + "<tr>" + tempStringDisplay + "</tr>";
                        count = 0;
                        tempStringDisplay = "";
                    }
                }
            }
        }

        return tableRow;
    }

    private String rowHeader(String title)
    {
        String row = "<tr>"+"<td class=\"leftText\" colspan=\"6\"" +" style=\"font-weight: bold; font-style: italic;\">"+title+"</td>"+"</tr>";

        return row;
    }

    /**
     * Emits three cells per item: a check mark when the status is 2DONE, the amount only when more
     * than one is needed, and the left-aligned title. A null item gives blanks, the last holding a
     * hidden character that keeps the line height.
     */
    private String listItemToRow (IngredientItem listItem)
    {
        String row = "";

        if (listItem == null)
        {
            row += "<td></td>";
            row += "<td></td>";
            row += "<td><div style=\"visibility: hidden;\">_</div></td>";
        }
        else {

            if (listItem.getmCheckStatus().equals("2DONE"))
            {
                row+="<td>"+"\u2713"+"</td>";
            }
            else{
                row+="<td>"+""+"</td>";
            }

            String amountString="";

            if (listItem.getmAmountNeededForTrip()>1)
            {
                amountString = ""+ listItem.getmAmountNeededForTrip();

            }

            row+="<td>"+amountString+"</td>";

            row+="<td class=\"leftText\">"+listItem.getmTitle()+"</td>";
        }

        return row;
    }

    private String generateTable()
    {
        // Two groups of check, quantity and title columns, at 10%, 10% and 30% each, fill the
        // width; these six columns match colspan 6 in the section and footer rows.
        String headerString = "<thead>" +
                "<tr><th style=\"width:10%\">" + "\u2714"+ "</th>" + "<th style=\"width:10%\">" + mContext.getString(R.string.pdf_quantity_shortcut) + "</th>" + "<th style=\"width:30%\">" + "" + "</th>"+
                "<th style=\"width:10%\">" + "\u2714"+ "</th>" + "<th style=\"width:10%\">" + mContext.getString(R.string.pdf_quantity_shortcut) + "</th>" + "<th style=\"width:30%\">" + "" + "</th>" +
                "</thead></tr>";

        String footerString = "<tfoot>" +
                "<tr><td colspan=\"6\" style=\"\">" + mContext.getString(R.string.pdf_generated_by)+" "+mContext.getString(R.string.pdf_packking_for_android)+"<br />\u00A9 "+mContext.getString(R.string.pdf_developed_by)+" "+mContext.getString(R.string.app_author) + "</td>" + "</tr>" +
                "</tfoot>";

        String body = "<tbody>" + generateHTMLRows() + "</tbody>";

        String table = "<table style=\"width:100%\">" + headerString + body + footerString + "</table>";

        return table;
    }
}
