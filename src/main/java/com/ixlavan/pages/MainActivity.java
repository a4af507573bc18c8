/*
 * Shows the user's task pages in a horizontal pager, with one list fragment per page and a header
 * and bottom bar that act on the page currently shown: recolor, rename, mute, sort, search, share,
 * clear completed and delete. MainActivity owns the bars and the pager. Each PlaceholderFragment
 * loads its page's top-level tasks, plus the subitems of expanded lists, from DBAdapter into
 * mData, and its MyCustomAdapter renders and edits those rows, including drag-to-reorder and
 * hold-to-nest. Both sides share static state in MyApplication (pages, DELETE_MODE, deletedItems,
 * page-selection flags). They also talk through the default EventBus, so each registers in
 * onResume and unregisters in onPause. Checking a repeating task moves it to its next RRULE
 * occurrence and inserts a copy stamped with the completion time.
 */
package com.ixlavan.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavan.pages.applock.BaseActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.google.ical.compat.jodatime.LocalDateIteratorFactory;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Hosts the pager, header and bottom bars. The views below are looked up once in onCreate. Dialogs
 * from this activity and from the page fragments are kept in the static alertDialog, so onStop can
 * dismiss whichever one is showing.
 */
public class MainActivity extends BaseActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of
     * the pages.
     */
    public static SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private CustomViewPager mViewPager;
    /**
     * Line indicator under the header, with one segment per page; it is bound to the pager at the
     * end of onCreate and also carries the page-change listener that updates the header.
     */
    LinePageIndicator lineIndicator;
    /**
     * Count bubble attached to the starred icon; updateStarredBadge either sets its text to the
     * number of open starred items or hides it.
     */
    BadgeView badge;
    private final int ALERTS_DISABLED_WARNING = 100;
    private final int MUTE_ALERTS_INFO = 110;
    private final int SHARE_PAGE = 120;
    /**
     * Request code passed with the speech-recognizer intent in record(); onActivityResult matches
     * on it before building the phrase picker.
     */
    private final int RESULT_SPEECH = 250;
    ImageView edit;
    ImageView search;
    ImageView mute;
    ImageView overflow;
    ImageView sort;
    ImageView starred;
    /**
     * Hidden until the search icon is tapped. While it is visible it takes the place of the page
     * title and the mute icon. Its suggestion adapter is rebuilt from fresh search objects every
     * time it opens.
     */
    AutoCompleteTextView searchBox;
    LinearLayout bottomBar;
    CircleButton addButton;
    /**
     * Shown inside doneBarContainer while delete mode is on; tapping it leaves delete mode and
     * discards the undo history.
     */
    LinearLayout doneBar;
    /**
     * Visible while MyApplication.deletedItems holds tasks removed in delete mode; a tap restores
     * the most recently deleted one.
     */
    LinearLayout undoBar;
    View undoBarDivider;
    /**
     * Shared database adapter taken from MyApplication; every query and write in this activity and
     * its fragments goes through it.
     */
    DBAdapter db;
    LinearLayout pageHeader;
    TextView pageTitle;
    /**
     * Reused by updateStarredBadge for its two starred-count queries, one on top-level tasks and
     * one on children.
     */
    Cursor getTasks;
    /**
     * Written to the saved-instance bundle and read back in onCreate; the bars themselves follow
     * MyApplication.DELETE_MODE, which setDeleteMode writes.
     */
    boolean deleteMode = false;
    /**
     * Set to true by startEditTaskFromPopup when the activity opens a task on behalf of a
     * notification popup.
     */
    boolean editFromNotification = false;
    LinearLayout doneBarContainer;
    /**
     * Scratch references reused by setPageHeader for the header and done-bar backgrounds, which
     * are layer lists holding a shape with id shape_id.
     */
    LayerDrawable bgDrawable;
    GradientDrawable shape;
    /**
     * Default EventBus. It is fetched and registered in onResume and unregistered in onPause; the
     * click handlers below post through it, so they rely on onResume having run first.
     */
    EventBus bus;
    boolean launchedHelpTimeout = false;
    boolean backTwice = false;
    /**
     * State of the speech-result picker built in onActivityResult: the dialog, its list view, the
     * raw recognizer phrases, and the first-letter-capitalised copies that are shown and inserted.
     */
    Dialog match_text_dialog ;
    ArrayList<String> matches_text;
    ListView textlist;
    ArrayList<String> matches;
    /**
     * Language tag taken from the recognizer's language-details broadcast and sent as
     * EXTRA_LANGUAGE with later speech requests.
     */
    String languagePref;
    MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The application object holds the page list, preferences, alarm helpers and the database
        // adapter used throughout this activity.
        myApp = (MyApplication)getApplication();
        db = myApp.getAdapter();
        // Called before anything below reads MyApplication.pages, since the pager adapter's count
        // and the add-button color both come from that list.
        myApp.refreshPages();

        addButton = (CircleButton)findViewById(R.id.button1);
        bottomBar = (LinearLayout)findViewById(R.id.bottomBar);
        doneBarContainer = (LinearLayout)findViewById(R.id.doneBarContainer);
        doneBar = (LinearLayout)findViewById(R.id.doneBar);
        undoBar = (LinearLayout)findViewById(R.id.undoBar);
        undoBarDivider = findViewById(R.id.undoBarDivider);
        starred = (ImageView)findViewById(R.id.starred);
        pageHeader = (LinearLayout)findViewById(R.id.pageHeader);
        pageTitle = (TextView)findViewById(R.id.textView1);
        edit = (ImageView)findViewById(R.id.edit);
        sort = (ImageView)findViewById(R.id.sort);
        mute = (ImageView)findViewById(R.id.imageView1);
        overflow = (ImageView)findViewById(R.id.imageView2);
        lineIndicator = (LinePageIndicator)findViewById(R.id.titles);
        // The badge is bound to the starred icon here, but its value is first set by
        // updateStarredBadge in onResume.
        badge = new BadgeView(this, starred);
        search = (ImageView)findViewById(R.id.search);
        searchBox = (AutoCompleteTextView)findViewById(R.id.searchBox);

        // A picked suggestion's position indexes matchList. The filter's publishResults fills
        // matchList in the same order as the titles it shows, so a position in the dropdown names
        // the same SearchObject in both lists.
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // hide keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is hidden first, and the work below is posted 300 ms later so that
                // the keyboard can close before the pager moves or EditTask opens.
                inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                // delay a bit to allow keyboard to hide before launching intent
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // A page match moves the pager straight to that page's page_order. A task
                        // match opens EditTask instead and leaves the pager move to onResume,
                        // through the pageSelected flags set at the end of this branch.
                        if (matchList.get(position).isPage) {
                            Cursor getPage = db.getPage(matchList.get(position).getLabelRowId());
                            mViewPager.setCurrentItem(getPage.getInt(getPage.getColumnIndex("page_order")));
                            getPage.close();

                            // show page title, hide search box
                            searchBox.setVisibility(View.GONE);
                            pageTitle.setVisibility(View.VISIBLE);
                            mute.setVisibility(View.VISIBLE);
                            search.setImageResource(R.drawable.ic_action_search);
                        } else {
                            // launch EditTask
                            boolean isChild = false;
                            if (matchList.get(position).isChild()) {
                                isChild = true;
                            }

                            // EditTask gets the row id, a flag choosing between the child table
                            // and the task table, and the id of the page (label) the task belongs
                            // to.
                            Intent viewTask = new Intent(MainActivity.this, EditTask.class);
                            viewTask.putExtra("rowId", matchList.get(position).getRowId());
                            viewTask.putExtra("child_table", isChild);
                            viewTask.putExtra("labelRowId", matchList.get(position).getLabelRowId());

                            startActivity(viewTask);
                            overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);

                            // show page title, hide search box
                            searchBox.setVisibility(View.GONE);
                            pageTitle.setVisibility(View.VISIBLE);
                            mute.setVisibility(View.VISIBLE);
                            search.setImageResource(R.drawable.ic_action_search);

                            // change current page in background
                            Cursor getPage = db.getPage(matchList.get(position).getLabelRowId());
                            // When EditTask closes, onResume sees pageSelected, rebuilds the pager
                            // on pageSelectedPosition and resets both values, so the list behind
                            // the editor ends on the matched task's page.
                            MyApplication.pageSelected = true;
                            MyApplication.pageSelectedPosition = getPage.getInt(getPage.getColumnIndex("page_order"));
                            getPage.close();
                        }
                    }
                }, 300);
            }
        });

        // The condensed bold typeface is a static field set up by MyApplication.
        pageTitle.setTypeface(MyApplication.robotoBoldCondensed);
        // Create the adapter that will return a fragment for each page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (CustomViewPager) findViewById(R.id.pager);
        // Adds a 100-pixel gap between neighbouring pages while swiping.
        mViewPager.setPageMargin(100);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // On recreation only the delete-mode flag is read back here. On a fresh start there are
        // three cases: an "edit" extra opens the task from a notification, a stored last page of
        // -1 opens Starred on top, and otherwise the last visited page index from onStop is
        // restored.
        if (savedInstanceState != null) {
            deleteMode = savedInstanceState.getBoolean("deleteMode");
        } else {
            // app is starting? If coming from notification
            if (getIntent().getBooleanExtra("edit", false)) {
                startEditTaskFromPopup(getIntent()); // method takes care of setting current page as well
            } else if (myApp.getInt("last_page_visited", 0) == -1) {
                // starred was the last view open, let's start there
                startActivity(new Intent(this, Starred.class));
            } else {
                mViewPager.setCurrentItem(myApp.getInt("last_page_visited", 0));
            }

        }

        // set color of add button on start up
        addButton.setColor(MyApplication.pages.get(mViewPager.getCurrentItem()).getPageColor());

        // A long press on the add button starts voice entry. Returning true consumes the press so
        // no normal click follows, and the recognized text comes back through onActivityResult as
        // a new task.
        addButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                record();
                return true;
            }
        });

        // Toggles between the page title and the search box. The icon switches between search and
        // cancel to show which action the next tap performs.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchBox.getVisibility() == View.VISIBLE) {
                    // hide it
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // The window token comes from whatever view has focus, which is the search box
                    // while it is open.
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    searchBox.setVisibility(View.GONE);
                    pageTitle.setVisibility(View.VISIBLE);
                    mute.setVisibility(View.VISIBLE);
                    search.setImageResource(R.drawable.ic_action_search);
                } else {
                    searchBox.setVisibility(View.VISIBLE);
                    pageTitle.setVisibility(View.GONE);
                    mute.setVisibility(View.GONE);
                    search.setImageResource(R.drawable.ic_action_cancel_light);

                    // refresh MyApplication's searchObjects array to show latest search parameters to user
                    myApp.refreshSearchObjects();

                    // update adapter
                    ArrayAdapter<String> adapter = new PagesSearchAdapter(MainActivity.this, android.R.layout.simple_list_item_1, MyApplication.searchObjects);
                    // A new PagesSearchAdapter over the refreshed MyApplication.searchObjects. A
                    // threshold of 1 makes suggestions appear after the first typed character.
                    searchBox.setAdapter(adapter);
                    searchBox.setThreshold(1);

                    // show keyboard
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

                    // The box is cleared and focused before showSoftInput so that the keyboard
                    // attaches to it and no earlier query is left behind.
                    searchBox.setText("");
                    searchBox.requestFocus();

                    inputMethodManager.showSoftInput(searchBox, 0);
                }
            }
        });

        doneBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing deletedItems first means leaving delete mode through the done bar drops
                // the undo history; setDeleteMode(false) then hides the undo bar and refreshes the
                // lists.
                MyApplication.deletedItems.clear();
                setDeleteMode(false);
            }
        });

        undoBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo works as a stack. For example, deleting A and then B puts B last in
                // deletedItems, so the first tap restores B and the second restores A.
                if (MyApplication.deletedItems.size() > 0) {
                    // restore last task in list
                    MyApplication.currentPage = mViewPager.getCurrentItem();
                    DeletedTaskObject mTask = MyApplication.deletedItems.get(MyApplication.deletedItems.size() - 1);

                    // The deleted task is written back and its reminder is re-armed under its
                    // stored count. A restored child also marks its parent as a parent again,
                    // because deleting its last child may have cleared that flag.
                    myApp.writeToDatabase(mTask);
                    // set alarm if required
                    myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
                    if (mTask.isChild()) {
                        db.updateParent(mTask.getParentId(), true);
                    }
                    MyApplication.deletedItems.remove(mTask);
                    // UndoDeletedTask makes resumed fragments reload from the database so the
                    // restored row appears, and the starred badge is recounted in case the task
                    // was starred.
                    bus.post(new UndoDeletedTask("myText"));
                    bus.post(new UpdateStarredCountEvent("my Text"));

                    // The undo bar and its divider hide once nothing is left to restore.
                    if (MyApplication.deletedItems.size() == 0) {
                        undoBar.setVisibility(View.GONE);
                        undoBarDivider.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Tapping the title opens EditPageTitle for the page index currently shown in the pager.
        pageTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPageTitle();
            }
        });

        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the user picks "got it", every mute tap first shows this notice; the
                // neutral button leaves the preference untouched so the notice returns next time.
                // The toggle below runs in either case.
                if (myApp.getBoolean("show_mute_alerts_info", true)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("\"This option allows silencing alerts and suppressing popup window for this page only\n\nSilencing alerts for all pages can be done in the settings menu");
                    builder.setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myApp.putBoolean("show_mute_alerts_info", false);
                        }
                    });
                    builder.setNeutralButton(getString(R.string.show_next_time), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                }

                // Per-page muting only makes sense while alerts are on globally. Otherwise a
                // dialog offers to turn the global setting on, and also turns this page's alerts
                // on in memory and in the database.
                if (myApp.getBoolean("display_reminders", true)) {
                    toggleReminderAlert();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Reminder alert sound has been disabled in the settings menu. Alerts have to be enabled before performing this action. Would you like to enable alerts?");
                    builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // enable reminders first
                            myApp.putBoolean("display_reminders", true);
                            // now toggle setting
                            MyApplication.pages.get(mViewPager.getCurrentItem()).setAlertsOn(true);
                            db.updatePageReminders(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId(), true);
                            // The icon is recomputed from both settings, which are now both on, so
                            // it shows the unmuted bell.
                            setReminderAlertIcon();
                            Toast.makeText(getApplicationContext(), "Alerts enabled", Toast.LENGTH_SHORT).show();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog = builder.create();
                    alertDialog.show();

                }
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popup with edit page, delete items and clear completed options
                PopupMenu options = new PopupMenu(MainActivity.this, v);
                options.inflate(R.menu.bottom_bar_edit_menu);
                options.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_edit_page:
                                Intent editPage = new Intent(MainActivity.this, EditPage.class);
                                editPage.putExtra("rowId", MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId());
                                startActivity(editPage);
                                overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
                                // set pageSelectedPosition so that the returning list is focused on the current page
                                MyApplication.pageSelectedPosition = mViewPager.getCurrentItem();
                                break;
                            case R.id.action_delete_items:
                                setDeleteMode(true);
                                break;
                            case R.id.action_clear_completed:
                                // The clearing work is posted 150 ms after the menu click and then
                                // runs on the main thread.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // grab all items for current page - active and inactive
                                        // and move the completed ones to the cleared table
                                        Cursor getAll = null;
                                        // The manual-sort query is used here only to get every
                                        // top-level task of the page, open and completed, since
                                        // the order does not matter for clearing.
                                        getAll = db.getAllTasksForLabelManualSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId());
                                        if (getAll.getCount() > 0) {

                                            for (int x = 0; x < getAll.getCount(); x++) {
                                                boolean isParent = false;

                                                if (getAll.getInt(getAll.getColumnIndex("isParent")) == 1) {
                                                    isParent = true;
                                                }

                                                // Completed children of a list are moved to the
                                                // cleared table before the list row itself is
                                                // examined, so a list can lose its completed
                                                // subitems while staying open.
                                                if (isParent) {
                                                    // delete all completed children for parent
                                                    Cursor getChildren = db.getAllCompletedChildrenForParent(getAll.getLong(0));
                                                    for (int y = 0; y < getChildren.getCount(); y++) {
                                                        // A cleared child row is written with isParent
                                                        // false, -1 in the task-id slot, and its parentId,
                                                        // then removed from the child table; the loop moves
                                                        // the cursor by hand.
                                                        db.insertCleared(getChildren.getInt(getChildren.getColumnIndex("count")), getChildren.getString(getChildren.getColumnIndex("task_title")), getChildren.getLong(getChildren.getColumnIndex("task_label")), getChildren.getLong(getChildren.getColumnIndex("created_at")), getChildren.getLong(getChildren.getColumnIndex("due_date")), getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1, getChildren.getInt(getChildren.getColumnIndex("has_due_date")) == 1, getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getString(getChildren.getColumnIndex("notes")), getChildren.getInt(getChildren.getColumnIndex("starred")) == 1, getChildren.getLong(getChildren.getColumnIndex("completed_date")), getChildren.getInt(getChildren.getColumnIndex("task_order")), getChildren.getString(getChildren.getColumnIndex("rrule")), false, -1, getChildren.getLong(getChildren.getColumnIndex("parentId")), getChildren.getInt(getChildren.getColumnIndex("reminder_code")), getChildren.getInt(getChildren.getColumnIndex("autostar")));
                                                        db.deleteChild(getChildren.getLong(0));
                                                        getChildren.moveToNext();
                                                    }
                                                    getChildren.close();
                                                    // now check if all children are deleted
                                                    Cursor remainingChildren = db.getAllChildrenForParent(getAll.getLong(0));
                                                    if (remainingChildren.getCount() == 0) {
                                                        // set isParent to false since all children are deleted
                                                        db.updateParent(getAll.getLong(0), false);
                                                    }
                                                    if (remainingChildren != null) {
                                                        remainingChildren.close();
                                                    }
                                                }

                                                // is this task completed?
                                                if (getAll.getLong(getAll.getColumnIndex("completed_date")) > 0) {
                                                    // was this previously a parent task with cleared children?
                                                    boolean oldParent = false;
                                                    // oldParent records whether the cleared table
                                                    // already holds children of this task. For example,
                                                    // a list whose two finished subitems were cleared
                                                    // earlier and which is now itself completed is
                                                    // written with oldParent true.
                                                    Cursor checkForChildren = db.getClearedForParent(getAll.getLong(0));
                                                    if (checkForChildren.getCount() > 0) {
                                                        oldParent = true;
                                                    }
                                                    checkForChildren.close();

                                                    // A cleared top-level row keeps its own id in the
                                                    // task-id slot and gets -1 as parent id, the mirror
                                                    // of the child case above; the main-table row is
                                                    // then deleted.
                                                    db.insertCleared(getAll.getInt(getAll.getColumnIndex("count")), getAll.getString(getAll.getColumnIndex("task_title")), getAll.getLong(getAll.getColumnIndex("task_label")), getAll.getLong(getAll.getColumnIndex("created_at")), getAll.getLong(getAll.getColumnIndex("due_date")), getAll.getInt(getAll.getColumnIndex("has_due_date_time")) == 1, getAll.getInt(getAll.getColumnIndex("has_due_date")) == 1, getAll.getLong(getAll.getColumnIndex("reminder_alarm")), getAll.getString(getAll.getColumnIndex("notes")), getAll.getInt(getAll.getColumnIndex("starred")) == 1, getAll.getLong(getAll.getColumnIndex("completed_date")), getAll.getInt(getAll.getColumnIndex("task_order")), getAll.getString(getAll.getColumnIndex("rrule")), oldParent, getAll.getLong(0), -1, getAll.getInt(getAll.getColumnIndex("reminder_code")), getAll.getInt(getAll.getColumnIndex("autostar")));
                                                    db.deleteTask(getAll.getLong(0));
                                                }
                                                getAll.moveToNext();
                                            }
                                            // refresh page content
                                            bus.post(new FillDataEvent("myText"));
                                        }
                                        // getAll was assigned by the query above, so this closes
                                        // it whether or not any rows were processed.
                                        if (getAll != null) {
                                            getAll.close();
                                        }
                                    }
                                }, 150);
                                break;
                        }
                        return false;
                    }
                });
                options.show();
            }
        });

        // The sort popup marks the current choice by menu index, so the items in page_sort_menu
        // must stay in the order of the sort codes: 0 due date, 1 starred, 2 alphabetical, 3
        // manual.
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // show popup to allow setting page sort to due date, starred, alphabetical or manual drag-n-drop
                IconizedMenu popup = new IconizedMenu(MainActivity.this, v);
                popup.inflate(R.menu.page_sort_menu);
                popup.getMenu().getItem(MyApplication.pages.get(mViewPager.getCurrentItem()).getPageSort()).setChecked(true);
                popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                    int choice = 2;
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.sort_due_date:
                                choice = 0;
                                // Each choice updates both the in-memory page and its database
                                // row, so that fillData (which reads MyApplication.pages) and
                                // later launches agree.
                                MyApplication.pages.get(mViewPager.getCurrentItem()).setPageSort(0);
                                db.updatePageSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId(), 0);
                                break;
                            case R.id.sort_starred:
                                MyApplication.pages.get(mViewPager.getCurrentItem()).setPageSort(1);
                                choice = 1;
                                db.updatePageSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId(), 1);
                                break;
                            case R.id.sort_alphabetical:
                                MyApplication.pages.get(mViewPager.getCurrentItem()).setPageSort(2);
                                choice = 2;
                                db.updatePageSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId(), 2);
                                break;
                            case R.id.sort_manual:
                                MyApplication.pages.get(mViewPager.getCurrentItem()).setPageSort(3);
                                choice = 3;
                                db.updatePageSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId(), 3);
                                break;
                            // Any unexpected item falls back to alphabetical (2), the same default
                            // fillData uses for unknown sort codes.
                            default:
                                choice = 2;
                                MyApplication.pages.get(mViewPager.getCurrentItem()).setPageSort(2);
                                db.updatePageSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId(), 2);
                                break;
                        }
                        // refresh content - post event
                        bus.post(new FillDataEvent("myText"));

                        // Returning false leaves the menu item click unconsumed.
                        return false;
                    }
                });
                popup.show();
            }
        });

        overflow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local popup shadows the overflow ImageView field inside this handler only.
                PopupMenu overflow = new PopupMenu(MainActivity.this, v);
                overflow.inflate(R.menu.overflow_menu);
                overflow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_settings:
                                // display settings screen - preferences activity
                                Intent showSettings = new Intent(MainActivity.this, SettingListActivity.class);
                                startActivity(showSettings);
                                break;
                            case R.id.action_share_page:
                                sharePage();
                                break;
                            case R.id.action_contact_us:
                                // display feedback form
                                startActivity(new Intent(MainActivity.this, FeedbackForm.class));
                                break;
                            case R.id.action_completed:
                                // display completed list
                                Intent showCompleted = new Intent(MainActivity.this, CompletedList.class);
                                startActivity(showCompleted);
                                overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
                                break;
                        }
                        return false;
                    }
                });
                overflow.show();
            }
        });

        // The indicator is bound to the pager and starts on the page chosen earlier in onCreate.
        lineIndicator.setViewPager(mViewPager);
        lineIndicator.setCurrentItem(mViewPager.getCurrentItem());
        lineIndicator.setSelectedColor(Color.WHITE);
        lineIndicator.setUnselectedColor(Color.parseColor("#B0B0B0"));
        lineIndicator.setStrokeWidth(3f);

        // Page changes are reported through the indicator's listener, so the header, mute icon and
        // undo state follow every swipe as well as programmatic page changes.
        lineIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // change pageHeader color and title
                setPageHeader();
                // deletedItems is cleared and the undo bar hidden on every page change, so the
                // undo history never carries over to another page.
                MyApplication.currentPage = position;
                // make sure undoBar and undoBarDivider are hidden for this page
                MyApplication.deletedItems.clear();
                undoBar.setVisibility(View.GONE);
                undoBarDivider.setVisibility(View.GONE);
                setReminderAlertIcon();

                // close search box on flick if open
                if (searchBox.getVisibility() == View.VISIBLE) {
                    // hide it
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // An open search box is closed on swipe, in the same way as the search toggle
                    // and the back key do.
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    searchBox.setVisibility(View.GONE);
                    pageTitle.setVisibility(View.VISIBLE);
                    mute.setVisibility(View.VISIBLE);
                    search.setImageResource(R.drawable.ic_action_search);
                }
            }
        });

    }

    /**
     * The page shows the unmuted bell only when both the global display_reminders preference and
     * the page's own alert flag are on; any other combination shows the muted bell.
     */
    private void setReminderAlertIcon() {
        if (myApp.getBoolean("display_reminders", true)) {
            if (MyApplication.pages.get(mViewPager.getCurrentItem()).isAlertsOn()) {
                mute.setImageResource(R.drawable.ic_unmute_light);
            } else {
                mute.setImageResource(R.drawable.ic_mute_light);
            }
        } else {
            mute.setImageResource(R.drawable.ic_mute_light);
        }
    }

    /**
     * Flips the current page's alert flag in memory and in the database and swaps the icon to
     * match. Callers check the global setting first.
     */
    private void toggleReminderAlert() {
        if (MyApplication.pages.get(mViewPager.getCurrentItem()).isAlertsOn()) {
            mute.setImageResource(R.drawable.ic_mute_light);
            MyApplication.pages.get(mViewPager.getCurrentItem()).setAlertsOn(false);
            db.updatePageReminders(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId(), false);
        } else {
            mute.setImageResource(R.drawable.ic_unmute_light);
            MyApplication.pages.get(mViewPager.getCurrentItem()).setAlertsOn(true);
            db.updatePageReminders(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId(), true);
        }
    }

    /**
     * Recolors the header shape, the add button and the done bar with the current page's color and
     * shows its title. The header and done-bar backgrounds must be layer lists that contain a
     * GradientDrawable with id shape_id.
     */
    private void setPageHeader() {
        bgDrawable = (LayerDrawable) pageHeader.getBackground();
        shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape_id);
        shape.setColor(MyApplication.pages.get(mViewPager.getCurrentItem()).getPageColor());

        pageTitle.setText(MyApplication.pages.get(mViewPager.getCurrentItem()).getPageTitle());

        // change color of add button
        addButton.setColor(MyApplication.pages.get(mViewPager.getCurrentItem()).getPageColor());

        bgDrawable = (LayerDrawable) doneBarContainer.getBackground();
        shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape_id);
        shape.setColor(MyApplication.pages.get(mViewPager.getCurrentItem()).getPageColor());
    }

    /**
     * The badge value is the number of starred, not completed top-level tasks plus the number of
     * starred, not completed children. For example, 3 and 2 show "5", and 0 hides the badge.
     */
    private void updateStarredBadge() {
        int starCount = 0;

        getTasks = db.getAllStarredTasksNotCompleted();
        startManagingCursor(getTasks);
        starCount = getTasks.getCount();

        getTasks = db.getAllStarredChildrenNotCompleted();
        starCount += getTasks.getCount();
        getTasks.close();

        if (starCount > 0) {
            badge.setText(String.valueOf(starCount));
            badge.show();
        } else {
            badge.hide();
        }
    }

    /**
     * Posted after starring, completing, deleting or undoing anywhere in the pages; the badge is
     * recounted from the database rather than adjusted.
     */
    @Subscribe
    public void onEvent(UpdateStarredCountEvent event) {
        updateStarredBadge();
    }

    /**
     * Posted by the adapter after a task or subitem is added to the deleted list in delete mode.
     */
    @Subscribe
    public void onEvent(ShowUndoBarEvent event) {
        undoBar.setVisibility(View.VISIBLE);
        undoBarDivider.setVisibility(View.VISIBLE);
    }

    /**
     * Posted before a whole list is deleted. That path has no undo, so the history is cleared
     * along with hiding the bar.
     */
    @Subscribe
    public void onEvent(HideUndoBar event) {
        undoBar.setVisibility(View.GONE);
        undoBarDivider.setVisibility(View.GONE);
        MyApplication.deletedItems.clear();
    }

    /**
     * Asks the recognizer for its language details and launches speech input. The details reply
     * arrives later through LanguageDetailsChecker, so this request uses whatever languagePref
     * already holds.
     */
    private void record() {
        launchedHelpTimeout = true;
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        // An ordered broadcast lets the recognizer write its answer into the result extras, which
        // the final receiver passed here then reads.
        sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsChecker(), null, Activity.RESULT_OK, null, null);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
        // If no app handles ACTION_RECOGNIZE_SPEECH, startActivityForResult throws
        // ActivityNotFoundException, and a toast is shown instead.
        try {
            startActivityForResult(intent, RESULT_SPEECH);
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(this, "Oops! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * Final receiver of the language-details broadcast; it copies the recognizer's preferred
     * language into languagePref.
     */
    class LanguageDetailsChecker extends BroadcastReceiver
    {
        private List<String> supportedLanguages;

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // getResultExtras(true) returns an empty bundle rather than null when no one filled in
            // results, so only the key check is needed.
            Bundle results = getResultExtras(true);
            if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                languagePref = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
            }
        }
    }

    /**
     * Carries a text value; fragments refill their list on it only when the stored "current_page"
     * preference matches their page number.
     */
    public class TextChangedEvent {
        public String newText;

        public TextChangedEvent(String newText) {
            this.newText = newText;
        }
    }

    /**
     * Opens EditTask for the task named in the intent, cancels its alarm by count, and moves the
     * pager to the task's page. rowId must name an existing row in the table child_table names,
     * since its task_label is read; labelRowId falls back to that label when the extra is absent.
     */
    private void startEditTaskFromPopup(Intent intent) {
        // Marks that the activity opened a task for a notification popup rather than from a user
        // tap.
        editFromNotification = true;

        // child_table chooses which table rowId belongs to; both the cursor and the forwarded
        // extras use the same flag.
        Cursor getItem = intent.getBooleanExtra("child_table", false) ? db.getChild(intent.getLongExtra("rowId", 0)) : db.getTask(intent.getLongExtra("rowId", 0));

        Intent edit = new Intent(this, EditTask.class);
        edit.putExtra("child_table", intent.getBooleanExtra("child_table", false));
        // labelRowId defaults to the task_label column of the row itself, so callers may omit the
        // page id.
        edit.putExtra("labelRowId", intent.getLongExtra("labelRowId", getItem.getLong(getItem.getColumnIndex("task_label"))));
        edit.putExtra("rowId", intent.getLongExtra("rowId", 0));

        startActivity(edit);
        // cancel associated alarm
        myApp.cancelReminderAlarm(intent.getIntExtra("count", 0), intent.getBooleanExtra("child_table", false));

        // set main activity page with same name as associated list
        Cursor getPage = db.getPage(getItem.getLong(getItem.getColumnIndex("task_label")));
        mViewPager.setCurrentItem(getPage.getInt(getPage.getColumnIndex("page_order")));

        getPage.close();
        getItem.close();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * Handles a notification "edit" request that arrives while this activity already exists, using
     * the same path as a fresh launch in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // app is already running and user clicked edit from popup menu
        if (intent.getBooleanExtra("edit", false)) {
            startEditTaskFromPopup(intent); // method takes care of setting current page as well
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        // remember the last visited page
        myApp.putInt("last_page_visited", mViewPager.getCurrentItem());

        // A dialog left open here would outlive the window, so whichever dialog currently sits in
        // alertDialog is dismissed before stopping.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onStop();
    }

    /**
     * One static slot shared by the activity's and the fragments' dialogs; a new dialog replaces
     * the reference to the previous one.
     */
    static AlertDialog alertDialog;


    /**
     * Opens EditPageTitle for the page index the pager currently shows.
     */
    private void editPageTitle() {
        Intent editPage = new Intent(this, EditPageTitle.class);
        editPage.putExtra("pagePosition", mViewPager.getCurrentItem());
        startActivity(editPage);
        overridePendingTransition(R.anim.right_to_left_in, R.anim.stay_put);
    }

    /**
     * Entering delete mode hides the add button and bottom bar, shows the done bar, and locks the
     * pager. Leaving it reverses this and hides the undo bar. In both cases RefreshAdapterEvent
     * makes the adapters redraw, so the star icons switch to delete icons and back.
     */
    private void setDeleteMode(boolean deleteMode) {
        if (deleteMode) {
            addButton.setVisibility(View.GONE);
            bottomBar.setVisibility(View.INVISIBLE);
            doneBarContainer.setVisibility(View.VISIBLE);
            MyApplication.DELETE_MODE = true;
            MyApplication.isPagerLocked = true;
            // refresh content - post event
            bus.post(new RefreshAdapterEvent("myText"));
        } else {
            addButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            doneBarContainer.setVisibility(View.GONE);
            undoBarDivider.setVisibility(View.GONE);
            undoBar.setVisibility(View.GONE);
            MyApplication.DELETE_MODE = false;
            MyApplication.isPagerLocked = false;
            // refresh content - post event
            bus.post(new RefreshAdapterEvent("myText"));
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends ListFragment {
        /**
         * This fragment's EventBus reference. It is registered from onResume to onPause, so only
         * resumed page fragments react to FillDataEvent, RefreshAdapterEvent and UndoDeletedTask.
         */
        EventBus bus;
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * The drag-sortable list behind this ListFragment; fillData and the drop listener read it
         * for scroll state and adapter swaps.
         */
        private DragSortListView list;
        /**
         * Index into MyApplication.pages, read from the fragment arguments in onCreateView and
         * pulled back into range in onResume.
         */
        private int pageNumber;
        private Cursor getTasks;
        private ImageView overflow;
        private TextView pageTitle;
        private ImageView sort;
        /**
         * Scroll position saved before an adapter swap and restored after it, so reloading the
         * list does not jump to the top.
         */
        private Parcelable state;
        ArrayList<Integer> cursorOrder;
        private LinearLayout pageHeader;
        private DBAdapter db;
        private RelativeLayout emptyView;
        /**
         * The current adapter; fillData and refreshAdapter replace it with a new instance on each
         * reload.
         */
        MyCustomAdapter cAdapter;
        boolean editMode = false;
        private int sortRule = 0;
        /**
         * Backing list for the adapter, in display order: each top-level task, followed by the
         * children of an expanded list right after their parent. ListView positions index straight
         * into it.
         */
        private ArrayList<TaskObject> mData = new ArrayList<TaskObject>();
        private MatrixCursor cursor;
        private final int COMPLETE_PARENT_WARNING = 1000;
        private Handler completeParentHandler;
        private MyApplication myApp;
        /**
         * Set when a dragged row has been held in place long enough, read by the drop listener to
         * nest instead of reorder, then reset there.
         */
        private boolean createListOnDrop = false;
        /**
         * Debounced refresh that clears completed items and reloads; created by the
         * MyCustomAdapter constructor and posted after star and checkbox taps.
         */
        private Handler refreshHandler;
        private Runnable refreshRunnable;
        /**
         * True between onResume and onPause; the delayed refresh runnables check it so that a
         * paused fragment does not rebuild its list.
         */
        boolean refresh = true;
        /**
         * Timer for the hold-to-nest gesture; the drag listener posts finalizer and cancels the
         * previous one on every drag callback.
         */
        Handler timeoutHandler;
        Runnable finalizer;
        /**
         * Children cursor shared by fillData, the expand handler and the parent checkbox handler.
         */
        private Cursor getChildren;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            fragment.setRetainInstance(true);
            return fragment;
        }

        /**
         * An undone delete is restored in the database, so the list is reloaded from there rather
         * than patched in memory.
         */
        @Subscribe
        public void onEvent(UndoDeletedTask event) {
            cAdapter.refreshAdapter();
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            // The database adapter and header views are fetched here. The list view itself is not
            // available until onActivityCreated.
            myApp = (MyApplication)getActivity().getApplication();
            db = myApp.getAdapter();
            pageHeader = (LinearLayout) rootView.findViewById(R.id.pageHeader);
            pageTitle = (TextView) rootView.findViewById(R.id.textView1);
            pageTitle.setTypeface(MyApplication.robotoBoldCondensed);
            emptyView = (RelativeLayout) rootView.findViewById(R.id.emptyView);
            overflow = (ImageView)rootView.findViewById(R.id.imageView2);
            sort = (ImageView)rootView.findViewById(R.id.imageView1);

            // pageNumber is the pager index this fragment was created for; it selects the page
            // object in MyApplication.pages for colors, title, sort and row id.
            pageNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            pageTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPageTitle();
                }
            });
            return rootView;
        }

        /**
         * Opens EditPageTitle for this fragment's page index, using the hosting activity for the
         * transition.
         */
        private void editPageTitle() {
            Intent editPage = new Intent(getActivity(), EditPageTitle.class);
            editPage.putExtra("pagePosition", pageNumber);
            getActivity().startActivity(editPage);
            getActivity().overridePendingTransition(R.anim.right_to_left_in, R.anim.stay_put);
        }

        /**
         * Reloads the page from the database. The sort code picks the query: 0 due date, 1
         * starred, 2 alphabetical, 3 manual, and anything else alphabetical. mData and the adapter
         * are then rebuilt and the scroll position is put back.
         */
        private void fillData() {
            state = list.onSaveInstanceState(); // save scroll state
            switch (MyApplication.pages.get(pageNumber).getPageSort()) {
                case 0:
                    getTasks = db.getAllTasksForLabelDueDateSort(MyApplication.pages.get(pageNumber).getRowId());
                    break;
                case 1:
                    getTasks = db.getAllTasksForLabelStarredSort(MyApplication.pages.get(pageNumber).getRowId());
                    break;
                case 2:
                    getTasks = db.getAllTasksForLabelAlphabetSort(MyApplication.pages.get(pageNumber).getRowId());
                    break;
                case 3:
                    getTasks = db.getAllTasksForLabelManualSort(MyApplication.pages.get(pageNumber).getRowId());
                    break;
                default:
                    getTasks = db.getAllTasksForLabelAlphabetSort(MyApplication.pages.get(pageNumber).getRowId());
                    break;
            }

            getActivity().startManagingCursor(getTasks);
            if (!mData.isEmpty()) {
                mData.clear();
            }
            // A new adapter is created on each reload, so its cached "today" date and colored star
            // follow the current date and page color.
            cAdapter = new MyCustomAdapter();

            for (int x = 0; x < getTasks.getCount(); x++) {
                boolean isParent = false;

                if (getTasks.getInt(getTasks.getColumnIndex("isParent")) == 1) {
                    isParent = true;
                }
                // Top-level rows are built with parent id 0 and no child flag. In the slot after
                // those flags they carry their showChildren value.
                cAdapter.addItem(new TaskObject(
                        getTasks.getString(getTasks.getColumnIndex("task_title")),
                        getTasks.getString(getTasks.getColumnIndex("rrule")),
                        getTasks.getLong(getTasks.getColumnIndex("reminder_alarm")),
                        getTasks.getString(getTasks.getColumnIndex("notes")),
                        getTasks.getInt(getTasks.getColumnIndex("starred")) == 1,
                        getTasks.getLong(0),
                        getTasks.getInt(getTasks.getColumnIndex("task_order")),
                        getTasks.getLong(getTasks.getColumnIndex("completed_date")),
                        getTasks.getLong(getTasks.getColumnIndex("created_at")),
                        getTasks.getLong(getTasks.getColumnIndex("due_date")),
                        getTasks.getInt(getTasks.getColumnIndex("has_due_date_time")) == 1,
                        0,
                        isParent,
                        false,
                        getTasks.getInt(getTasks.getColumnIndex("showChildren")) == 1,
                        getTasks.getInt(getTasks.getColumnIndex("count"))
                ));

                // Only parents with showChildren set add their children, right after the parent
                // row, so collapsed lists show just the parent.
                if (isParent) {
                    // load all children - display or not?
                    if (getTasks.getInt(getTasks.getColumnIndex("showChildren")) == 1) {
                        // grab all children
                        getChildren = db.getAllChildrenForParent(getTasks.getLong(0));
                        getActivity().startManagingCursor(getChildren);

                        // For children, the slot that holds showChildren on parents carries
                        // isLastChild instead, and getView draws a divider under that row. With
                        // three children, y = 0 and 1 pass false and y = 2 passes true.
                        boolean isLastChild = false;
                        for (int y = 0; y < getChildren.getCount(); y++) {
                            if (getChildren.getCount() == (y + 1)) {
                                // this is the last child in the list
                                isLastChild = true;
                            }
                            cAdapter.addItem(new TaskObject(
                                    getChildren.getString(getChildren.getColumnIndex("task_title")),
                                    getChildren.getString(getChildren.getColumnIndex("rrule")),
                                    getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")),
                                    getChildren.getString(getChildren.getColumnIndex("notes")),
                                    getChildren.getInt(getChildren.getColumnIndex("starred")) == 1,
                                    getChildren.getLong(0),
                                    getChildren.getInt(getChildren.getColumnIndex("task_order")),
                                    getChildren.getLong(getChildren.getColumnIndex("completed_date")),
                                    getChildren.getLong(getChildren.getColumnIndex("created_at")),
                                    getChildren.getLong(getChildren.getColumnIndex("due_date")),
                                    getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1,
                                    getChildren.getLong(getChildren.getColumnIndex("parentId")),
                                    false,
                                    true,
                                    isLastChild,
                                    getChildren.getInt(getChildren.getColumnIndex("count"))
                            ));
                            // Reset after each child, so only the final child keeps the flag.
                            isLastChild = false;
                            getChildren.moveToNext();
                        }
                    }
                }
                getTasks.moveToNext();
            }
            // The adapter swap resets scrolling; the state captured at the top of fillData is
            // restored right after.
            list.setAdapter(cAdapter);
            if (state != null) {
                list.onRestoreInstanceState(state); // restore scroll state
            }
        }

        /**
         * Refills only when the "current_page" preference names this fragment's page, so other
         * resumed pages ignore the event.
         */
        public void onEvent(TextChangedEvent event) {
            if (myApp.getInt("current_page", -1) == pageNumber) {
                fillData();
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            list = (DragSortListView) getListView();

            // Drop handles both plain reordering and nesting, and drag runs the hold timer that
            // switches a drop into nesting.
            list.setDropListener(onDrop);
            list.setDragListener(onDrag);
            list.setDragEnabled(true);
            // The empty view from the layout is shown by the list whenever mData is empty.
            list.setEmptyView(emptyView);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // look for item's position in list
                    int mPos = getListView().getPositionForView(view);

                    TaskObject mTask = mData.get(mPos);

                    Intent viewTask = new Intent(getActivity(), EditTask.class);
                    boolean isChild = false;
                    if (mTask.isChild()) {
                        isChild = true;
                    }
                    viewTask.putExtra("rowId", mTask.getRowId());
                    viewTask.putExtra("child_table", isChild);
                    // The page id comes from this fragment's page rather than from the row, since
                    // every row in mData belongs to this page.
                    viewTask.putExtra("labelRowId", MyApplication.pages.get(pageNumber).getRowId());
                    getActivity().startActivity(viewTask);
                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
                }
            });

            // Returning true marks every long press as handled, so no long-click action follows
            // it.
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View view, int position, long id) {
                    // consume long clicks
                    return true;
                }

            });

            // Same sort popup as the activity's header, but it acts on this fragment's own page
            // index and reloads the list directly instead of posting FillDataEvent.
            sort.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // show popup to allow setting page sort to due date, starred, alphabetical or manual drag-n-drop
                    IconizedMenu popup = new IconizedMenu(getActivity(), v);
                    popup.inflate(R.menu.page_sort_menu);
                    popup.getMenu().getItem(MyApplication.pages.get(pageNumber).getPageSort()).setChecked(true);
                    popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                        int choice = 2;

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.sort_due_date:
                                    choice = 0;
                                    MyApplication.pages.get(pageNumber).setPageSort(0);
                                    db.updatePageSort(MyApplication.pages.get(pageNumber).getRowId(), 0);
                                    break;
                                case R.id.sort_starred:
                                    MyApplication.pages.get(pageNumber).setPageSort(1);
                                    choice = 1;
                                    db.updatePageSort(MyApplication.pages.get(pageNumber).getRowId(), 1);
                                    break;
                                case R.id.sort_alphabetical:
                                    MyApplication.pages.get(pageNumber).setPageSort(2);
                                    choice = 2;
                                    db.updatePageSort(MyApplication.pages.get(pageNumber).getRowId(), 2);
                                    break;
                                case R.id.sort_manual:
                                    MyApplication.pages.get(pageNumber).setPageSort(3);
                                    choice = 3;
                                    db.updatePageSort(MyApplication.pages.get(pageNumber).getRowId(), 3);
                                    break;
                                default:
                                    choice = 2;
                                    MyApplication.pages.get(pageNumber).setPageSort(2);
                                    db.updatePageSort(MyApplication.pages.get(pageNumber).getRowId(), 2);
                                    break;
                            }

                            // The list is reloaded with the new query; the in-memory page then
                            // receives the chosen code again, matching what was just stored.
                            fillData();

                            MyApplication.pages.get(pageNumber).setPageSort(choice);
                            return false;
                        }
                    });
                    popup.show();
                }

            });

            // The sort rule is read from preferences only when the fragment is recreated from
            // saved state.
            if (savedInstanceState != null) {
                sortRule = myApp .getInt("sortRule", 2);
            }

            super.onActivityCreated(savedInstanceState);
        }

        /**
         * Redraws the rows without reloading them, for example to swap star and delete icons when
         * delete mode changes.
         */
        @Subscribe
        public void onEvent(RefreshAdapterEvent event) {
            cAdapter.notifyDataSetChanged();
        }

        /**
         * Full reload from the database, posted after bulk changes such as clearing completed
         * items, sort changes and voice-added tasks.
         */
        @Subscribe
        public void onEvent(FillDataEvent event) {
            fillData();
        }

        @Override
        public void onResume() {
            refresh = true;

            // Pages can be deleted while this fragment is away. For example, with 4 pages reduced
            // to 3, a fragment holding index 3 moves to index 2 instead of reading past the end of
            // the list.
            if (pageNumber >= MyApplication.pages.size()) {
                pageNumber = MyApplication.pages.size() - 1;
            }

            // Header recolor and retitle follow the same layer-list rule as the activity's
            // setPageHeader.
            GradientDrawable shape = (GradientDrawable)((LayerDrawable)pageHeader.getBackground()).findDrawableByLayerId(R.id.shape_id);
            shape.setColor(MyApplication.pages.get(pageNumber).getPageColor());

            pageTitle.setText(MyApplication.pages.get(pageNumber).getPageTitle());

            // Registration here pairs with unregister in onPause; EventBus rejects a second
            // registration of the same subscriber.
            bus = EventBus.getDefault();
            bus.register(this);

            // The list is reloaded on every resume, so edits made in other screens appear when
            // returning.
            fillData();
            overflow.setImageResource(R.drawable.ic_action_round_overflow);
            super.onResume();
        }

        @Override
        public void onStop() {
            super.onStop();
        }

        @Override
        public void onPause() {
            // Clearing refresh first makes pending delayed runnables skip the list rebuild once
            // the fragment is paused.
            refresh = false;
            bus.unregister(this);
            super.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saves the editMode flag in the fragment's state bundle.
            outState.putBoolean("editMode", editMode);
            super.onSaveInstanceState(outState);
        }

        /**
         * Views of one row, cached in the row's tag. Normal rows have no expand icon or list
         * divider, which is why getView touches those two fields only for parents and children.
         */
        public static class ViewHolder {
            public TextView title;
            public RelativeTimeTextView dueDate;
            public CheckBox mCheckBox;
            public ImageView notesIcon;
            public ImageView alarmIcon;
            public LinearLayout iconContainer;
            public ImageView starred;
            public ImageView image;
            public View listDivider;
            public LinearLayout titleContainer;
            public ImageView expand;
            public ImageView repeat;
            public ImageView delete;
            public ImageView options;
        }

        /**
         * Runs only when the clear_upon_completion preference is on. It then moves this page's
         * completed subitems and completed top-level tasks into the cleared table with the same
         * rules as the activity's "clear completed" menu action, and posts FillDataEvent if the
         * page had any rows.
         */
        public void clearCompleted() {
            if (myApp.getBoolean("clear_upon_completion", false)) {

                Cursor getAll = null;

                getAll = db.getAllTasksForLabelManualSort(MyApplication.pages.get(pageNumber).getRowId());
                if (getAll.getCount() > 0) {

                    for (int x = 0; x < getAll.getCount(); x++) {
                        boolean isParent = false;

                        if (getAll.getInt(getAll.getColumnIndex("isParent")) == 1) {
                            isParent = true;
                        }

                        if (isParent) {
                            // delete all completed children for parent
                            Cursor getChildren = db.getAllCompletedChildrenForParent(getAll.getLong(0));
                            for (int y = 0; y < getChildren.getCount(); y++) {
                                // A cleared child keeps its parentId, with isParent false and -1
                                // in the task-id slot, so the cleared table can link it to its
                                // list later.
                                db.insertCleared(getChildren.getInt(getChildren.getColumnIndex("count")), getChildren.getString(getChildren.getColumnIndex("task_title")), getChildren.getLong(getChildren.getColumnIndex("task_label")), getChildren.getLong(getChildren.getColumnIndex("created_at")), getChildren.getLong(getChildren.getColumnIndex("due_date")), getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1, getChildren.getInt(getChildren.getColumnIndex("has_due_date")) == 1, getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getString(getChildren.getColumnIndex("notes")), getChildren.getInt(getChildren.getColumnIndex("starred")) == 1, getChildren.getLong(getChildren.getColumnIndex("completed_date")), getChildren.getInt(getChildren.getColumnIndex("task_order")), getChildren.getString(getChildren.getColumnIndex("rrule")), false, -1, getChildren.getLong(getChildren.getColumnIndex("parentId")), getChildren.getInt(getChildren.getColumnIndex("reminder_code")), getChildren.getInt(getChildren.getColumnIndex("autostar")));
                                db.deleteChild(getChildren.getLong(0));
                                getChildren.moveToNext();
                            }
                            getChildren.close();
                            // now check if all children are deleted
                            Cursor remainingChildren = db.getAllChildrenForParent(getAll.getLong(0));
                            // If the list has no children left after clearing, its parent flag is
                            // cleared so that it renders as a normal task.
                            if (remainingChildren.getCount() == 0) {
                                // set isParent to false since all children are deleted
                                db.updateParent(getAll.getLong(0), false);
                            }
                            if (remainingChildren != null) {
                                remainingChildren.close();
                            }
                        }

                        // is this task completed?
                        if (getAll.getLong(getAll.getColumnIndex("completed_date")) > 0) {
                            // was this previously a parent task with cleared children?
                            boolean oldParent = false;
                            // oldParent is true when the cleared table already holds children of
                            // this task, so the cleared parent row records that it once had
                            // subitems.
                            Cursor checkForChildren = db.getClearedForParent(getAll.getLong(0));
                            if (checkForChildren.getCount() > 0) {
                                oldParent = true;
                            }
                            checkForChildren.close();

                            db.insertCleared(getAll.getInt(getAll.getColumnIndex("count")), getAll.getString(getAll.getColumnIndex("task_title")), getAll.getLong(getAll.getColumnIndex("task_label")), getAll.getLong(getAll.getColumnIndex("created_at")), getAll.getLong(getAll.getColumnIndex("due_date")), getAll.getInt(getAll.getColumnIndex("has_due_date_time")) == 1, getAll.getInt(getAll.getColumnIndex("has_due_date")) == 1, getAll.getLong(getAll.getColumnIndex("reminder_alarm")), getAll.getString(getAll.getColumnIndex("notes")), getAll.getInt(getAll.getColumnIndex("starred")) == 1, getAll.getLong(getAll.getColumnIndex("completed_date")), getAll.getInt(getAll.getColumnIndex("task_order")), getAll.getString(getAll.getColumnIndex("rrule")), oldParent, getAll.getLong(0), -1, getAll.getInt(getAll.getColumnIndex("reminder_code")), getAll.getInt(getAll.getColumnIndex("autostar")));
                            db.deleteTask(getAll.getLong(0));
                        }

                        getAll.moveToNext();
                    }
                    // refresh page content
                    bus.post(new FillDataEvent("myText"));
                }
                if (getAll != null) {
                    getAll.close();
                }
            }
        }

        /**
         * Runs on every drag position change. Each call cancels the previous timer and starts a
         * new one, so the 1750 ms countdown only completes when the row rests over the same spot.
         */
        private DragSortListView.DragListener onDrag = new DragSortListView.DragListener() {
            @Override
            public void drag(int from, int to) {
                // holding an item long enough over another one merges both into a list
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacks(finalizer);
                }

                timeoutHandler = new Handler();
                finalizer = new Runnable() {
                    @Override
                    public void run() {
                        // A 30 ms vibration signals that the drop will now nest the row.
                        Vibrator vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        // make device vibrate for set duration
                        vib.vibrate(30);

                        createListOnDrop = true;
                        // stopDrag(false) ends the drag so that the drop callback runs with
                        // createListOnDrop set.
                        list.stopDrag(false);
                    }
                };
                // About 1.75 seconds of holding still turns the drop into a merge into a list.
                timeoutHandler.postDelayed(finalizer, 1750);
            }

        };

        /**
         * Gets the dragged row's old and new mData indices. Either it nests the row under the item
         * above (hold mode) or it reorders it, moving it between the task and child tables when it
         * enters or leaves a list. Then it renumbers every row and reloads.
         */
        private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {

                // cancel listener that creates relation between lists
                if (timeoutHandler != null) {
                    // Any pending hold timer is cancelled so a merge cannot fire after the row has
                    // already been dropped.
                    timeoutHandler.removeCallbacks(finalizer);
                }
                // In hold mode the target index 0 is ignored, because there is no row above the
                // top position to become a parent.
                if (createListOnDrop) {
                    // isChild and isParent relationship set here
                    TaskObject newChild = mData.get(from);
                    // cannot drop item in position zero
                    if (to != 0) {
                        // check if this is an up or down movement
                        if (from < to) {
                            // On a downward move the row at "to" ends up directly above the
                            // dropped row. For example, moving from 1 to 3 removes index 1, shifts
                            // the old row 3 to index 2, and inserts at 3, below it.
                            TaskObject itemAbove = mData.get(to);
                            // Make sure neither items currently belong in a list
                            if (!itemAbove.isChild() && !itemAbove.isParent() && !newChild.isChild() && !newChild.isParent()) {
                                // OK to convert items to parent and child
                                itemAbove.setParent(true);
                                // The new parent is expanded in memory and in the database so that
                                // the new child is visible after the reload.
                                itemAbove.setShowChildren(true);
                                newChild.setChild(true);
                                newChild.setParentId(itemAbove.getRowId());
                                db.updateParent(itemAbove.getRowId(), true);
                                db.updateShowChildren(itemAbove.getRowId(), true);


                                // create new entry in child table
                                Cursor getTask = db.getTask(newChild.getRowId());
                                // The task's row is copied into the child table with order "to"
                                // and the new parent id, and the in-memory object gets the new
                                // child row id. The main-table row is deleted on the next line.
                                newChild.setRowId(db.inserChild(getTask.getInt(getTask.getColumnIndex("count")), getTask.getString(getTask.getColumnIndex("task_title")), getTask.getLong(getTask.getColumnIndex("task_label")), getTask.getLong(getTask.getColumnIndex("created_at")), getTask.getLong(getTask.getColumnIndex("due_date")), getTask.getInt(getTask.getColumnIndex("has_due_date_time")) == 1, getTask.getInt(getTask.getColumnIndex("has_due_date")) == 1, getTask.getLong(getTask.getColumnIndex("reminder_alarm")), getTask.getString(getTask.getColumnIndex("notes")), getTask.getInt(getTask.getColumnIndex("starred")) == 1, getTask.getLong(getTask.getColumnIndex("completed_date")), to, getTask.getString(getTask.getColumnIndex("rrule")), itemAbove.getRowId(), getTask.getInt(getTask.getColumnIndex("reminder_code")), getTask.getInt(getTask.getColumnIndex("autostar"))));
                                // A reminder keeps its count but changes table. It is cancelled
                                // with the child flag false and set again with true, so that it
                                // points at the child row.
                                db.deleteTask(getTask.getLong(0));

                                // update reminder alarm if set

                                if (newChild.hasReminder()) {
                                    // cancel associated alarm
                                    myApp.cancelReminderAlarm(newChild.getCount(), false);
                                    // set a new one
                                    myApp.setReminderAlarm(newChild.getReminderAlarm(), newChild.getCount(), true);
                                }

                                getTask.close();
                            } else {
                                // Nesting requires that neither row already belongs to a list, so
                                // that lists stay one level deep.
                                Toast.makeText(getActivity(), "Illegal operation", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // from value > to value, so item moved up in list
                            // item above is the one to convert to parent
                            TaskObject itemAbove = mData.get(to - 1);
                            // Make sure neither items currently belong in a list
                            if (!itemAbove.isChild() && !itemAbove.isParent() && !newChild.isChild() && !newChild.isParent()) {
                                // On an upward move the row at to - 1 ends up directly above the
                                // dropped row; otherwise this branch does the same as the downward
                                // one.
                                itemAbove.setParent(true);
                                itemAbove.setShowChildren(true);
                                newChild.setChild(true);
                                newChild.setParentId(itemAbove.getRowId());
                                db.updateParent(itemAbove.getRowId(), true);
                                db.updateShowChildren(itemAbove.getRowId(), true);


                                // create new entry in child table
                                Cursor getTask = db.getTask(newChild.getRowId());
                                newChild.setRowId(db.inserChild(getTask.getInt(getTask.getColumnIndex("count")), getTask.getString(getTask.getColumnIndex("task_title")), getTask.getLong(getTask.getColumnIndex("task_label")), getTask.getLong(getTask.getColumnIndex("created_at")), getTask.getLong(getTask.getColumnIndex("due_date")), getTask.getInt(getTask.getColumnIndex("has_due_date_time")) == 1, getTask.getInt(getTask.getColumnIndex("has_due_date")) == 1, getTask.getLong(getTask.getColumnIndex("reminder_alarm")), getTask.getString(getTask.getColumnIndex("notes")), getTask.getInt(getTask.getColumnIndex("starred")) == 1, getTask.getLong(getTask.getColumnIndex("completed_date")), to, getTask.getString(getTask.getColumnIndex("rrule")), itemAbove.getRowId(), getTask.getInt(getTask.getColumnIndex("reminder_code")), getTask.getInt(getTask.getColumnIndex("autostar"))));
                                db.deleteTask(getTask.getLong(0));

                                // update reminder alarm if set

                                if (newChild.hasReminder()) {
                                    // cancel associated alarm
                                    myApp.cancelReminderAlarm(newChild.getCount(), false);
                                    // set a new one
                                    myApp.setReminderAlarm(newChild.getReminderAlarm(), newChild.getCount(), true);
                                }

                                getTask.close();
                            } else {
                                // display toast alert
                                Toast.makeText(getActivity(), "Illegal operation", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // reset merge flag
                    createListOnDrop = false;
                } else {

                    // Plain move. itemBelow is the row the dropped item will sit on top of, and it
                    // decides whether the item joins a list.
                    TaskObject task = mData.get(from);
                    TaskObject itemBelow;
                    // With 5 rows: dropping at the last index (4) compares row 4; moving from 4 to
                    // 1 compares row 1, which shifts down beneath it; moving from 1 to 3 compares
                    // row 4, which stays below the new position.
                    if (to == (mData.size() - 1)) {
                        // dropping item at the end of the entire list
                        itemBelow = mData.get(to);
                    } else {
                        // figure out what item in list to use for comparison
                        if (from > to) {
                            // direction of item being moved is up in list - threshold is element at value 'to'
                            itemBelow = mData.get(to);
                        } else {
                            // direction of item being moved is down in list - threshold is element at value 'to' + 1
                            itemBelow = mData.get(to + 1);
                        }
                    }

                    // a parent cannot be dropped inside another list
                    if (!task.isParent() || !itemBelow.isChild()) {
                        // A parent may not land inside another list, but any other row that lands
                        // on a child joins that child's list.
                        if (itemBelow.isChild()) {
                            if (task.isChild()) {
                                // update parentId if required
                                if (task.getParentId() != itemBelow.getParentId()) {
                                    // The child is re-pointed to the new list. task still holds
                                    // the old parent id here, so the query checks whether the old
                                    // list is now empty and clears its parent flag if so.
                                    db.updateParentId(task.getRowId(), itemBelow.getParentId());
                                    Cursor getChild = db.getAllChildrenForParent(task.getParentId());
                                    if (getChild.getCount() == 0) {
                                        db.updateParent(task.getParentId(), false);
                                    }
                                    getChild.close();
                                }
                            } else {
                                // this is not a child, so move its entry to the child table
                                Cursor getTask = db.getTask(task.getRowId());
                                // A top-level task joining a list is copied into the child table
                                // under itemBelow's parent and then removed from the task table;
                                // its reminder is re-armed as a child.
                                if (getTask.getCount() > 0) {
                                    db.inserChild(getTask.getInt(getTask.getColumnIndex("count")), getTask.getString(getTask.getColumnIndex("task_title")), getTask.getLong(getTask.getColumnIndex("task_label")), getTask.getLong(getTask.getColumnIndex("created_at")), getTask.getLong(getTask.getColumnIndex("due_date")), getTask.getInt(getTask.getColumnIndex("has_due_date_time")) == 1, getTask.getInt(getTask.getColumnIndex("has_due_date")) == 1, getTask.getLong(getTask.getColumnIndex("reminder_alarm")), getTask.getString(getTask.getColumnIndex("notes")), getTask.getInt(getTask.getColumnIndex("starred")) == 1, getTask.getLong(getTask.getColumnIndex("completed_date")), to, getTask.getString(getTask.getColumnIndex("rrule")), itemBelow.getParentId(), getTask.getInt(getTask.getColumnIndex("reminder_code")), getTask.getInt(getTask.getColumnIndex("autostar")));
                                    db.deleteTask(getTask.getLong(0));

                                    // update reminder alarm if set

                                    if (task.hasReminder()) {
                                        // cancel associated alarm
                                        myApp.cancelReminderAlarm(task.getCount(), false);
                                        // set a new one
                                        myApp.setReminderAlarm(task.getReminderAlarm(), task.getCount(), true);
                                    }
                                }
                                getTask.close();
                            }
                        } else {

                            // was item being moved a child?
                            if (task.isChild()) {
                                // retrieve old entry from child table and insert it into main table

                                Cursor getChild = db.getChild(task.getRowId());

                                // A child dropped outside a list goes back to the task table as a
                                // top-level task with isParent and showChildren both false and
                                // order "to"; its reminder is re-armed with the child flag false.
                                db.inserTask(getChild.getInt(getChild.getColumnIndex("count")), getChild.getString(getChild.getColumnIndex("task_title")), getChild.getLong(getChild.getColumnIndex("task_label")), getChild.getLong(getChild.getColumnIndex("created_at")), getChild.getLong(getChild.getColumnIndex("due_date")), getChild.getInt(getChild.getColumnIndex("has_due_date_time")) == 1, getChild.getInt(getChild.getColumnIndex("has_due_date")) == 1, getChild.getLong(getChild.getColumnIndex("reminder_alarm")), getChild.getString(getChild.getColumnIndex("notes")), getChild.getInt(getChild.getColumnIndex("starred")) == 1, getChild.getLong(getChild.getColumnIndex("completed_date")), to, getChild.getString(getChild.getColumnIndex("rrule")), false, false, getChild.getInt(getChild.getColumnIndex("reminder_code")), getChild.getInt(getChild.getColumnIndex("autostar")));
                                db.deleteChild(getChild.getLong(0));

                                // update reminder alarm


                                if (task.hasReminder()) {
                                    // cancel associated alarm
                                    myApp.cancelReminderAlarm(task.getCount(), true);
                                    // set a new one
                                    myApp.setReminderAlarm(task.getReminderAlarm(), task.getCount(), false);
                                }
                                getChild.close();
                                // check if this was last child - need to reset isParent boolean
                                getChild = db.getAllChildrenForParent(task.getParentId());
                                // If the child was the last one of its old list, that list reverts
                                // to a normal task.
                                if (getChild.getCount() == 0) {
                                    db.updateParent(task.getParentId(), false);
                                }
                                getChild.close();
                            } else if (MyApplication.pages.get(pageNumber).getPageSort() != 3) {
                                // Order only survives in manual sort, since the other sorts
                                // reorder rows on reload; the move is still stored below.
                                Toast.makeText(getActivity(), "Switch to manual sort for reordering", Toast.LENGTH_SHORT).show();
                            }
                            // Only this branch moves the object inside mData, so that the
                            // renumbering below stores the new order.
                            mData.remove(task);
                            mData.add(to, task);
                        }
                    }
                }

                // save new order values for all rows
                int size = mData.size();
                // Every row's order becomes its current mData index, children in the child table
                // and others in the task table. Manual sort then reproduces this layout.
                for (int x = 0; x < size; x++) {
                    TaskObject task = mData.get(x);
                    if (task.isChild()) {
                        db.updateChildOrder(task.getRowId(), x);
                    } else {
                        db.updateOrder(task.getRowId(), x);
                    }
                }
                // The reload replaces mData with rows read fresh from the database, including new
                // child row ids and parent flags.
                fillData();
            }
        };

        /**
         * Adapter over the fragment's mData. It builds parent, child and normal rows, handles
         * starring, deleting, completing, expanding and collapsing on them, and schedules the
         * delayed clear-and-reload after changes.
         */
        private class MyCustomAdapter extends BaseAdapter {

            /**
             * Row layout types returned by getItemViewType; TYPE_MAX_COUNT must stay above the
             * largest type so the list can recycle views per type.
             */
            private static final int CHILD = 0;
            private static final int PARENT = 1;
            private static final int NORMAL = 2;
            private static final int OPTIONS = 3;
            private static final int TYPE_MAX_COUNT = 4;

            private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
            private LayoutInflater mInflater;
            private TaskObject mTask;
            private DateTime mDate;
            private LocalDate dueDate;
            Cursor getLabel;
            /**
             * Day, month, date and 12-hour time pattern.
             */
            SimpleDateFormat format = new SimpleDateFormat("E MMM d, h:mm a");
            private long deletedRowId = 0;
            private boolean optionsShowing = false;
            private int optionsShowingPosition = -1;
            private TaskObject newOptionsRow;
            private TaskObject oldOptionsRow;
            /**
             * Captured once per adapter and compared with due dates to pick blue for today; a
             * reload creates a new adapter and so a new date.
             */
            private LocalDate today;
            /**
             * Star drawable tinted with the page color, shown for starred items that are not
             * completed.
             */
            private Drawable coloredStar;


            public MyCustomAdapter() {
                mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                today = LocalDate.now();
                newOptionsRow = new TaskObject(null, null, 0, null, false, 0, 0, -1, -10, 0, false, 0, false, false, false, 0);
                oldOptionsRow = new TaskObject(null, null, 0, null, false, 0, 0, -1, -10, 0, false, 0, false, false, false, 0);

                coloredStar = myApp.getColoredStar(MyApplication.pages.get(pageNumber).getPageColor());

                // The fragment's handlers are replaced with each new adapter. Star and checkbox
                // taps cancel and repost on these handlers to debounce the refresh.
                refreshHandler = new Handler();
                completeParentHandler = new Handler();

                // After a delay the runnable clears completed items (if the preference is on),
                // then rebuilds the list while the fragment is resumed.
                refreshRunnable = new Runnable() {

                    @Override
                    public void run() {
                        clearCompleted();
                        if (refresh) {
                            refreshAdapter();
                        }
                    }
                };
            }

            /**
             * Appends to mData and notifies the list; fillData and refreshAdapter build the rows
             * this way.
             */
            public void addItem(final TaskObject mTask) {
                mData.add(mTask);
                notifyDataSetChanged();
            }

            public void addItemAtPosition(int position, TaskObject mTask) {
                mData.add(position, mTask);
                notifyDataSetChanged();
            }

            public void removeItem(int pos) {
                mData.remove(pos);
                notifyDataSetChanged();
            }

            /**
             * Like addNormal, but also records the new item's index in mSeparatorsSet.
             */
            public void addSeparatorItem(final TaskObject mTask) {
                mData.add(mTask);
                mSeparatorsSet.add(mData.size() - 1);
                notifyDataSetChanged();
            }

            public void addNormal(final TaskObject mTask) {
                mData.add(mTask);
                notifyDataSetChanged();
            }

            /**
             * Inserts a copy of a task or child under a new count from myApp.getCount(). The copy
             * carries the current time in the completed-date slot and no rrule, so it stays behind
             * as the completed occurrence while the original moves to its next due date.
             */
            private void duplicateTask(long rowId, boolean isChild) {
                // insert copy of this task into database
                boolean starred = false;
                Cursor getItem = null;
                if (isChild) {
                    getItem = db.getChild(rowId);
                    // With unstar_completed on, the copy is stored unstarred; otherwise it keeps
                    // the original's star.
                    if (myApp.getBoolean("unstar_completed", false)) {
                        starred = false;
                    } else {
                        if (getItem.getInt(getItem.getColumnIndex("starred")) == 1) {
                            starred = true;
                        }
                    }

                    // child
                    db.inserChild(myApp.getCount(), getItem.getString(getItem.getColumnIndex("task_title")), getItem.getLong(getItem.getColumnIndex("task_label")), getItem.getLong(getItem.getColumnIndex("created_at")), getItem.getLong(getItem.getColumnIndex("due_date")), getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1, getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1, getItem.getLong(getItem.getColumnIndex("reminder_alarm")), getItem.getString(getItem.getColumnIndex("notes")), starred, System.currentTimeMillis(), getItem.getInt(getItem.getColumnIndex("task_order")), null, getItem.getLong(getItem.getColumnIndex("parentId")), getItem.getInt(getItem.getColumnIndex("reminder_code")), getItem.getInt(getItem.getColumnIndex("autostar")));
                } else {
                    getItem = db.getTask(rowId);
                    if (myApp.getBoolean("unstar_completed", false)) {
                        starred = false;
                    } else {
                        if (getItem.getInt(getItem.getColumnIndex("starred")) == 1) {
                            starred = true;
                        }
                    }
                    // regular task
                    db.inserTask(myApp.getCount(), getItem.getString(getItem.getColumnIndex("task_title")), getItem.getLong(getItem.getColumnIndex("task_label")), getItem.getLong(getItem.getColumnIndex("created_at")), getItem.getLong(getItem.getColumnIndex("due_date")), getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1, getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1, getItem.getLong(getItem.getColumnIndex("reminder_alarm")), getItem.getString(getItem.getColumnIndex("notes")), starred, System.currentTimeMillis(), getItem.getInt(getItem.getColumnIndex("task_order")), null, getItem.getInt(getItem.getColumnIndex("isParent")) == 1, getItem.getInt(getItem.getColumnIndex("showChildren")) == 1, getItem.getInt(getItem.getColumnIndex("reminder_code")), getItem.getInt(getItem.getColumnIndex("autostar")));
                }

                getItem.close();
            }

            /**
             * Copies a repeating list: the parent is copied collapsed and stamped complete now.
             * Its children are copied under the new parent id, and the original children then lose
             * their due date, due time, autostar, reminder code (set to -1) and reminder time.
             */
            private void duplicateList(long rowId) {
                boolean starred = false;

                Cursor getItem = db.getTask(rowId);
                if (myApp.getBoolean("unstar_completed", false)) {
                    starred = false;
                } else {
                    if (getItem.getInt(getItem.getColumnIndex("starred")) == 1) {
                        starred = true;
                    }
                }

                long newParent = db.inserTask(myApp.getCount(), getItem.getString(getItem.getColumnIndex("task_title")), getItem.getLong(getItem.getColumnIndex("task_label")), getItem.getLong(getItem.getColumnIndex("created_at")), getItem.getLong(getItem.getColumnIndex("due_date")), getItem.getInt(getItem.getColumnIndex("has_due_date_time")) == 1, getItem.getInt(getItem.getColumnIndex("has_due_date")) == 1, getItem.getLong(getItem.getColumnIndex("reminder_alarm")), getItem.getString(getItem.getColumnIndex("notes")), starred, System.currentTimeMillis(), getItem.getInt(getItem.getColumnIndex("task_order")), null, getItem.getInt(getItem.getColumnIndex("isParent")) == 1, false, getItem.getInt(getItem.getColumnIndex("reminder_code")), getItem.getInt(getItem.getColumnIndex("autostar")));

                // copy all children of this list
                Cursor getChildren = db.getAllChildrenForParent(rowId);
                for (int x = 0; x < getChildren.getCount(); x++) {
                    if (myApp.getBoolean("unstar_completed", false)) {
                        starred = false;
                    } else {
                        if (getChildren.getInt(getItem.getColumnIndex("starred")) == 1) {
                            starred = true;
                        } else {
                            starred = false;
                        }
                    }
                    db.inserChild(myApp.getCount(), getChildren.getString(getChildren.getColumnIndex("task_title")), getChildren.getLong(getChildren.getColumnIndex("task_label")), getChildren.getLong(getChildren.getColumnIndex("created_at")), getChildren.getLong(getChildren.getColumnIndex("due_date")), getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1, getChildren.getInt(getChildren.getColumnIndex("has_due_date")) == 1, getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getString(getChildren.getColumnIndex("notes")), starred, System.currentTimeMillis(), getChildren.getInt(getChildren.getColumnIndex("task_order")), null, newParent, getChildren.getInt(getChildren.getColumnIndex("reminder_code")), getChildren.getInt(getChildren.getColumnIndex("autostar")));
                    // These updates use the original child's id (column 0 of the cursor), not the
                    // copy's.
                    db.updateChildDueDate(getChildren.getLong(0), 0);
                    db.updateChildDueDateTime(getChildren.getLong(0), false);

                    db.updateChildAutoStar(getChildren.getLong(0), 0);

                    db.updateChildReminderCode(getChildren.getLong(0), -1);

                    db.updateChildReminderTime(getChildren.getLong(0), 0);

                    getChildren.moveToNext();
                }

                getItem.close();
                getChildren.close();
            }

            /**
             * Finds the first rule occurrence on a later day than the current due date, keeping
             * the due date's hour and minute. It returns 0 when the rule's UNTIL date has passed
             * or no occurrence is found. It also resets the autostar star.
             */
            private long getNextDueDate(long rowId, boolean isChild) {
                Cursor getItem = null;

                if (isChild) {
                    getItem = db.getChild(rowId);
                } else {
                    getItem = db.getTask(rowId);
                }

                long oldDueDate = getItem.getLong(getItem.getColumnIndex("due_date"));
                long createdAt = getItem.getLong(getItem.getColumnIndex("created_at"));

                DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
                // Occurrences are counted from the creation day in the device time zone.
                LocalDate start = new LocalDate(createdAt, dtz);

                long nextDueDate = 0;

                long endDate = 0;
                boolean hasEndDate = false;
                String rrule = getItem.getString(getItem.getColumnIndex("rrule"));

                // Scans the stored rule for an UNTIL part; the text after its six-character prefix
                // is parsed with Time into the end-date millis.
                String[] entries = rrule.split(";");

                for (int x = 0; x < entries.length; x++) {
                    System.out.println("Entry = " + entries[x]);
                    if (entries[x].startsWith("UNTIL=")) {
                        System.out.println(entries[x].substring(6));
                        hasEndDate = true;
                        Time mTime = new Time();
                        mTime.parse(entries[x].substring(6));
                        endDate = mTime.toMillis(false);
                        System.out.println("Final answer = " + DateUtils.formatDateTime(getActivity(), endDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                    }
                }


                // The iterator factory expects the RRULE: prefix, which the stored rule lacks.
                rrule = "RRULE:" + rrule;

                try {
                    for (final LocalDate date : LocalDateIteratorFactory.createLocalDateIterable(rrule, start, true)) {
                        int year = date.get(DateTimeFieldType.year());
                        int month = date.get(DateTimeFieldType.monthOfYear());
                        int day = date.get(DateTimeFieldType.dayOfMonth());

                        Calendar mCal = Calendar.getInstance();
                        mCal.set(Calendar.YEAR, year);
                        mCal.set(Calendar.MONTH, month - 1);
                        mCal.set(Calendar.DAY_OF_MONTH, day);

                        // insert same time for due date as this entry's due date
                        Calendar oldCal = Calendar.getInstance();
                        oldCal.setTimeInMillis(oldDueDate);
                        // The occurrence keeps the old due time of day. For example, with a daily
                        // rule created on day 1 and a due date on day 3 at 9:00, the iterator
                        // passes days 1 to 3 and returns day 4 at 9:00.
                        mCal.set(Calendar.HOUR_OF_DAY, oldCal.get(Calendar.HOUR_OF_DAY));
                        mCal.set(Calendar.MINUTE, oldCal.get(Calendar.MINUTE));
                        // if the rule has an end date, check if we've gone past it
                        if (hasEndDate) {
                            // Once an occurrence falls after the UNTIL date the rule has ended,
                            // and 0 tells callers to mark the task complete instead.
                            if (date.isAfter(new LocalDate(endDate))) {
                                // yes, return 0
                                return 0;
                            }
                        }
                        // the first occurrence after the old due date is the next due date
                        if (date.isAfter(new LocalDate(oldDueDate))) {
                            // The loop stops at the first occurrence after the old due date.
                            nextDueDate = mCal.getTimeInMillis();
                            System.out.println("next due date " + DateUtils.formatDateTime(getActivity(), nextDueDate, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
                            break;
                        }
                    }


                } catch (ParseException e) {
                    // A rule that fails to parse leaves nextDueDate at 0, so callers treat the
                    // repeat as ended.
                    e.printStackTrace();
                }

                // is this task set to auto-star the new entry on the due date?
                if (getItem.getInt(getItem.getColumnIndex("autostar")) > 0) {
                    // set new task as starred if due date is for today
                    if (DateUtils.isToday(nextDueDate)) {
                        // With autostar set, the row is starred when its new due date falls today
                        // and unstarred otherwise, including when no next date was found.
                        if (isChild) {
                            db.updateChildStarred(rowId, true);
                        } else {
                            db.updateStarred(rowId, true);
                        }
                    } else {
                        // remove starred for this entry because new due date is not today
                        if (isChild) {
                            db.updateChildStarred(rowId, false);
                        } else {
                            db.updateStarred(rowId, false);
                        }
                    }
                }

                return nextDueDate;
            }

            /**
             * Returns the second date the rule iterator yields from the current alarm's day, with
             * the alarm's time of day and other fields kept. It returns 0 if fewer than two dates
             * come out or the rule fails to parse.
             */
            private long getNextReminderTime(long rowId, boolean isChild) {
                DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
                int counter = 0;
                long nextAlarmTime = 0;
                Cursor getItem = null;

                if (isChild) {
                    getItem = db.getChild(rowId);
                } else {
                    getItem = db.getTask(rowId);
                }

                String rrule = getItem.getString(getItem.getColumnIndex("rrule"));
                rrule = "RRULE:" + rrule;

                long currentAlarmTime = getItem.getLong(getItem.getColumnIndex("reminder_alarm"));

                LocalDate start = new LocalDate(currentAlarmTime, dtz);

                getItem.close();

                try {
                    for (final LocalDate date : LocalDateIteratorFactory.createLocalDateIterable(rrule, start, true)) {

                        // counter 1 is skipped, counter 2 is taken, and counter 3 returns. For
                        // example, a weekly rule with an alarm on day 0 at 8:30 gives day 7 at
                        // 8:30.
                        counter++;
                        if (counter > 2) {
                            return nextAlarmTime;
                        }
                        if (counter == 2) {
                            int year = date.get(DateTimeFieldType.year());
                            int month = date.get(DateTimeFieldType.monthOfYear());
                            int day = date.get(DateTimeFieldType.dayOfMonth());

                            Calendar mCal = Calendar.getInstance();
                            mCal.setTimeInMillis(currentAlarmTime);

                            mCal.set(Calendar.YEAR, year);
                            mCal.set(Calendar.MONTH, month - 1);
                            mCal.set(Calendar.DAY_OF_MONTH, day);

                            nextAlarmTime = mCal.getTimeInMillis();
                        }
                    }
                } catch (ParseException e) {
                    System.out.println("Error rescheduling reminder");
                    e.printStackTrace();
                }
                return nextAlarmTime;
            }

            /**
             * The parent check comes first, so a row flagged as both parent and child renders as a
             * parent.
             */
            @Override
            public int getItemViewType(int position) {
                int type;
                if (getItem(position).isParent()) {
                    type = PARENT;
                } else if (getItem(position).isChild()) {
                    type = CHILD;
                } else {
                    type = NORMAL;
                }
                return type;
            }

            @Override
            public int getViewTypeCount() {
                return TYPE_MAX_COUNT;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public TaskObject getItem(int position) {
                return mData.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            /**
             * Inflates and wires a row by type when no view is recycled; a recycled view of the
             * same type reuses its holder. The fields are then filled from mData at this position.
             */
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                ViewHolder holder = null;
                int type = getItemViewType(position);

                // Listeners are attached only when the view is first inflated. They look up their
                // row position at click time with getPositionForView, because recycled views move
                // between positions.
                if (convertView == null) {
                    holder = new ViewHolder();
                    switch (type) {
                        case PARENT:
                            convertView = mInflater.inflate(R.layout.parent_row, parent, false);
                            holder.title = (TextView)convertView.findViewById(R.id.textView1);
                            holder.title.setTag(position);
                            holder.dueDate = (RelativeTimeTextView)convertView.findViewById(R.id.textView2);
                            holder.dueDate.setTag(position);
                            holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
                            holder.mCheckBox.setTag(position);
                            holder.notesIcon = (ImageView)convertView.findViewById(R.id.notesIcon);
                            holder.notesIcon.setTag(position);
                            holder.alarmIcon = (ImageView)convertView.findViewById(R.id.alarmIcon);
                            holder.alarmIcon.setTag(position);
                            holder.starred = (ImageView)convertView.findViewById(R.id.imageView1);
                            holder.starred.setTag(position);
                            holder.iconContainer = (LinearLayout)convertView.findViewById(R.id.iconContainer);
                            holder.iconContainer.setTag(position);
                            holder.expand = (ImageView)convertView.findViewById(R.id.expand);
                            holder.expand.setTag(position);
                            holder.listDivider = convertView.findViewById(R.id.listDivider);
                            holder.listDivider.setTag(position);
                            holder.titleContainer = (LinearLayout)convertView.findViewById(R.id.titleContainer);
                            holder.titleContainer.setTag(position);
                            holder.repeat = (ImageView)convertView.findViewById(R.id.repeatIcon);
                            holder.repeat.setTag(position);

                            // On a parent, the star icon deletes the whole list in delete mode and
                            // toggles the star otherwise.
                            holder.starred.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // look for parent's position in list
                                    int mPos = getListView().getPositionForView(v);

                                    TaskObject mTask = getItem(mPos);

                                    if (MyApplication.DELETE_MODE) {
                                        Cursor getAllChildren = db.getAllChildrenForParent(mTask.getRowId());
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                        // The confirmation shows how many subitems the list has in
                                        // the database, whether the list is expanded or not.
                                        builder.setMessage("This will also delete " + getAllChildren.getCount() + " subitems");
                                        builder.setPositiveButton(getResources().getString(R.string.delete), new android.content.DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Deleting a whole list cannot be undone, so the
                                                // undo bar and history are cleared first.
                                                bus.post(new HideUndoBar("text"));

                                                TaskObject mTask = mData.get(mPos);
                                                Cursor getAllChildren = db.getAllChildrenForParent(mTask.getRowId());
                                                int childCount = getAllChildren.getCount();

                                                // delete each child, then delete parent
                                                for (int x = 0; x < childCount; x++) {
                                                    // Each child's notification and alarm are cleared by
                                                    // its count before its row is deleted.
                                                    myApp.clearNotification(getAllChildren.getInt(getAllChildren.getColumnIndex("count")));
                                                    myApp.cancelReminderAlarm(getAllChildren.getInt(getAllChildren.getColumnIndex("count")), true);
                                                    db.deleteChild(getAllChildren.getLong(0));
                                                    getAllChildren.moveToNext();
                                                }
                                                getAllChildren.close();

                                                // remove children from mData list - highest position first
                                                int value = mPos + childCount;
                                                // Shown children occupy the rows right after the
                                                // parent and are removed from the highest index
                                                // down. For example, a parent at 3 with 2 visible
                                                // children removes index 5, then 4, so removals do
                                                // not shift unvisited rows.
                                                if (mTask.showChildren()) {
                                                    for (int y = 0; y < childCount; y++) {
                                                        mData.remove((value));
                                                        value--;
                                                    }
                                                }

                                                // clear reminder alarm before deleting parent
                                                Cursor getParent = db.getTask(mTask.getRowId());
                                                // The parent's count is read from its database row
                                                // to clear its notification and alarm before the row
                                                // is deleted.
                                                myApp.clearNotification(getParent.getInt(getParent.getColumnIndex("count")));
                                                myApp.cancelReminderAlarm(getParent.getInt(getParent.getColumnIndex("count")), false);
                                                getParent.close();
                                                db.deleteTask(mTask.getRowId());
                                                mData.remove(mTask);

                                                cAdapter.notifyDataSetChanged();
                                                bus.post(new UpdateStarredCountEvent("my Text"));
                                            }
                                        });
                                        builder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // pass
                                            }
                                        });
                                        alertDialog = builder.create();
                                        alertDialog.show();
                                        // The cursor opened for the message is closed once the
                                        // dialog is up; the delete button opens its own.
                                        getAllChildren.close();
                                    } else {
                                        // update starred column and return drawable
                                        if (mTask.isStarred()) {
                                            ((ImageView)v).setImageResource(R.drawable.star);
                                            mTask.setStarred(false);
                                            db.updateStarred(mTask.getRowId(), false);
                                        } else {
                                            ((ImageView)v).setImageDrawable(coloredStar);
                                            mTask.setStarred(true);
                                            db.updateStarred(mTask.getRowId(), true);
                                        }
                                        // Pending refreshes are dropped and one is scheduled 1450
                                        // ms later, so a burst of star taps leads to a single
                                        // reload after the last tap.
                                        refreshHandler.removeCallbacksAndMessages(null);
                                        refreshHandler.postDelayed(refreshRunnable, 1450);
                                        bus.post(new UpdateStarredCountEvent("my Text"));
                                    }
                                }

                            });

                            // Collapsing removes the list's children from mData; expanding reads
                            // them from the database and inserts them right after the parent. The
                            // showChildren flag is stored in both places.
                            holder.expand.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // look for parent's position in list
                                    int mPos = getListView().getPositionForView(v);

                                    TaskObject mTask = getItem(mPos);

                                    if (mTask.showChildren()) {
                                        // collapse list
                                        mTask.setShowChildren(false);
                                        // update database
                                        db.updateShowChildren(mTask.getRowId(), false);

                                        // remove all items from the listview that contain this parent ID
                                        int dataSize = mData.size() - 1;
                                        // Walking from the end lets rows be removed without
                                        // skipping the row that slides into a removed index.
                                        for (int x = dataSize; x >= 0; x--) {
                                            if (mData.get(x).getParentId() == mTask.getRowId()) {
                                                mData.remove(x);
                                            }
                                        }
                                    } else {
                                        // expand list
                                        // grab all children and add them to mData at position parent + 1
                                        getChildren = db.getAllChildrenForParent(mTask.getRowId());

                                        // The flag is set before the children are inserted; the
                                        // reload path in fillData reads the stored value.
                                        mTask.setShowChildren(true);
                                        // update database
                                        db.updateShowChildren(mTask.getRowId(), true);

                                        boolean isLastChild = false;

                                        // Children go in at parent + 1 onward, in the query's
                                        // order, with the last one flagged so that it draws the
                                        // divider.
                                        int positionToAddChild = getListView().getPositionForView(v) + 1;


                                        for (int y = 0; y < getChildren.getCount(); y++) {
                                            if (y == (getChildren.getCount() - 1)) {
                                                // this is the last child in the list
                                                isLastChild = true;
                                            }
                                            mData.add(positionToAddChild++, new TaskObject(
                                                    getChildren.getString(getChildren.getColumnIndex("task_title")),
                                                    getChildren.getString(getChildren.getColumnIndex("rrule")),
                                                    getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")),
                                                    getChildren.getString(getChildren.getColumnIndex("notes")),
                                                    getChildren.getInt(getChildren.getColumnIndex("starred")) == 1,
                                                    getChildren.getLong(0),
                                                    getChildren.getInt(getChildren.getColumnIndex("task_order")),
                                                    getChildren.getLong(getChildren.getColumnIndex("completed_date")),
                                                    getChildren.getLong(getChildren.getColumnIndex("created_at")),
                                                    getChildren.getLong(getChildren.getColumnIndex("due_date")),
                                                    getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1,
                                                    getChildren.getLong(getChildren.getColumnIndex("parentId")),
                                                    false,
                                                    true,
                                                    isLastChild,
                                                    getChildren.getInt(getChildren.getColumnIndex("count"))
                                            ));
                                            getChildren.moveToNext();
                                        }
                                        getChildren.close();
                                    }

                                    notifyDataSetChanged();
                                }

                            });

                            // set checkbox listener
                            holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // what is our current row position?
                                    int mPos = getListView().getPositionForView(v);

                                    // Checking a list toggles completion for the list and all its
                                    // subitems after a 1450 ms delay. A list with a repeating
                                    // subitem is refused with a dialog.
                                    final TaskObject mTask = getItem(mPos);

                                    // make sure no children are set to repeat
                                    getChildren = db.getAllChildrenForParent(mTask.getRowId());
                                    // Any child with a non-null rrule stops the operation.
                                    // notifyDataSetChanged redraws the checkbox from the unchanged
                                    // model.
                                    boolean repeatingChildren = false;

                                    for (int y = 0; y < getChildren.getCount(); y++) {
                                        if (getChildren.getString(getChildren.getColumnIndex("rrule")) != null) {
                                            // not continuing with process, alert to update subitems
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                            builder.setMessage("A list with a repeating subitem cannot be marked as completed");
                                            builder.setPositiveButton(getResources().getString(R.string.close), new android.content.DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // do nothing, dismiss dialog
                                                }
                                            });
                                            alertDialog = builder.create();
                                            alertDialog.show();

                                            getChildren.close();
                                            notifyDataSetChanged();
                                            repeatingChildren = true;
                                            break;
                                        }
                                        getChildren.moveToNext();
                                    }

                                    if (repeatingChildren) {
                                        return;
                                    }
                                    getChildren.close();

                                    // Both the pending refresh and any pending list completion are
                                    // cancelled before deciding what to schedule.
                                    refreshHandler.removeCallbacksAndMessages(null);
                                    completeParentHandler.removeCallbacksAndMessages(null);

                                    // The checkbox has already flipped when onClick runs. If it
                                    // now matches the model, the user tapped twice inside the
                                    // delay: the completion just cancelled is dropped and only a
                                    // refresh is scheduled.
                                    if (mTask.isCompleted() == ((CheckBox)v).isChecked()) {
                                        // we have a match, no changes to be made
                                        refreshHandler.postDelayed(refreshRunnable, 1000);
                                    } else {
                                        // check if update of children completed status is necessary before setting parent completed
                                        completeParentHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                // handle repeat option if set
                                                if (mTask.doseRepeat()) {
                                                    // A repeating list with a next date is copied as
                                                    // completed and moves to its next due date and
                                                    // reminder. Once the rule has ended it is completed
                                                    // like a normal list.
                                                    long nextDueDate = getNextDueDate(mTask.getRowId(), mTask.isChild());
                                                    if (nextDueDate > 0) {
                                                        // duplicate entry
                                                        duplicateList(mTask.getRowId());
                                                        // The original list keeps its row and count and gets
                                                        // the new due date; the completed copy inserted by
                                                        // duplicateList holds the finished occurrence.
                                                        db.updateDueDate(mTask.getRowId(), nextDueDate);
                                                        if (mTask.hasReminder()) {
                                                            // The alarm is re-armed under the same count at the
                                                            // second rule date counted from the current alarm.
                                                            long nextReminderTime = getNextReminderTime(mTask.getRowId(), mTask.isChild());

                                                            db.updateReminderTime(mTask.getRowId(), nextReminderTime);

                                                            // cancel associated alarm
                                                            myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                            // set a new one
                                                            myApp.setReminderAlarm(nextReminderTime, mTask.getCount(), mTask.isChild());
                                                        }
                                                    } else {

                                                        // The children are read again here, so a list
                                                        // expanded or a refresh during the delay cannot
                                                        // change which children are walked.
                                                        Cursor getChildren = db.getAllChildrenForParent(mTask.getRowId());
                                                        // The children are read again at run time, because
                                                        // rows may have changed during the delay.
                                                        long parentId = mTask.getRowId();

                                                        // completed is 0 when un-completing, or the current
                                                        // time when completing; the same value is written to
                                                        // the parent and, when completing, to each child.
                                                        long completed = 0;
                                                        if (mTask.isCompleted()) {
                                                            mTask.setCompleted(0);
                                                        } else {
                                                            completed = System.currentTimeMillis();
                                                            mTask.setCompleted(completed);
                                                        }

                                                        // update visually
                                                        notifyDataSetChanged();
                                                        long isCompleted = completed;

                                                        // update parent
                                                        db.updateCompleted(parentId, isCompleted);

                                                        // Completing may unstar the list (unstar_completed)
                                                        // and cancels its alarm; un-completing re-arms the
                                                        // alarm.
                                                        if (isCompleted > 0) {
                                                            if (myApp.getBoolean("unstar_completed", false)) {
                                                                db.updateStarred(mTask.getRowId(), false);
                                                            }
                                                            if (mTask.hasReminder()) {
                                                                myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                            }
                                                        } else {
                                                            // reschedule alarm if required
                                                            if (mTask.hasReminder()) {
                                                                myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
                                                            }
                                                        }

                                                        // When completing, each child gets the parent's
                                                        // timestamp, is optionally unstarred, and has its
                                                        // alarm cancelled. When un-completing, only children
                                                        // with a reminder have their alarms set again, and
                                                        // their stored completion is left as is.
                                                        int count = getChildren.getCount();
                                                        for (int x = 0; x < count; x++) {
                                                            if (isCompleted > 0) {
                                                                db.updateChildCompleted(getChildren.getLong(0), isCompleted);
                                                                if (myApp.getBoolean("unstar_completed", false)) {
                                                                    db.updateChildStarred(getChildren.getLong(0), false);
                                                                }

                                                                if (getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")) > 0) {
                                                                    myApp.cancelReminderAlarm(getChildren.getInt(getChildren.getColumnIndex("count")), true);
                                                                }
                                                            } else {
                                                                if (getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")) > 0) {
                                                                    myApp.setReminderAlarm(getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getInt(getChildren.getColumnIndex("count")), true);
                                                                }
                                                            }

                                                            getChildren.moveToNext();
                                                        }
                                                        getChildren.close();
                                                        bus.post(new UpdateStarredCountEvent("my Text"));
                                                    }
                                                } else {
                                                    // The children are read again here, so a list
                                                    // expanded or a refresh during the delay cannot
                                                    // change which children are walked.
                                                    Cursor getChildren = db.getAllChildrenForParent(mTask.getRowId());
                                                    // Non-repeating list: same toggle as the
                                                    // ended-repeat branch above, reading the children
                                                    // fresh at run time.
                                                    long parentId = mTask.getRowId();

                                                    long completed = 0;
                                                    if (mTask.isCompleted()) {
                                                        mTask.setCompleted(0);
                                                    } else {
                                                        completed = System.currentTimeMillis();
                                                        mTask.setCompleted(completed);
                                                    }

                                                    // update visually
                                                    notifyDataSetChanged();
                                                    long isCompleted = completed;

                                                    // update parent
                                                    db.updateCompleted(parentId, isCompleted);

                                                    if (isCompleted > 0) {
                                                        if (myApp.getBoolean("unstar_completed", false)) {
                                                            db.updateStarred(mTask.getRowId(), false);
                                                        }
                                                        if (mTask.hasReminder()) {
                                                            myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                        }
                                                    } else {
                                                        // reschedule alarm if required
                                                        if (mTask.hasReminder()) {
                                                            myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
                                                        }
                                                    }

                                                    int count = getChildren.getCount();
                                                    for (int x = 0; x < count; x++) {
                                                        if (isCompleted > 0) {
                                                            db.updateChildCompleted(getChildren.getLong(0), isCompleted);
                                                            if (myApp.getBoolean("unstar_completed", false)) {
                                                                db.updateChildStarred(getChildren.getLong(0), false);
                                                            }

                                                            if (getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")) > 0) {
                                                                myApp.cancelReminderAlarm(getChildren.getInt(getChildren.getColumnIndex("count")), true);
                                                            }
                                                        } else {
                                                            if (getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")) > 0) {
                                                                myApp.setReminderAlarm(getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getInt(getChildren.getColumnIndex("count")), true);
                                                            }
                                                        }

                                                        getChildren.moveToNext();
                                                    }
                                                    getChildren.close();
                                                    bus.post(new UpdateStarredCountEvent("my Text"));
                                                }
                                                // After the toggle, completed rows are cleared when
                                                // the preference is on, and the list reloads only
                                                // while the fragment is resumed.
                                                clearCompleted();

                                                if (refresh) {
                                                    refreshAdapter(); // to remove checked items from mData list when completed and set to autoclear
                                                }
                                            }
                                        }, 1450);
                                    }
                                }
                            });
                            break;
                        // Child rows have no expand icon. The star deletes the child in delete
                        // mode, and the checkbox toggles completion subject to the parent's state.
                        case CHILD:
                            convertView = mInflater.inflate(R.layout.child_row, parent, false);
                            holder.title = (TextView)convertView.findViewById(R.id.textView1);
                            holder.title.setTag(position);
                            holder.dueDate = (RelativeTimeTextView)convertView.findViewById(R.id.textView2);
                            holder.dueDate.setTag(position);
                            holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
                            holder.mCheckBox.setTag(position);
                            holder.notesIcon = (ImageView)convertView.findViewById(R.id.notesIcon);
                            holder.notesIcon.setTag(position);
                            holder.alarmIcon = (ImageView)convertView.findViewById(R.id.alarmIcon);
                            holder.alarmIcon.setTag(position);
                            holder.starred = (ImageView)convertView.findViewById(R.id.imageView1);
                            holder.starred.setTag(position);
                            holder.iconContainer = (LinearLayout)convertView.findViewById(R.id.iconContainer);
                            holder.iconContainer.setTag(position);
                            holder.listDivider = convertView.findViewById(R.id.listDivider);
                            holder.listDivider.setTag(position);
                            holder.titleContainer = (LinearLayout)convertView.findViewById(R.id.titleContainer);
                            holder.titleContainer.setTag(position);
                            holder.repeat = (ImageView)convertView.findViewById(R.id.repeatIcon);
                            holder.repeat.setTag(position);

                            // Click listener for the "Star" icon
                            holder.starred.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // what is our current row position?
                                    int mPos = getListView().getPositionForView(v);

                                    TaskObject mTask = getItem(mPos);

                                    if (MyApplication.DELETE_MODE) {
                                        // Deleting the last visible child either turns the list
                                        // back into a normal task (if it was the only child) or
                                        // moves the last-child mark to the row above.
                                        if (mTask.isLastChild()) {
                                            // no children left for this parent? set isParent to false
                                            Cursor getAllChildren = db.getAllChildrenForParent(mTask.getParentId());
                                            if (getAllChildren.getCount() == 1) {
                                                // this is only child, so set parent attribute to false
                                                db.updateParent(mTask.getParentId(), false);
                                                // A last child that is also the only child sits
                                                // directly below its parent, so mPos - 1 is the
                                                // parent row.
                                                TaskObject parent = mData.get(mPos - 1);
                                                parent.setParent(false);
                                            } else {
                                                // set new last child in parent's list
                                                TaskObject newLast = mData.get(mPos - 1);
                                                // The row above a last child that has siblings is a
                                                // sibling, which becomes the new last child.
                                                newLast.setLastChild(true);
                                            }

                                            getAllChildren.close();
                                        }

                                        // The notification is cleared by count before the row is
                                        // removed from mData and the database.
                                        myApp.clearNotification(mTask.getCount());

                                        // this is only for deleting child, not parent
                                        mData.remove(mPos);
                                        myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                        // add task to the deleted list and show the undo bar
                                        myApp.addDeletedTask(mTask);
                                        // The removed child goes into MyApplication.deletedItems
                                        // and the undo bar is shown, so the activity's undo can
                                        // restore it.
                                        bus.post(new ShowUndoBarEvent("myText"));
                                        db.deleteChild(mTask.getRowId());
                                        notifyDataSetChanged();
                                        bus.post(new UpdateStarredCountEvent("my Text"));

                                    } else {
                                        // update starred column and return drawable
                                        if (mTask.isStarred()) {
                                            ((ImageView)v).setImageResource(R.drawable.star);
                                            mTask.setStarred(false);
                                            db.updateChildStarred(mTask.getRowId(), false);
                                        } else {
                                            ((ImageView)v).setImageDrawable(coloredStar);
                                            mTask.setStarred(true);
                                            db.updateChildStarred(mTask.getRowId(), true);
                                        }
                                        // Same debounce as the parent star: one reload 1450 ms
                                        // after the last tap.
                                        refreshHandler.removeCallbacksAndMessages(null);
                                        refreshHandler.postDelayed(refreshRunnable, 1450);
                                        bus.post(new UpdateStarredCountEvent("my Text"));
                                    }
                                }

                            });

                            // set checkbox listener
                            holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // what is our current row position?
                                    int mPos = getListView().getPositionForView(v);

                                    TaskObject mTask = getItem(mPos);

                                    // A completed child can be reopened only while its parent is
                                    // open. Under a completed list the tap changes nothing in the
                                    // database, and the reload puts the checkbox back.
                                    if (mTask.isCompleted()) {
                                        // mark as incomplete only if the parent isn't completed
                                        Cursor getParent = db.getTask(mTask.getParentId());
                                        // completed_date 0 on the parent row means the list is
                                        // open.
                                        if (getParent.getLong(getParent.getColumnIndex("completed_date")) == 0) {
                                            mTask.setCompleted(0);
                                            db.updateChildCompletedAndOrder(mTask.getRowId(), 0, mTask.getOrder());

                                            if (mTask.hasReminder()) {
                                                myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
                                            }
                                        }
                                        getParent.close();
                                    } else {
                                        // handle repeat option if set
                                        if (mTask.doseRepeat()) {
                                            // A repeating child with a next date leaves a
                                            // completed copy and moves to its next due date and
                                            // reminder; once the rule has ended, it is marked
                                            // complete.
                                            long nextDueDate = getNextDueDate(mTask.getRowId(), mTask.isChild());
                                            if (nextDueDate > 0) {
                                                // duplicate entry
                                                duplicateTask(mTask.getRowId(), mTask.isChild());
                                                // The child keeps its row and count; only the due
                                                // date, and reminder if set, advance.
                                                db.updateChildDueDate(mTask.getRowId(), nextDueDate);
                                                if (mTask.hasReminder()) {
                                                    long nextReminderTime = getNextReminderTime(mTask.getRowId(), mTask.isChild());

                                                    db.updateChildReminderTime(mTask.getRowId(), nextReminderTime);

                                                    // cancel associated alarm
                                                    myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                    // set a new one
                                                    myApp.setReminderAlarm(nextReminderTime, mTask.getCount(), mTask.isChild());
                                                }
                                            } else {
                                                // mark as complete (repeat has ended)
                                                mTask.setCompleted(System.currentTimeMillis());
                                                // The completion time and the child's current order
                                                // are stored together.
                                                db.updateChildCompletedAndOrder(mTask.getRowId(), System.currentTimeMillis(), mTask.getOrder());

                                                // cancel reminder alarm if required
                                                myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());

                                                // if option is set, update task's starred value
                                                if (myApp.getBoolean("unstar_completed", false)) {
                                                    db.updateChildStarred(mTask.getRowId(), false);
                                                }
                                            }
                                        } else {
                                            // mark as complete (no repeat option)
                                            mTask.setCompleted(System.currentTimeMillis());
                                            db.updateChildCompletedAndOrder(mTask.getRowId(), System.currentTimeMillis(), mTask.getOrder());

                                            // cancel reminder alarm if required
                                            myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());

                                            // if option is set, update task's starred value
                                            if (myApp.getBoolean("unstar_completed", false)) {
                                                db.updateChildStarred(mTask.getRowId(), false);
                                            }
                                        }
                                    }

                                    // The badge is updated immediately, and the list reloads 1450
                                    // ms after the last checkbox tap.
                                    bus.post(new UpdateStarredCountEvent("my Text"));
                                    // removeCallbacks drops only pending refresh runnables on this
                                    // handler, unlike the parent's removeCallbacksAndMessages.
                                    refreshHandler.removeCallbacks(refreshRunnable);
                                    refreshHandler.postDelayed(refreshRunnable, 1450);
                                }
                            });
                            break;
                        // Normal rows are top-level tasks outside any list, with no expand icon or
                        // divider.
                        case NORMAL:
                            convertView = mInflater.inflate(R.layout.task_list_row, parent, false);
                            holder.title = (TextView)convertView.findViewById(R.id.textView1);
                            holder.title.setTag(position);
                            holder.dueDate = (RelativeTimeTextView)convertView.findViewById(R.id.textView2);
                            holder.dueDate.setTag(position);
                            holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
                            holder.mCheckBox.setTag(position);
                            holder.notesIcon = (ImageView)convertView.findViewById(R.id.notesIcon);
                            holder.notesIcon.setTag(position);
                            holder.alarmIcon = (ImageView)convertView.findViewById(R.id.alarmIcon);
                            holder.alarmIcon.setTag(position);
                            holder.starred = (ImageView)convertView.findViewById(R.id.imageView1);
                            holder.starred.setTag(position);
                            holder.iconContainer = (LinearLayout)convertView.findViewById(R.id.iconContainer);
                            holder.iconContainer.setTag(position);
                            holder.titleContainer = (LinearLayout)convertView.findViewById(R.id.titleContainer);
                            holder.titleContainer.setTag(position);
                            holder.repeat = (ImageView)convertView.findViewById(R.id.repeatIcon);
                            holder.repeat.setTag(position);

                            // Click listener for the "Star" icon
                            holder.starred.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // what is our current row position?
                                    int mPos = getListView().getPositionForView(v);

                                    TaskObject mTask = getItem(mPos);

                                    // In delete mode the star deletes the task: the alarm and
                                    // notification are cleared by count, the task goes into the
                                    // undo list, and the row is removed from the database and from
                                    // mData.
                                    if (MyApplication.DELETE_MODE) {
                                        // clear reminder alarm before deleting
                                        myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                        myApp.clearNotification(mTask.getCount());
                                        // add task to the deleted list and show the undo bar
                                        myApp.addDeletedTask(mTask);
                                        bus.post(new ShowUndoBarEvent("myText"));
                                        db.deleteTask(mTask.getRowId());
                                        mData.remove(mTask);
                                        notifyDataSetChanged();
                                        bus.post(new UpdateStarredCountEvent("my Text"));

                                    } else {
                                        // update starred column and return drawable
                                        if (mTask.isStarred()) {
                                            ((ImageView)v).setImageResource(R.drawable.star);
                                            mTask.setStarred(false);
                                            db.updateStarred(mTask.getRowId(), false);
                                        } else {
                                            ((ImageView)v).setImageDrawable(coloredStar);
                                            mTask.setStarred(true);
                                            db.updateStarred(mTask.getRowId(), true);
                                        }
                                        refreshHandler.removeCallbacksAndMessages(null);
                                        refreshHandler.postDelayed(refreshRunnable, 1450);
                                        bus.post(new UpdateStarredCountEvent("my Text"));
                                    }
                                }
                            });


                            // set checkbox listener
                            holder.mCheckBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // what is our current row position?
                                    int mPos = getListView().getPositionForView(v);

                                    TaskObject mTask = getItem(mPos);

                                    // Reopening a normal task stores completion 0 with its current
                                    // order and re-arms its reminder at the stored alarm time.
                                    if (mTask.isCompleted()) {
                                        // mark as incomplete
                                        mTask.setCompleted(0);
                                        db.updateCompletedAndOrder(mTask.getRowId(), 0, mTask.getOrder());

                                        // reschedule alarm if required
                                        if (mTask.hasReminder()) {
                                            myApp.setReminderAlarm(mTask.getReminderAlarm(), mTask.getCount(), mTask.isChild());
                                        }
                                    } else {
                                        // handle repeat option if set
                                        if (mTask.doseRepeat()) {
                                            // Same repeat rules as for children, using the
                                            // task-table update methods.
                                            long nextDueDate = getNextDueDate(mTask.getRowId(), mTask.isChild());
                                            if (nextDueDate > 0) {
                                                // duplicate entry
                                                duplicateTask(mTask.getRowId(), mTask.isChild());
                                                db.updateDueDate(mTask.getRowId(), nextDueDate);
                                                if (mTask.hasReminder()) {
                                                    long nextReminderTime = getNextReminderTime(mTask.getRowId(), mTask.isChild());

                                                    db.updateReminderTime(mTask.getRowId(), nextReminderTime);

                                                    // cancel associated alarm
                                                    myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                                    // set a new one
                                                    myApp.setReminderAlarm(nextReminderTime, mTask.getCount(), mTask.isChild());
                                                }
                                            } else {
                                                // mark as complete (repeat has ended)
                                                mTask.setCompleted(System.currentTimeMillis());
                                                db.updateCompletedAndOrder(mTask.getRowId(), System.currentTimeMillis(), mTask.getOrder());

                                                if (myApp.getBoolean("unstar_completed", false)) {
                                                    db.updateStarred(mTask.getRowId(), false);
                                                }

                                                // cancel reminder alarm if required
                                                myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                            }
                                        } else {
                                            // mark as complete (no repeat option)
                                            mTask.setCompleted(System.currentTimeMillis());
                                            db.updateCompletedAndOrder(mTask.getRowId(), System.currentTimeMillis(), mTask.getOrder());

                                            if (myApp.getBoolean("unstar_completed", false)) {
                                                db.updateStarred(mTask.getRowId(), false);
                                            }

                                            // cancel reminder alarm if required
                                            myApp.cancelReminderAlarm(mTask.getCount(), mTask.isChild());
                                        }
                                    }

                                    bus.post(new UpdateStarredCountEvent("my Text"));
                                    refreshHandler.removeCallbacks(refreshRunnable);
                                    refreshHandler.postDelayed(refreshRunnable, 1450);
                                }
                            });
                            break;
                        case OPTIONS:
                            convertView = mInflater.inflate(R.layout.options_row, parent, false);
                            holder.options = (ImageView)convertView.findViewById(R.id.imageView1);
                            holder.options.setTag(position);
                            holder.options.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    int mPos = getListView().getPositionForView(v);
                                    getItem(mPos);
                                }
                            });
                            break;
                    }
                    // The holder is stored on the row view so a recycled view skips the lookups.
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                // Fields below are re-set on each call, since a recycled view may still show
                // another task's state.
                mTask = getItem(position);

                holder.title.setText(mData.get(position).getTitle());
                holder.title.setTypeface(MyApplication.robotoCondensed);
                holder.dueDate.setTypeface(holder.dueDate.getTypeface(), Typeface.ITALIC);

                // An expanded parent shows the collapse icon without a divider, because its
                // children follow; a collapsed parent shows the expand icon and a divider.
                if (mTask.isParent()) {
                    if (mTask.showChildren()) {
                        holder.expand.setImageResource(R.drawable.ic_collapse);
                        holder.listDivider.setVisibility(View.GONE);
                    } else {
                        holder.expand.setImageResource(R.drawable.ic_expand);
                        holder.listDivider.setVisibility(View.VISIBLE);

                    }
                } else if (mTask.isChild()) {
                    // For a child, showChildren() reads the last-child flag stored in that slot,
                    // so only the final child of a list draws the divider.
                    if (mTask.showChildren()) {
                        holder.listDivider.setVisibility(View.VISIBLE);
                    } else {
                        holder.listDivider.setVisibility(View.GONE);
                    }
                }

                // Completed rows show the completion time in gray in the due-date view, and hide
                // the icon group and the star.
                if (mTask.isCompleted()) {
                    // completed items show the completion time grayed out and hide their icons
                    holder.mCheckBox.setChecked(true);
                    holder.dueDate.setVisibility(View.VISIBLE);
                    holder.dueDate.setHasDueTime(true);
                    holder.dueDate.setReferenceTime(mTask.getCompleted());
                    holder.dueDate.setTextColor(Color.GRAY);

                    holder.title.setTextColor(Color.GRAY);
                    holder.iconContainer.setVisibility(View.GONE);
                    holder.starred.setVisibility(View.INVISIBLE);
                } else {
                    holder.title.setTextColor(Color.BLACK);
                    holder.mCheckBox.setChecked(false);
                    holder.iconContainer.setVisibility(View.VISIBLE);
                    holder.starred.setVisibility(View.VISIBLE);

                    // repeat
                    if (mTask.doseRepeat()) {
                        holder.repeat.setVisibility(View.VISIBLE);
                    } else {
                        holder.repeat.setVisibility(View.GONE);
                    }

                    // alarm
                    if (mTask.hasReminder()) {
                        holder.alarmIcon.setVisibility(View.VISIBLE);
                        // A reminder still ahead shows the gray bell; one already passed shows the
                        // red bell.
                        if (myApp.isAlarmInFuture(mTask.getReminderAlarm())) {
                            holder.alarmIcon.setImageResource(R.drawable.bell_gray2);
                        } else {
                            holder.alarmIcon.setImageResource(R.drawable.bell_red);
                        }
                    } else {
                        holder.alarmIcon.setVisibility(View.GONE);
                    }

                    // notes
                    if (mTask.hasNote()) {
                        holder.notesIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.notesIcon.setVisibility(View.GONE);
                    }
                    // due date
                    if (mTask.getDueDate() > 0) {
                        // The due date's local day is compared with the adapter's cached today for
                        // coloring.
                        dueDate = new LocalDate(mTask.getDueDate());
                        if (mTask.hasDueDateTime()) {
                            holder.dueDate.setHasDueTime(true);
                            // With a due time: a time already passed is red; a future time today
                            // is blue; a later day is black.
                            holder.dueDate.setReferenceTime(mTask.getDueDate());
                            // set color of due date text
                            // has time passed?
                            if (!myApp.isAlarmInFuture(mTask.getDueDate())) {
                                // we're in the past, set text color as red
                                holder.dueDate.setTextColor(Color.RED);
                            } else {
                                // we're in the future, check if date is same as today, colour blue
                                if (dueDate.equals(today)) {
                                    holder.dueDate.setTextColor(Color.BLUE);
                                } else {
                                    holder.dueDate.setTextColor(Color.BLACK);
                                }
                            }
                        } else {
                            // Date only: a later day is black, today is blue, an earlier day is
                            // red.
                            holder.dueDate.setHasDueTime(false);
                            holder.dueDate.setReferenceTime(mTask.getDueDate());
                            if (dueDate.isAfter(today)) {
                                holder.dueDate.setTextColor(Color.BLACK);
                            } else {
                                if (dueDate.equals(today)) {
                                    holder.dueDate.setTextColor(Color.BLUE);
                                } else {
                                    holder.dueDate.setTextColor(Color.RED);
                                }
                            }
                        }
                        holder.dueDate.setVisibility(View.VISIBLE);
                    } else {
                        holder.dueDate.setVisibility(View.GONE);
                    }
                }

                // In delete mode the star icon is replaced by a delete icon, matching the star
                // click handler's delete branch.
                if (MyApplication.DELETE_MODE) {
                    holder.starred.setImageResource(R.drawable.ic_delete);
                } else {
                    // is task starred?
                    if (mTask.isStarred() && !mTask.isCompleted()) {
                        holder.starred.setImageDrawable(coloredStar);
                    } else {
                        holder.starred.setImageResource(R.drawable.star);
                    }
                }
                return convertView;
            }

            /**
             * Same reload as fillData, run from the debounced runnables. It rebuilds mData from
             * the database with a new adapter, so checked rows disappear once clearCompleted has
             * moved them away.
             */
            private void refreshAdapter() {
                state = list.onSaveInstanceState(); // save scroll state

                if (!mData.isEmpty()) {
                    mData.clear();
                }
                // The new adapter replaces the fragment's cAdapter, and its constructor also
                // replaces the shared handlers and refresh runnable.
                cAdapter = new MyCustomAdapter();

                switch (MyApplication.pages.get(pageNumber).getPageSort()) {
                    case 0:
                        getTasks = db.getAllTasksForLabelDueDateSort(MyApplication.pages.get(pageNumber).getRowId());
                        break;
                    case 1:
                        getTasks = db.getAllTasksForLabelStarredSort(MyApplication.pages.get(pageNumber).getRowId());
                        break;
                    case 2:
                        getTasks = db.getAllTasksForLabelAlphabetSort(MyApplication.pages.get(pageNumber).getRowId());
                        break;
                    case 3:
                        getTasks = db.getAllTasksForLabelManualSort(MyApplication.pages.get(pageNumber).getRowId());
                        break;
                    default:
                        getTasks = db.getAllTasksForLabelAlphabetSort(MyApplication.pages.get(pageNumber).getRowId());
                        break;
                }

                getActivity().startManagingCursor(getTasks);

                for (int x = 0; x < getTasks.getCount(); x++) {
                    boolean isParent = false;

                    if (getTasks.getInt(getTasks.getColumnIndex("isParent")) == 1) {
                        isParent = true;
                    }
                    cAdapter.addItem(new TaskObject(
                            getTasks.getString(getTasks.getColumnIndex("task_title")),
                            getTasks.getString(getTasks.getColumnIndex("rrule")),
                            getTasks.getLong(getTasks.getColumnIndex("reminder_alarm")),
                            getTasks.getString(getTasks.getColumnIndex("notes")),
                            getTasks.getInt(getTasks.getColumnIndex("starred")) == 1,
                            getTasks.getLong(0),
                            getTasks.getInt(getTasks.getColumnIndex("task_order")),
                            getTasks.getLong(getTasks.getColumnIndex("completed_date")),
                            getTasks.getLong(getTasks.getColumnIndex("created_at")),
                            getTasks.getLong(getTasks.getColumnIndex("due_date")),
                            getTasks.getInt(getTasks.getColumnIndex("has_due_date_time")) == 1,
                            0,
                            isParent,
                            false,
                            getTasks.getInt(getTasks.getColumnIndex("showChildren")) == 1,
                            getTasks.getInt(getTasks.getColumnIndex("count"))
                    ));

                    if (isParent) {
                        // load all children - display or not?
                        if (getTasks.getInt(getTasks.getColumnIndex("showChildren")) == 1) {
                            // grab all children
                            Cursor getChildren = db.getAllChildrenForParent(getTasks.getLong(0));
                            getActivity().startManagingCursor(getChildren);

                            boolean isLastChild = false;
                            for (int y = 0; y < getChildren.getCount(); y++) {
                                if (getChildren.getCount() == (y + 1)) {
                                    // this is the last child in the list
                                    isLastChild = true;
                                }
                                cAdapter.addItem(new TaskObject(
                                        getChildren.getString(getChildren.getColumnIndex("task_title")),
                                        getChildren.getString(getChildren.getColumnIndex("rrule")),
                                        getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")),
                                        getChildren.getString(getChildren.getColumnIndex("notes")),
                                        getChildren.getInt(getChildren.getColumnIndex("starred")) == 1,
                                        getChildren.getLong(0),
                                        getChildren.getInt(getChildren.getColumnIndex("task_order")),
                                        getChildren.getLong(getChildren.getColumnIndex("completed_date")),
                                        getChildren.getLong(getChildren.getColumnIndex("created_at")),
                                        getChildren.getLong(getChildren.getColumnIndex("due_date")),
                                        getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1,
                                        getChildren.getLong(getChildren.getColumnIndex("parentId")),
                                        false,
                                        true,
                                        isLastChild,
                                        getChildren.getInt(getChildren.getColumnIndex("count"))
                                ));
                                getChildren.moveToNext();
                            }
                        }
                    }
                    getTasks.moveToNext();
                }
                // The list swap resets scrolling; the saved state is restored right after.
                getListView().setAdapter(cAdapter);
                if (state != null) {
                    list.onRestoreInstanceState(state); // restore scroll state
                }
            }
        }

    }

    /**
     * A {@link android.support.v4.app.FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Page fragments are created through this adapter, with one fragment per entry in
         * MyApplication.pages.
         */
        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * POSITION_NONE makes the pager treat every existing fragment as stale when the data set
         * changes, so pages are rebuilt after renames, deletions or reordering.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * A new fragment is created for each requested index; FragmentStatePagerAdapter may
         * destroy pages far from view and call this again.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // one page per entry in the pages list
            return MyApplication.pages.size();
        }

        /**
         * Titles come from the header instead, so none are provided here.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * On return, it closes the popup activity, rebuilds the pager when another screen changed the
     * pages, refreshes the header, registers for events, restores delete mode and recounts the
     * starred badge.
     */
    @Override
    public void onResume() {
        // close the popup activity if it is open
        Intent i = new Intent("com.ixlavan.pages.finish.popup.activity");
        // The broadcast action asks the popup activity to finish if it is showing.
        sendBroadcast(i);

        // Only one flag is handled per resume, checked in this order: selected page, added page,
        // deleted page.
        if (MyApplication.pageSelected) {
            // a page was selected elsewhere - rebuild adapter and show it
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setCurrentItem(MyApplication.pageSelectedPosition, true);
            MyApplication.pageSelected = false;
            MyApplication.pageSelectedPosition = 0;
        } else if (MyApplication.pageAdded) {
            // set focus on new page tab
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // A newly added page is placed last, so the pager opens on the last index and
            // MyApplication.currentPage is set to it.
            mViewPager.setCurrentItem(MyApplication.pages.size() - 1);
            MyApplication.pageAdded = false;
            MyApplication.currentPage = MyApplication.pages.size() - 1;
        } else if (MyApplication.pageDeleted) {
            // After a deletion the pager is rebuilt and the same index is requested again; it then
            // shows whatever page now sits there.
            int position = mViewPager.getCurrentItem();
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setCurrentItem(position);
            MyApplication.pageDeleted = false;
        }

        // Called after any pager rebuild, so the header colors and title match the page now shown.
        setPageHeader();

        // Registered here and unregistered in onPause, the same pairing the fragments use.
        bus = EventBus.getDefault();
        bus.register(this);

        // Delete mode lives in MyApplication, so it survives leaving this screen. The bars are
        // restored here, and the undo bar returns if deleted items remain.
        if (MyApplication.DELETE_MODE) {
            setDeleteMode(true);
            if (MyApplication.deletedItems.size() > 0) {
                undoBar.setVisibility(View.VISIBLE);
                undoBarDivider.setVisibility(View.VISIBLE);
            }
        }

        // update reminder alert icon
        setReminderAlertIcon();

        // Recounted on each resume, since stars can change in other screens.
        updateStarredBadge();

        super.onResume();
    }

    @Override
    protected void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Writes the deleteMode field, which onCreate reads back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("deleteMode", deleteMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Back first closes the search box, then leaves delete mode; otherwise the activity finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // if search box is opened, close it
            if (searchBox.getVisibility() == View.VISIBLE) {
                // hide it
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                searchBox.setVisibility(View.GONE);
                pageTitle.setVisibility(View.VISIBLE);
                mute.setVisibility(View.VISIBLE);
                search.setImageResource(R.drawable.ic_action_search);
                return true;
            }

            // Leaving delete mode here matches setDeleteMode(false) and also discards the undo
            // history.
            if (MyApplication.DELETE_MODE) {
                // we're in delete mode, need to exit
                MyApplication.DELETE_MODE = false;
                MyApplication.isPagerLocked = false;
                doneBarContainer.setVisibility(View.GONE);
                undoBar.setVisibility(View.GONE);
                undoBarDivider.setVisibility(View.GONE);
                MyApplication.deletedItems.clear();
                bottomBar.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
                bus.post(new RefreshAdapterEvent("myText"));
                return true;
            }
            // finish() is followed by the default key handling via super.onKeyDown.
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Public handlers taking a View match the layout's android:onClick attributes; each opens
     * another screen with the slide-up transition.
     */
    public void calendarView(View v) {
        startActivity(new Intent(MainActivity.this, StarredTabs.class));
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
    }

    /**
     * New tasks are created on the page the pager currently shows.
     */
    public void newTask(View v) {
        Intent add = new Intent(MainActivity.this, ItemEntry.class);
        add.putExtra("labelRowId", MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId());
        startActivity(add);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
    }

    public void showFavorites(View v) {
        startActivity(new Intent(MainActivity.this, Starred.class));
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
    }

    public void viewPages(View v) {
        startActivity(new Intent(MainActivity.this, PagesList.class));
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
    }

    /**
     * Offers text or screenshot sharing. Index 0 and 1 of the share_page array map to the two
     * methods, and the chosen one runs 150 ms after the dialog closes.
     */
    private void sharePage() {
        final CharSequence[] appToSend = getResources().getStringArray(R.array.share_page);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Share Page");
        builder.setSingleChoiceItems(appToSend, -1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                sharePageByText();
                            }
                        }, 150);
                        break;
                    case 1:
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                sharePageByScreenshot();
                            }
                        }, 150);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Saves a JPEG of the current window at quality 90 as Screenshot.jpeg under a Pages folder in
     * external storage, replacing the previous one, and sends it with ACTION_SEND and the page
     * title as subject. It returns quietly if the file cannot be written.
     */
    private void sharePageByScreenshot() {
        String mPath = Environment.getExternalStorageDirectory().toString() + "/Pages";
        // create bitmap screen capture
        View v1 = getWindow().getDecorView().getRootView();
        // The drawing cache is copied with createBitmap before being disabled, so the bitmap stays
        // usable after the cache is released.
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        File imageFile = new File(mPath, "Screenshot.jpeg");

        File directory = new File(mPath);

        if (!directory.exists()) {
            directory.mkdirs();
        }

        try {
            // createNewFile does nothing if the file exists; the stream below then overwrites the
            // old screenshot.
            imageFile.createNewFile();
            OutputStream fout = new FileOutputStream(imageFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);

            fout.flush();
            fout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Uri uri = Uri.fromFile(imageFile);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");

        intent.putExtra(Intent.EXTRA_TITLE, "Pages screenshot");
        intent.putExtra(Intent.EXTRA_SUBJECT, MyApplication.pages.get(mViewPager.getCurrentItem()).getPageTitle());
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(intent);
    }

    /**
     * Builds a plain-text copy of the page in its current sort order. Each top-level task is one
     * line with a checkbox or checkmark string, its title and, if it has one, a numeric due date
     * in parentheses. Its subitems follow on lines indented by six spaces, and a blank line
     * separates tasks.
     */
    private void sharePageByText() {
        Cursor getChildren = null;
        Cursor getTasks;
        StringBuilder sb = new StringBuilder();
        Spanned checkBoxToUse;
        switch (MyApplication.pages.get(mViewPager.getCurrentItem()).getPageSort()) {
            case 0:
                getTasks = db.getAllTasksForLabelDueDateSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId());
                break;
            case 1:
                getTasks = db.getAllTasksForLabelStarredSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId());
                break;
            case 2:
                getTasks = db.getAllTasksForLabelAlphabetSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId());
                break;
            case 3:
                getTasks = db.getAllTasksForLabelManualSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId());
                break;
            default:
                getTasks = db.getAllTasksForLabelAlphabetSort(MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId());
                break;
        }

        Spanned checkbox = Html.fromHtml(getResources().getString(R.string.checkbox));
        Spanned checkmark = Html.fromHtml(getResources().getString(R.string.light_checkmark));
        String mDueDate = "";

        // The cursor is advanced by hand with moveToNext at the end of each pass.
        for (int x = 0; x < getTasks.getCount(); x++) {
            // is item completed?
            if (getTasks.getLong(getTasks.getColumnIndex("completed_date")) > 0) {
                checkBoxToUse = checkmark;
            } else {
                checkBoxToUse = checkbox;
            }

            // has due date?
            if (getTasks.getInt(getTasks.getColumnIndex("has_due_date")) == 1) {
                // Only rows with has_due_date set show a date; the time of day is left out.
                mDueDate = "(" + DateUtils.formatDateTime(this, getTasks.getLong(getTasks.getColumnIndex("due_date")), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE) + ")";
            } else {
                mDueDate = "";
            }
            sb.append(checkBoxToUse + " " + getTasks.getString(getTasks.getColumnIndex("task_title")) + "  " + mDueDate);

            // The children cursor of the previous task is closed before the next task's children
            // are queried, and the last one is closed after the loop.
            if (getChildren != null) getChildren.close();
            getChildren = db.getAllChildrenForParent(getTasks.getLong(0));
            for (int y = 0; y < getChildren.getCount(); y++) {
                // is item completed?
                if (getChildren.getLong(getChildren.getColumnIndex("completed_date")) > 0) {
                    checkBoxToUse = checkmark;
                } else {
                    checkBoxToUse = checkbox;
                }

                // has due date?
                if (getChildren.getInt(getChildren.getColumnIndex("has_due_date")) == 1) {
                    mDueDate = "(" + DateUtils.formatDateTime(this, getChildren.getLong(getChildren.getColumnIndex("due_date")), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE) + ")";
                } else {
                    mDueDate = "";
                }

                sb.append("\n      " + checkBoxToUse + " " + getChildren.getString(getChildren.getColumnIndex("task_title")) + "  " + mDueDate);
                getChildren.moveToNext();
            }
            sb.append("\n\n");
            getTasks.moveToNext();
        }

        if (getChildren != null) {
            getChildren.close();
        }
        if (getTasks != null) {
            getTasks.close();
        }

        String shareBody = sb.toString();
        // A page with no rows gives an empty string, and a toast appears instead of the share
        // chooser.
        if (shareBody.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Nothing to share at this time", Toast.LENGTH_SHORT).show();
        } else {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MyApplication.pages.get(mViewPager.getCurrentItem()).getPageTitle());
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share page"));
        }
    }

    /**
     * Suggestion adapter for the search box: it matches typed text against task titles from
     * MyApplication.searchObjects and publishes the matching titles to the dropdown and the
     * matching objects to the activity's matchList.
     */
    private class PagesSearchAdapter extends ArrayAdapter<String> implements Filterable {

        private ArrayList<String> resultList;
        private ArrayList<SearchObject> searchObjects;

        public PagesSearchAdapter(Context context, int textViewResourceId, ArrayList<SearchObject> searchObjects) {
            super(context, textViewResourceId);
            this.searchObjects = searchObjects;
        }

        @Override
        public int getCount() {
            // The dropdown size comes from the latest filter result list, not from the
            // ArrayAdapter's own items.
            return resultList.size();
        }

        @Override
        public String getItem(int index) {
            return resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            // Filtering runs on the Filter's worker thread, and publishResults runs on the UI
            // thread where the shared lists are swapped in.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        // Retrieve the autocomplete results. This runs on the filter's own
                        // thread, so it fills new lists that publishResults puts in place.
                        ArrayList<String> resultList = new ArrayList<String>();
                        ArrayList<SearchObject> matchList = new ArrayList<SearchObject>();
                        for (int i = 0; i < searchObjects.size(); i++) {
                            // Case-insensitive substring match on trimmed text. For example,
                            // typing "mil" matches a title "Buy Milk".
                            if (searchObjects.get(i).getTaskTitle().toLowerCase().trim().contains(constraint.toString().toLowerCase().trim())) {
                                matchList.add(searchObjects.get(i));
                                resultList.add(searchObjects.get(i).getTaskTitle());
                            }
                        }


                        // Assign the data to the FilterResults
                        filterResults.values = new Object[] {resultList, matchList};
                        // The count tells publishResults whether to notify a change or invalidate
                        // the list.
                        filterResults.count = resultList.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Both lists are replaced together, keeping titles and SearchObjects aligned
                    // by index for the item click handler in onCreate.
                    if (results != null && results.values != null) {
                        resultList = (ArrayList<String>) ((Object[]) results.values)[0];
                        matchList = (ArrayList<SearchObject>) ((Object[]) results.values)[1];
                    }
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }

    /**
     * Search objects matching the latest query, in dropdown order; set by PagesSearchAdapter and
     * read when a suggestion is picked.
     */
    ArrayList<SearchObject> matchList;

    /**
     * A speech result opens a dialog listing the recognized phrases; picking one inserts it as a
     * task on the current page and reloads the lists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case RESULT_SPEECH:
                    matches = new ArrayList<String>();
                    match_text_dialog = new Dialog(this);
                    match_text_dialog.setContentView(R.layout.dialog_matches_frag);
                    match_text_dialog.setTitle("Select Matching Text");
                    textlist = (ListView)match_text_dialog.findViewById(R.id.list);
                    matches_text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    for (int x = 0; x < matches_text.size(); x++) {
                        // Each phrase gets an upper-case first letter before it is shown and
                        // stored, so "buy milk" becomes "Buy milk".
                        String tempMatch = Character.toUpperCase(matches_text.get(x).charAt(0)) + matches_text.get(x).substring(1);
                        matches.add(tempMatch);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.voice_input_list_item, matches);
                    textlist.setAdapter(adapter);
                    textlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // insert the chosen text as a new task on the current page
                            long labelRowId = MyApplication.pages.get(mViewPager.getCurrentItem()).getRowId();

                            // The number of top-level rows on the page becomes the new task's
                            // order.
                            Cursor getAll = db.getAllTasksForLabelManualSort(labelRowId);
                            // The chosen phrase becomes a new task on the current page. Its order
                            // equals the current number of top-level tasks, placing it last in
                            // manual sort. It has no due date or reminder, reminder code -1, and
                            // autostar from the Settings' 'auto_star_default_value'.
                            db.inserTask(myApp.getCount(), matches.get(position), labelRowId, System.currentTimeMillis(), 0, false, false, 0, null, false, 0, getAll.getCount(), null, false, false, -1, myApp.getInt("auto_star_default_value", 1));
                            getAll.close();
                            // FillDataEvent makes resumed page fragments reload so the new task
                            // appears.
                            bus.post(new FillDataEvent("MyText"));
                            match_text_dialog.dismiss();
                        }
                    });
                    match_text_dialog.show();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
