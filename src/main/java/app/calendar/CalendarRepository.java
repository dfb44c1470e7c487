/*
 * Keeps calendar selection and colors as a JSON array under the preference key SelCalendars. Each
 * entry holds AccntName, AccntId, AccntColor, Selected and AccountType. selectedCalendars mirrors
 * the last array parsed or written, and the color and type lookups read from it. Calendars
 * themselves come from the calendar content provider through getAccounts, which the other methods
 * combine with the stored array. init must run before the rest, since most methods read
 * preferences or the provider through the stored context. saveAccounts also calls WidgetRefresher
 * after writing.
 */
package app.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.zalterex.notepad.R;

import app.core.PreferenceHelper;
import app.drivesync.GoogleDriveManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarRepository {

    private HashMap cache = new HashMap();
    private Context context;
    /**
     * In-memory copy of the stored array. It is replaced by loadSelectedCalendars, loadIfNeeded,
     * saveDefaultSelection, selectAccountGroup and saveAccounts. markAccountSelected writes only
     * the preference, so this copy keeps the earlier Selected value until one of those runs.
     */
    private JSONArray selectedCalendars = new JSONArray();
    /**
     * Set once a stored selection is found or a default has been written; loadIfNeeded returns at
     * once while it is true.
     */
    private boolean loaded = false;
    private CalendarRepository() {}

    public static CalendarRepository instance = new CalendarRepository();

    /**
     * Only the first context is kept and loaded from; later calls do nothing.
     */
    public static void init(Context context) {
        if (instance.context == null) {
            instance.context = context;
            instance.loadSelectedCalendars(context);
        }
    }

    private void loadSelectedCalendars(Context context) {
        try {
            // A null default tells "never saved" apart from a stored empty array.
            String selectedCalendarString = PreferenceHelper.getString("SelCalendars", null, context);
            if (selectedCalendarString == null) {
                // Defaults are written only when READ_CALENDAR is granted. Otherwise the key stays
                // absent, the "[]" fallback yields an empty array, and a later call can still
                // build defaults.
                saveDefaultSelection();
                selectedCalendarString = PreferenceHelper.getString("SelCalendars", "[]", context);
                // loaded is left false even after defaults were written, so the next loadIfNeeded
                // reads the key again and then sets it.
                loaded = false;
            } else {
                loaded = true;
            }
            selectedCalendars = new JSONArray(selectedCalendarString);
        } catch (Exception e) {e.printStackTrace();}
    }

    public void markAccountSelected(long accountId) {
        // The id list is wrapped in ", " on both sides so only whole ids match. With selected ids
        // "3, 12", id 2 searches ", 2, " in ", 3, 12, " and is not found, while a plain search for
        // "2" would hit 12. An id already selected needs no write.
        if ((", " + CalendarRepository.instance.getSelectedIds() + ", ").contains(", " + String.valueOf(accountId) + ", "))
            return;

        // With the key absent, parsing "" throws a JSONException, which is caught, so nothing is
        // written.
        String selectedCalendarString = PreferenceHelper.getString("SelCalendars", "", context);
        try {
            JSONArray accounts = new JSONArray(selectedCalendarString);
            JSONArray finalAccounts = new JSONArray();
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject object = accounts.getJSONObject(i);
                long id = object.getLong("AccntId");
                // Only Selected actually changes on the matching entry; the other puts write back
                // the values it already had. All entries are copied over in their stored order.
                if (id == accountId) {
                    object.put("AccntName", object.getString("AccntName"));
                    object.put("AccntId", object.getInt("AccntId"));
                    object.put("AccntColor", object.getInt("AccntColor"));
                    object.put ( "Selected", true );
                    object.put( "AccountType", object.getString("AccountType") );
                }

                finalAccounts.put(object);
            }
            PreferenceHelper.putString("SelCalendars", finalAccounts.toString(), context);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without work when already loaded or without READ_CALENDAR. When a stored string
     * exists it only sets loaded and does not re-parse into selectedCalendars; when absent, it
     * writes defaults and parses them.
     */
    public void loadIfNeeded() {
        try {
            if (loaded)
                return;

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            String selectedCalendarString = PreferenceHelper.getString("SelCalendars", null, context);
            if (selectedCalendarString == null) {
                saveDefaultSelection();
                selectedCalendarString = PreferenceHelper.getString("SelCalendars", "[]", context);
                selectedCalendars = new JSONArray(selectedCalendarString);
                loaded = false;
            } else
                loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getColorHex(int id) {
        // The accent color is used when the id has no entry or an entry throws while being read.
        int accntColor = context.getResources().getColor(R.color.colorAccent);
        try {
            JSONArray jsonArray = selectedCalendars;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                int accntId = object.getInt("AccntId");
                if (id == accntId) {
                    accntColor = object.getInt("AccntColor");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For example, AccntColor -16744320 (0xFF008080) gives "#008080".
        return String.format("#%06X", 0xFFFFFF & accntColor);
    }

    /**
     * Same lookup as getColorHex, but returns the stored int with its alpha bits kept.
     */
    public int getAccountColor(int id) {
        int accntColor = context.getResources().getColor(R.color.colorAccent);
        try {
            JSONArray jsonArray = selectedCalendars;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                int accntId = object.getInt("AccntId");
                if(id == accntId) {
                    return object.getInt("AccntColor");
                }
            }
        } catch ( JSONException e) {
            e.printStackTrace();
        }
        return accntColor;
    }

    public List getAccounts(){

        // The cursor reads below use these positions, so reordering this array changes which
        // column each field gets.
        String[] projection = {
                CalendarContract.Calendars._ID,                           // 0
                CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
                CalendarContract.Calendars.OWNER_ACCOUNT,                 // 3
                CalendarContract.Calendars.IS_PRIMARY,                    // 4
                CalendarContract.Calendars.ACCOUNT_TYPE,                   // 5
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL//6
        };

        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        //for Events
        String defaultValue = String.valueOf(Integer.decode("#008080"));
        String eventColorInString = PreferenceHelper.getString("eventColor", defaultValue, context);
        //for Holidays
        String holidayDefaultValue = String.valueOf(Integer.decode("#A0522D"));
        String holidayColorInString = PreferenceHelper.getString("holidayColor", holidayDefaultValue, context);
        int eventColor = Integer.parseInt(eventColorInString);
        int holidayColor = Integer.parseInt(holidayColorInString);

        List<AccountDetails> accounts = new ArrayList<AccountDetails>();;
        // Preferences are read before this check, but without permission no query runs and an
        // empty list is returned.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return accounts;
        }

        Cursor cursor = cr.query(uri, projection, null, null, null);

        if (cursor.moveToFirst()) {
            AccountDetails accountDetails;
            do {
                // Index 5 (type) comes before index 4 (primary) to match the constructor's
                // parameter order.
                accountDetails = new AccountDetails(cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(5),
                        cursor.getInt(4));
                accountDetails.setAccessLevel(cursor.getInt(6));
                // Each calendar starts unselected with a default color; getAccountsWithSelection
                // lays the stored values over them.
                accountDetails.setSelected(false);

                // read-only calendars get the holiday color
                if(accountDetails.getAccessLevel() == 200) {
                    accountDetails.setColor(holidayColor);
                } else {
                    accountDetails.setColor(eventColor);
                }

                accounts.add(accountDetails);

            } while (cursor.moveToNext());
        }

        cursor.close();
        return accounts;
    }

    /**
     * A calendar counts as primary when its display name equals its account name, ignoring case.
     * Signed in, the result holds at most the first primary calendar of that email, or nothing.
     * Signed out, every primary calendar is returned.
     */
    public List getPrimaryAccounts(){
        List accounts = getAccounts();
        List accountsOnlyPrimary = new ArrayList();
        for (int i =0; i<accounts.size(); i++){
            AccountDetails  ac = (AccountDetails) accounts.get(i);
            if ((ac.getDisplayName()).equalsIgnoreCase(ac.getAccountName())) {
                accountsOnlyPrimary.add(ac);
            }
        }

        List accountsPrimaryAndCurrent = new ArrayList();
        if (GoogleDriveManager.instance.isSignedIn()) {
            String email = GoogleDriveManager.instance.getAccountEmail();
            for (int i =0; i<accountsOnlyPrimary.size(); i++){
                AccountDetails  ac = (AccountDetails) accountsOnlyPrimary.get(i);
                if (email.equalsIgnoreCase(ac.getAccountName())) {
                    accountsPrimaryAndCurrent.add(ac);
                    return accountsPrimaryAndCurrent;
                }
            }

        } else {
            return accountsOnlyPrimary;
        }
        return accountsPrimaryAndCurrent;
    }


    /**
     * The stored selection and colour are laid over each calendar; calendars with no stored entry
     * stay unselected. A malformed entry stops the overlay at that
     * point, but the list is still returned.
     */
    public List getAccountsWithSelection(){
        List<AccountDetails> accounts = getAccounts();

        try {
            JSONArray jsonArray;
            String selectedCalendarString = PreferenceHelper.getString("SelCalendars", "[]", context);
            jsonArray = new JSONArray(selectedCalendarString);
            if(accounts != null) {
                for(int i = 0; i < accounts.size(); i++) {
                    AccountDetails accountDetails = (AccountDetails) accounts.get(i);
                    // The inner loop does not stop at a match, so with duplicate stored ids the
                    // last entry wins.
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject obj = jsonArray.getJSONObject(j);
                        if (obj.getInt("AccntId") == accountDetails.getId()) {
                            accountDetails.setSelected(obj.getBoolean("Selected"));
                            accountDetails.setColor(obj.getInt("AccntColor"));
                        }
                    }
                }
            }
        } catch (Exception e) {e.printStackTrace();}

        return accounts;
    }

    // comma-separated ids of the selected calendars
    public String getSelectedIds(){
        JSONArray jsonArray;
        String selectedCalendarString = PreferenceHelper.getString("SelCalendars","[]",context);
        String calendarIds = "";
        try {
            jsonArray = new JSONArray(selectedCalendarString);

            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject obj = jsonArray.getJSONObject(i);
                int accntId = obj.getInt("AccntId");
                boolean isSelected = obj.getBoolean("Selected");
                if(isSelected){
                    // The separator is added only once calendarIds is non-empty. With entries 5
                    // unselected, 7 and 9 selected, the result is "7, 9". No selection or an
                    // unparsable string gives "". An entry that throws stops the scan, and the ids
                    // gathered so far are kept.
                    if(i == 0) {
                        calendarIds += "" + String.valueOf(accntId) + "";
                    } else if(calendarIds.equalsIgnoreCase("")) {
                        calendarIds += "" + String.valueOf(accntId) + "";
                    }
                    else {
                        calendarIds += ", " + String.valueOf(accntId ) + "";
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return calendarIds;
    }

    /**
     * Replaces any stored selection with a fresh array built from the provider calendars and their
     * default colors. When signed in with a non-empty email, only calendars of that account
     * (ignoring case) are selected. With no sign-in, or a null or empty email, all of them are.
     */
    public void saveDefaultSelection() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        JSONObject obj;
        String currentGoogleAccount = "";
        if (GoogleDriveManager.instance.isSignedIn()) {
            currentGoogleAccount = GoogleDriveManager.instance.getAccountEmail();
        }

        List<AccountDetails> accounts = getAccounts();
        JSONArray jsonArray = new JSONArray();

        if(accounts != null) {
            for(int i = 0; i < accounts.size(); i++) {
                AccountDetails accountDetails = accounts.get(i);
                obj = new JSONObject();
                try {
                    obj.put("AccntName", accountDetails.getAccountName());
                    obj.put("AccntId", accountDetails.getId());

                    if (currentGoogleAccount != null && !currentGoogleAccount.isEmpty() && !currentGoogleAccount.equalsIgnoreCase(accountDetails.getAccountName()))
                        obj.put("Selected", false);
                    else
                        obj.put("Selected", true);

                    obj.put("AccntColor", accountDetails.getColor());
                    obj.put( "AccountType", accountDetails.getAccountType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The entry is added even if one of its puts threw, so it may hold only some keys.
                jsonArray.put(obj);
            }

            // The in-memory copy is updated together with the preference, and loaded is set.
            selectedCalendars = jsonArray;
            PreferenceHelper.putString("SelCalendars", jsonArray.toString(), context);
            loaded = true;
        }
    }

    /**
     * Reads only the in-memory copy, matching AccountType "LOCAL" ignoring case. An unknown id, or
     * any exception such as a missing AccountType, gives false.
     */
    public boolean isLocalAccount(int accountId){
        boolean isLocal = false;
        JSONArray jsonArray = selectedCalendars;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                int accntId = object.getInt("AccntId");
                if (accountId == accntId) {
                    if(object.getString("AccountType").equalsIgnoreCase("LOCAL")){
                        isLocal = true;
                        break;
                    }
                }
            }
        }catch (Exception e){

        }

        return isLocal;
    }

    /**
     * Marks every provider calendar whose account name matches selectedAccount's, ignoring case,
     * as selected. Stored entries are updated in place and missing ones are appended with provider
     * defaults. Entries of other accounts are left as they are, and nothing is deselected.
     */
    public void selectAccountGroup(AccountDetails selectedAccount) {
        try {
            JSONArray jsonArray;
            JSONObject object = null;
            String selectedCalendarString = PreferenceHelper.getString("SelCalendars", "[]", context);
            jsonArray = new JSONArray(selectedCalendarString);

            List<AccountDetails> accounts = getAccounts();
            for (int i = 0; i < accounts.size(); i++) {
                    AccountDetails accountDetails = (AccountDetails) accounts.get(i);

                    if (selectedAccount.getAccountName().equalsIgnoreCase(accountDetails.getAccountName())) {
                        object = null;
                        // On break, object points at the matching entry; if the loop ends without
                        // a match it is null, which triggers the append below.
                        for (int j = 0; j < jsonArray.length(); j++) {
                            object = jsonArray.getJSONObject(j);
                            if (accountDetails.getId() == object.getInt("AccntId")){
                                break;
                            } else {
                                object = null;
                            }
                        }

                        if (object == null) {
                            object = new JSONObject();
                            try {
                                object.put("AccntName", accountDetails.getAccountName());
                                object.put("AccntId", accountDetails.getId());
                                object.put("AccntColor", accountDetails.getColor());
                                object.put("Selected", true);
                                object.put( "AccountType", accountDetails.getAccountType());
                                jsonArray.put(object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            object.put("Selected", true);
                        }
                    }
                }

            // Unlike saveAccounts, this write does not call WidgetRefresher.
            selectedCalendars = jsonArray;
            PreferenceHelper.putString("SelCalendars", jsonArray.toString(), context);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * The stored array is rebuilt from the given list alone, so calendars not in it lose their
     * stored entries. This is why the list screen passes allAccounts. An entry whose puts throw is
     * skipped.
     */
    public void saveAccounts(List accounts) {
        JSONObject obj;
        JSONArray jsonArray = new JSONArray();

        for(int i = 0; i < accounts.size(); i++) {
            obj = new JSONObject();
            try {
                obj.put("AccntName", ((AccountDetails)accounts.get(i)).getAccountName());
                obj.put("AccntId", ((AccountDetails)accounts.get(i)).getId());
                obj.put("AccntColor", ((AccountDetails)accounts.get(i)).getColor());
                obj.put("Selected", ((AccountDetails)accounts.get(i)).isSelected());
                obj.put( "AccountType", ((AccountDetails)accounts.get(i)).getAccountType());
                jsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        selectedCalendars = jsonArray;
        PreferenceHelper.putString("SelCalendars", jsonArray.toString(), context);

        // Runs after both the preference and the in-memory copy hold the new array.
        WidgetRefresher.refresh(context);
    }
}
