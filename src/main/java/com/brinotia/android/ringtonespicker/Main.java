/*
 * Lets the user pick one audio file as a ringtone, alarm or notification tone and hands its
 * content URI back to the caller that started the activity with the standard ringtone-picker
 * extras. A local SQLite table MEDIA mirrors the device's media store audio rows: createDBTask
 * fills it on first run and reconciles it after each media scan. loadFileListTask queries MEDIA
 * using the type, storage, folder and artist filters and the sort order kept in a single CONTACTS
 * row. MyViewBinder draws each row, plays a preview on a tap and marks the single picked row with
 * M_TEMPISCHECKED = 1, while PROCESSINGDBASYNCTASK and PROCESSINGMEDIASCAN lock the menus and back
 * key during background work. onCreate must load preferences before wiring the menus, onResume
 * reopens the database and loads the list, and finish writes the picked URI as the result before
 * the picks are cleared.
 */
package com.brinotia.android.ringtonespicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Main extends Activity {


	 // Shared preferences
   SharedPreferences mySharedPrefs;

	/**
	 * Read from a string resource in onCreate; the database helper is opened with this value plus
	 * "DB" as the file name.
	 */
	private String myCurrentBoard = null;
    /**
     * SQL fragment appended to every list query to hide unticked folders, e.g. " AND M_PATH NOT
     * IN('/sdcard/Music/') "; an empty string means no folder is hidden and turns the folder icon
     * back to normal.
     */
    private String prefFOLDERSTRING = "";
    /**
     * Same form as the folder fragment but on M_ARTIST, e.g. " AND M_ARTIST NOT IN('A','B''c') ",
     * with quotes inside names doubled; empty when every artist is shown.
     */
    private String prefARTISTSTRING = "";
    /**
     * Text placed after ORDER BY, such as "M_TITLE COLLATE NOCASE ASC"; the sort buttons only
     * check whether it contains "ASC" to choose the next direction.
     */
    private String prefSORTBYSQL = null;
    /**
     * Key of the active sort button: "title", "path", "length", "ischecked", "artist" or "date".
     * It decides which button is drawn pressed and which column the scroll indexer shows.
     */
    private String prefMENUSORTBY = null;
    /**
     * Full path of the file being previewed, compared with the tapped row so a second tap on the
     * same row stops playback; reset to "" when a row is deselected.
     */
    private String currentSoundPlaying = null;
    
    
    /**
     * Row of the CONTACTS table that holds all preferences; set to 1 in onCreate before initPrefs
     * reads it.
     */
    private int _CONTACTID;
    /**
     * A quarter of the screen width in pixels, computed in onResume; taps on row text left of it
     * toggle the checkbox instead of playing.
     */
    private int display25percWidth;
    /**
     * Full screen height from onResume, used to size dialog scroll areas to a half or a third of
     * it.
     */
    private int displayHeight;
    /**
     * MEDIA _id of the row being previewed, -1 when nothing plays; the view binder compares it
     * with each bound row so the highlight follows the data when list views are recycled.
     */
    private int lastItemIdPlaying = -1;
    
    /**
     * MEDIA _id of the row currently holding M_TEMPISCHECKED = 1, so ticking another row or the
     * silent box can clear exactly that one.
     */
    private int lastRingtoneCheckedId = 0;
    
    /**
     * These pref fields hold the CONTACTS preference columns as 0 or 1; initPrefs loads them and
     * savePrefs writes them all back.
     */
    private int prefINTERNALMEMISCHECKED;
    private int prefEXTERNALMEMISCHECKED;
    private int prefREGRINGTONESISCHECKED;
    private int prefREGALARMSISCHECKED;
    private int prefREGNOTIFICATIONSISCHECKED;
    private int prefREGMUSICISCHECKED;
    private int prefREGPODCASTISCHECKED;
    private int prefSHOWARTISTISCHECKED;
    private int prefSHOWFULLPATHISCHECKED;
    private int prefSHOWDURATIONISCHECKED;
    private int prefSHOWDATEISCHECKED;
    private int prefSHOWINDEXERISCHECKED;
    private int prefFILESTVTEXTSIZE;
    /**
     * First visible list position, recorded when a row checkbox is clicked and stored by
     * savePrefs.
     */
    private int prefLISTPOSITION;
    private int prefISFADEIN = 0;
    private int prefRINGDELAY = 0;
    private int prefISRANDOMORDER = 0;
    private int prefRINGNUM;
    
    private int HIGHLIGHTPLAYOPTIONSCHOSEN = 0;

        
    /**
     * Holds the cursor of the latest isSelection query, which that method closes before returning.
     */
    private Cursor myListViewTrackerCursor = null;
	private SQLiteDatabase myDB = null;
	private DBWrapper myDataBaseWrapper = null;
	 
    Context mContext = this;
    
	/**
	 * Value written by the "checkall" command: "1" ticks every listed row, then it flips to null
	 * so the next run clears them, and back again.
	 */
	private String checkAllFlag = "1";
    
    private ListView myListView1 = null;
    
    /**
     * Child index of the checkbox layout inside a row's layout, used to reach the checkbox from a
     * tapped text view.
     */
    private int listViewRowcheckBoxLLOId = 3;
    
    /**
     * Child indices within the title-and-path layout: 0 is the title, 1 the artist; the third
     * child is a nested layout.
     */
    private int listViewRowFileTitleId = 0;
    private int listViewRowArtistId = 1;
    
    /**
     * Child indices within that nested layout: 0 is the path text, 1 the duration text, which also
     * shows the date.
     */
    private int listViewRowFilePathId = 0;
    private int listViewRowDurationId = 1;

    
	/**
	 * 1 asks the next finishLoadFileList to scroll to the picked row; that method uses it as a
	 * counter while searching and then sets it to 0.
	 */
	private int firstCreate = 1;
    
    private MediaPlayer myPlayer = null;
    
    /**
     * Title-and-path layout of the highlighted row; selectSoundPlayingRowBR(false, ...) uses it to
     * clear the highlight and stop playback, and does nothing when it is null.
     */
    private LinearLayout lastLLPlaying = null;
    
    /**
     * True while a createDBTask or loadFileListTask owns the database; buttons, the back key and
     * new loads check it and either do nothing or wait.
     */
    private boolean PROCESSINGDBASYNCTASK = false;
    /**
     * True from the scan broadcast in doMediaScan until the receiver sees the scanner finish.
     */
    private boolean PROCESSINGMEDIASCAN = false;
    private boolean FILEMODIFIED = false;
    /**
     * Whether the right-hand sort menu is open; touching the list while it is true closes it.
     */
    private boolean SORTMENUSHOWING = false;
    /**
     * True while the list is scrolling; the binder then writes the current sort key of each bound
     * row into the indexer text.
     */
    private boolean INDEXERISSHOWING = false;
    /**
     * Mirrors prefSHOWINDEXERISCHECKED; when false the scroll listener leaves the indexer alone.
     */
    private boolean SHOWINDEXER = true;
    /**
     * True while sorting by the checked column, where the scroll listener does not start the
     * indexer.
     */
    private boolean SORTBYCHECKED = false;
    /**
     * FLIPPING is set while the list moves; STARTFLIPCALC marks that a 50 ms measuring window is
     * running.
     */
    private boolean FLIPPING = false;
    private boolean STARTFLIPCALC = false;
    private boolean UPLOADINGDBFROMBACKUP = false;
        
    /**
     * Rows bound during the current 50 ms window; more than 3 counts as fast scrolling and reveals
     * the indexer.
     */
    private long flipspeed = 0;

          
    private TextView myIndexerTV = null;
        
    private CountDownTimer myTimer = null;
    private CheckBox myInternalMemCB = null;
    private CheckBox myExternalMemCB = null;


    /**
     * Built in onCreate, registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver myReceiver = null;
    
   private String highlightPlayOptionSql = "";
   private int HIGHLIGHTPLAYOPTIONSISCHECKED;
   
   /**
    * Created on the first list load and reused afterwards through changeCursor, which swaps in the
    * new query result; closeDB sets it back to null.
    */
   private SimpleCursorAdapter listadapter = null;
   
   
    private AdView adView;
    

	 // Menu item ids
    private static final int AUTO_ITEM_ID = Menu.FIRST;
    private static final int CHANGE_REGISTRATION_ID = Menu.FIRST;
    /**
     * Ids of the options-menu items, matched in onOptionsItemSelected.
     */
    private static final int REFRESH_ID = Menu.FIRST + 1;
    private static final int BACKUP_ID = Menu.FIRST + 2;
    private static final int UPLOAD_ID = Menu.FIRST + 3;
  
    /**
     * Values taken from the picker intent in onCreate: the tone in use now, the tone type being
     * chosen, and whether default and silent choices should be offered.
     */
    Uri _EXISTINGURI = null;
    Uri _DEFAULTURI = null;
    int _RINGTONETYPE = RingtoneManager.TYPE_RINGTONE;
    int _SELECTEDTONEID = 0;
    boolean _SHOWDEFAULT = false;
    boolean _SHOWSILENT = false;
    
    /**
     * Bottom-bar box meaning no file is picked; it is red when ticked and turns yellow once a file
     * row is ticked.
     */
    CheckBox mySilentCB = null;
	 
   /**
    * Sets up the picker: reads the caller's extras, opens the database, builds or checks the MEDIA
    * table, loads preferences and wires every menu before onResume loads the list.
    */
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     
        mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

     
        setContentView(R.layout.main);
     
		 // Looked up before the extras are read because the extras decide its label and initial
		 // state.
		 mySilentCB = (CheckBox)findViewById(R.id.bottomMenuSilentCB);
		 
         // Extras are absent when the activity is started without the picker intent; the defaults
         // declared on the fields then apply.
         Bundle extras = getIntent().getExtras();
         if(extras != null){
         	_EXISTINGURI = (Uri)extras.get(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
          	_RINGTONETYPE = extras.getInt(RingtoneManager.EXTRA_RINGTONE_TYPE);
          	_SHOWDEFAULT = extras.getBoolean(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT);
          	_SHOWSILENT = extras.getBoolean(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT);
          	
    		// When the caller asks for a default entry the box is relabelled, so the same box then
    		// stands for the default choice.
    		if(_SHOWDEFAULT)mySilentCB.setText("default");
          	
         	// No existing URI, or one of the two system setting URIs that refer to the default
         	// tone, means no file in the list is in use, so the box starts ticked and red.
         	if(_EXISTINGURI == null
        			|| _EXISTINGURI.toString().equals("content://settings/system/ringtone")
        			|| _EXISTINGURI.toString().equals("content://settings/system/notification_sound")){
         		mySilentCB.setChecked(true);
         		mySilentCB.setTextColor(Color.RED);
         	}
         }
	 
	
        // Makes the first list load scroll to the row that getPropagatedUriAndCheck marks.
        firstCreate = 1;		
        doMenuAnimations();          
	    myCurrentBoard = getString(R.string.myCurrentBoard);
		// The database name and the helper's version number come from string resources; the
		// version string must parse as an integer.
		myDataBaseWrapper = new DBWrapper(this,myCurrentBoard + "DB", null,
				Integer.parseInt(getString(R.string.dbVersion)));
		myDB = myDataBaseWrapper.getWritableDatabase();

		// First run on this device: the table is filled from the media store in the background
		// while the progress panel shows. The flag is committed at once, so a later launch takes
		// the other branch even if that first build is cut short.
		if(!mySharedPrefs.getBoolean("dbinitialized", false)){
			 LinearLayout pblayout = (LinearLayout)findViewById(R.id.progressBarLLO);
			 pblayout.setVisibility(View.VISIBLE);
			 new createDBTask().execute(new String[] {"populateMediaTableFromMediaStore"});
			 
			 mySharedPrefs.edit().putBoolean("dbinitialized", true).commit();
		}
		 else{
			 // -1 means the media store knows the existing tone's file but MEDIA has no row for
			 // it, so a scan is started to bring the table up to date; -2 or an _id needs nothing
			 // more.
			 if(getPropagatedUriAndCheck() == -1){
				 doMediaScan();
			 }
		 }
		
		  
		// Set before initPrefs, which reads the CONTACTS row with this id.
		_CONTACTID = 1;
        myPlayer = new MediaPlayer();
        // A preview that finishes on its own then clears the row highlight and playback state.
        createMediaPlayerOnEndPlayback();
        myIndexerTV = (TextView)findViewById(R.id.indexerTV);
        // The timer must exist before the list is bound, because the view binder starts it while
        // scrolling.
        createFlipTimer();
        // Preferences must be loaded before the menu setup below: the storage boxes are ticked
        // from them and initSortingMenu reads prefMENUSORTBY, which is null until then.
        initPrefs();
        setListViewStuff();        

       	setTopMenuOnClickEvents();
        setBottomMenuOnClickEvents();
       	setRightMenuOnClickEvents();
       	
        initSortingMenu();   
        
        // Only built here; it starts receiving once onResume registers it.
        createRefreshReceiver();
        	
        // The ad banner is added only when the production resource reads "yes"; its listener
        // callbacks do nothing.
        if(getString(R.string.production).equals("yes")){
	        LinearLayout thislayout3 = (LinearLayout) findViewById(R.id.adLLO3);
	        this.adView = new AdView(this);
	
			adView.setAdUnitId(getResources().getString(R.string.admob_unit_id));
			adView.setAdSize(AdSize.SMART_BANNER);
	        adView.setAdListener(new AdListener() {
	            @Override public void onAdLoaded() {}
	            @Override public void onAdFailedToLoad(int errorCode) {}
	            @Override public void onAdOpened() {}
	            @Override public void onAdClosed() {}
	            @Override public void onAdLeftApplication() {}        
	        });
			thislayout3.removeAllViews();
			thislayout3.addView(adView);
		
		    adView.loadAd(new AdRequest.Builder().build());
		    thislayout3.setGravity(Gravity.CENTER);
        }

     }
   
   private void restoreLastUri(){
	  	 String u = mySharedPrefs.getString("lastUriUpdated"+_RINGTONETYPE, "");
	  	 if(u.equals("")){
	  		return;
	  	 }
	  	 
	  	int ringtoneExistsSomewhere = 0;
	  	Uri thisUri = Uri.parse(u);
	  	Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM);
	  	Uri ringUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
	  	Uri notUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
	  	
	  	if(_RINGTONETYPE == RingtoneManager.TYPE_RINGTONE && thisUri.equals(ringUri)){
	  		ringtoneExistsSomewhere++;
	  	}else if(_RINGTONETYPE == RingtoneManager.TYPE_ALARM && thisUri.equals(alarmUri)){
	  		ringtoneExistsSomewhere++;
	  	}else if(_RINGTONETYPE == RingtoneManager.TYPE_NOTIFICATION && thisUri.equals(notUri)){
	  		ringtoneExistsSomewhere++;
	  	}
	  	
	  	
	    String[] projection2 = new String[] {
	    		ContactsContract.Data._ID
		    };
	  	Cursor cursor2 = managedQuery(ContactsContract.Data.CONTENT_URI,projection2,
	  			"custom_ringtone = ?",new String[]{u},null);
	  	
	  	ringtoneExistsSomewhere = ringtoneExistsSomewhere+cursor2.getCount();
	  	Log.e("ContactsContract", String.valueOf(cursor2.getCount()));
	  	
	  	// only restore the registration if the tone is in use in fewer than two places
	  	if(ringtoneExistsSomewhere < 2){
				String[] projection = new String[] {MediaStore.Audio.Media.DATA};
		       	Cursor cursor = managedQuery(thisUri,projection,null,null,null);
		       	
		       	if(cursor.getCount() > 0){
		       		cursor.moveToFirst();
		   	     	String t = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		   	     	String thispath = t.substring(0,t.lastIndexOf('/')+1);
		   	     	String thisfilename = t.substring(t.lastIndexOf('/')+1, t.length());

	   	     		String sql = "SELECT M_ISALARM,M_ISRINGTONE,M_ISNOTIFICATION FROM MEDIA " +
	   	     				"WHERE M_FILENAME = '"+thisfilename.replace("'", "''") + "' AND " +
		     				"M_PATH = '"+thispath.replace("'", "''")+"'";
	   	     		Cursor myCursor = myDB.rawQuery(sql, null);
		 	        startManagingCursor(myCursor);
	   	     	
		 	       if(myCursor.getCount() > 0){
		 	    	  myCursor.moveToFirst();	

		 	    	  ContentValues values = new ContentValues();
		 	    	  
		 	    	  if(_RINGTONETYPE == RingtoneManager.TYPE_RINGTONE && myCursor.getInt(myCursor.getColumnIndex("M_ISRINGTONE")) == 1){
			 	   	        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			 	   		}else if(_RINGTONETYPE == RingtoneManager.TYPE_RINGTONE){
			 	   	        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
			 	   		}
		 	    	  
		 	    	  if(_RINGTONETYPE == RingtoneManager.TYPE_NOTIFICATION && myCursor.getInt(myCursor.getColumnIndex("M_ISNOTIFICATION")) == 1){			 
			 	   	        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
			 	   		}else if(_RINGTONETYPE == RingtoneManager.TYPE_NOTIFICATION){
			 	   	        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			 	   		}
			 	    	 
		 	    	  if(_RINGTONETYPE == RingtoneManager.TYPE_ALARM && myCursor.getInt(myCursor.getColumnIndex("M_ISALARM")) == 1){	
			 	   	        values.put(MediaStore.Audio.Media.IS_ALARM, true);
			 	   		}else if(_RINGTONETYPE == RingtoneManager.TYPE_ALARM){
			 	   	        values.put(MediaStore.Audio.Media.IS_ALARM, false);
			 	   		}	
		 	    
			 	   	mContext.getContentResolver().update(
			 	   			thisUri,
			 	   			values, 
			 	   			MediaStore.MediaColumns.DATA + "=?",
			 	   			new String[]{thispath +thisfilename});
		 	       }
		  	}
	  	}  
  }
    
	 /**
	  * Finds the caller's existing tone in MEDIA. It returns -2 when there is no specific file (no
	  * URI, a system default setting, no media store row, or any exception), -1 when the media
	  * store has the file but MEDIA does not, and otherwise the row's _id after marking that row
	  * as picked. onCreate uses -1 to start a scan; the refresh and first-build paths call it
	  * again to mark the row once it exists.
	  */
	 private int getPropagatedUriAndCheck(){
		try{
			if(_EXISTINGURI == null || _EXISTINGURI.toString().equals("content://settings/system/ringtone") || _EXISTINGURI.toString().equals("content://settings/system/notification_sound")){
				return -2;
			}
			
			int ret = -1;
			   
			// The DATA column holds the file's absolute path, which is split below into the folder
			// and name keys MEDIA is searched by.
			String[] projection = new String[] {MediaStore.Audio.Media.DATA};
		    
		    Cursor cursor = managedQuery(_EXISTINGURI,projection,null,null,null);
		       	
		    if(cursor.getCount() > 0){
			    cursor.moveToFirst();
			    String t = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			    // For "/sdcard/Ringtones/a.mp3" this gives "/sdcard/Ringtones/" with its trailing
			    // slash, the same form populateMediaTableFromMediaStore stores in M_PATH, and
			    // "a.mp3".
			    String thispath = t.substring(0,t.lastIndexOf('/')+1);
			    String thisfilename = t.substring(t.lastIndexOf('/')+1, t.length());
			    
			    // Single quotes are doubled to stay inside the SQL string literal, so a file named
			    // it's.mp3 is matched as 'it''s.mp3'.
			    String sql = "SELECT _id FROM MEDIA " +
				    "WHERE M_FILENAME = '"+thisfilename.replace("'", "''") + "' AND " +
	     			"M_PATH = '"+thispath.replace("'", "''")+"'";
			    Cursor myCursor = myDB.rawQuery(sql, null);
			    startManagingCursor(myCursor);
			    if(myCursor.getCount() > 0){
				    myCursor.moveToFirst();
				    ret = myCursor.getInt(myCursor.getColumnIndex("_id"));
				    // The mark makes the row's checkbox show as ticked, and saveList returns this
				    // row if the user changes nothing; lastRingtoneCheckedId records it so a later
				    // pick can clear it.
				    myDB.execSQL("UPDATE MEDIA SET M_TEMPISCHECKED = 1 WHERE _id = " + ret);
				    lastRingtoneCheckedId = ret;
			    }
			    // ret is still -1 here when MEDIA has no row for a file the media store does know.
			    return ret;
		    }
			return -2;
		}catch(Exception ex){
			// The refresh task runs this off the UI thread, so the box is changed on the UI thread.
			runOnUiThread(new Runnable(){ public void run(){
				mySilentCB.setChecked(true);
		   		mySilentCB.setTextColor(Color.RED);
			}});
			
			return -2;
		}
  }

	 /**
	  * Builds the receiver that ends a media scan: it clears PROCESSINGMEDIASCAN, shows the
	  * progress panel and runs the "refreshRecieverDone" command, which merges the scanned media
	  * store back into MEDIA.
	  */
	 private void createRefreshReceiver(){
        myReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
                	PROCESSINGMEDIASCAN = false;
                	LinearLayout pblayout = (LinearLayout)findViewById(R.id.progressBarLLO);
        		    pblayout.setVisibility(View.VISIBLE);

                	new createDBTask().execute(new String[] {"refreshRecieverDone"});
                }
            }
        };
	}

    /**
     * Loads every preference from the single CONTACTS row into the fields; the row must exist,
     * since the result of moveToFirst is not checked. Afterwards the folder, file-type and artist
     * buttons turn red when their filters hide anything.
     */
    private void initPrefs(){
    	
    	String sql = "SELECT * FROM CONTACTS WHERE _id = '" + _CONTACTID+ "'";
		Cursor myCursor = myDB.rawQuery(sql, null);
        startManagingCursor(myCursor);
        
        myCursor.moveToFirst();

        prefINTERNALMEMISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_INTERNALMEMISCHECKED"));
        prefEXTERNALMEMISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_EXTERNALMEMISCHECKED"));
        prefREGRINGTONESISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_RINGTONESISCHECKED"));
        prefREGALARMSISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_ALARMSISCHECKED"));
        prefREGNOTIFICATIONSISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_NOTIFICATIONSISCHECKED"));
        prefREGMUSICISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_MUSICISCHECKED"));
        prefREGPODCASTISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_PODCASTISCHECKED"));
        prefSHOWARTISTISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_ARTISTISCHECKED"));
        prefSHOWFULLPATHISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_FULLPATHISCHECKED"));
        prefSHOWDURATIONISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_DURATIONISCHECKED"));
        prefSHOWDATEISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_DATEISCHECKED"));
        prefSHOWINDEXERISCHECKED = myCursor.getInt(myCursor.getColumnIndex("C_PREF_INDEXERISCHECKED"));
        SHOWINDEXER = prefSHOWINDEXERISCHECKED == 1;
        prefFOLDERSTRING = myCursor.getString(myCursor.getColumnIndex("C_PREF_DIRSUNSELECTED"));
        prefARTISTSTRING = myCursor.getString(myCursor.getColumnIndex("C_PREF_ARTISTSELECTED"));
        prefSORTBYSQL = myCursor.getString(myCursor.getColumnIndex("C_PREF_SORTBYSQL"));
        prefMENUSORTBY = myCursor.getString(myCursor.getColumnIndex("C_PREF_MENUSORTBY"));
        prefFILESTVTEXTSIZE = myCursor.getInt(myCursor.getColumnIndex("C_PREF_FILESTVTEXTSIZE"));
        prefLISTPOSITION = myCursor.getInt(myCursor.getColumnIndex("C_PREF_LISTPOSITION"));
        
      
	  	if(!prefFOLDERSTRING.equals("")){
	  		((ImageButton)findViewById(R.id.topMenuFoldersButton)).setImageResource(R.drawable.foldericonred);
	  	}
	  	
	  	// Red whenever at least one of the five file types is excluded from the list.
	  	if(prefREGRINGTONESISCHECKED == 0 || prefREGALARMSISCHECKED == 0 || prefREGNOTIFICATIONSISCHECKED == 0
	  			|| prefREGMUSICISCHECKED == 0 || prefREGPODCASTISCHECKED == 0){
	  		((ImageButton)findViewById(R.id.topMenuFileTypesButton)).setImageResource(R.drawable.filesiconred);
	  	}
	  	
	  	if(!prefARTISTSTRING.equals("")){
	  		((ImageButton)findViewById(R.id.topMenuArtistButton)).setImageResource(R.drawable.artisticonred);
	  	}
	  	 	
    }

    /**
     * Writes all preference fields back to the CONTACTS row in one UPDATE inside a transaction;
     * numbers go in bare and strings inside single quotes.
     */
    private void savePrefs() {
		myDB.beginTransaction();
		String sql = "UPDATE CONTACTS SET C_PREF_INTERNALMEMISCHECKED = " + prefINTERNALMEMISCHECKED
			+ ",C_PREF_EXTERNALMEMISCHECKED = " + prefEXTERNALMEMISCHECKED
			+ ",C_PREF_RINGTONESISCHECKED = " + prefREGRINGTONESISCHECKED
			+ ",C_PREF_ALARMSISCHECKED = " + prefREGALARMSISCHECKED
			+ ",C_PREF_NOTIFICATIONSISCHECKED = " + prefREGNOTIFICATIONSISCHECKED
			+ ",C_PREF_MUSICISCHECKED = " + prefREGMUSICISCHECKED
			+ ",C_PREF_PODCASTISCHECKED = " + prefREGPODCASTISCHECKED
			+ ",C_PREF_ARTISTISCHECKED = " + prefSHOWARTISTISCHECKED
			+ ",C_PREF_FULLPATHISCHECKED = " + prefSHOWFULLPATHISCHECKED
			+ ",C_PREF_DURATIONISCHECKED = " + prefSHOWDURATIONISCHECKED
			+ ",C_PREF_DATEISCHECKED = " + prefSHOWDATEISCHECKED
			+ ",C_PREF_INDEXERISCHECKED = " + prefSHOWINDEXERISCHECKED
			+ ",C_PREF_SORTBYSQL = '" + prefSORTBYSQL + "'"
			+ ",C_PREF_MENUSORTBY = '" + prefMENUSORTBY + "'"
			+ ",C_PREF_FILESTVTEXTSIZE = " + prefFILESTVTEXTSIZE
			+ ",C_PREF_LISTPOSITION = " + prefLISTPOSITION
			+ ",C_PREF_DIRSUNSELECTED = '" + prefFOLDERSTRING.replace("'", "''") + "'"
			+ ",C_PREF_ARTISTSELECTED = '" + prefARTISTSTRING.replace("'", "''") + "'"
			+ " WHERE _id = " + _CONTACTID;
		// The folder and artist fragments contain quotes of their own, so they are doubled again
		// in the statement; " AND M_PATH NOT IN('/a/') " is stored and read back exactly as it
		// was.
		myDB.execSQL(sql);
		myDB.setTransactionSuccessful();
		myDB.endTransaction();
 
    }
    
    /**
     * Builds a one-shot 50 ms timer that measures scroll speed. The binder counts bound rows into
     * flipspeed while it runs; at the end, more than 3 rows, e.g. 5 in 50 ms, shows the indexer,
     * and the count and window flag reset for the next measurement. onTick does nothing because
     * the tick and total intervals are equal.
     */
    private void createFlipTimer(){
    	myTimer = new CountDownTimer(50,50){
			public void onFinish(){
				STARTFLIPCALC = false;
				
		            if(flipspeed > 3){
		            	myIndexerTV.setVisibility(View.VISIBLE);
		            }

	          flipspeed = 0;
			}
			public void onTick(long millisUntilFinished){
		}
    };

    }

    /**
     * Configures the file list: fast scroll, closing the sort menu on touch, and the scroll
     * listener that drives the indexer.
     */
    private void setListViewStuff(){

       	myListView1 = (ListView)findViewById(R.id.listView1);
		
		myListView1.setFastScrollEnabled(true);
		myListView1.setScrollingCacheEnabled(false);
		
		myListView1.setOnTouchListener(new OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                // performClick on the sort button runs showSortMenu, which toggles, so an open
                // menu is closed.
                if(SORTMENUSHOWING){
                    ((Button)findViewById(R.id.bottomMenuSortButton)).performClick();
                }

     			// Returning false leaves the touch to the list, so scrolling and item clicks still
     			// work.
     			return false;
    		}
        });
			
		myListView1.setOnScrollListener(new OnScrollListener(){
			
        	public void onScrollStateChanged(AbsListView view,int scrollState){
        		if(SHOWINDEXER){
                    if(!SORTBYCHECKED){		
            			// Touch scrolling and flinging both rank above the idle state, so either
            			// one arms indexer updates; coming to rest hides and empties the indexer.
            			if(scrollState > OnScrollListener.SCROLL_STATE_IDLE){    		
            				FLIPPING = true;
            				INDEXERISSHOWING = true;
            			}else if(scrollState == OnScrollListener.SCROLL_STATE_IDLE){
            				FLIPPING = false;
            				myIndexerTV.setVisibility(View.GONE);
            				myIndexerTV.setText("");
            				INDEXERISSHOWING = false;
            			}
        			}
        		}
            }
        	
            public void onScroll(AbsListView view,int firstVisibleItem,
                                 int visibleItemCount,int totalItemCount){
            }
        	
        });
		
    }
	        
    /**
     * Shows the top and bottom bars with slide-in animations each time onCreate runs.
     */
    private void doMenuAnimations(){
        LinearLayout topMenuLLO = (LinearLayout)findViewById(R.id.topMenuLL);
   	    topMenuLLO.setVisibility(View.VISIBLE);
   	    topMenuLLO.startAnimation(AnimationUtils.loadAnimation(this, R.anim.form2_slidedownfromtop));
    	
    	LinearLayout bottomMenuLLO = (LinearLayout)findViewById(R.id.bottomMenuLL);
    	bottomMenuLLO.setVisibility(View.VISIBLE);
    	bottomMenuLLO.startAnimation(AnimationUtils.loadAnimation(this, R.anim.form2_slideupdelayed));
    }

    /**
     * Wires the top bar: the file types, folders and artists dialogs, and the internal and
     * external storage boxes. Each handler does nothing while a database task or media scan is
     * running.
     */
    private void setTopMenuOnClickEvents(){
    	myInternalMemCB = (CheckBox)findViewById(R.id.topMenuInternalCB);
    	myExternalMemCB = (CheckBox)findViewById(R.id.topMenuExternalCB);
    	ImageButton myFileTypesButton = (ImageButton)findViewById(R.id.topMenuFileTypesButton);
    	ImageButton myChooseFoldersButton = (ImageButton)findViewById(R.id.topMenuFoldersButton);
    	ImageButton myChooseArtistButton = (ImageButton)findViewById(R.id.topMenuArtistButton);
		
    	myFileTypesButton.setOnClickListener(new OnClickListener(){
            @Override public void onClick(View v){
                if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){
			        onFileTypesButtonClick();
                }
             }
        });
        
    	myChooseFoldersButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
                if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){
        	        onChooseFoldersButtonClick();
                }
            }
    	});

    	myChooseArtistButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
                if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){
    	   	        onChooseArtistButtonClick();
                }  
    		}
    	});
    	
    	LinearLayout myInternalMemCBLLO = (LinearLayout)findViewById(R.id.topMenuInternalCBLLO);
    	LinearLayout myExternalMemCBLLO = (LinearLayout)findViewById(R.id.topMenuExternalCBLLO);
	    
		myInternalMemCBLLO.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
                if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){
					// Tapping the surrounding layout clicks the box, whose change listener updates
					// the preference and reloads; the new value is then saved.
					myInternalMemCB.performClick();
			
					savePrefs();
                }
			}
		});
		
		myExternalMemCBLLO.setOnClickListener(new OnClickListener(){
			@Override public void onClick(View v){
                if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){
					myExternalMemCB.performClick();
			
					savePrefs();
                }
			}
		});
    	
    
    	// Initial states are set before the change listeners are attached, so restoring them does
    	// not trigger a reload.
    	myInternalMemCB.setChecked(prefINTERNALMEMISCHECKED == 1);
    	myExternalMemCB.setChecked(prefEXTERNALMEMISCHECKED == 1);

		// At least one storage stays selected: unticking internal forces external on. If external
		// was off, its setChecked(true) runs the external listener too, which sets the same pref
		// and reloads once more.
		myInternalMemCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){
					selectSoundPlayingRowBR(false,lastLLPlaying);
					
					if(isChecked){
						prefINTERNALMEMISCHECKED = 1;
					}else{
						prefINTERNALMEMISCHECKED = 0;
						myExternalMemCB.setChecked(true);
						prefEXTERNALMEMISCHECKED = 1;
					}
					
					loadFileList("",true);
				}
			}
		});

		// Mirror of the internal box: unticking external forces internal on.
		myExternalMemCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){
					selectSoundPlayingRowBR(false,lastLLPlaying);
					
					if(isChecked){
						prefEXTERNALMEMISCHECKED = 1;
					}else{
						prefEXTERNALMEMISCHECKED = 0;
						myInternalMemCB.setChecked(true);
						prefINTERNALMEMISCHECKED = 1;
					}
					
					loadFileList("",true);
				}
			}
		});
  	}

	/**
	 * Opens the artist filter dialog with one box per artist, ticked unless currently hidden. OK
	 * turns the unticked names into prefARTISTSTRING, updates the artist icon, reloads and saves;
	 * Cancel leaves everything as it was.
	 */
	private void onChooseArtistButtonClick(){
		selectSoundPlayingRowBR(false,lastLLPlaying);
		
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.main_dialoglayoutchooseartist);
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		ScrollView mySV = (ScrollView)dialog.findViewById(R.id.f2_ArtistDialog_ScrollView);
    	// The scroll area is fixed at half the screen height measured in onResume.
    	mySV.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (displayHeight/2), 1.0f));
		
		
		final LinearLayout myArtistListLLO = (LinearLayout)dialog.findViewById(R.id.f2_ArtistDialogFoldersLLO);
		populateArtistDialogFolders(myArtistListLLO);
		
		ImageView myHelpButtonIV = (ImageView)dialog.findViewById(R.id.f2_ArtistDialog_HelpImageView);
		myHelpButtonIV.setTag("artists");
		
		myHelpButtonIV.setOnClickListener(new OnClickListener(){
			 public void onClick(View v){
				 onHelpButtonsClick(v);
			 }
		});
		
			
		Button myOkButton = (Button)dialog.findViewById(R.id.f2_ArtistDialog_OkButton);
		myOkButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){

				// Rebuilt from scratch on each OK, so the boxes in the dialog are the only source
				// of the new filter; each name is escaped for the SQL literal.
				prefARTISTSTRING = " AND M_ARTIST NOT IN(";
				int childCount = myArtistListLLO.getChildCount();
				for(int i = 0;i < childCount;i++){
					CheckBox thisCB = (CheckBox)myArtistListLLO.getChildAt(i);
					
					if(!thisCB.isChecked()){
						prefARTISTSTRING += "'"+
								((String)thisCB.getText()).replace("'", "''") + "',";
					}
				}

				prefARTISTSTRING += ") ";
				
				// Example: unticking A and B'c first builds " AND M_ARTIST NOT IN('A','B''c',) ",
				// and this replace drops the trailing comma. When nothing is unticked, the empty "
				// AND M_ARTIST NOT IN() " is replaced by "" so no filter remains.
				prefARTISTSTRING = prefARTISTSTRING.replace("',) ", "') ");
				prefARTISTSTRING = prefARTISTSTRING.replace(" AND M_ARTIST NOT IN() ", "");

				if(prefARTISTSTRING.equals("")){
					((ImageButton)findViewById(R.id.topMenuArtistButton)).setImageResource(R.drawable.artisticon);
				}else{
					((ImageButton)findViewById(R.id.topMenuArtistButton)).setImageResource(R.drawable.artisticonred);
				}
				
				loadFileList("",false);
				savePrefs();
				dialog.dismiss();
			}
		});

		Button myCheckAllButton = (Button)dialog.findViewById(R.id.f2_ArtistDialog_CheckAllButton);
		myCheckAllButton.setOnClickListener(new OnClickListener(){
			// The toggle state lives in the listener and starts false, so the first tap unticks
			// every box and the next ticks them all, whatever the boxes currently show.
			boolean checkall = false;
			public void onClick(View v){
				checkall = !checkall;
			
				int childCount = myArtistListLLO.getChildCount();
				for(int i = 0;i < childCount;i++){
					CheckBox thisCB = (CheckBox)myArtistListLLO.getChildAt(i);
					
					thisCB.setChecked(checkall);
				}
			}
		});

		Button myCancelButton = (Button)dialog.findViewById(R.id.f2_ArtistDialog_CancelButton);
		myCancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Fills the dialog with one box per distinct artist, sorted ignoring case. A box starts
	 * unticked when the quoted, escaped name appears in prefARTISTSTRING, e.g. 'B''c' for the
	 * artist B'c.
	 */
	private void populateArtistDialogFolders(LinearLayout myArtistListLLO){
 
		myArtistListLLO.removeAllViews();
		
		String sql = "SELECT DISTINCT M_ARTIST FROM MEDIA ORDER BY M_ARTIST COLLATE NOCASE";
		Cursor myCursor = myDB.rawQuery(sql, null);
        startManagingCursor(myCursor);
        myCursor.moveToFirst();
    	int indx = myCursor.getColumnIndex("M_ARTIST");
    	
        while(!myCursor.isAfterLast()){
        		String artistname = myCursor.getString(indx);
	    
        		CheckBox newCB = new CheckBox(this);
        		newCB.setText(artistname);
        		newCB.setChecked(true);
				newCB.setButtonDrawable(R.drawable.checkbox);  
				newCB.setTextColor(Color.BLACK);

				newCB.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1.0f));

        		if(prefARTISTSTRING.contains("'" + artistname.replace("'", "''")+"'")){
        			newCB.setChecked(false);
        		}
    			
	        	myArtistListLLO.addView(newCB);
	           	
	        	myCursor.moveToNext();
        }
		
	}

	/**
	 * Folder counterpart of the artist dialog: OK stores the unticked folders in prefFOLDERSTRING,
	 * switches the folder icon, reloads and saves.
	 */
	private void onChooseFoldersButtonClick(){
		selectSoundPlayingRowBR(false,lastLLPlaying);
		
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.main_dialoglayoutchoosefolders);
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		ScrollView mySV = (ScrollView)dialog.findViewById(R.id.f2_FoldersDialog_ScrollView);
    	mySV.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (displayHeight/2), 1.0f));

		
		final LinearLayout myFolderListLLO = (LinearLayout)dialog.findViewById(R.id.f2_FoldersDialogFoldersLLO);
		populateFolderDialogFolders(myFolderListLLO);
		
		ImageView myHelpButtonIV = (ImageView)dialog.findViewById(R.id.f2_FoldersDialog_HelpImageView);
		myHelpButtonIV.setTag("folders");
		
		myHelpButtonIV.setOnClickListener(new OnClickListener(){
			 public void onClick(View v){
				 onHelpButtonsClick(v);
			 }
		});
		
			
		Button myOkButton = (Button)dialog.findViewById(R.id.f2_FoldersDialog_OkButton);
		myOkButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The box text is already escaped, so it is copied without replace. With
				// /sdcard/Music/ unticked the result is " AND M_PATH NOT IN('/sdcard/Music/') ",
				// and with none unticked it collapses to "".
				prefFOLDERSTRING = " AND M_PATH NOT IN(";
				int childCount = myFolderListLLO.getChildCount();
				for(int i = 0;i < childCount;i++){
					CheckBox thisCB = (CheckBox)myFolderListLLO.getChildAt(i);
					
					if(!thisCB.isChecked()){
						prefFOLDERSTRING += "'"+ thisCB.getText() + "',";
					}
				}

				prefFOLDERSTRING += ") ";
				
				prefFOLDERSTRING = prefFOLDERSTRING.replace("',) ", "') ");
				prefFOLDERSTRING = prefFOLDERSTRING.replace(" AND M_PATH NOT IN() ", "");

				if(prefFOLDERSTRING.equals("")){
					((ImageButton)findViewById(R.id.topMenuFoldersButton)).setImageResource(R.drawable.foldericon);
				}else{
					((ImageButton)findViewById(R.id.topMenuFoldersButton)).setImageResource(R.drawable.foldericonred);
				}
				
				loadFileList("",false);
				savePrefs();
				dialog.dismiss();
			}
		});

		Button myCheckAllButton = (Button)dialog.findViewById(R.id.f2_FoldersDialog_CheckAllButton);
		myCheckAllButton.setOnClickListener(new OnClickListener(){
			boolean checkall = false;
			public void onClick(View v){
				checkall = !checkall;
				int childCount = myFolderListLLO.getChildCount();
				for(int i = 0;i < childCount;i++){
					CheckBox thisCB = (CheckBox)myFolderListLLO.getChildAt(i);
					
					thisCB.setChecked(checkall);
				}
			}
		});

		Button myCancelButton = (Button)dialog.findViewById(R.id.f2_FoldersDialog_CancelButton);
		myCancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Lists each folder holding at least one MEDIA row once, via GROUP BY M_PATH, in plain
	 * ascending order, and unticks those found quoted in prefFOLDERSTRING.
	 */
	private void populateFolderDialogFolders(LinearLayout myFolderListLLO){     
		myFolderListLLO.removeAllViews();
		
		String sql = "SELECT DISTINCT M_PATH,_id FROM MEDIA GROUP BY M_PATH ORDER BY M_PATH";
		Cursor myCursor = myDB.rawQuery(sql, null);
        startManagingCursor(myCursor);
        myCursor.moveToFirst();
    	int indx = myCursor.getColumnIndex("M_PATH");
    	
        while(!myCursor.isAfterLast()){
        		// the folder text is kept SQL-escaped, as it goes into prefFOLDERSTRING unchanged
        		String dirname = myCursor.getString(indx).replace("'", "''");
	    
        		CheckBox newCB = new CheckBox(this);
        		newCB.setText(dirname);
        		newCB.setChecked(true);
        		newCB.setButtonDrawable(R.drawable.checkbox);  
        		newCB.setTextColor(Color.BLACK);        		
        		newCB.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1.0f));

        		if(prefFOLDERSTRING.contains("'" + dirname + "'")){
        			newCB.setChecked(false);
        		}
    			
	        	myFolderListLLO.addView(newCB);
	           	
	        	myCursor.moveToNext();
        }
		
	}

	/**
	 * Opens the file-type dialog with one box per registration type. Each box writes its
	 * preference the moment it changes; OK recolours the icon, closes the dialog, reloads and
	 * saves. Any exception while building the dialog is swallowed before show is reached.
	 */
	public void onFileTypesButtonClick(){
	    try{
			selectSoundPlayingRowBR(false,lastLLPlaying);
			
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.main_dialoglayoutfiletypes);
			dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			
			ImageView myHelpButtonIV = (ImageView)dialog.findViewById(R.id.f2_FileTypesDialog_HelpImageView);
			
			final CheckBox myRegRingTonesCB = (CheckBox)dialog.findViewById(R.id.f2_FileTypesDialog_RegRingtonesCB);
			final CheckBox myRegAlarmsCB = (CheckBox)dialog.findViewById(R.id.f2_FileTypesDialog_RegAlarmsCB);
			final CheckBox myRegNotificationsCB = (CheckBox)dialog.findViewById(R.id.f2_FileTypesDialog_RegNotificationsCB);
			final CheckBox myRegMusicCB = (CheckBox)dialog.findViewById(R.id.f2_FileTypesDialog_RegMusicCB);
			final CheckBox myRegPodCastCB = (CheckBox)dialog.findViewById(R.id.f2_FileTypesDialog_RegPodCastCB);

			myHelpButtonIV.setTag("filetypes");
			
			myRegRingTonesCB.setChecked(prefREGRINGTONESISCHECKED == 1);
	    	myRegAlarmsCB.setChecked(prefREGALARMSISCHECKED == 1);
	    	myRegNotificationsCB.setChecked(prefREGNOTIFICATIONSISCHECKED == 1);
	    	myRegMusicCB.setChecked(prefREGMUSICISCHECKED == 1);
	    	myRegPodCastCB.setChecked(prefREGPODCASTISCHECKED == 1);
	    	
			myHelpButtonIV.setOnClickListener(new OnClickListener(){
				 public void onClick(View v){
					 onHelpButtonsClick(v);
				 }
			});
			 
	    	 // a type may only be unchecked while at least one other type stays checked; a refused
	    	 // untick shows the box checked again
	    	 myRegRingTonesCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	    		 public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
						if(isChecked){
							prefREGRINGTONESISCHECKED = 1;
						}else{
							if(prefREGALARMSISCHECKED == 1 || prefREGNOTIFICATIONSISCHECKED == 1 || prefREGMUSICISCHECKED == 1 || prefREGPODCASTISCHECKED == 1){
								prefREGRINGTONESISCHECKED = 0;
							}else{
								// Re-ticking runs this listener again with isChecked true, which
								// leaves the preference at 1.
								buttonView.setChecked(true);
							}
						}
	    		 }
	    	 });

	    	 myRegAlarmsCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	    		 public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
						if(isChecked){
							prefREGALARMSISCHECKED = 1;
						}else{
							if(prefREGRINGTONESISCHECKED == 1 || prefREGNOTIFICATIONSISCHECKED == 1 || prefREGMUSICISCHECKED == 1 || prefREGPODCASTISCHECKED == 1){
								prefREGALARMSISCHECKED = 0;
							}else{
								buttonView.setChecked(true);
							}
						}
	    		 }
	    	 });

	    	 myRegNotificationsCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	    		 public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
						if(isChecked){
							prefREGNOTIFICATIONSISCHECKED = 1;
						}else{
							if(prefREGRINGTONESISCHECKED == 1 || prefREGALARMSISCHECKED == 1 || prefREGMUSICISCHECKED == 1 || prefREGPODCASTISCHECKED == 1){
								prefREGNOTIFICATIONSISCHECKED = 0;					
							}else{
								buttonView.setChecked(true);
							}
						}
	    		 }
	    	 });

	    	 
	    	 myRegMusicCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	    		 public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
						if(isChecked){
							prefREGMUSICISCHECKED = 1;
						}else{
							if(prefREGRINGTONESISCHECKED == 1 || prefREGALARMSISCHECKED == 1 || prefREGNOTIFICATIONSISCHECKED == 1 || prefREGPODCASTISCHECKED == 1){
								prefREGMUSICISCHECKED = 0;
							}else{
								buttonView.setChecked(true);
							}
						}
	    		 }
	    	 });
	    	 
	    	 myRegPodCastCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
	    		 public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
						if(isChecked){
							prefREGPODCASTISCHECKED = 1;
						}else{
							if(prefREGRINGTONESISCHECKED == 1 || prefREGALARMSISCHECKED == 1 || prefREGNOTIFICATIONSISCHECKED == 1 || prefREGMUSICISCHECKED == 1){
								prefREGPODCASTISCHECKED = 0;							
							}else{
								buttonView.setChecked(true);
							}
						}
	    		 }
	    	 });
			 
			 Button myOkButton = (Button)dialog.findViewById(R.id.f2_FileTypesDialog_OkButton);
				myOkButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						// The icon is red while any type is hidden, the same rule initPrefs
						// applies at start-up.
						if(prefREGRINGTONESISCHECKED == 0 || prefREGALARMSISCHECKED == 0 || prefREGNOTIFICATIONSISCHECKED == 0 || prefREGMUSICISCHECKED == 0
								|| prefREGPODCASTISCHECKED == 0){
							((ImageButton)findViewById(R.id.topMenuFileTypesButton)).setImageResource(R.drawable.filesiconred);
						}else{
							((ImageButton)findViewById(R.id.topMenuFileTypesButton)).setImageResource(R.drawable.filesicon);
						}
						
						dialog.dismiss();
						loadFileList("",false);
						savePrefs();
					}
				});

			dialog.show();
	    }catch(Exception ex){
    	}
	}
	
	public void loadFileList1(String sdFileNewPath,boolean keepPosition){
		selectSoundPlayingRowBR(false,lastLLPlaying);
	
	    String where = "";
		String sql = "SELECT _id,M_FILENAME,M_PATH,M_TITLE,M_ARTIST,M_DURATIONINT," +
				"strftime('%m/%d-%Y', M_DATE_ADDED,'unixepoch') AS M_DATE " +
				"FROM MEDIA WHERE (";
		
		if(prefREGRINGTONESISCHECKED == 1){
			where += "M_ISRINGTONE = 1";
		}
		
		if(prefREGALARMSISCHECKED == 1){
			if(!where.equals("")) where += " OR ";
			where += "M_ISALARM = 1";
		}
		
		if(prefREGNOTIFICATIONSISCHECKED == 1){
			if(!where.equals("")) where += " OR ";		
			where += "M_ISNOTIFICATION = 1";
		}
		
		if(prefREGMUSICISCHECKED == 1){
			if(!where.equals("")) where += " OR ";	
			where += "M_ISMUSIC = 1";
		}
		
		if(prefREGPODCASTISCHECKED == 1){
			if(!where.equals("")) where += " OR ";	
			where += "M_ISPODCAST = 1";
		}

		if(!where.equals("")) where += ")";
		
		if(prefINTERNALMEMISCHECKED == 1 && prefEXTERNALMEMISCHECKED == 0 && !where.equals("")){
			where += " AND M_ISINTERIOR = 1";
		}else if(prefINTERNALMEMISCHECKED == 0 && prefEXTERNALMEMISCHECKED == 1 && !where.equals("")){
			where += " AND M_ISINTERIOR IS NULL";
		}
		
		
		sql += where + prefFOLDERSTRING + highlightPlayOptionSql + " ORDER BY " + prefSORTBYSQL;
		Cursor myCursor = myDB.rawQuery(sql, null);
	    startManagingCursor(myCursor);
	    
		String[] from = new String[]{
			"_id",
			"M_PATH",
			"M_FILENAME",
			"M_TITLE",
			"M_ARTIST",
			"M_DURATIONINT",
			"M_DATE",
			"_id",
			"_id"
		};
		
		int[] to = new int[]{			
			R.id.f2_ListViewRowIdTV,
			R.id.f2_ListViewFilePathTV,
			R.id.f2_ListViewTitleAndPathLLO,
			R.id.f2_ListViewTitleTV,
			R.id.f2_ListViewArtistTV,
			R.id.f2_ListViewFileDurationTV,
			R.id.f2_ListViewFileDateTV,
			R.id.f2_ListViewCBLLO,
			R.id.f2_ListViewCB
		};
		
		if(listadapter == null){
            listadapter = new SimpleCursorAdapter(this,R.layout.main_listview1_rowlayout,myCursor,from,to);
		}else{
		    listadapter.changeCursor(myCursor);
		}
            	
        listadapter.setViewBinder(new MyViewBinder());
		
        myListView1.setAdapter(listadapter);
		
		myListView1.setSelection(0);
				
		myListView1.setOnItemClickListener(new OnItemClickListener(){
	        public void onItemClick(AdapterView<?>parent,View view,int position,long id){
	    	  	 LinearLayout thisLO = (LinearLayout)view;
	    		 doListItemClick(thisLO);
	        }
		});
	}
	
	/**
	 * Starts a background reload of the list unless a database task holds the flag, in which case
	 * nothing happens. Playback and highlight are cleared first because the rows are about to be
	 * rebound.
	 */
	public void loadFileList(String sdFileNewPath,boolean keepPosition){
		if(!PROCESSINGDBASYNCTASK){
	      	selectSoundPlayingRowBR(false,lastLLPlaying);
 		      new loadFileListTask().execute(new String[] {});
		}
	}

	/**
	 * Binds a freshly queried cursor to the list on the UI thread. The first call creates the
	 * adapter; later calls swap the cursor with changeCursor, which closes the previous one.
	 * MyViewBinder draws every cell.
	 */
	private void finishLoadFileList(Cursor myCursor) {
		// The columns pair with the view ids below by position. _id appears three times because
		// the row id label, the checkbox layout and the checkbox all need it; M_FILENAME goes to
		// the title-and-path layout, where the binder stores the full path.
		String[] from = new String[] { 
				"_id", "M_PATH", "M_FILENAME", 
				"M_TITLE", "M_ARTIST",
				"M_DURATIONINT", "M_DATE", "_id", "_id"
		};
		
		int[] to = new int[] { 
				R.id.f2_ListViewRowIdTV,
				R.id.f2_ListViewFilePathTV,
				R.id.f2_ListViewTitleAndPathLLO,
				R.id.f2_ListViewTitleTV,
				R.id.f2_ListViewArtistTV,
				R.id.f2_ListViewFileDurationTV,
				R.id.f2_ListViewFileDateTV,
				R.id.f2_ListViewCBLLO,
				R.id.f2_ListViewCB
				
		};
	
		
		if (listadapter == null) {
			listadapter = new SimpleCursorAdapter(this,R.layout.main_listview1_rowlayout, myCursor, from, to);
		} else {
			listadapter.changeCursor(myCursor);
		}
		
		
		listadapter.setViewBinder(new MyViewBinder());
		myListView1.setAdapter(listadapter);
		

		// on first load scroll to the currently selected ringtone
		if (firstCreate == 1) {
			
			// Worked case: if the picked row is third, firstCreate climbs 1, 2, 3 and the match
			// calls setSelection(2), the zero-based position. If no row matches, the loop ends
			// without scrolling.
			myCursor.moveToFirst();
			while (!myCursor.isAfterLast()) {
				if (lastRingtoneCheckedId == myCursor.getInt(0)) {
					myListView1.setSelection(firstCreate - 1);
					break;
				} else {
					firstCreate++;
				}
				myCursor.moveToNext();
			}
			
		} else {
			myListView1.setSelection(0);
		}
		

			
		// Later reloads start at the top until onResume sets it to 1 again.
		firstCreate = 0;

		myListView1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LinearLayout thisLO = (LinearLayout) view;
				doListItemClick(thisLO);
			}
		});

	}
	
	/**
	 * When a preview ends on its own, the highlight is cleared and the tracking fields reset, just
	 * as when the playing row is tapped again.
	 */
	private void createMediaPlayerOnEndPlayback(){
    	myPlayer.setOnCompletionListener(new OnCompletionListener(){
    		public void onCompletion(MediaPlayer mp){
    			selectSoundPlayingRowBR(false,lastLLPlaying);
    		}
    	});
	}

	/**
	 * Plays or stops the preview for a tapped row, identified by the full path the binder stored
	 * on the title-and-path layout. A different row stops any current preview, becomes the
	 * highlighted row and plays from the start; tapping the row already playing stops it. Errors
	 * are printed and not shown to the user.
	 */
	private void doListItemClick(LinearLayout thisLLO){
  	  try{
  		  
  		String filepath = (String)thisLLO.getTag(R.id.tagFileName);
  		  
  		if(!filepath.equals(currentSoundPlaying)){
  			if(myPlayer.isPlaying()){
  				selectSoundPlayingRowBR(false,lastLLPlaying);
  			}
  			
  			lastLLPlaying = thisLLO;
  			lastItemIdPlaying = ((Integer)lastLLPlaying.getTag(R.id.tagDBId)).intValue();			
  			currentSoundPlaying = filepath;
  		    	
  		    selectSoundPlayingRowBR(true,thisLLO);
  			
  			File thisFile = new File(filepath);
			
  			// reset returns the player to its idle state, which setDataSource requires after an
  			// earlier preview or stop.
  			myPlayer.reset();
  			myPlayer.setDataSource(mContext, Uri.fromFile(thisFile));	
			// prepare is synchronous, so the file is loaded on the UI thread before start.
			myPlayer.prepare();
			myPlayer.seekTo(0);
			myPlayer.start();
		}else{
			selectSoundPlayingRowBR(false,thisLLO);
		}
  	  }catch(Exception ex){
  		ex.printStackTrace();
  	  }
	}
	
    /**
     * Highlights a row (select true) with the pressed background and white text, or restores it
     * and ends the preview. Deselecting also stops the player and clears currentSoundPlaying,
     * lastLLPlaying and lastItemIdPlaying. A null row does nothing at all, so playback is not
     * stopped then.
     */
    private void selectSoundPlayingRowBR(boolean select,LinearLayout thisLLO){
       	if(thisLLO != null){
       		
			 if(select){
			    ((LinearLayout)((LinearLayout)thisLLO.getParent()).getParent()).setBackgroundResource(R.drawable.f2_listviewbackroundonclick);
			    ((TextView)thisLLO.getChildAt(listViewRowFileTitleId)).setTextColor(Color.WHITE);
			    ((TextView)thisLLO.getChildAt(listViewRowArtistId)).setTextColor(Color.WHITE);
			   
			    // The row is nested: the title-and-path layout's grandparent carries the
			    // background, its children 0 and 1 are title and artist, and child 2 holds path
			    // and duration.
			    LinearLayout childLLO = (LinearLayout)thisLLO.getChildAt(2);
			   	((TextView)childLLO.getChildAt(listViewRowFilePathId)).setTextColor(Color.WHITE);
			    ((TextView)childLLO.getChildAt(listViewRowDurationId)).setTextColor(Color.WHITE);
				}else{
					int thecolor = Color.BLACK;
					if(HIGHLIGHTPLAYOPTIONSISCHECKED == 1){
						thecolor = Color.RED;
					}
			
				    ((LinearLayout)((LinearLayout)thisLLO.getParent()).getParent()).setBackgroundColor(Color.TRANSPARENT);
				    ((TextView)thisLLO.getChildAt(listViewRowFileTitleId)).setTextColor(thecolor);
					((TextView)thisLLO.getChildAt(listViewRowArtistId)).setTextColor(thecolor);
		
					LinearLayout childLLO = (LinearLayout)thisLLO.getChildAt(2);
					((TextView)childLLO.getChildAt(listViewRowFilePathId)).setTextColor(thecolor);

					((TextView)childLLO.getChildAt(listViewRowDurationId)).setTextColor(thecolor);
				
					currentSoundPlaying = "";
					
					stopMediaPlayer();
					
					lastLLPlaying = null;
					lastItemIdPlaying = -1;
				}
			}
		}
	   
    /**
     * Reports whether the row is the picked one, i.e. has M_TEMPISCHECKED = 1; any query error
     * counts as not picked.
     */
    private boolean isSelection(int itemID){
    	try{
    		myListViewTrackerCursor = myDB.rawQuery("SELECT _id FROM MEDIA WHERE _id = ? AND M_TEMPISCHECKED = 1", new String[]{String.valueOf(itemID)});

    		if(myListViewTrackerCursor.getCount() == 1){
    			return true;
    		}
    	}catch(Exception ex){
    	}finally{
    		// every bound row runs this query, so its cursor is closed here and not kept managed
    		if(myListViewTrackerCursor != null) myListViewTrackerCursor.close();
    	}

    	return false;
    }
    
    /**
     * Builds the long-press menu for the row text views the binder registered; its single item
     * opens the registration dialog for the MEDIA _id tagged on the pressed view.
     */
    @Override public void onCreateContextMenu(ContextMenu menu,final View v,ContextMenuInfo menuInfo){
  
      MenuItem myRegistrationItem = menu.add(0,CHANGE_REGISTRATION_ID,0,"change registration");
       
	  	myRegistrationItem.setOnMenuItemClickListener(new OnMenuItemClickListener(){
	  		public boolean onMenuItemClick(MenuItem item){  			
	  			
	  			onLaunchRegistrationDialog((Integer)v.getTag(R.id.tagDBId));
	  				  			
	  			// Returning false lets normal menu handling continue after the dialog opens.
	  			return false;
	  		}
	  	});
	  	
   		
      super.onCreateContextMenu(menu,v,menuInfo);
	}
    
    /**
     * Rebuilds the options menu each time it opens. The first item promotes the next icon in
     * getRandomAppIconName's cycle, and that name is saved at once so the following opening moves
     * on; refresh, backup and load-from-backup come after it.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu){
    	menu.clear();

		Bitmap retBM = null;
    	String iconfilename = getRandomAppIconName();
    	
		mySharedPrefs.edit().putString("lasticonadshown", iconfilename).commit();
		try{		
			InputStream iconStream = getAssets().open("appicons/" + iconfilename);
			 Bitmap myBM = BitmapFactory.decodeStream(iconStream);
			 iconStream.close();
		    
		        // Density scaling: low 24 px, medium 48 px, high 72 px; other densities use the
		        // asset at its own size.
		        switch(getResources().getDisplayMetrics().densityDpi){
		            case DisplayMetrics.DENSITY_LOW:
		            	retBM = Bitmap.createScaledBitmap(myBM, 24, 24, false);
		            	break;
		            case DisplayMetrics.DENSITY_MEDIUM:
		            	retBM = Bitmap.createScaledBitmap(myBM, 48, 48, false);
		            	break;
		            case DisplayMetrics.DENSITY_HIGH:
		            	retBM = Bitmap.createScaledBitmap(myBM, 72, 72, false);
		            	break;
		            default:
		            	retBM = myBM;
		        
		        }
			}catch(IOException ioex){
				
			}		
			
	        // The title is derived from the file name by turning underscores into spaces and
	        // dropping .png; onOptionsItemSelected maps that title back.
	        MenuItem myAppItem = menu.add(0,AUTO_ITEM_ID,0,iconfilename.replace("_"," ").replace(".png",""));

        
	        try{
	        	Drawable iconBM = new BitmapDrawable(getResources(),retBM);
	        	
	        	myAppItem.setIcon(iconBM);

	        }catch(Exception e){
	        	 // Falls back to a platform icon if the drawable cannot be built.
	        	 myAppItem.setIcon(android.R.drawable.ic_media_play);
	        	Log.e("onCreateOptionsMenu","oops");
	        }
       
        MenuItem myRefreshItem = menu.add(0,REFRESH_ID,0,"refresh files");
    	myRefreshItem.setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(0,BACKUP_ID,0,"backup");
        menu.add(0,UPLOAD_ID,0,"load from backup");
            
		 return super.onCreateOptionsMenu(menu);
    }
    
    
	 /**
	  * Handles the options menu. The promoted item's title is translated into an application
	  * package name and opened as a market details link. Refresh stops the preview and starts a
	  * media scan, while backup and load run the file copies below.
	  */
	 @Override public boolean onOptionsItemSelected(MenuItem item){
    	String title = (String)item.getTitle();
    	 switch(item.getItemId()){
		        case AUTO_ITEM_ID:
		        		if(title.equals("bird sounds")) title = "com.appmaker.android.birdsleepsounds";
		        		else if(title.equals("rain sounds")) title = "com.appmaker.android.rain.sounds";
		        		else if(title.equals("water sounds")) title = "com.appmaker.android.watersounds";
		        		else if(title.equals("sms picker")) title = "com.appmaker.ringtonepicker";
		        		else if(title.equals("voice changer")) title = "com.appmaker.android.noid";
		        	
		    			Intent intent = new Intent(Intent.ACTION_VIEW);
		    			intent.setData(Uri.parse("market://details?id="+title));
		    			startActivity(intent);
		    			break;
		        
		        case REFRESH_ID:
		        		selectSoundPlayingRowBR(false,lastLLPlaying);
		        		doMediaScan();
		        		break;
		        case BACKUP_ID:
		        		backUpDB();
		        		break;
		        case UPLOAD_ID:
		        		upLoadDB();
		        		break;
	     }
	     
    	 return true;
    }

	/**
	 * Asks the system to rescan external storage by broadcasting ACTION_MEDIA_MOUNTED for its
	 * root; where the platform refuses that broadcast, the refresh runs straight away. It does
	 * nothing while a DB task or an earlier scan is running. PROCESSINGMEDIASCAN blocks the menus
	 * and the back key until the receiver sees ACTION_MEDIA_SCANNER_FINISHED.
	 */
	private void doMediaScan(){
		if(!PROCESSINGDBASYNCTASK){
	        if(!PROCESSINGMEDIASCAN){
				PROCESSINGMEDIASCAN = true;
				
	        	LinearLayout pblayout = (LinearLayout)findViewById(R.id.progressBarLLO);
 		        pblayout.setVisibility(View.VISIBLE);
 		        
	        	TextView progressTV = (TextView)findViewById(R.id.progressTV);
	        	progressTV.setText("performing system file scan...");
			        
	        	try{
	        		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	        	}catch(SecurityException ex){
	        		// Current platforms refuse this broadcast and keep the media store up to date
	        		// themselves, so MEDIA is refreshed from it at once.
	        		PROCESSINGMEDIASCAN = false;
	        		new createDBTask().execute(new String[] {"refreshRecieverDone"});
	        	}
	    	}
		}
	}
    
    /**
     * Draws the button of the saved sort key as pressed at start-up; an unknown key leaves every
     * button unpressed.
     */
    private void initSortingMenu(){
    	if(prefMENUSORTBY.equals("title")){
    		((Button)findViewById(R.id.rightMenuSortByTitleButton)).setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
    	}else if(prefMENUSORTBY.equals("path")){
    		((Button)findViewById(R.id.rightMenuSortByPathButton)).setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
    	}else if(prefMENUSORTBY.equals("length")){
    		((Button)findViewById(R.id.rightMenuSortByLengthButton)).setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
    	}else if(prefMENUSORTBY.equals("ischecked")){
    		((Button)findViewById(R.id.rightMenuSortByCheckedButton)).setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
    	}else if(prefMENUSORTBY.equals("artist")){
    		((Button)findViewById(R.id.rightMenuSortByArtistButton)).setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
    	}else if(prefMENUSORTBY.equals("date")){
    		((Button)findViewById(R.id.rightMenuSortByDateButton)).setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
    	}
    }
	    
	/**
	 * Wires the bottom bar: the viewing options dialog, the silent box and the sort menu toggle.
	 */
	private void setBottomMenuOnClickEvents(){
		Button myViewOptionsButton = (Button)findViewById(R.id.bottomMenuOptionsButton);
		Button mySortButton = (Button)findViewById(R.id.bottomMenuSortButton);
		

		myViewOptionsButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
                if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){				
					onLaunchViewingOptionsDialog();
                }
			}
		});
		
		mySilentCB.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Ticking the box means no file is picked. The previous pick is cleared, so
				// saveList finds no row and returns a null URI; concatenating the null string
				// writes the word null into the SQL, which SQLite reads as NULL.
				if(mySilentCB.isChecked()){
					String clear = null;
					myDB.execSQL("UPDATE MEDIA SET M_TEMPISCHECKED = " + clear + " WHERE _id = " + lastRingtoneCheckedId);
					((BaseAdapter)myListView1.getAdapter()).notifyDataSetChanged();
					mySilentCB.setTextColor(Color.RED);
				}else{
					// The box cannot be unticked directly; ticking a file row in the list is what
					// clears it.
					mySilentCB.setChecked(true);
				}
			}
		});
		
    mySortButton.setOnClickListener(new OnClickListener(){
		public void onClick(View v){
            if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){
		        showSortMenu();
            }
		}
	});
		
	}
	
	/**
	 * Toggles the right-hand sort menu: opening makes it visible and slides it in; closing starts
	 * the slide-out and hides it.
	 */
	private void showSortMenu(){
 		if(!SORTMENUSHOWING){
 			SORTMENUSHOWING = true;
   		       		
    	    LinearLayout thisLLO = (LinearLayout)findViewById(R.id.rightMenuLL);
    	    thisLLO.setVisibility(View.VISIBLE);
   	      	thisLLO.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.form2_slideleftfromright));
 		}else{
 			SORTMENUSHOWING = false;

 			LinearLayout thisLLO = (LinearLayout)findViewById(R.id.rightMenuLL);
 			thisLLO.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.form2_sliderightfromleft));
    	    thisLLO.setVisibility(View.GONE);
 		}
	}
    
	/**
	 * Wires the six sort buttons. Each sets prefSORTBYSQL and prefMENUSORTBY, draws only itself as
	 * pressed, closes the menu, reloads and saves.
	 */
	private void setRightMenuOnClickEvents(){
	    final Button mySortByCheckedButton = (Button)findViewById(R.id.rightMenuSortByCheckedButton);
	    final Button mySortByTitleButton = (Button)findViewById(R.id.rightMenuSortByTitleButton);
	    final Button mySortByArtistButton = (Button)findViewById(R.id.rightMenuSortByArtistButton);
	    final Button mySortByPathButton = (Button)findViewById(R.id.rightMenuSortByPathButton);
	    final Button mySortByLengthButton = (Button)findViewById(R.id.rightMenuSortByLengthButton);
	    final Button mySortByDateButton = (Button)findViewById(R.id.rightMenuSortByDateButton);
	    
		mySortByTitleButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// The direction flips relative to the current sort, whichever column that used:
				// after path ASC a tap on title gives title DESC, and a second tap gives title
				// ASC.
				if(prefSORTBYSQL.contains("ASC")){
					prefSORTBYSQL = "M_TITLE COLLATE NOCASE DESC";
				}else{
					prefSORTBYSQL = "M_TITLE COLLATE NOCASE ASC";
				}
				
				prefMENUSORTBY = "title";
				mySortByTitleButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
				 mySortByPathButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			 mySortByLengthButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
		     mySortByCheckedButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			   mySortByArtistButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			    mySortByDateButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			    
				SORTBYCHECKED = false;
				
				showSortMenu();
				loadFileList("",false);
				savePrefs();
			}
		});

		mySortByPathButton.setOnClickListener(new OnClickListener(){
    		public void onClick(View v){
   				if(prefSORTBYSQL.contains("ASC")){
					prefSORTBYSQL = "M_PATH COLLATE NOCASE DESC";
   				}else{
					prefSORTBYSQL = "M_PATH COLLATE NOCASE ASC";
   				}

    			prefMENUSORTBY = "path";
   				mySortByTitleButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
   			    mySortByPathButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
			mySortByLengthButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
		     mySortByCheckedButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			   mySortByArtistButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			    mySortByDateButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
   			    
   				SORTBYCHECKED = false;
   				
   				showSortMenu();
   				loadFileList("",false);
   				savePrefs();
        	}
        });
	    	    
		 mySortByLengthButton.setOnClickListener(new OnClickListener(){
	    		public void onClick(View v){
 		 			if(prefSORTBYSQL.contains("ASC")){
		 				// Duration is stored as an integer in milliseconds, so it sorts
		 				// numerically without a collation.
		 				prefSORTBYSQL = "M_DURATIONINT DESC";
 					}else{
 						prefSORTBYSQL = "M_DURATIONINT ASC";
 					}
 		 		
 		 			prefMENUSORTBY = "length";
 		 			mySortByTitleButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
 		 			 mySortByPathButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
 		 		 mySortByLengthButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
 			    mySortByCheckedButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
 				  mySortByArtistButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
 				   mySortByDateButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
 	    			    
 					SORTBYCHECKED = false;
	    			
	    			showSortMenu();
	    			loadFileList("",false);
	    			savePrefs();
	        	}
	        });
			    
		mySortByCheckedButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// Fixed to descending: the picked row (1) comes first and unpicked rows, which are
				// NULL, follow, since SQLite orders NULL lowest.
				prefSORTBYSQL = "M_TEMPISCHECKED DESC";
				prefMENUSORTBY = "ischecked";
				mySortByTitleButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
				 mySortByPathButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			 mySortByLengthButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
		     mySortByCheckedButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
			   mySortByArtistButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			    mySortByDateButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			    
				// Turns off the scroll indexer while this order is active.
				SORTBYCHECKED = true;
					    			
				showSortMenu();
			    loadFileList("",false);
			    savePrefs();
	        }
	    });
		    	    
	    mySortByArtistButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(prefSORTBYSQL.contains("ASC")){
					prefSORTBYSQL = "M_ARTIST COLLATE NOCASE DESC";
				}else{
					prefSORTBYSQL = "M_ARTIST COLLATE NOCASE ASC";
				}
					
				prefMENUSORTBY = "artist";
				mySortByTitleButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
				 mySortByPathButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			 mySortByLengthButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
		     mySortByCheckedButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			   mySortByArtistButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
			    mySortByDateButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
					    			
				SORTBYCHECKED = false;
					    			
				showSortMenu();
			    loadFileList("",false);
			    savePrefs();
	        }
	    });
			
		    	    
	    mySortByDateButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(prefSORTBYSQL.contains("ASC")){
					// Sorts on the numeric M_DATE_ADDED seconds rather than the displayed date
					// string, so the order follows the actual time added.
					prefSORTBYSQL = "M_DATE_ADDED DESC";
				}else{
					prefSORTBYSQL = "M_DATE_ADDED ASC";
				}
						
				prefMENUSORTBY = "date";
				mySortByTitleButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
				 mySortByPathButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			 mySortByLengthButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
		     mySortByCheckedButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			   mySortByArtistButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrunpressed);
			    mySortByDateButton.setBackgroundResource(R.drawable.main_sortmenubuttonbrpressed);
						    			
				SORTBYCHECKED = false;
						    			
				showSortMenu();
			    loadFileList("",false);
			    savePrefs();
	        }
	    });
	}

    /**
     * Copies the database file to a backup folder on external storage. The database is closed
     * first so the file is not written during the copy, and it is reopened at the end whether or
     * not the copy worked; a toast reports the outcome.
     */
    protected void backUpDB() {
    	 if (myDB.isOpen()) {
			myDB.close();
		}

    	 // The source is the file in the app's private databases folder under the data directory.
    	 File dbFile = new File(Environment.getDataDirectory()
    			 + "/data/"+ this.getApplicationContext().getPackageName() + "/databases/" + "rotatoneDB");
        
         File exportDir = new File(Environment.getExternalStorageDirectory() + "/rotatone/backup", "");
         // mkdirs creates the whole backup folder chain on first use.
         if(!exportDir.exists()) {
             exportDir.mkdirs();	
         }
           
         File file = new File(exportDir, dbFile.getName());
           
         try {
        	file.createNewFile();
             FileChannel inChannel = new FileInputStream(dbFile).getChannel();
             FileChannel outChannel = new FileOutputStream(file).getChannel();
             try{
                  // transferTo copies the whole file in one call, from offset 0 up to its size.
                  inChannel.transferTo(0, inChannel.size(), outChannel);
             }finally{
                  if(inChannel != null) inChannel.close();
                  if(outChannel != null) outChannel.close();
             }
             Toast.makeText(mContext, "Backup succeded.", Toast.LENGTH_SHORT).show();
         }catch(IOException e){
        	Toast.makeText(mContext, "Backup failed. Is the SD card available?", Toast.LENGTH_LONG).show(); 
         }
         
		 myDB = myDataBaseWrapper.getWritableDatabase(); 
    }

    
    /**
     * Looks for the backup at the storage root first, then in the backup folder. The app's
     * database file is replaced while the database is closed; a failed copy is reported and goes
     * no further. Afterwards the folder exclusions are cleared and a media scan runs, so the
     * refresh reconciles the restored rows with the files on this device. UPLOADINGDBFROMBACKUP
     * makes the final message report the upload.
     */
    protected void upLoadDB() {
   	 File dbFile = new File(Environment.getExternalStorageDirectory() + "/rotatoneDB", "");

   	if(!dbFile.exists()){
	   	dbFile = new File(Environment.getExternalStorageDirectory() + "/rotatone/backup/rotatoneDB", "");
		if(!dbFile.exists()){
		    Toast.makeText(mContext, "Upload backup failed: cannot find backup file 'rotatoneDB' on SD card root", Toast.LENGTH_LONG).show();
		  	 return;
		 }
   	}

    	// Closed before the live file is overwritten; every exit after this point reopens it.
    	if (myDB.isOpen()) {
			myDB.close();
		}

    	 File exportDir = new File(Environment.getDataDirectory() + "/data/"
         		+ this.getApplicationContext().getPackageName() + "/databases/");
         if(!exportDir.exists()) {
             exportDir.mkdirs();
         }
           
         File file = new File(exportDir, dbFile.getName());
           
         try {
             file.createNewFile();
             FileChannel inChannel = new FileInputStream(dbFile).getChannel();
             FileChannel outChannel = new FileOutputStream(file).getChannel();
             try{
                  inChannel.transferTo(0, inChannel.size(), outChannel);
             }finally{
                  if(inChannel != null) inChannel.close();
                  if(outChannel != null) outChannel.close();
             }
         }catch(IOException e){
        	Log.e("upload db", e.getMessage(), e);
        	Toast.makeText(mContext, "Upload backup failed. Is the SD card available?", Toast.LENGTH_LONG).show();
        	myDB = myDataBaseWrapper.getWritableDatabase();
        	return;
         }
         
    		myDB = myDataBaseWrapper.getWritableDatabase();

    		myDB.beginTransaction();
    		
    		String sql = "UPDATE CONTACTS SET C_PREF_DIRSUNSELECTED = ''";
    		myDB.execSQL(sql);
    		
    		myDB.setTransactionSuccessful();
    		myDB.endTransaction();
    		prefFOLDERSTRING = "";
    		((ImageButton)findViewById(R.id.topMenuFoldersButton)).setImageResource(R.drawable.foldericon);

    		UPLOADINGDBFROMBACKUP = true;
    		Toast.makeText(mContext, "Uploading database please wait...", Toast.LENGTH_SHORT).show();
    	    doMediaScan();
		
    }
	
    /**
     * Opens the viewing options. The indexer, artist and path boxes set their preferences as they
     * change; duration and date exclude each other because both use the duration text view, and
     * the three text sizes act as a radio group. OK rebinds the list so the binder applies the new
     * settings, then saves.
     */
    public void onLaunchViewingOptionsDialog() {
      try{
          final Dialog dialog = new Dialog(mContext);

      	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      	dialog.setContentView(R.layout.main_dialoglayoutviewingoptions);
      	
      	dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

      	final CheckBox myShowIndexerCB = (CheckBox)dialog.findViewById(R.id.f2_OptionsDialog_ShowIndexerCB);  			
      	final CheckBox myShowArtistCB = (CheckBox)dialog.findViewById(R.id.f2_OptionsDialog_ShowArtistCB);  			
      	final CheckBox myShowFullPathCB = (CheckBox)dialog.findViewById(R.id.f2_OptionsDialog_ShowFullPathCB);
      	final CheckBox myShowDurationCB = (CheckBox)dialog.findViewById(R.id.f2_OptionsDialog_ShowDurationCB);
      	final CheckBox myShowDateCB = (CheckBox)dialog.findViewById(R.id.f2_OptionsDialog_ShowDateCreatedCB);

      	final CheckBox myFilesLVTextSmall = (CheckBox)dialog.findViewById(R.id.f2_OptionsDialog_SmallTextCB);
      	final CheckBox myFilesLVTextMed = (CheckBox)dialog.findViewById(R.id.f2_OptionsDialog_MediumTextCB);
      	final CheckBox myFilesLVTextLarge = (CheckBox)dialog.findViewById(R.id.f2_OptionsDialog_LargeTextCB);


      	myShowIndexerCB.setChecked(prefSHOWINDEXERISCHECKED == 1);
      	myShowArtistCB.setChecked(prefSHOWARTISTISCHECKED == 1);
      	myShowFullPathCB.setChecked(prefSHOWFULLPATHISCHECKED == 1);
      	myShowDurationCB.setChecked(prefSHOWDURATIONISCHECKED == 1);
      	myShowDateCB.setChecked(prefSHOWDATEISCHECKED == 1);
      		
      	
      	
      	int textSize = prefFILESTVTEXTSIZE;
  	
      	// Any stored size other than 15 or 20 shows as the large box, e.g. 25 or an unexpected 18.
      	if(textSize == 15){
      		myFilesLVTextSmall.setChecked(true);
      	}else if(textSize == 20){
      		myFilesLVTextMed.setChecked(true);
      	}else{
      		myFilesLVTextLarge.setChecked(true);
      	}
      	
      	myShowIndexerCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
      		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
      			
      			if(isChecked){
      				prefSHOWINDEXERISCHECKED = 1;
      				SHOWINDEXER = true;
      			}else{
      				prefSHOWINDEXERISCHECKED = 0;      			
      				SHOWINDEXER = false;
      			}
      		}
      	});
      		
      	myShowArtistCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
      		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
      			
      			if(isChecked){
      				prefSHOWARTISTISCHECKED = 1;
      			}else{
      				prefSHOWARTISTISCHECKED = 0;      			
      			}
      		}
      	});
      	
      	myShowFullPathCB.setOnCheckedChangeListener(new OnCheckedChangeListener(){
      		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
      			if(isChecked){
      				prefSHOWFULLPATHISCHECKED = 1;
      			}else{
      				prefSHOWFULLPATHISCHECKED = 0;
      			}
      		}
      	});
      	
      	// A click listener is not run by setChecked, so unticking the date box from here does not
      	// re-enter any handler.
      	myShowDurationCB.setOnClickListener(new OnClickListener(){
      		public void onClick(View v){
      			if(myShowDurationCB.isChecked()){
      				prefSHOWDURATIONISCHECKED = 1;
      				prefSHOWDATEISCHECKED = 0;
      				myShowDateCB.setChecked(false);
      			}else{
          			prefSHOWDURATIONISCHECKED = 0;
      			}
      		}
      	});

      	myShowDateCB.setOnClickListener(new OnClickListener(){
      		public void onClick(View v){
      			if(myShowDateCB.isChecked()){
      				prefSHOWDURATIONISCHECKED = 0;
      				prefSHOWDATEISCHECKED = 1;
      				myShowDurationCB.setChecked(false);
      			}else{
          			prefSHOWDATEISCHECKED = 0;
      			}
      		}
      	});

      	myFilesLVTextSmall.setOnClickListener(new OnClickListener(){
      		public void onClick(View v){
      			if(myFilesLVTextSmall.isChecked()){
      				prefFILESTVTEXTSIZE = 15;
      				myFilesLVTextMed.setChecked(false);
      				myFilesLVTextLarge.setChecked(false);
      			}else{
          			// Tapping the ticked size again re-ticks it, so one size stays chosen.
          			myFilesLVTextSmall.setChecked(true);
      			}
      		}
      	});
      	
      	myFilesLVTextMed.setOnClickListener(new OnClickListener(){
      		public void onClick(View v){
      			if(myFilesLVTextMed.isChecked()){
      				prefFILESTVTEXTSIZE = 20;
      				myFilesLVTextSmall.setChecked(false);
      				myFilesLVTextLarge.setChecked(false);
      			}else{
          			myFilesLVTextMed.setChecked(true);
      			}
      		}
      	});
      	
      	myFilesLVTextLarge.setOnClickListener(new OnClickListener(){
      		public void onClick(View v){
      			if(myFilesLVTextLarge.isChecked()){
      				prefFILESTVTEXTSIZE = 25;
      				myFilesLVTextMed.setChecked(false);
      				myFilesLVTextSmall.setChecked(false);
      			}else{
          			myFilesLVTextLarge.setChecked(true);
      			}
      		}
      	});

      	Button myOkButton = (Button)dialog.findViewById(R.id.f2_OptionsDialog_OkButton);
      	myOkButton.setOnClickListener(new OnClickListener(){
      		public void onClick(View v){
      			// If HIGHLIGHTPLAYOPTIONSCHOSEN is 1 the list is requeried and the flag reset;
      			// otherwise the visible rows are only rebound with the current preferences.
      			if(HIGHLIGHTPLAYOPTIONSCHOSEN == 1){
      				loadFileList("",true); 					
      				HIGHLIGHTPLAYOPTIONSCHOSEN = 0;
      			}else{
      				((BaseAdapter)myListView1.getAdapter()).notifyDataSetChanged();
      			}
      			savePrefs();
            	dialog.dismiss();
            }
      	});

      	dialog.show();
      }catch(Exception ex){
      	ex.printStackTrace();
      }
    }

    
	/**
	 * Shows and edits which of the five types a file is registered as. Saving needs at least one
	 * type and a confirmation, then writes the flags to both the media store and the MEDIA row and
	 * reloads the list.
	 */
	public void onLaunchRegistrationDialog(final Integer dbId){
		final Dialog thisDialog = new Dialog(mContext);
		thisDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		thisDialog.setContentView(R.layout.main_dialoglayoutregisterfiles);
		
		thisDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ScrollView mySV = (ScrollView)thisDialog.findViewById(R.id.f2_RegisterDialog_ScrollView);
    	// The scroll area is a third of the screen height.
    	mySV.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (displayHeight/3), 1.0f));

		ImageView myHelpButtonIV = (ImageView)thisDialog.findViewById(R.id.f2_RegisterDialog_HelpImageView);
		myHelpButtonIV.setTag("registrations");
		
		myHelpButtonIV.setOnClickListener(new OnClickListener(){
			 public void onClick(View v){
				 onHelpButtonsClick(v);
			 }
		});
		
		
		final CheckBox myRegAsRingtoneCB = (CheckBox)thisDialog.findViewById(R.id.f2_RegisterDialog_RegRingtoneCB);
		final CheckBox myRegAsNotificationCB = (CheckBox)thisDialog.findViewById(R.id.f2_RegisterDialog_RegNotificationCB);
		final CheckBox myRegAsAlarmCB  = (CheckBox)thisDialog.findViewById(R.id.f2_RegisterDialog_RegAlarmCB);
		final CheckBox myRegAsMusicCB  = (CheckBox)thisDialog.findViewById(R.id.f2_RegisterDialog_RegMusicCB);
		final CheckBox myRegAsPodCastCB  = (CheckBox)thisDialog.findViewById(R.id.f2_RegisterDialog_RegPodCastCB);
		
		String sql = "SELECT * FROM MEDIA WHERE _id = " + dbId;
		Cursor myCursor = myDB.rawQuery(sql, null);
        startManagingCursor(myCursor);
        
        myCursor.moveToFirst();
        
	   // The full path is escaped here because it goes inside a quoted literal in the media store
	   // update below.
	   final String fullpath = myCursor.getString(myCursor.getColumnIndex("M_PATH")).replace("'", "''") +
	        		myCursor.getString(myCursor.getColumnIndex("M_FILENAME")).replace("'", "''");
	   
	   ((TextView)thisDialog.findViewById(R.id.f2_RegisterDialogTitleTV)).setText(myCursor.getString(myCursor.getColumnIndex("M_TITLE")));
	
	   ((TextView)thisDialog.findViewById(R.id.f2_RegisterDialogPathTV)).setText(myCursor.getString(myCursor.getColumnIndex("M_PATH")));
	   
	    if(myCursor.getInt(myCursor.getColumnIndex("M_ISRINGTONE")) == 1){
			myRegAsRingtoneCB.setChecked(true);
		}else{
			myRegAsRingtoneCB.setChecked(false);
		}
	    
	    if(myCursor.getInt(myCursor.getColumnIndex("M_ISNOTIFICATION")) == 1){
			myRegAsNotificationCB.setChecked(true);
		}else{
			myRegAsNotificationCB.setChecked(false);
		}
	    
	    if(myCursor.getInt(myCursor.getColumnIndex("M_ISALARM")) == 1){
			myRegAsAlarmCB.setChecked(true);
		}else{
			myRegAsAlarmCB.setChecked(false);
		}
	    
	    if(myCursor.getInt(myCursor.getColumnIndex("M_ISMUSIC")) == 1){
			myRegAsMusicCB.setChecked(true);
		}else{
			myRegAsMusicCB.setChecked(false);
		}
	    if(myCursor.getInt(myCursor.getColumnIndex("M_ISPODCAST")) == 1){
			myRegAsPodCastCB.setChecked(true);
		}else{
			myRegAsPodCastCB.setChecked(false);
		}
		
		Button myOkButton = (Button)thisDialog.findViewById(R.id.f2_RegisterDialog_SaveButton);
		myOkButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// With no type ticked, a toast asks for one and the dialog stays open.
				if(!myRegAsRingtoneCB.isChecked() && !myRegAsNotificationCB.isChecked()
						&& !myRegAsAlarmCB.isChecked() && !myRegAsMusicCB.isChecked() && !myRegAsPodCastCB.isChecked()){
					Toast.makeText(mContext, "you must choose at least 1", Toast.LENGTH_SHORT).show();	
				}else{
					AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
					alertDialog.setTitle("Alert");
					alertDialog.setMessage("Are you sure?");
					alertDialog.setButton("Yes",new DialogInterface.OnClickListener(){
					  public void onClick(DialogInterface dialog,int which){
					    	String sql = "";
					    	
					    	ContentValues values = new ContentValues();
					        
					    	if(myRegAsRingtoneCB.isChecked()){
					    		sql += "M_ISRINGTONE = 1,";
					    		values.put(MediaStore.Audio.Media.IS_RINGTONE,true);
				    		}else{
					    		sql += "M_ISRINGTONE = 0,";
					    		values.put(MediaStore.Audio.Media.IS_RINGTONE,false);
					    	}
					    	
					    	if(myRegAsNotificationCB.isChecked()){
					    		sql += "M_ISNOTIFICATION = 1,";
					    		values.put(MediaStore.Audio.Media.IS_NOTIFICATION,true);
					    	}else{
					    		sql += "M_ISNOTIFICATION = 0,";
					    		values.put(MediaStore.Audio.Media.IS_NOTIFICATION,false);
					    	}

					    	if(myRegAsAlarmCB.isChecked()){
					    		sql += "M_ISALARM = 1,";
					    		values.put(MediaStore.Audio.Media.IS_ALARM,true);
					    	}else{
					    		sql += "M_ISALARM = 0,";
					    		values.put(MediaStore.Audio.Media.IS_ALARM,false);
					    	}

					    	if(myRegAsMusicCB.isChecked()){
					    		sql += "M_ISMUSIC = 1,";
					    		values.put(MediaStore.Audio.Media.IS_MUSIC,true);
					    	}else{
					    		sql += "M_ISMUSIC = 0,";
					    		values.put(MediaStore.Audio.Media.IS_MUSIC,false);
					    	}
					    	
					    	if(myRegAsPodCastCB.isChecked()){
					    		sql += "M_ISPODCAST = 1,";
					    		values.put(MediaStore.Audio.Media.IS_PODCAST,true);
					    	}else{
					    		sql += "M_ISPODCAST = 0,";
					    		values.put(MediaStore.Audio.Media.IS_PODCAST,false);
					    	}
					    	
							// getContentUriForPath picks the external or internal audio collection
							// from the path; the update then matches the file's row by its DATA
							// column.
							Uri thisUri = MediaStore.Audio.Media.getContentUriForPath(fullpath);
							mContext.getContentResolver().update(thisUri,values,MediaStore.MediaColumns.DATA + " = '"+ fullpath +"'",null);
							
					    	// Drops the trailing comma, so "M_ISRINGTONE = 1,...,M_ISPODCAST = 0,"
					    	// ends as "...M_ISPODCAST = 0".
					    	sql = sql.substring(0, sql.lastIndexOf(','));
					    	
							sql = "UPDATE MEDIA SET " + sql + " WHERE _id = " + String.valueOf(dbId);
							myDB.execSQL(sql);
							// The reload lets the row enter or leave the list according to the
							// type filters.
							loadFileList("",true);
					    	
					    	// Both the confirmation and the registration dialog close.
					    	thisDialog.dismiss();
					        dialog.dismiss();
					  } });
					alertDialog.setButton2("Cancel",new DialogInterface.OnClickListener(){
					  public void onClick(DialogInterface dialog,int which){
					        dialog.dismiss();
					        return;   
					  } });
					alertDialog.show();
				}
			}
		});
		
		Button myCancelButton = (Button)thisDialog.findViewById(R.id.f2_RegisterDialog_CancelButton);
		myCancelButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				thisDialog.dismiss();
			}
		});
	
		thisDialog.show();
	}
	
	/**
	 * Shows help text chosen by the tag on the tapped view; a tag not listed yields an empty
	 * message.
	 */
	public void onHelpButtonsClick(View v){
		String helpmessage = "";
		String tag = (String)v.getTag();
		
		if(tag.equals("folders")){
			helpmessage = 
					"Here you can choose which folders to show or ignore.\n\n" +
					"All folders containing sound files are listed here regardless of file types chosen under the 'files' button on the main screen.\n\n" +
					"The folders button will be red when any folders are excluded.\n\n" +
					"Please use caution as it can get confusing, sound files may no longer be visible on the main list.\n\n" +
					"If you choose folders from this list and no files are listed, this is because those file types are not selected under the 'files' button.";
		}else if(tag.equals("artists")){
			helpmessage = 
					"Here you can choose to include or exclude artists from your list.\n\n" +
					"The artists button will be red when any artists are excluded.\n\n" +
					"Please use caution as it can get confusing, sound files may no longer be visible on the main list.\n\n" +
					"If you choose artists from this list and no files are listed, this is because those file types are not selected under the 'files' button.";	
		}else if(tag.equals("filetypes")){
			helpmessage = 
					"All music files are registered on your device as either alarm, ringtone, notification, music or podcast. Use this screen to select which kind of files will show on the main list." +
					"\n\nIf you want to change a file's registration, long click it in this app and choose 'register as...'";
		}else if(tag.equals("registrations")){
			helpmessage = 
					"All music files are 'registered' as either alarm, ringtone, notification, music or podcast.\n\n" +
					"For example, if a file is registered as 'notification' it will show up in the default list when choosing a notification ringtone on your device and nowhere else.\n\n" +
					"This is why you see different files when choosing a phone call ringtone as opposed to choosing an alarm ringtone. If a file is registered for both, they will show up in both lists.\n\n" +
					"When you upload a music file to your device it is automatically registered as 'music'. \n\n" +
					"Use this screen to change a file's registration. Saved immediately when clicking 'Save'." ;
		}else if(tag.equals("playoptions")){
			helpmessage = 
				"Here you can set your play options when the phone starts ringing. These settings are unique for each ringtone you set.\n\n" +
				"These settings override the master 'play options' settings.";
		}else if(tag.equals("appsettings")){
			helpmessage = 
				"Here you can set your general play options.\n\n" +
				"'Fade in' will fade in the volume when the ringtone's duration is 3 seconds or longer. If the duration is shorter, fade will be ignored.\n\n" +
				"'number of rings' is number of times the ringtone will replay.\n\n" +
				"'seconds between rings' is the delay between each ring when the phone rings.\n\n" +
				"'seconds tone will play for' is the amount of time you want the ringtone to play(ring) for on each ring. To play the whole ringtone leave empty.\n\n\n\n" +
				"These settings are applied to all files unless you have set them individually.";
				
		}else if(tag.equals("appsettings2")){
			helpmessage = 
				"Some of these settings are also available under each ringtone when long clicked. Those override these.\n\n" +
				"Click the 'clear all individual settings' button to clear them if you have set them in the past and would like to reset them all at once.";
		}else if(tag.equals("showplayoptionfiles")){
			helpmessage = 
				"If you long click on a file and select 'play settings', you can set how the tone plays when the phone rings.\n\n" +
				"If you have done that and enabled 'override master settings', this option will highlight those files so you can keep track of them.";		
		}else if(tag.equals("viewindividualplayoptions")){
			helpmessage = 
				"You have no files which have individual play options set.\n\n" +
				"To do so, long click a file and choose 'play options'. The files will then be highlighted in red if you change any values.";			  	
		}else if(tag.equals("backup")){
			helpmessage = 
				"Here you can perform a full backup of your ringtone selections. The list will be saved on your SD card under 'rotatone/backup/rotatoneDB'\n\n" +
				"To upload this backup, place this file in the root directory of your SD card and click the 'load from backup' button. It will attempt to locate all the ringtones selected when backed up and select them again.";
		}else if(tag.equals("appsettingsringdelay")){
			helpmessage = 
				"'seconds between rings' must be a number and must be longer than 0 seconds.";			
		}else if(tag.equals("appsettingsringnum")){
			helpmessage = 
				"'number of rings' must be at least 1.";			
		}else if(tag.equals("appsettingsplaytime")){
			helpmessage = 
				"'seconds tone will play for' must be empty for max play time or longer than 0 seconds to limit the play time.";
		}else if(tag.equals("appsettingsfadein")){
			helpmessage = 
				"If 'fade in' is checked then 'seconds tone will play for' must be empty or longer than 3 seconds.";
		}
			
		
		
		AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
		alertDialog.setTitle("Help");
		alertDialog.setMessage(helpmessage);
		alertDialog.setButton("Ok",new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog,int which){
		        dialog.dismiss();
		    }
		});
		alertDialog.show();
	}

    /**
     * Back finishes the picker, which sets the result, unless background work is running; then a
     * toast appears and the key is consumed. Every other key returns false and gets default
     * handling.
     */
    @Override public boolean onKeyDown(int keyCode,KeyEvent event){
     	boolean handled = false;
   	  switch(keyCode){
            case KeyEvent.KEYCODE_BACK:	
              if(!PROCESSINGDBASYNCTASK && !PROCESSINGMEDIASCAN){      	  
              	finish();
              }else{
		      	Toast.makeText(mContext, "hold please...", Toast.LENGTH_SHORT).show(); 
		        handled = true;    
		       }
       	  break;
	    }
        return handled;
    }

    /**
     * Sets the activity result from the picked row. Its full path becomes the media store URI of
     * that file, e.g. the external audio collection URI followed by /42 for id 42. With no picked
     * row the extra carries a null URI, which the ringtone picker contract treats as silent; the
     * result code is RESULT_OK in both cases.
     */
    private void saveList(){      
		Uri thisUri = null;
	    String sql = "SELECT * FROM MEDIA WHERE M_TEMPISCHECKED = 1";
	    Cursor myCursor = myDB.rawQuery(sql, null);
	    startManagingCursor(myCursor);
	  	if(myCursor.getCount() > 0){
	  		String fileName = "";
	  		// Only the first picked row is used.
	  		myCursor.moveToFirst();
	  		
	  		fileName = myCursor.getString(myCursor.getColumnIndex("M_PATH"))+myCursor.getString(myCursor.getColumnIndex("M_FILENAME"));
	  		thisUri = MediaStore.Audio.Media.getContentUriForPath(fileName);
	  		String[] projection1 = new String[] {MediaStore.MediaColumns._ID};    
		    Cursor cursor1 = getContentResolver().query(thisUri,projection1,MediaStore.Audio.Media.DATA + "=?", new String[]{fileName},null);
		    if(cursor1.getCount() > 0){
		    	cursor1.moveToFirst();
		    	long id = cursor1.getLong(cursor1.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
		    	String fullname = thisUri.toString() + "/" + String.valueOf(id);
		        thisUri = Uri.parse(fullname);
		    }
		    cursor1.close();
	    }
	    
	    
	    Intent returnIntent = new Intent();

	    returnIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, thisUri);

	    setResult(RESULT_OK,returnIntent);
    }

	private String isMusicFile(String filename){
    	String thistype = filename.substring(filename.lastIndexOf("."), filename.length()).toLowerCase();
    	if(thistype != null){
	    	if(thistype.equals(".3gp")
	    			|| thistype.equals(".mp4")
	    			|| thistype.equals(".m4a")
	    			|| thistype.equals(".aac")
	    			|| thistype.equals(".ts")
	    			|| thistype.equals(".flac")
	    			|| thistype.equals(".rtttl")
	    			|| thistype.equals(".mp3")
	    			|| thistype.equals(".mid")
	    			|| thistype.equals(".xmf")
	    			|| thistype.equals(".wav")
	    			|| thistype.equals(".mxmf")
	    			|| thistype.equals(".rtx")
	    			|| thistype.equals(".ota")
	    			|| thistype.equals(".imy")
	    			|| thistype.equals(".ogg")
	    			|| thistype.equals(".mkv")){
	    		return "music";
	    	}
    	}
   	    
    	return "notmusic";
    }



	/**
	 * Copies every audio row that has a file path from one media store volume into MEDIA inside
	 * one transaction. isinterior 1 stores M_ISINTERIOR = 1; external rows keep NULL, which the
	 * storage filter tests with IS NULL. With isrefresh 0, rows are bulk inserted through
	 * InsertHelper; with isrefresh 1, each row is inserted with execSQL and a failed insert is
	 * handled as an existing row.
	 */
	private void populateMediaTableFromMediaStore(Uri ContentUri,int isinterior,int isrefresh){
	    // Display form of the date added, stored in M_DATE_ADDEDSTR and shown in the list.
	    DateFormat sdf = new SimpleDateFormat("MM/dd/yy");

		ContentResolver cr = getContentResolver();
		// A row with no file path cannot be split into folder and name, so it is not read.
		Cursor myCursor = cr.query(ContentUri,null,MediaStore.Audio.Media.DATA + " IS NOT NULL",null,null);
        startManagingCursor(myCursor);
		
	  	// On an empty result moveToFirst leaves the cursor after the last row, so the loop below
	  	// is skipped.
	  	myCursor.moveToFirst();
	  	
        myDB.beginTransaction();           

        int titleindx = myCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        int artistindx = myCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
        int displayindx = myCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
        int dataindx = myCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        int durationindx = myCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        int alarmindx = myCursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
        int musicindx = myCursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC);
        int notifindx = myCursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
        int podindx = myCursor.getColumnIndex(MediaStore.Audio.Media.IS_PODCAST);
        int ringindx = myCursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
        int dateaddedindx = myCursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);

        // The helper compiles one insert for MEDIA that is reused for every row; its column
        // indexes are looked up once here.
        InsertHelper ih = new InsertHelper(myDB,"MEDIA");		
        final int isInteriorColumn = ih.getColumnIndex("M_ISINTERIOR");
        final int titleColumn = ih.getColumnIndex("M_TITLE");
    	final int artistColumn = ih.getColumnIndex("M_ARTIST");
    	final int filenameColumn = ih.getColumnIndex("M_FILENAME");
    	final int pathColumn = ih.getColumnIndex("M_PATH");
    	final int durationIntColumn = ih.getColumnIndex("M_DURATIONINT");
    	final int isAlarmColumn  = ih.getColumnIndex("M_ISALARM");
    	final int isMusicColumn  = ih.getColumnIndex("M_ISMUSIC");
    	final int isNotificationColumn  = ih.getColumnIndex("M_ISNOTIFICATION");
    	final int isPodcastColumn  = ih.getColumnIndex("M_ISPODCAST");
    	final int isRingtoneColumn  = ih.getColumnIndex("M_ISRINGTONE");
    	final int dateAddedColumn  = ih.getColumnIndex("M_DATE_ADDED");
    	final int dateAddedStringColumn  = ih.getColumnIndex("M_DATE_ADDEDSTR");
        ContentValues cValues = null;
        
        // The update values only clear M_TEMP, so during a refresh an existing row keeps its tick,
        // registrations and id.
        if(isrefresh == 1){
        	cValues = new ContentValues();
            cValues.putNull("M_TEMP");	
        }
        
        try{
	  	while(!myCursor.isAfterLast()){

	   	     String mData = myCursor.getString(dataindx);

	  		if(isrefresh == 1){
		   	     String path = mData.substring(0,mData.lastIndexOf('/')+1);
		   	     String filename = myCursor.getString(displayindx);
		   	     
		   	     // Flags left null are stored as NULL, matching filters that test "= 1" and IS
		   	     // NULL.
		   	     String isint = null;
		   	     String isalarm = null;
		   	     String ismusic = null;
		   	     String isnotification = null;
		   	     String ispodcast = null;
		   	     String isringtone = null;
		   	     
		   	     	// This path relies on the unique index on M_PATH and M_FILENAME made by the
		   	     	// refresh command, so an existing file makes the insert throw instead of
		   	     	// adding a second row.
		   	     	try{
		   	    	 if(isinterior == 1){
		 	    		isint = "1";
		   	    	 }
		   	    	 
		   	    	 if(myCursor.getInt(alarmindx) == 1){
			 	    	 isalarm = "1";
			   	    	 }
			   	    	 if(myCursor.getInt(musicindx) == 1){
			   	    		ismusic = "1";
				   	     }
			   	    	 if(myCursor.getInt(notifindx) == 1){
			   	    		isnotification = "1";
				   	     }
			   	    	 if(myCursor.getInt(podindx) == 1){
			   	    		ispodcast = "1";
				   	     }
			   	    	 if(myCursor.getInt(ringindx) == 1){
			   	    		isringtone = "1";
				   	     }		 	

		   	    	 // 1000L keeps the millisecond product in long arithmetic; with int it would
		   	    	 // overflow for any value above 2,147,483 seconds.
		   	    	 myDB.execSQL("INSERT INTO MEDIA ("+
			                 "M_ISINTERIOR,"+
			                 "M_TITLE,"+
			                 "M_ARTIST,"+
			                 "M_FILENAME,"+
			                 "M_PATH,"+
			                 "M_DURATIONINT,"+
			                 "M_ISALARM,"+
			                 "M_ISMUSIC,"+
			                 "M_ISNOTIFICATION,"+
			                 "M_ISPODCAST,"+
			                 "M_ISRINGTONE,"+
			                 "M_DATE_ADDED,"+
			                 "M_DATE_ADDEDSTR"+
			                 ") VALUES("+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?,"+
			                 "?)",
			                 new String[] {
			                 isint,
			                 myCursor.getString(titleindx),
			                 myCursor.getString(artistindx),
			                 filename,
			                 path,
			                 String.valueOf(myCursor.getInt(durationindx)),
			                 isalarm,
			                 ismusic,
			                 isnotification,
			                 ispodcast,
			                 isringtone,
			                 String.valueOf(myCursor.getInt(dateaddedindx)),
			                 sdf.format(new Date(myCursor.getInt(dateaddedindx)*1000L))
			                 });

	   	    	 }catch(Exception ex){
	   	    		// the file is already in the table: keep it by clearing its M_TEMP mark

	   	    		String[] val = new String[2];
	   	    		
	   	    		val[0] = path;
	   			    val[1] = filename;
	   	    		
	   			    
	   			    myDB.update("MEDIA", cValues, "M_PATH = ? AND M_FILENAME = ?", val);
	   	    	 }
	   	     }else{
	    		// First-run path: there is nothing to merge, so each row is bound and inserted
	    		// directly, and unbound flag columns stay NULL.
	    		ih.prepareForInsert();
	    		
			         if(isinterior == 1){
			      		ih.bind(isInteriorColumn,1);
		    		}
		  		    ih.bind(titleColumn,myCursor.getString(titleindx));
		  		    ih.bind(artistColumn,myCursor.getString(artistindx));
		  		    ih.bind(filenameColumn,myCursor.getString(displayindx));
		  		    ih.bind(pathColumn,mData.substring(0,mData.lastIndexOf('/')+1));
		  		    ih.bind(durationIntColumn,myCursor.getInt(durationindx));	    		

		    		if(myCursor.getInt(alarmindx) == 1){
		        		ih.bind(isAlarmColumn,1);
		      		}
		    		
		    		if(myCursor.getInt(musicindx) == 1){
		    			ih.bind(isMusicColumn,1);
		    		}
		    		
		    		if(myCursor.getInt(notifindx) == 1){
		    			ih.bind(isNotificationColumn,1);
		    		}
		    		
		    		if(myCursor.getInt(podindx) == 1){
		    			ih.bind(isPodcastColumn,1);
		    		}
		    		
		    		if(myCursor.getInt(ringindx) == 1){
		    			ih.bind(isRingtoneColumn,1);
		    		}	    	
		    		
		    		
		    		// tdate is a long, so tdate*1000 converts seconds to milliseconds without int
		    		// overflow.
		    		long tdate = myCursor.getInt(dateaddedindx);


		    		Date netDate = new Date(tdate*1000);

		    		ih.bind(dateAddedStringColumn, sdf.format(netDate));
		    		ih.bind(dateAddedColumn, tdate);
			 
				  	ih.execute();
	   	    }
			
		  	 myCursor.moveToNext();
	  	}
	  	
        // Commits the whole volume at once; after an exception the transaction ends unsuccessful,
        // so SQLite rolls back every row of this call.
        myDB.setTransactionSuccessful();
        myDB.endTransaction();
        }catch(Exception ex){
           myDB.endTransaction();
        }
    
	  	ih.close();
    }
    
    
    /**
     * Formats a duration in milliseconds as mm:ss with leading zeros, e.g. 125000 gives "02:05".
     * Hours are dropped by the modulo, so 3725000 (1 h 2 min 5 s) also gives "02:05".
     */
    public String convertMSecondsToString(long audiolength){
 		   int seconds = (int) (audiolength / 1000) % 60;
 		   int minutes = (int) ((audiolength / (1000*60)) % 60);

 		   String m = "";
 		   String s = "";

 		   if(seconds < 10) s = "0";
 		   if(minutes < 10) m = "0";

 		   s += String.valueOf(seconds);
 		   m += String.valueOf(minutes);

 		return m + ":" + s;
    }

    /**
     * Stops the preview only while the player is playing; a stopped player must be reset before
     * the next setDataSource, which doListItemClick does.
     */
    private void stopMediaPlayer(){
    	if(myPlayer.isPlaying()){
    		myPlayer.stop();
    		lastItemIdPlaying = -1;
    	}
    }
    
    /**
     * Binds each cell of a row from the cursor. SimpleCursorAdapter calls setViewValue once per
     * column-to-view pair in the order of the from array. The fields carry state between calls for
     * one row: later pairs use the _id from the first pair and the folder path from the second.
     * Returning true tells the adapter the view is fully bound.
     */
    private class MyViewBinder implements SimpleCursorAdapter.ViewBinder{

		int mThisDBRowId = 0;
  		int thecolor = Color.BLACK;
  		String mFilePath = "";
  		/**
  		 * Raw screen x of the last touch on a title or artist view, recorded by their touch
  		 * listeners before the click listener reads it.
  		 */
  		float clickpos = 0;
  		
		@Override public boolean setViewValue(View view,Cursor cursor,int columnIndex){
	
		int viewId = view.getId();

	  	if(viewId == R.id.f2_ListViewRowIdTV){
	  		
   		    		// While scrolling, the first bound row opens a 50 ms measuring window and
   		    		// resets the count; sorting by checked never measures.
   		    		if(FLIPPING && !STARTFLIPCALC && !prefMENUSORTBY.equals("ischecked")){
		  				myTimer.start();
    		  			STARTFLIPCALC = true;
   		  				flipspeed = 0;
		            }
   		    		
    		  		flipspeed++;
    		  		    	  		

    				mThisDBRowId = cursor.getInt(columnIndex);
    			    	  		
    				
    				// Views are recycled, so the playing row's view is found again here by its id.
    				if(lastItemIdPlaying == mThisDBRowId){
						lastLLPlaying = (LinearLayout)view.getParent();
					}

    				
		}else if(viewId == R.id.f2_ListViewTitleAndPathLLO){

		  			LinearLayout titleLLO = (LinearLayout)view;
		   		    // The full path is the folder bound just before plus the file name, e.g.
		   		    // "/sdcard/Ringtones/" + "a.mp3"; doListItemClick reads it from this tag.
		   		    titleLLO.setTag(R.id.tagDBId,mThisDBRowId);
		   		    titleLLO.setTag(R.id.tagFileName,mFilePath + cursor.getString(columnIndex));

		   		 if(HIGHLIGHTPLAYOPTIONSISCHECKED == 1){
		 			thecolor = Color.RED;
		 		}
	   		 			        
		   		LinearLayout parentparentLLO = (LinearLayout)((LinearLayout)titleLLO.getParent()).getParent();
		   		
	            // The highlight follows the row id, so a recycled view that showed the playing row
	            // is reset to plain colours.
	            if(lastItemIdPlaying > -1){
			   		if(lastItemIdPlaying == mThisDBRowId){	 
						lastLLPlaying = titleLLO;
		   		    	parentparentLLO.setBackgroundResource(R.drawable.f2_listviewbackroundonclick);
						((TextView)titleLLO.getChildAt(listViewRowFileTitleId)).setTextColor(Color.WHITE);
		   		    	((TextView)titleLLO.getChildAt(listViewRowArtistId)).setTextColor(Color.WHITE);
		   		    	
		   		    	LinearLayout childLLO = (LinearLayout)titleLLO.getChildAt(2);
		   		    	((TextView)childLLO.getChildAt(listViewRowFilePathId)).setTextColor(Color.WHITE);
		   		    	((TextView)childLLO.getChildAt(listViewRowDurationId)).setTextColor(Color.WHITE);
					}else{		   		    
						parentparentLLO.setBackgroundColor(Color.TRANSPARENT);

						((TextView)titleLLO.getChildAt(listViewRowFileTitleId)).setTextColor(thecolor);
			   		    ((TextView)titleLLO.getChildAt(listViewRowArtistId)).setTextColor(thecolor);
			   		    
			   		    LinearLayout childLLO = (LinearLayout)titleLLO.getChildAt(2);
			   		    ((TextView)childLLO.getChildAt(listViewRowFilePathId)).setTextColor(thecolor);
			   		    ((TextView)childLLO.getChildAt(listViewRowDurationId)).setTextColor(thecolor);
		   			}
	            }else{		   		    
					parentparentLLO.setBackgroundColor(Color.TRANSPARENT);

					((TextView)titleLLO.getChildAt(listViewRowFileTitleId)).setTextColor(thecolor);
		   		    ((TextView)titleLLO.getChildAt(listViewRowArtistId)).setTextColor(thecolor);
		   		    
		   		    LinearLayout childLLO = (LinearLayout)titleLLO.getChildAt(2);
		   		    ((TextView)childLLO.getChildAt(listViewRowFilePathId)).setTextColor(thecolor);
		   		    ((TextView)childLLO.getChildAt(listViewRowDurationId)).setTextColor(thecolor);
	            }
			   		    
  	   		    titleLLO.setOnClickListener(new OnClickListener(){ public void onClick(View v){
		  	   	
		  		    	// Forwards the tap to the list's item click, which passes this layout to
		  		    	// doListItemClick.
		  		    	myListView1.performItemClick(v,0,0);
		  		    	
           	    }});
	  		}else if(viewId == R.id.f2_ListViewTitleTV){

	  			TextView rowTextView = (TextView)view;
	  			String thisTitle = cursor.getString(columnIndex);
	  			rowTextView.setText(thisTitle);
	  			rowTextView.setTextSize(prefFILESTVTEXTSIZE);
	  			rowTextView.setTag(R.id.tagFileName,mFilePath);	  			
	  			rowTextView.setTag(R.id.tagDBId,mThisDBRowId);

	  			
	  			if(INDEXERISSHOWING){
	  				if(prefMENUSORTBY.equals("title")){
	                  	// Under the title sort, the indexer shows the title's first letter in
	                  	// upper case, e.g. T for tone.
	                  	myIndexerTV.setText(String.valueOf(thisTitle.charAt(0)).toUpperCase());
	            	}
	  			}
	  			
	  			// A long press on the title opens the registration context menu.
	  			registerForContextMenu(rowTextView);
	  			
	  			rowTextView.setOnTouchListener(new View.OnTouchListener(){
	  		        public boolean onTouch(View v, MotionEvent event) {
	  		        	clickpos = event.getRawX();
	  				return false;
	  		        }
	  		    });
	  		    			  			
	  			// a tap on the left part of the row toggles the checkbox, elsewhere it plays the file
	  			rowTextView.setOnClickListener(new OnClickListener(){ public void onClick(View v){	
	  				// display25percWidth is a quarter of the screen width, set in onResume. On a
	  				// 720 px wide screen, a tap with raw x below 180 toggles the checkbox.
	  				// clickpos is recorded by the touch listener before the click fires.
	  				if(clickpos < display25percWidth){			
	  					// From the title text to the title layout's parent, whose child 3 is the
	  					// checkbox layout; that layout's child 0 is the checkbox.
	  					LinearLayout cBoxLayout = (LinearLayout)((LinearLayout)((LinearLayout)v.getParent()).getParent()).getChildAt(listViewRowcheckBoxLLOId);
		   				CheckBox thisCB = (CheckBox)cBoxLayout.getChildAt(0);
		   				thisCB.performClick();
	  				}else{
	  					// A tap anywhere else plays or stops the preview through the
	  					// title-and-path layout.
	  					myListView1.performItemClick((View)v.getParent(),0,0);
	  				}
           	    }});

	  		}else if(viewId == R.id.f2_ListViewArtistTV){

	  			TextView rowTextView = (TextView)view;
  		 	 	String text = cursor.getString(columnIndex);
  		 	 	
	  			if(INDEXERISSHOWING){
	  	   			if(prefMENUSORTBY.equals("artist")){
	  		 	 		myIndexerTV.setText(text);
	  		 	 	}
	  			}
  		 	 	
	  			// A hidden artist takes no space; otherwise the artist line gets the same touch
	  			// and click split as the title.
	  			if(prefSHOWARTISTISCHECKED == 0){
		  			rowTextView.setVisibility(View.GONE);
  		 	 	}else{
  			 	 	rowTextView.setText(text);
		  			rowTextView.setVisibility(View.VISIBLE);	
		  			rowTextView.setTextSize(prefFILESTVTEXTSIZE - 2);
		  			rowTextView.setTag(R.id.tagFileName,mFilePath);
		  			rowTextView.setTag(R.id.tagDBId,mThisDBRowId);

		  			registerForContextMenu(rowTextView);
		  			
		  			rowTextView.setOnTouchListener(new View.OnTouchListener(){
		  		        public boolean onTouch(View v, MotionEvent event) {
		  		        	clickpos = event.getRawX();
		  				return false;
		  		        }
		  		    });
		  			
		  			rowTextView.setOnClickListener(new OnClickListener(){ public void onClick(View v){			  			
		   				if(clickpos < display25percWidth){			
		  					LinearLayout cBoxLayout = (LinearLayout)((LinearLayout)((LinearLayout)v.getParent()).getParent()).getChildAt(listViewRowcheckBoxLLOId);
		   				CheckBox thisCB = (CheckBox)cBoxLayout.getChildAt(0);
		   				thisCB.performClick();
		  				}else{
		  					myListView1.performItemClick((View)v.getParent(),0,0);
		  				}
		           	    }});

  		 	 	}
	   		    
  			}else if(viewId == R.id.f2_ListViewFilePathTV){

  		 			TextView rowTextView = (TextView)view;
  		 			

  		 			// Stored for the later cells of this row: the from array lists M_PATH before
  		 			// M_FILENAME, so the title layout's tag gets the complete path.
  		 			mFilePath = cursor.getString(columnIndex);

  		 			 rowTextView.setTextSize(prefFILESTVTEXTSIZE - 3);
  		 			 rowTextView.setTag(R.id.tagFileName,mFilePath);  		 			
  		 			 rowTextView.setText(mFilePath);
  		 			 rowTextView.setTag(R.id.tagDBId,mThisDBRowId);
  		 			 ((LinearLayout)rowTextView.getParent()).setVisibility(View.VISIBLE);

	  				if(INDEXERISSHOWING){
	  					if(prefMENUSORTBY.equals("path")){
	  		 				 myIndexerTV.setText(mFilePath);
	  		 			}
	  				}
  		 			 
	  				// With path, duration and date all off, the whole detail line is hidden; with
	  				// only the path off it turns invisible, keeping the line for duration or date.
	  				if(prefSHOWFULLPATHISCHECKED == 0 && prefSHOWDURATIONISCHECKED == 0 && prefSHOWDATEISCHECKED == 0){
  		 				 ((LinearLayout)rowTextView.getParent()).setVisibility(View.GONE);
  		 			}else{
  		 			
  		 				if(prefSHOWFULLPATHISCHECKED == 0){
  		 					rowTextView.setVisibility(View.INVISIBLE); 
  		 				}else{ 
  		 					rowTextView.setVisibility(View.VISIBLE);
  		 				
	  		  				registerForContextMenu(rowTextView);
	  		    			rowTextView.setOnClickListener(new OnClickListener(){ public void onClick(View v){
	  		    			// Two levels up is the title-and-path layout, so a tap on the path
	  		    			// plays like a tap on the title.
	  		    			myListView1.performItemClick((View)v.getParent().getParent(),0,0);
	  		        	}});	  		  				
	  		 	}
	  		}
  		 	}else if(viewId == R.id.f2_ListViewFileDurationTV){

  		 			TextView rowTextView = (TextView)view;

  		 			if(INDEXERISSHOWING){
  		   				if(prefMENUSORTBY.equals("length")){
  		 		 			String thisDuration = convertMSecondsToString(cursor.getInt(columnIndex)); 
  		 		 			myIndexerTV.setText(thisDuration);
  		 		 		}
  		 			}

  		 			// The duration text is shown only when duration is on and date is off; when
  		 			// date is on, the date cell writes into this same view.
  		 			if(prefSHOWDURATIONISCHECKED == 0 && prefSHOWDATEISCHECKED == 0){
  		 				 rowTextView.setVisibility(View.INVISIBLE);
  		 			}else if(prefSHOWDURATIONISCHECKED == 1 && prefSHOWDATEISCHECKED == 0){
  		 				
	  		 			rowTextView.setVisibility(View.VISIBLE);
	  		 			rowTextView.setTextSize(prefFILESTVTEXTSIZE - 3);
	  		 			
		  		 			rowTextView.setText(convertMSecondsToString(cursor.getInt(columnIndex)));  
		  		 			registerForContextMenu(rowTextView);

		  		 			rowTextView.setTag(R.id.tagFileName,mFilePath);  		 			
			  		 		rowTextView.setTag(R.id.tagDBId,mThisDBRowId);
	  		 			
	  		 			rowTextView.setOnClickListener(new OnClickListener(){ public void onClick(View v){
	  		    			myListView1.performItemClick((View)v.getParent().getParent(),0,0);
	  		      	}});
  		 			}
  		 		
  		}else if(viewId == R.id.f2_ListViewFileDateTV){

		 	  String text = cursor.getString(columnIndex);
  		 	
  				if(INDEXERISSHOWING){
	  				if(prefMENUSORTBY.equals("date")){
	  					if(text != null){
	  						myIndexerTV.setText(text.replace("-","/"));
	  			   	 	}
	  				}
  				}
  		  			
  				// the date is shown in the duration text view
  				if(prefSHOWDURATIONISCHECKED == 0 && prefSHOWDATEISCHECKED == 1){
	  		 		// Child 1 of the date view's parent is the duration text view, which displays
	  		 		// the date.
	  		 		TextView rowTextView = (TextView)((LinearLayout)view.getParent()).getChildAt(listViewRowDurationId);
	 				rowTextView.setVisibility(View.VISIBLE);
	 				rowTextView.setTextSize(prefFILESTVTEXTSIZE - 3);
	 				
	  		 			rowTextView.setText(text);
			  				registerForContextMenu(rowTextView);
	  		 			rowTextView.setTag(R.id.tagFileName,mFilePath);	  		 			
		  		 		rowTextView.setTag(R.id.tagDBId,mThisDBRowId);

				  		rowTextView.setOnClickListener(new OnClickListener(){ public void onClick(View v){
		    				myListView1.performItemClick((View)v.getParent().getParent(),0,0);
		        		}});	    		 		 	
  		 		 	}		

  		}else if(viewId == R.id.f2_ListViewCBLLO){
  			 		LinearLayout cbLLO = (LinearLayout)view;
  			 		
  			 		// Rows with neither path nor duration get small vertical margins of 4.
  			 		if(prefSHOWFULLPATHISCHECKED == 0 && prefSHOWDURATIONISCHECKED == 0){
	  	   		    	 ((LinearLayout.LayoutParams)((LinearLayout)cbLLO.getParent()).getLayoutParams()).setMargins(0,4,0,4);   		    	
  		 			}
  		  			cbLLO.setTag(R.id.tagDBId,mThisDBRowId);
  		  			
    		    	cbLLO.setOnClickListener(new OnClickListener(){ public void onClick(View v){
    		    		CheckBox thisCB = (CheckBox)((LinearLayout)v).getChildAt(0);
    		    		thisCB.performClick();    		    	
    		        	}});

  		 		}else if(viewId == R.id.f2_ListViewCB){

  		  			final CheckBox lvRowCB = (CheckBox)view;

  		  			lvRowCB.setTag(R.id.tagDBId,mThisDBRowId);
  		  			
  		  			// The tick comes from the database on every bind, so a recycled checkbox does
  		  			// not keep another row's state.
  		  			if(isSelection(mThisDBRowId)){
  		   	       		lvRowCB.setChecked(true);
  		    	   	}else{
  		    	   		lvRowCB.setChecked(false);
  		   			}
  		  			
  		  			// only one tone can be picked: checking a row clears the previous one, unchecking is refused
  		  			lvRowCB.setOnClickListener(new OnClickListener(){ public void onClick(View v){
  		  				prefLISTPOSITION = myListView1.getFirstVisiblePosition();

  		    				CheckBox lvRowCB = (CheckBox)v;

  		    				int itemID = ((Integer)lvRowCB.getTag(R.id.tagDBId)).intValue();

			    				// The click has already toggled the box, so ticked now means the
			    				// user chose this row. The previous pick is cleared, this row is
			    				// marked and becomes lastRingtoneCheckedId, and the silent box
			    				// turns unticked and yellow.
			    				if(lvRowCB.isChecked()){
			    					String thenull = null;
			    					myDB.execSQL("UPDATE MEDIA SET M_TEMPISCHECKED = " + thenull + " WHERE _id = " + lastRingtoneCheckedId);
			    					((BaseAdapter)myListView1.getAdapter()).notifyDataSetChanged();
				 	     	   		myDB.execSQL("UPDATE MEDIA SET M_TEMPISCHECKED = 1 WHERE _id = ?", new String[]{String.valueOf(itemID)});
				    				mySilentCB.setChecked(false);
				    				mySilentCB.setTextColor(Color.YELLOW);
				    				lastRingtoneCheckedId = itemID;
				    				
			    	        	}else{ 
			    	        		// Unticking the picked row is refused; the silent box is how
			    	        		// nothing gets picked.
			    	        		lvRowCB.setChecked(true);
			    	        	}
  		    					FILEMODIFIED = true;
  		      		     }});
  		    	 } 
        return true;
    	}
	}

    // AsyncTask subclass
    private class createDBTask extends AsyncTask<String,Integer,String>{
   	 /**
   	  * Kept so onPostExecute can start the same command again after a conflict.
   	  */
   	 private String command;

   	 @Override protected void onPreExecute() {
      		 super.onPreExecute();
   	 }

   	 /**
   	  * Only one DB task may run at a time. A second one returns "taskconflict", and its
   	  * onPostExecute leaves the flag and the progress views alone; a refresh is started again
   	  * then, so it runs once the task or list load that held the flag is done. Otherwise the
   	  * command name is returned, so onPostExecute knows which follow-up to run.
   	  */
   	 @Override protected String doInBackground(String...commands){
  		 	command = commands[0];
  		 	if(PROCESSINGDBASYNCTASK){
  		 		return "taskconflict";
   			}else{
				PROCESSINGDBASYNCTASK = true;
		        
			  // Clears the pick from every row.
			  if(commands[0].equals("clearall")){
	   	        String clear = null;
		        String sql = "UPDATE MEDIA SET M_TEMPISCHECKED = " + clear;
		        myDB.execSQL(sql);
			  }else if(commands[0].equals("clearSelectionsFromMediaTable")){
	   			   String none = null;
	   			   myDB.beginTransaction();
		           // Clears the pick and the M_TEMPISPLAYOPTIONED_IDFK column on every row within
		           // one transaction.
		           myDB.execSQL("UPDATE MEDIA SET M_TEMPISCHECKED = " + none+ ",M_TEMPISPLAYOPTIONED_IDFK = " + none);
		           myDB.setTransactionSuccessful();
		           myDB.endTransaction();
		
			  }else if(commands[0].equals("checkall")){
		        // Builds the same type, storage, folder and artist filter the list query uses, so
		        // the update acts on the rows the list can show.
		        String thesql = ""; 
		        
				if(prefREGRINGTONESISCHECKED == 1){
					thesql = "M_ISRINGTONE = 1";

				}
				
				if(prefREGALARMSISCHECKED == 1){
					if(!thesql.equals("")){
			       		thesql += " OR ";
					}
					thesql += "M_ISALARM = 1";
				}
				 
				if(prefREGNOTIFICATIONSISCHECKED == 1){
					if(!thesql.equals("")){
			       		thesql += " OR ";
					}
				   	thesql += "M_ISNOTIFICATION = 1";
				}
			
				if(prefREGMUSICISCHECKED == 1){
					if(!thesql.equals("")){
				   		thesql += " OR ";
					}	
					thesql += "M_ISMUSIC = 1";
				}

				if(prefREGPODCASTISCHECKED == 1){
					if(!thesql.equals("")){
				   		thesql += " OR ";
					}	
					thesql += "M_ISPODCAST = 1";
				}

				
				// The parentheses make the storage, folder and artist conditions apply to the
				// whole type group, e.g. (M_ISRINGTONE = 1 OR M_ISALARM = 1) AND M_ISINTERIOR = 1.
				thesql = "(" + thesql + ")";

				if(prefINTERNALMEMISCHECKED == 1 && prefEXTERNALMEMISCHECKED == 0){
			    	thesql  += " AND M_ISINTERIOR = 1";
			    }else if(prefINTERNALMEMISCHECKED == 0 && prefEXTERNALMEMISCHECKED == 1){
			       	thesql += " AND M_ISINTERIOR IS NULL";
				}
			    
			    if(!prefFOLDERSTRING.equals("")){
			    	thesql += prefFOLDERSTRING;
			    }
			    
			    if(!prefARTISTSTRING.equals("")){
			    	thesql += prefARTISTSTRING;
			    }
			    
				String sql2 = "UPDATE MEDIA SET M_TEMPISCHECKED = " + checkAllFlag + " WHERE " + thesql;
				myDB.execSQL(sql2);	
				
			    // Flips the value for the next run, so check-all and clear-all alternate.
			    if(checkAllFlag == null){
			    	checkAllFlag = "1";
			    }else{
			    	checkAllFlag = null; 
			    }
	          
			  }else if(commands[0].equals("refreshRecieverDone")){
				  	  // Refresh: the unique index makes a duplicate insert fail so existing rows
				  	  // are kept; both volumes are then merged in, the index is dropped and rows
				  	  // still marked in M_TEMP are deleted.
				  	  myDB.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS m_pathfilenameindex ON MEDIA(M_PATH,M_FILENAME);" );
				  	  
				  	  // rows still marked after the refresh no longer exist in the media store
				  	  myDB.execSQL("UPDATE MEDIA SET M_TEMP = 1");
				  	   	
				  	  publishProgress(1);
				  	  
			    	  populateMediaTableFromMediaStore(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,1,1);
				  	  populateMediaTableFromMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,0,1);
			    	  
				  	  myDB.execSQL("DROP INDEX IF EXISTS m_pathfilenameindex;");
				  	  	  
				  	  myDB.execSQL("DELETE FROM MEDIA WHERE M_TEMP = 1");
					
				  	  publishProgress(3);
					
				  	 // Rows newly inserted by the merge carry no pick, so the caller's existing
				  	 // tone is looked up and marked again.
				  	 getPropagatedUriAndCheck();
			  }else if(commands[0].equals("populateMediaTableFromMediaStore")){
		  	  		// First-run build: plain inserts from both volumes, with progress texts 4 and
		  	  		// 5 between them.
		  	  		publishProgress(4);

		  	  		populateMediaTableFromMediaStore(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,1,0);
		  	  		
		  	  		publishProgress(5);
		  	  		populateMediaTableFromMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,0,0);
			  }
			  	
			  	 return commands[0];
   			}
   	 }

   	 /**
   	  * Maps progress codes to texts: values above 100 carry a contact number, e.g. 103 shows
   	  * "updating contact 3...", and 1 to 5 are fixed stage messages.
   	  */
   	 @Override protected void onProgressUpdate(Integer...values){
   		 
       	TextView progressTV = (TextView) findViewById(R.id.progressTV);
 
       	  if(values[0] > 100){
       		 int contactNo = values[0] - 100;
       		 progressTV.setText("updating contact " + String.valueOf(contactNo) + "...");
       	  }else if(values[0] == 1){
       		 progressTV.setText("comparing files...");
       	  }else if(values[0] == 2){
       		 progressTV.setText("updating files...");
       	  }else if(values[0] == 3){
       		 progressTV.setText("saving data...");
       	  } 
		
       	   if(values[0] == 4){
       		 progressTV.setText("initializing data for the first time...");
       	  }else if(values[0] == 5){
       	   	 progressTV.setText("reading media files on your device...");
       	  } 
		  
   	      super.onProgressUpdate(values);
   	 }

   	 @Override protected void onPostExecute(String result){
  		// A refresh that lost the flag is queued again as a new task; other conflicting commands
  		// are dropped.
  		if(result.equals("taskconflict") && command.equals("refreshRecieverDone")){
  			new createDBTask().execute(new String[] {command});
  		}
  		// Only the task that ran releases the flag and hides the progress views; a conflicting
  		// task leaves them to the task that holds the flag.
  		if(!result.equals("taskconflict")){
  			LinearLayout pblayout = (LinearLayout)findViewById(R.id.progressBarLLO);
   	    	pblayout.setVisibility(View.GONE);
			ProgressBar pb = (ProgressBar)findViewById(R.id.smallProgressBar);
			pb.setVisibility(View.GONE);
			
   	    	PROCESSINGDBASYNCTASK = false;

   	    	if(result.equals("clearall")){
		    	((BaseAdapter)myListView1.getAdapter()).notifyDataSetChanged();
		    }else if(result.equals("checkall")){	                
		    	((BaseAdapter)myListView1.getAdapter()).notifyDataSetChanged();
		    }else if(result.equals("populateMediaTableFromMediaStore")){
			   // After the first build, the list is loaded and the caller's tone marked in MEDIA.
			   loadFileList("",false);
			   getPropagatedUriAndCheck();
		    }else if(result.equals("refreshRecieverDone")){	                
		    		loadFileList("",false);
		    	if(UPLOADINGDBFROMBACKUP){
		    		UPLOADINGDBFROMBACKUP = false;
		    		Toast.makeText(mContext, "Upload from backup complete", Toast.LENGTH_SHORT).show();
		    	}else{
		        	Toast.makeText(mContext, "files refresh done", Toast.LENGTH_SHORT).show();
		    	}
		    }
   	 }
   }
   }
   
   // AsyncTask subclass
   private class loadFileListTask extends AsyncTask<String,Integer,Cursor>{

  	 /**
  	  * Shows the small spinner on the UI thread before the query runs.
  	  */
  	 @Override protected void onPreExecute() {
  	   	 ProgressBar pb = (ProgressBar)findViewById(R.id.smallProgressBar);
	   	 pb.setVisibility(View.VISIBLE);
   		 super.onPreExecute();
  	 }

  	 /**
  	  * Builds and runs the list query off the UI thread, taking the database flag first; when
  	  * another task holds it, the result is null. Example: ringtones and alarms on internal
  	  * storage only give WHERE (M_ISRINGTONE = 1 OR M_ISALARM = 1) AND M_ISINTERIOR = 1, followed
  	  * by the folder and artist fragments and ORDER BY prefSORTBYSQL.
  	  */
  	 @Override protected Cursor doInBackground(String...params){

			if(!PROCESSINGDBASYNCTASK){
				PROCESSINGDBASYNCTASK = true;
				  String where = "";
					String sql = "SELECT _id,M_FILENAME,M_PATH,M_TITLE,M_ARTIST,M_DURATIONINT, M_DATE_ADDEDSTR AS M_DATE FROM MEDIA WHERE (";
					
					if (prefREGRINGTONESISCHECKED == 1) {
						where += "M_ISRINGTONE = 1";
					}
			
					if (prefREGALARMSISCHECKED == 1) {
						if (!where.equals(""))
							where += " OR ";
						where += "M_ISALARM = 1";
					}
			
					if (prefREGNOTIFICATIONSISCHECKED == 1) {
						if (!where.equals(""))
							where += " OR ";
						where += "M_ISNOTIFICATION = 1";
					}
			
					if (prefREGMUSICISCHECKED == 1) {
						if (!where.equals(""))
							where += " OR ";
						where += "M_ISMUSIC = 1";
					}
			
					if (prefREGPODCASTISCHECKED == 1) {
						if (!where.equals(""))
							where += " OR ";
						where += "M_ISPODCAST = 1";
					}
			
					// The closing parenthesis is added only when a type condition exists, matching
					// the one opened in the SELECT text.
					if (!where.equals(""))
						where += ")";
			
					if (prefINTERNALMEMISCHECKED == 1 && prefEXTERNALMEMISCHECKED == 0
							&& !where.equals("")) {
						where += " AND M_ISINTERIOR = 1";
					} else if (prefINTERNALMEMISCHECKED == 0
							&& prefEXTERNALMEMISCHECKED == 1 && !where.equals("")) {
						where += " AND M_ISINTERIOR IS NULL";
					}
			
			
					sql += where + prefFOLDERSTRING +  prefARTISTSTRING + highlightPlayOptionSql + " ORDER BY " + prefSORTBYSQL;
	 
					Cursor myCursor = null;
					try{
						// A failed query yields null, and onPostExecute then leaves the current
						// list in place.
						myCursor = myDB.rawQuery(sql, null);
					}catch(Exception ex){

					}
				return myCursor;
			}

  		 
  		 return null;
  	 }

  	 /**
  	  * On the UI thread a non-null cursor is bound, then the spinner is hidden and the flag
  	  * released.
  	  */
  	 @Override protected void onPostExecute(Cursor myCursor){

  		if(myCursor != null){
  		    finishLoadFileList(myCursor);
  		}
  		ProgressBar pb = (ProgressBar)findViewById(R.id.smallProgressBar);
  		pb.setVisibility(View.GONE);
			PROCESSINGDBASYNCTASK = false;
  	 }
  }

      
     
     // cycles through the promoted app icons shown in the options menu
     private String getRandomAppIconName(){
    	// Returns the asset after the one stored as last shown, cycling through five names; with
    	// nothing stored the cycle starts after the default entry.
    	String lastIconShown = mySharedPrefs.getString("lasticonadshown", "water_sounds.png");
    	
    	if(lastIconShown.equals("water_sounds.png")){
    		return "voice_changer.png";
    	}else if(lastIconShown.equals("voice_changer.png")){
    		return "sms_picker.png";
    	}else if(lastIconShown.equals("sms_picker.png")){
    		return "bird_sounds.png";
    	}else if(lastIconShown.equals("bird_sounds.png")){
    		return "rain_sounds.png";
    	}else if(lastIconShown.equals("rain_sounds.png")){
    		return "water_sounds.png";
    	}
    	return null;
     }

  	
  	/**
  	 * Closes the list's cursor and drops the adapter so the next load builds a new one, then
  	 * closes the database and the helper and asks SQLite to release memory; onResume reopens the
  	 * database.
  	 */
  	private void closeDB(){   	
  		if(listadapter != null){
	    	Cursor myCursor = listadapter.getCursor();
	    	
	    	if(myCursor != null){
	        	myCursor.close();
	    	}
	    	listadapter=null;
    	}

    	if(myDB.isOpen()){
        	myDB.close();
    	}

    	SQLiteDatabase.releaseMemory();
    	myDataBaseWrapper.close();
  	}
     
     /**
      * Ending the picker: saveList must run first because it reads the picked row, then
      * preferences are saved, then every pick is cleared so the next launch starts again from the
      * caller's existing tone.
      */
     @Override public void finish(){     
         saveList();
         savePrefs();
        
        String thenull = null;
  		myDB.execSQL("UPDATE MEDIA SET M_TEMPISCHECKED = " + thenull + " WHERE M_TEMPISCHECKED IS NOT NULL");

    	super.finish();
     }
     
    
    /**
     * Reopens the database closed by onStop, measures the screen, registers the scan receiver and
     * reloads the list scrolled to the picked row.
     */
    @Override protected void onResume(){
  		myDB = myDataBaseWrapper.getWritableDatabase();

		// A quarter of the width, e.g. 720 px gives 180.
		display25percWidth = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.25);
    	displayHeight = getWindowManager().getDefaultDisplay().getHeight();
  		
		final IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // The scanner-finished broadcast carries a file: data URI, and a filter without this
        // scheme would not match it.
        filter.addDataScheme("file");
        registerReceiver(myReceiver,filter);

        firstCreate = 1;
   		loadFileList("",true);
        super.onResume();
    }
    
    /**
     * Leaving the screen stops the preview, stops listening for scans and finishes the activity,
     * which sets the result and saves.
     */
    @Override protected void onPause(){
    	stopMediaPlayer();

    	unregisterReceiver(myReceiver);
   	 	finish();

        super.onPause();
    }
    
    
    /**
     * The database is closed whenever the activity stops being visible.
     */
    @Override protected void onStop(){
    	closeDB();
    	super.onStop();
    }
    
    /**
     * Stops and releases the player, then closes the database.
     */
    @Override protected void onDestroy(){
    	stopMediaPlayer();

    	myPlayer.release();
    	closeDB();
 	
   	    super.onDestroy();
    }
}
