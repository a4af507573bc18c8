/*
 * Shows the detail pane for one settings entry, chosen by the numeric id of the DummyContent item
 * passed in ARG_ITEM_ID: 1 for reminders, 2 for backup and restore, 3 for privacy and 22 for
 * general settings. onCreate resolves that item and seeds a calendar with the stored default due
 * time. onCreateView inflates the matching layout, loads each widget from values kept through
 * MyApplication's typed get and put methods, and attaches listeners that write every change back
 * under the same key. The backup actions copy, list, restore and delete database files in the
 * app-name folder on external storage through DbExportImport, and createCSV walks pages, their
 * items and each item's children to write a CSV file. Results come back through onActivityResult
 * for the ringtone picker and onTimeSet for the time picker, while onPause and onDetach dismiss
 * dialogs that are still open.
 */
package com.ixlavan.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements OnTimeSetListener so the due-time picker opened in the reminder settings reports back
 * to onTimeSet, and onResume attaches a restored picker to this instance again.
 */
public class SettingDetailFragment extends Fragment implements TimePickerDialog.OnTimeSetListener  {
	
	//Reminder settings: 1
	//Backup settings: 2
	//Privacy settings: 3
	//General settings: 22
	
	 private final int RINGTONE_PICKER = 1000;
	 private final int AUTO_STAR_DEFAULT = 1001;
	 private final int DUE_DATE_DEFAULT = 1002;
	 private final int DUE_TIME_DEFAULT = 1003;
	 private final int REMINDER_TIME_DEFAULT = 1004;
	 private final int RESTORE_FROM_EXTERNAL_STORAGE = 1005;
	 private final int DELETE_ALL_BACKUPS = 1006;
	/**
	 * Database adapter taken from MyApplication in onCreate. createCSV, cancelAllReminders and
	 * resetCount read their cursors from it.
	 */
	DBAdapter db;
	/**
	 * Notification sound URI as a string. The reminder case loads it, onActivityResult replaces
	 * it, and it is handed to the picker as the current selection.
	 */
	private String ringtone;
	/**
	 * Listing of a backup directory shared between handlers. The restore dialog's click handler
	 * indexes it by the chosen position, so it must still hold the same listing that produced the
	 * dialog's labels.
	 */
	private File[] file;
	/**
	 * Application object that supplies the preference getters and setters, the database adapter,
	 * reminder alarm cancelling and the count used by resetCount.
	 */
	MyApplication myApp;
	 /**
	  * Kept as a field because the restore dialog's callback starts and clears its animation after
	  * onCreateView has returned.
	  */
	 private ImageView restoreIcon;
	 /**
	  * The most recently built AlertDialog. Each new dialog replaces this reference, so onPause
	  * can dismiss only the latest one.
	  */
	 AlertDialog alertDialog;
	 /**
	  * Reassigned twice during a restore: first just to check storage, then for the file the user
	  * picked.
	  */
	 private DbExportImport importDb;
	 /**
	  * Host activity cast in onAttach. onTimeSet uses it as the context for formatting the time
	  * label.
	  */
	 private FragmentActivity myContext;
	 /**
	  * Password dialog from the privacy pane, kept so onDetach can dismiss it if it is still open.
	  */
	 private ChangePasswordDialog passDialog;
	 /**
	  * These labels are assigned only in the reminder case. Dialog callbacks and onTimeSet write
	  * to them later, so they expect that layout to have been inflated first.
	  */
	 TextView autoStarValue, dueDateValue, dueTimeValue, reminderTimeValue;
	 /**
	  * Only the hour and minute of this calendar matter; its date and seconds stay as they were
	  * when onCreate ran.
	  */
	 Calendar dueDateCalendar;
	 /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";

    /**
     * The dummy content this fragment is presenting.
     */
    private DummyContent.DummyItem mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SettingDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // The cast requires the application class to be MyApplication.
        myApp=(MyApplication) getActivity().getApplication();
        db = myApp.getAdapter();
		
		// Seeds the default due time from the stored hour and minute, falling back to 9 and 0,
		// i.e. 9:00. The time picker opens at this time, and the due-time label falls back to it.
		dueDateCalendar = Calendar.getInstance();
		dueDateCalendar.set(Calendar.HOUR_OF_DAY, myApp.getInt("due_time_default_hour", 9));
		dueDateCalendar.set(Calendar.MINUTE, myApp.getInt("due_time_default_minute", 0));
		
        // getArguments() must not be null here. Without ARG_ITEM_ID, mItem stays null and
        // onCreateView returns a null view.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            // Load the dummy content specified by the fragment
            // arguments. In a real-world scenario, use a Loader
            // to load content from a content provider.
            mItem = DummyContent.ITEM_MAP.get(getArguments().getString(
                    ARG_ITEM_ID));
        }
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	    	
    	// Only successful results are handled. From the ringtone picker, the chosen URI is both
    	// stored under notification_sound and kept in ringtone, so the next time the picker opens
    	// it marks that sound.
    	if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RINGTONE_PICKER:
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                   ringtone=uri.toString();
                   myApp.putString("notification_sound", ringtone);
                            
                    break;
                	
            }
        }
        // super still runs for every request and result code.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onAttach(Activity activity) {
    	// The cast requires the host to be a FragmentActivity.
    	myContext=(FragmentActivity) activity;
    	super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the correct layout according to the tag of the list item
       View rootView = null;
       
       // With no item, no layout is inflated and the method returns null.
       if(mItem!=null){
       
       // The item id is a string parsed as an integer; a non-numeric id makes Integer.valueOf
       // throw NumberFormatException.
       switch (Integer.valueOf(mItem.id)) {
       
		case 1:
			
		//Reminder settings	
			getActivity().setTitle(getResources().getString(R.string.reminder_settings));
			rootView = inflater.inflate(R.layout.fragment_reminder_settings, container, false);
			
			// Each switch is tied to its setting by its position id within the reminder layout.
			Switch reminders = (Switch) rootView.findViewById(R.id.switch1);		
			Switch showPopup = (Switch) rootView.findViewById(R.id.switch2);	
			Switch autoReminders = (Switch) rootView.findViewById(R.id.switch3);	
			Switch repeatReminder = (Switch) rootView.findViewById(R.id.switch4);	
			
			autoStarValue = (TextView) rootView.findViewById(R.id.autoStarValue);		
			dueDateValue = (TextView) rootView.findViewById(R.id.dueDateValue);		
			dueTimeValue = (TextView) rootView.findViewById(R.id.dueTimeValue);		
			reminderTimeValue = (TextView) rootView.findViewById(R.id.reminderTimeValue);		
			
			LinearLayout reminderAlertContainer = (LinearLayout) rootView.findViewById(R.id.reminderAlertContainer);
			LinearLayout autoStarContainer = (LinearLayout) rootView.findViewById(R.id.autoStarContainer);
			LinearLayout dueDateContainer = (LinearLayout) rootView.findViewById(R.id.dueDateContainer);
			LinearLayout dueTimeContainer = (LinearLayout) rootView.findViewById(R.id.dueTimeContainer);
			LinearLayout reminderTimeContainer = (LinearLayout) rootView.findViewById(R.id.reminderTimeContainer);
			
			// In this pane the switches are set from stored values before any listener is
			// attached, so these setChecked calls do not write anything back.
			if(myApp.getBoolean("display_reminders", true))
	        	reminders.setChecked(true);    	
	        else
	        	reminders.setChecked(false);
			
			if(myApp.getBoolean("show_reminder_popup", true))
				showPopup.setChecked(true);	       
	        else
	        	showPopup.setChecked(false);
	        
	        // Only the true case is applied; when the stored value is false the switch keeps the
	        // state it was inflated with.
	        if(myApp.getBoolean("generate_auto_reminder", false))
	        	autoReminders.setChecked(true);	 
	        
	        if(myApp.getBoolean("snooze_reminder", true))
	        	repeatReminder.setChecked(true);    	
	        else
	        	repeatReminder.setChecked(false);
	        
			// Each stored int indexes a string array of choices, with defaults of 1, 0 and 0. A
			// stored value at or beyond the array length would throw
			// ArrayIndexOutOfBoundsException.
			autoStarValue.setText(
					getActivity().getResources().getStringArray(R.array.auto_star)[myApp.getInt(
		        			"auto_star_default_value", 1)]);
			
			dueDateValue.setText(
					getActivity().getResources().getStringArray(R.array.due_date_default)[myApp.getInt(
		        			"due_date_default_value", 0)]);
			// The label reads the long key due_time_default_value and falls back to
			// dueDateCalendar's time, formatted as a time only.
			dueTimeValue.setText(DateUtils.formatDateTime(getActivity(), 
					myApp.getLong("due_time_default_value", dueDateCalendar.getTimeInMillis()), DateUtils.FORMAT_SHOW_TIME));
			reminderTimeValue.setText(
					getActivity().getResources().getStringArray(R.array.reminder_time_default)[myApp.getInt(
		        			"reminder_time_default_value", 0)]);
			
	        // Used only when no sound has been stored yet.
	        ringtone=myApp.getString("notification_sound", "content://settings/system/notification_sound");
			
			// Each switch listener stores its new checked state under the same key that was read
			// above.
			reminders.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("display_reminders", true);	
					else
						myApp.putBoolean("display_reminders", false);

				}
			});
			
			showPopup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("show_reminder_popup", true);	
					else
						myApp.putBoolean("show_reminder_popup", false);
				}
			});
			
			autoReminders.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("generate_auto_reminder", true);	
					else				
						myApp.putBoolean("generate_auto_reminder", false);			
				}
			});
			
			repeatReminder.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("snooze_reminder", true);	
					else
						myApp.putBoolean("snooze_reminder", false);			
				}
			});
			
			reminderAlertContainer.setOnClickListener(new OnClickListener(){	
				@Override
				public void onClick(View v) {
					// Notification-type ringtone picker with the silent choice hidden. Because it
					// is started from this fragment with RINGTONE_PICKER, the result is delivered
					// to onActivityResult.
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select notification sound");
		            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
		            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		            startActivityForResult(intent, RINGTONE_PICKER);			
				}		
			});
			
			autoStarContainer.setOnClickListener(new OnClickListener(){	
				@Override
				public void onClick(View v) {
				
						String[] strings = getResources().getStringArray(R.array.auto_star);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
			            builder.setTitle(getString(R.string.select_default_value));

			            // The stored index is preselected. Tapping an entry commits at once: it
			            // updates the label, stores the index and closes the dialog, with no
			            // confirm button.
			            builder.setSingleChoiceItems(strings, myApp.getInt("auto_star_default_value", 1), new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {     
		                	 autoStarValue.setText(
		                			 getActivity().getResources().getStringArray(R.array.auto_star)[which]);
		                	 myApp.putInt("auto_star_default_value", which);	                	          	 
		                	 dialog.dismiss();
		                 }
			            });
			            
			       
			            alertDialog = builder.create();
			            alertDialog.show();			
				}		
			});
			
			dueDateContainer.setOnClickListener(new OnClickListener(){	
				@Override
				public void onClick(View v) {
				
						String[] strings = getResources().getStringArray(R.array.due_date_default);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
			            builder.setTitle(getString(R.string.select_default_value));

			            builder.setSingleChoiceItems(strings, myApp.getInt("due_date_default_value", 0), new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {     
		                	 dueDateValue.setText(
		                			 getActivity().getResources().getStringArray(R.array.due_date_default)[which]);    	         	
		                	 myApp.putInt("due_date_default_value", which);	                	          	 
		                	 dialog.dismiss();
		                 }
			            });
			            
			            alertDialog = builder.create();
			            alertDialog.show();			
				}		
			});
			
			dueTimeContainer.setOnClickListener(new OnClickListener(){	
				@Override
				public void onClick(View v) {				
			        // Opens at the calendar's hour and minute and follows the device's 24-hour
			        // setting. The tag "Timepickerdialog" lets onResume find the picker again, and
			        // the chosen time arrives in onTimeSet.
			        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
			        		SettingDetailFragment.this, dueDateCalendar.get(Calendar.HOUR_OF_DAY), 
			        		dueDateCalendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));			   
			        timePickerDialog.vibrate(false);
			        timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
				}		
			});
			
			reminderTimeContainer.setOnClickListener(new OnClickListener(){	
				@Override
				public void onClick(View v) {	
						
						String[] strings = getResources().getStringArray(R.array.reminder_time_default);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
			            builder.setTitle(getString(R.string.select_default_value));

			            builder.setSingleChoiceItems(strings, myApp.getInt("reminder_time_default_value", 0), new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) {     
		                	 // The same single-tap commit as the other pickers; the write order of
		                	 // the preference and the label has no effect on the result.
		                	 myApp.putInt("reminder_time_default_value", which);
		                	 reminderTimeValue.setText(getActivity().getResources().getStringArray(R.array.reminder_time_default)[which]);
		                	 dialog.dismiss();
		                 }
			            });
			            
			            alertDialog = builder.create();
			            alertDialog.show();			
				}		
			});
			
			break;
			
		case 3:			
			//Privacy settings
			getActivity().setTitle(getResources().getString(R.string.privacy_settings));
			rootView = inflater.inflate(R.layout.fragment_privacy_settings, container, false);
			
			Switch showPasswordScreen = (Switch) rootView.findViewById(R.id.switch1);	
			Switch errorReporting = (Switch) rootView.findViewById(R.id.switch2);	
			LinearLayout setPasswordContainer = (LinearLayout) rootView.findViewById(R.id.setPasswordContainer);
			
			// In this pane the listeners are attached before the stored values are applied below.
			// setChecked fires a listener only when the state changes, and then it just writes
			// back the value that was read.
			showPasswordScreen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("show_password_screen", true);	
					else
						myApp.putBoolean("show_password_screen", false);			
				}
			});
			
			errorReporting.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("error_reporting", true);	
					else
						myApp.putBoolean("error_reporting", false);			
				}
			});
			
			setPasswordContainer.setOnClickListener(new OnClickListener(){	
				@Override
				public void onClick(View v) {

					 // A new dialog is built on each tap, and the reference is kept for onDetach.
					 passDialog = new ChangePasswordDialog(getActivity());
					 passDialog.show();
							
				}		
			});
			
			if(myApp.getBoolean("show_password_screen", false))
				showPasswordScreen.setChecked(true);	        
	        else
	        	showPasswordScreen.setChecked(false);

			// Error reporting defaults to on when nothing has been stored.
			if(myApp.getBoolean("error_reporting", true))
				errorReporting.setChecked(true);	        
	        else
	        	errorReporting.setChecked(false);
			
			break;
		case 2:			
			//Backup settings
			getActivity().setTitle(getResources().getString(R.string.backup_settings));
			rootView = inflater.inflate(R.layout.fragment_backup_and_restore_settings, container, false);
			
			LinearLayout backupToExternalStorage = (LinearLayout) rootView.findViewById(R.id.backupToExternalStorage);
			LinearLayout restoreFromExternalStorage = (LinearLayout) rootView.findViewById(R.id.restoreFromExternalStorage);
			LinearLayout emailBackup = (LinearLayout) rootView.findViewById(R.id.emailBackup);
			LinearLayout deleteBackups = (LinearLayout) rootView.findViewById(R.id.deleteBackups);
			LinearLayout emailCsv = (LinearLayout) rootView.findViewById(R.id.emailCsv);
			
			ImageView view = (ImageView) rootView.findViewById(R.id.delete);	
			final ImageView backupIcon = (ImageView) rootView.findViewById(R.id.backup);	
			final ImageView sendNow = (ImageView) rootView.findViewById(R.id.sendNow);	
			final ImageView sendCsv = (ImageView) rootView.findViewById(R.id.sendCsv);				
			restoreIcon = (ImageView) rootView.findViewById(R.id.restore);	
			// The auto-backup switch is set from storage at the end of this case, after its
			// listener has been attached.
			Switch autoBackup = (Switch) rootView.findViewById(R.id.switch1);
			
			autoBackup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("auto_backup", true);	
					else
						myApp.putBoolean("auto_backup", false);			
				}
			});
			
			backupToExternalStorage.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					
					  // The file name is a timestamp followed by ".db". hh is the hour on a
					  // 12-hour clock (01 to 12), and the pattern has no AM or PM marker.
					  String fileName = new SimpleDateFormat("yyyyMMddhhmmss'.db'").format(System.currentTimeMillis());
					  final DbExportImport export =  new DbExportImport(getActivity(), fileName, "backup");	  

					  // The external storage check runs before any animation starts; if it fails,
					  // only a toast is shown.
					  if(export.SdIsPresent()){
					  
					  Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely);
					  backupIcon.startAnimation(rotation);
					  
					  // exportDb runs synchronously on the UI thread and has already finished. The
					  // 1150 ms post only delays stopping the spinner and showing the dialog with
					  // the file's name and location.
					  if(export.exportDb()){
						  
						   final String fileNameFinal = fileName;
					    	Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
								
							@Override 
							public void run() { 
								backupIcon.clearAnimation();
								// The location shown is the app-name folder's backup directory
								// under external storage root, rebuilt here from the string
								// resource.
								File f = new File(Environment.getExternalStorageDirectory(),  getActivity().getResources().getString(R.string.app_name) + "/backup");
						        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);   
			                    builder.setMessage("File name: "+fileNameFinal + "\n\nLocation: "+f.getAbsolutePath());		                                               
			    	            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {                 
			    	            	public void onClick(DialogInterface dialog, int which) {                    	   
			    	            	}
			    	            });
			    	            alertDialog = builder.create();
			    	            alertDialog.show(); 
			                
						} }, 1150);					     
						 
					  }else{
						  backupIcon.clearAnimation();
						  Toast toast = Toast.makeText(getActivity(), "Unknown error", Toast.LENGTH_LONG);				  				  
			              toast.show();					  
					  }
					 
				  }else{
					  Toast toast = Toast.makeText(getActivity(), "External storage is not available", Toast.LENGTH_LONG);				  				  
					  toast.show();
				  }				
				 
				}
			});
			
			emailBackup.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
	
					  // Same export as the backup button, but the result is then attached to an
					  // email.
					  String fileName = new SimpleDateFormat("yyyyMMddhhmmss'.db'").format(System.currentTimeMillis());
					  final DbExportImport export =  new DbExportImport(getActivity(), fileName, "backup");	  

					  if(export.SdIsPresent()){
					  
					  Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely);
					  sendNow.startAnimation(rotation);
					  
					  if(export.exportDb()){
						  
					  	    final String fileNameFinal = fileName;
					    	Handler handler = new Handler(); 
							handler.postDelayed(new Runnable() { 
								
							@Override 
							public void run() { 
								
								sendNow.clearAnimation();	
								
								// Rebuilds the path of the file just exported, using the captured
								// name, so it can be attached as a file URI.
								File f = new File(Environment.getExternalStorageDirectory(),  getActivity().getResources().getString(R.string.app_name) + "/backup/"+ fileNameFinal);
								String filelocation = f.getAbsolutePath();
								System.out.println("File location: " + filelocation);

								Intent emailIntent = new Intent(Intent.ACTION_SEND );
								// The send intent uses this MIME type together with the attachment
								// stream and subject, and goes through a chooser.
								emailIntent.setType("vnd.android.cursor.dir/email");
								emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pages database backup");
								startActivity(Intent.createChooser(emailIntent, "Send email..."));
								
							    } }, 1150); 

					  }else{
						  
						  sendNow.clearAnimation();
						  
						  Toast toast = Toast.makeText(getActivity(), "Unknown error", Toast.LENGTH_LONG);		  				  				  
			              toast.show();					  
					  }
					 
				  }else{
					  Toast toast = Toast.makeText(getActivity(), "External storage is not available", Toast.LENGTH_LONG);				  				  
					  toast.show();
				  }					
					
				}
			});
			
			emailCsv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					 // This object is used only for its storage check; the name given to it is
					 // never used as a file here.
					 final DbExportImport export =  new DbExportImport(getActivity(), "doesNotMatter", "backup");	  

					  if(export.SdIsPresent()){
					  
					  Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely);
					  sendCsv.startAnimation(rotation);
					  
					  
						// The CSV is built inside the delayed runnable, so the file is written on
						// the main thread 1150 ms after the tap.
						Handler handler = new Handler(); 
						
						handler.postDelayed(new Runnable() { 
							
						@Override 
						public void run() {			
							
							File f = createCSV();	
							
							// createCSV returns null when the writer cannot be opened or closed;
							// in that case no email is started.
							if(f!=null){

								sendCsv.clearAnimation();
								
								Intent emailIntent = new Intent(Intent.ACTION_SEND );
								emailIntent.setType("vnd.android.cursor.dir/email");
								emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pages database backup in CSV");
								startActivity(Intent.createChooser(emailIntent, "Send email..."));
							}
							
						    } }, 1150); 

					  
					  }else{
						  Toast toast = Toast.makeText(getActivity(), "External storage is not available", Toast.LENGTH_LONG);				  				  
						  toast.show();
					  }					
					
				}
			});
			
			
			restoreFromExternalStorage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// At this point the object only serves the storage check; it is replaced once
					// a backup is chosen.
					importDb =  new DbExportImport(getActivity(), "doesNotMatter", "backup");	  
				
				    if(importDb.SdIsPresent()){
				    
					File f = new File(Environment.getExternalStorageDirectory(),  getActivity().getResources().getString(R.string.app_name) + "/backup");
			       
			        Log.d("Files", "Path: " + f.getAbsolutePath());
			        // listFiles returns null when the directory is missing or is not a directory.
			        // That case and an empty listing both lead to the no-backups toast.
			        file = f.listFiles();
                    
                    if(file ==null || file.length<=0){
					  Toast toast = Toast.makeText(getActivity(), "You do not have any backup files", Toast.LENGTH_LONG);				  				  
					  toast.show();
				    }else{
				    	
				        //Fetch the file names
				         CharSequence[] files = null;
			             if (file != null) {
			                files = new CharSequence[file.length];
			                for (int i = 0; i < file.length; i++) {
			                	
			                    // Each label is the file's last-modified date and time, in
			                    // listFiles order, so label i always describes file[i].
			                    files[i] = DateUtils.formatDateTime(getActivity(), file[i].lastModified(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
			                }
			            }
					    
			             if(files!=null){
			            
				            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
				            builder.setTitle(myApp.getString(R.string.select_backup));
				            // -1 means no entry is preselected. The restore starts as soon as an
				            // entry is tapped.
				            builder.setSingleChoiceItems(files, -1, new DialogInterface.OnClickListener() {
				                 public void onClick(DialogInterface dialog, int which) {
				                 
				                //Restore db	 
				                  importDb =  new DbExportImport(getActivity(), file[which].getName(), "backup");	
				                                
				                  Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_indefinitely);
								  restoreIcon.startAnimation(rotation);
								  
								  // Notifications and alarms are cancelled before restoreDb,
								  // because cancelAllReminders looks up the pending tasks in the
								  // database that is about to be replaced.
								  cancelAllNotifications();
								  cancelAllReminders();
								  
								  // On success, the confirmation appears after the delay, while
								  // resetCount runs at once against the restored data.
								  if(importDb.restoreDb()){
									  
									 Handler handler = new Handler(); 
										handler.postDelayed(new Runnable() { 
											
										@Override 
										public void run() { 
											
											restoreIcon.clearAnimation();
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);									   
									        builder.setMessage("Database successfully restored");		                                               
									        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {                 
									               	public void onClick(DialogInterface dialog, int which) {        
									            }
									        });
									        alertDialog = builder.create();
									        alertDialog.show(); 					            
						             
									} }, 1150);					     
									
									resetCount();
									
								  }else{
									  
									  restoreIcon.clearAnimation();
									  Toast toast = Toast.makeText(getActivity(), "Unknown error", Toast.LENGTH_LONG);				  				  
						              toast.show();					  
								  }	
								  
								    // These steps run whether or not the restore succeeded:
								    // BootService is started, pages are refreshed, the static flag
								    // MyApplication.pageDeleted is set and the picker closes.
								    getActivity().startService(new Intent(getActivity(), BootService.class)); 
								    myApp.refreshPages();
								    MyApplication.pageDeleted=true;
								    dialog.dismiss();
				            }
				            });
				          
				            alertDialog = builder.create();
		                    alertDialog.show();
		               
			             }//end of files!=null
				    }
				  }else{
					  Toast toast = Toast.makeText(getActivity(), "External storage is not available", Toast.LENGTH_LONG);
					  toast.show();
				  }	
					
				}
			});
			
			// After confirmation, every entry in the backup directory and then the CSV directory
			// is deleted. File.delete returns false rather than throwing, so an entry that cannot
			// be deleted is skipped silently.
			deleteBackups.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);									   
					builder.setTitle("Delete Confirmation");			  
					builder.setMessage("Delete all backups from storage?");

					builder.setPositiveButton(getActivity().getResources().getString(R.string.continue_), new DialogInterface.OnClickListener()
					{public void onClick(DialogInterface dialog, int which) {	        	

					     int x;
					     
					     //Delete backups
					     File f = new File(Environment.getExternalStorageDirectory(),  getActivity().getResources().getString(R.string.app_name) + "/backup");
					     file = f.listFiles(); 			  

						   if(file!=null) {
							   for(x=0; x<file.length; x++) {
								   file[x].delete();
							   }
						   }
					     
						   //Delete CSV files
					     File f1 = new File(Environment.getExternalStorageDirectory(),  getActivity().getResources().getString(R.string.app_name) + "/csv");
					     file = f1.listFiles(); 			  

						   if(file!=null) {
							   for(x=0; x<file.length; x++) {
								   file[x].delete();
							   }
						   }
						   
						   }});
					
					builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{public void onClick(DialogInterface dialog, int which) {}});
						             			           
					alertDialog = builder.create();
					alertDialog.show();						
						
					}
				});

			// Auto backup defaults to on. Since the listener is already attached, a change of
			// state here writes back the value just read.
			if(myApp.getBoolean("auto_backup", true))
				autoBackup.setChecked(true);	        
	        else
	        	autoBackup.setChecked(false);
			
			break;
			
		case 22:
			//General settings
			getActivity().setTitle(getResources().getString(R.string.general_settings));
			rootView = inflater.inflate(R.layout.fragment_general_settings, container, false);
			CheckBox clearCompleted = (CheckBox) rootView.findViewById(R.id.clear_completed);
			CheckBox unstarCompleted = (CheckBox) rootView.findViewById(R.id.unstar_completed);
			
			// As in the reminder pane, the checkboxes are loaded before their listeners exist, so
			// loading writes nothing.
			if(myApp.getBoolean("clear_upon_completion", false))
				clearCompleted.setChecked(true);	        
	        else
	        	clearCompleted.setChecked(false);
			
			if(myApp.getBoolean("unstar_completed", false))
				unstarCompleted.setChecked(true);	        
	        else
	        	unstarCompleted.setChecked(false);

			clearCompleted.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("clear_upon_completion", true);	
					else
						myApp.putBoolean("clear_upon_completion", false);			
				}
			});
			
			unstarCompleted.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					if(isChecked) 
						myApp.putBoolean("unstar_completed", true);	
					else
						myApp.putBoolean("unstar_completed", false);			
				}
			});
			
			break;
			
		default:
			// Ids that match no case get a plain layout showing the item's content text.
			rootView = inflater.inflate(R.layout.fragment_setting_detail, container, false);
        ((TextView) rootView.findViewById(R.id.setting_detail))
        .setText(mItem.content+"do it");
			break;
		}}

        return rootView;
    }
    
    @Override
	public void onPause(){
    	// Only the most recently built dialog is tracked, so that is the only one closed when the
    	// fragment pauses.
    	if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
    	}
		
		super.onPause();
	}
    
    /**
     * Writes a CSV file named from the current timestamp into the app-name folder's csv directory
     * on external storage, creating that directory if needed. Each page yields one row per item
     * followed by rows for that item's children, and the method returns the file, or null if
     * opening or closing the writer fails.
     */
    private File createCSV () {
    	
		  String fileName = new SimpleDateFormat("yyyyMMddhhmmss'.csv'").format(System.currentTimeMillis());
		  String component1, component2, component3, component4;	
		  // Completion times always include the time of day. A due date includes it only when
		  // has_due_date_time is 1.
		  SimpleDateFormat sdfWithDueTime = new SimpleDateFormat("E MMM d, yyyy h:mm a");
		  SimpleDateFormat sdfNoDueTime = new SimpleDateFormat("E MMM d, yyyy");
		  
		  File exportDirectory =  new File(Environment.getExternalStorageDirectory(),  getActivity().getResources().getString(R.string.app_name) + "/csv");   
		  File f =  new File(Environment.getExternalStorageDirectory(),  getActivity().getResources().getString(R.string.app_name) + "/"+ "csv" + "/" + fileName);   
		  
		  if (!exportDirectory.exists())
			  exportDirectory.mkdirs(); 
		  
		  CSVWriter writer;         
			try {
				 writer = new CSVWriter(new FileWriter(f));   
			} catch (IOException e) {
					e.printStackTrace();
			return null;
		}
		  
		// String.split drops trailing empty strings, so this yields exactly four headings: Page,
		// Item Title, Completed and Due Date.
		String headings[] = "Page#Item Title#Completed#Due Date#".split("#");
		writer.writeNext(headings);    
		  
		  
		Cursor getAll, getAllItems, getAllChildren;
		
		// Rows are collected in memory and written in one writeAll call after every cursor has
		// been read.
		List<String[]> data = new ArrayList<String[]>();
	
		getAllItems = null;
		getAllChildren= null;	
		
		// Each loop runs for the cursor's count and reads a row before its first moveToNext, so it
		// expects the adapter's cursors to already be positioned on their first row.
		getAll = db.getAllPages();		
        
	    for(int x = 0; x<getAll.getCount(); x++){ //Iterate through every page
      
			component1 = getAll.getString(getAll.getColumnIndex("page_title"));			
			getAllItems = db.getAllTasksForLabelManualSort(getAll.getLong(0));
			
            for(int y = 0; y<getAllItems.getCount(); y++){ //Iterate through all the items of the page
	
	             			 component2 = getAllItems.getString(getAllItems.getColumnIndex("task_title"));
	             			 
	  						// A completed_date greater than zero counts as completed; zero or less
	  						// leaves the cell empty. The due-date cell below follows the same
	  						// rule.
	  						if(getAllItems.getLong(getAllItems.getColumnIndex("completed_date"))>0){
	  							component3 = sdfWithDueTime.format(getAllItems.getLong(getAllItems.getColumnIndex("completed_date")));	  						 		 					
	  						}else{	  						
	  							component3 = "";
	  						}
	  						
	  						if(getAllItems.getLong(getAllItems.getColumnIndex("due_date"))>0){	
	  							// For example, an item with a due date and has_due_date_time of 1
	  							// gets something like "Mon Mar 3, 2025 5:00 PM" in the current
	  							// locale, and without that flag just the date part.
	  							if(getAllItems.getInt(getAllItems.getColumnIndex("has_due_date_time"))==1){
	  								component4 = sdfWithDueTime.format(getAllItems.getLong(getAllItems.getColumnIndex("due_date")));	 
	  							}
	  							else{
	  								component4 = sdfNoDueTime.format(getAllItems.getLong(getAllItems.getColumnIndex("due_date")));	
	  							}
	  						}else{	  						
	  							component4 = "";
	  						}
	  						
	  						   String[] tempHolder = {component1, component2, component3, component4};
							   data.add(tempHolder);
							  

						// Children are queried using the current item's column 0 value.
						getAllChildren = db.getAllChildrenForParent(getAllItems.getLong(0));
						
          	          for(int i=0; i<getAllChildren.getCount();i++){
          	        	  
          	        	  // Child titles are prefixed with eight spaces so they read as nested
          	        	  // under their parent item, while the page title in the first column is
          	        	  // repeated.
          	        	  component2 = "        " + getAllChildren.getString(getAllChildren.getColumnIndex("task_title"));
	             			 	             				 		
	             			 	if(getAllChildren.getLong(getAllChildren.getColumnIndex("completed_date"))>0){
	             			 		component3 = sdfWithDueTime.format(getAllChildren.getLong(getAllChildren.getColumnIndex("completed_date")));	  						 		 					
	  							}else{	  						
	  								component3 = "";
	  							}
	  						
	  							if(getAllChildren.getLong(getAllChildren.getColumnIndex("due_date"))>0){	
	  								if(getAllChildren.getInt(getAllChildren.getColumnIndex("has_due_date_time"))==1){
	  									component4 = sdfWithDueTime.format(getAllChildren.getLong(getAllChildren.getColumnIndex("due_date")));	 
	  								}
	  								else{
	  									component4 = sdfNoDueTime.format(getAllChildren.getLong(getAllChildren.getColumnIndex("due_date")));	
	  								}
	  							}else{	  						
	  								component4 = "";
	  							}
          	              	 		  
	  							String[] tempHolder1 = {component1, component2, component3, component4};
           					 
	  							data.add(tempHolder1);	
          	        	  
          	        	   getAllChildren.moveToNext();
          	          }
		        
          getAllItems.moveToNext();
        }//end of loop for the items
        
          getAll.moveToNext();
         
    }//end of loop for the pages
	    
	    
        // Closes whichever cursor each of the three variables refers to at this point.
        if (getAll != null) getAll.close();
		if (getAllItems != null) getAllItems.close();
		if (getAllChildren != null) getAllChildren.close();

	   
        writer.writeAll(data);   
		  
	    // Closing flushes the writer. If that fails, null is returned, so callers do not send a
	    // possibly incomplete file.
	    try {
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			f = null;
		}
	     return f;      
	     
	}
    
    private  void cancelAllNotifications() {
		// cancelAll clears every notification this app has posted.
		NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
    }
    
    /**
     * Cancels the alarm of every uncompleted task that has a reminder, using each row's count
     * column as the alarm key. The second argument is false for top-level tasks and true for
     * children.
     */
    private void cancelAllReminders() { 
	   Cursor getAll;
			   
		   getAll = db.getAllTasksNotCompletedWithReminder();
			 
	        for(int x = 0; x<getAll.getCount(); x++){
		       
        	    myApp.cancelReminderAlarm(getAll.getInt(getAll.getColumnIndex("count")), false);       
  
		        getAll.moveToNext();
	        }  
			
		   getAll = db.getAllChildrenNotCompletedWithReminder();
			 
	        for(int x = 0; x<getAll.getCount(); x++){
		       
        	    myApp.cancelReminderAlarm(getAll.getInt(getAll.getColumnIndex("count")), true);       
  
		        getAll.moveToNext();
	        }       
			
	    if (getAll != null) getAll.close();
	}
    
    /**
     * Reads the count column from the first row of the parent query and of the child query, and
     * passes the larger value to myApp.setCount. For example, a parent count of 12 and a child
     * count of 15 give 15; an empty cursor leaves its side at 0.
     */
    private void resetCount() {	
    	
		int parentCount = 0, childCount=0, newCount;	
	    Cursor getCount = db.getAllTasksToResetCount();	
		
		if (getCount.moveToFirst()) {
	       	parentCount = getCount.getInt(getCount.getColumnIndex("count"));
	       	Log.d("ixlavan", "Parent count: " + parentCount);
		}
		
		getCount = db.getAllChildrenToResetCount();
		
		if (getCount.moveToFirst()) {
	       	childCount = getCount.getInt(getCount.getColumnIndex("count"));
	       	Log.d("ixlavan", "Child count: " + childCount);
		}
	
		if (getCount != null) getCount.close();
		
		// When the two counts are equal the else branch is taken, which gives the same value.
		if(parentCount>childCount)
			newCount=parentCount;
    	else
         	newCount=childCount;
		
		myApp.setCount(newCount);
		
		Log.d("ixlavan", "NewCount: " + newCount);
		
    }
    
    public void onResume(){
    	super.onResume();
    	
    	// Looks up a picker still registered under the tag used by the due-time handler and points
    	// its callback back at this fragment instance.
    	TimePickerDialog tpd = (TimePickerDialog) getFragmentManager().findFragmentByTag("Timepickerdialog");
        if(tpd != null) tpd.setOnTimeSetListener(this);
    	
    }
    
    public void onDetach() {	  
        
        // If the password dialog is still open when the fragment detaches, it is dismissed and a
        // centered toast says the password was not changed.
        if (passDialog != null && passDialog.isShowing()) {
        	passDialog.dismiss();
        	Toast toast = Toast.makeText(getActivity(), "Password not changed", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
        }
        
        super.onDetach();
    }
    
 	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute,
			int second) { 				
		
		// Seconds are ignored. For example, choosing 14:30 stores 14 and 30 under the keys
		// onCreate reads, and the label shows the time in the device's time format.
		dueDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		dueDateCalendar.set(Calendar.MINUTE, minute);	
		
		myApp.putInt("due_time_default_hour", hourOfDay);
		myApp.putInt("due_time_default_minute", minute);
		
		dueTimeValue.setText(DateUtils.formatDateTime(myContext, 
				dueDateCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
	}
}
