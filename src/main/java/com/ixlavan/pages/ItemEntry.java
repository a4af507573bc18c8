/*
 * Runs a quick-entry screen that adds items to one page, and subitems under the most recent item
 * added here; the page's row id comes from the launching intent. Text typed in the entry box is
 * copied into a placeholder row kept at the end of mData. A keyboard Done or Next action writes
 * the text to the database through DBAdapter, appends the saved row to mData and adds the
 * placeholder back after it. The placeholder is told apart from saved rows by a reminder_alarm of
 * -10 (subitem) or -20 (item), values that the click listener, the switch listener and the
 * adapter's view typing all read. onResume rebuilds mData from the rows saved on this screen, and
 * the Back key saves any pending text before the screen closes.
 */
package com.ixlavan.pages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixlavan.pages.applock.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Shares mData between the activity and its inner adapter. The activity appends to it and clears
 * it, and the adapter renders it and inserts or removes child rows when a group is expanded or
 * collapsed.
 */
public class ItemEntry extends BaseActivity {

    private final int CHILD = 0;
    private final int PARENT = 1;
    private final int NORMAL = 2;

    private int lastItemEntered = NORMAL;
    /**
     * Rows shown by the list. After onCreate, after onResume and after each insert, its last
     * element is the placeholder row, so every mData.get(mData.size()-1) in this class reads the
     * placeholder.
     */
    private ArrayList<TaskObject> mData = new ArrayList<TaskObject>();
    /**
     * Row ids of top-level items saved by the Done or Next action on this screen. onResume
     * re-reads only these rows and their children, so the list shows what was entered here and not
     * the rest of the page.
     */
    private ArrayList<Long> entryRowIds = new ArrayList<Long>();
    MyCustomAdapter adapter;

    CustomEditText itemEntry;
    String currentEntry;
    int itemOrder = 0;
    ListView list;
    boolean animate = false;
    /**
     * Row id of the latest top-level item saved by the Done or Next action; subitems are inserted
     * under it. It stays -1 until such an item is saved.
     */
    long parentId = -1;
    boolean firstStart = true;
    /**
     * Starred default read from app settings, 1 when unset. It is passed as the last argument of
     * every inserChild and inserTask call in this class.
     */
    int autoStar = 0;

    //Switch for toggling between item and subitem entry
    Switch addSubItem;
    LinearLayout switchContainer;

    MyApplication myApp;
    DBAdapter db;
    //Row id of the page the items are added to
    long labelRowId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_entry);

        // Falls back to 0 when the extra is missing. This id selects the page whose color is read
        // below and is passed to every insert.
        labelRowId = getIntent().getLongExtra("labelRowId", 0);

        myApp = ((MyApplication)getApplication());
        db = myApp.getAdapter();
        autoStar = myApp.getInt("auto_star_default_value", 1);

        //Create custom adapter and find holder views
        adapter = new MyCustomAdapter();
        itemEntry = (CustomEditText) findViewById(R.id.editText1);
        addSubItem = (Switch) findViewById(R.id.subitemsSwitch);
        switchContainer = (LinearLayout) findViewById(R.id.switchContainer);
        list = (ListView) findViewById(R.id.list);

        //Get the header background shape to set its color from the db
        LinearLayout pageHeader = (LinearLayout) findViewById(R.id.pageHeader);
        // Expects the header background to be a LayerDrawable whose shape_id layer is a
        // GradientDrawable; any other drawable throws ClassCastException here. The page's
        // page_color column is read below as an int and set as that shape's fill.
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable)pageHeader.getBackground()).findDrawableByLayerId(R.id.shape_id);

        //Get the page data from the db to obtain the selected color
        Cursor getPage = db.getPage(labelRowId);
        //Set background color of header layout
        shape.setColor(getPage.getInt(getPage.getColumnIndex("page_color")));
        // The page cursor is only needed for the color, so it is closed right away.
        getPage.close();

        //Add onClick listener to ListView, listener used to call EditTask activity when an item is clicked
        //when the item is NOT in "edit mode" (in edit mode items at values < 0)
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Placeholder rows carry reminder_alarm -10 or -20, so the >= 0 test lets only saved
            // rows open EditTask. A tap on the placeholder does nothing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                //Create a TaskObject to detect if the item is in edit mode
                TaskObject mTask = mData.get(position);
                //Compare the reminder_alarm value with 0 to determine if the value is in edit mode
                if(mTask.getReminderAlarm() >= 0) {
                    //hide soft keyboard and start edit_task activity and hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(itemEntry.getWindowToken(), 0);
                    Intent viewTask = new Intent(ItemEntry.this, EditTask.class);
                    // Child and top-level rows are updated through separate DBAdapter methods
                    // throughout this class, so EditTask is also told which kind of row the id
                    // belongs to.
                    viewTask.putExtra("rowId", mTask.getRowId());
                    viewTask.putExtra("child_table", mTask.isChild());
                    viewTask.putExtra("labelRowId", labelRowId);
                    startActivity(viewTask);
                    // EditTask slides up while this screen stays put; finishFancy uses
                    // slide_out_down when this screen itself closes.
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
                }
            }
        });

        //Set adapter to ListView
        list.setAdapter(adapter);

        //Set the current entry to the text box
        itemEntry.setText(currentEntry);

        //Add empty item at end of list
        addEmpty();
        //If the data set is initially empty disable the adding subitems switch
        if(mData.size() < 2)
            addSubItem.setEnabled(false);

        //Set editor's action listener and add text to adapter if text is present when the next key is pushed
        itemEntry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Only an action that arrives with no KeyEvent saves text; soft keyboards send Done
            // and Next this way. With a KeyEvent, Search, Next, Done or an Enter key-down without
            // Shift is consumed and nothing is saved. With Shift held, or for other keys, control
            // falls through to return false so the view handles the key.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (event != null) {
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_DONE)
                            || event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (!event.isShiftPressed()) {
                            // the user is done typing.
                            return true; // consume.
                        }
                        // the user is typing
                    }
                } else if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // the user is done typing.

                    //Remove the spaces around then entered text
                    String titleText = itemEntry.getText().toString().trim();

                    // Blank or whitespace-only input saves nothing, but the list still scrolls and
                    // the action is still consumed.
                    if(!titleText.isEmpty()) {

                        //Get the count used to order the new item
                        int count = myApp.getCount();

                        // count comes from MyApplication. It is passed to the insert twice, as the
                        // first argument and as a later one, and reaches addToAdapter as
                        // taskOrder.
                        long rowId;

                        //Add the new item or subitem based on the switch setting, update the liste and parent status in db
                        if(addSubItem.isChecked()){
                            // Inserts the child under parentId, the latest top-level item saved on
                            // this screen.
                            rowId = db.inserChild(count, titleText, labelRowId, System.currentTimeMillis(),
                                    0, false, false, 0l, null, false, 0, count, null, parentId, -1, autoStar);

                            // Marks that parent in mData as an expanded parent, so its row
                            // switches to the parent layout with the collapse icon. Child rows are
                            // skipped because their ids come from a separate insert call.
                            for(TaskObject item : mData) if(!item.isChild() && item.getRowId() == parentId) { item.setParent(true); item.setShowChildren(true); }
                            // The child is appended at the end of mData. That places it after its
                            // parent's earlier rows, because parentId is always the most recent
                            // top-level entry and nothing is appended after it except its own
                            // children.
                            addToAdapter(count, rowId, titleText, parentId, false, true, false);

                            //True parent
                            db.updateParent(parentId, true);
                        }else{
                            // A top-level item is inserted, recorded in entryRowIds for onResume,
                            // and becomes the parent for the subitems entered next.
                            rowId = db.inserTask(count, titleText, labelRowId, System.currentTimeMillis(),
                                    0, false, false, 0l, null, false, 0, count, null, false, false, -1, autoStar);

                            addToAdapter(count, rowId, titleText, 0, false, false, false);
                            entryRowIds.add(rowId);
                            parentId = rowId;
                        }

                        Log.d("ItemEntry", "Inserted to db");
                        Log.d("ItemEntry", "Count: "+count+" isChild: "+addSubItem.isChecked());

                        // Clearing the box fires the TextWatcher, which resets the placeholder's
                        // title to its default text.
                        itemEntry.setText("");

                        //Enable the adding subitem switch
                        addSubItem.setEnabled(true);
                    }

                    // Scrolls to the last row, the placeholder, so the entry point stays in view
                    // as rows are added.
                    list.smoothScrollToPosition(mData.size() - 1);
                    return true;
                }
                return false;
            }
        });

        //Set text watcher on text entry layout to listen for text changes and update the add item view
        itemEntry.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            // Copies the text into the placeholder, the last row, on every change. Typing "Milk"
            // makes the last row read "Milk". When the box is emptied, the title goes back to "New
            // subitem" for a -10 placeholder and to "New item" otherwise.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                TaskObject editTitle = mData.get(mData.size()-1);
                if(itemEntry.getText().length() > 0){
                    editTitle.setTitle(s.toString());
                }else if(editTitle.getReminderAlarm() == -10){
                    editTitle.setTitle("New subitem");
                }else{
                    editTitle.setTitle("New item");
                }
                adapter.notifyDataSetChanged();
            }
            public void afterTextChanged(Editable s) {
            }
        });

        //Set onCheckedChanged listener on subitem switch
        addSubItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                //Use the add new + item view of the list to toggle between "New item" and
                //"New subitem" as the list title
                TaskObject task = mData.get(mData.size()-1);
                //reminder_alarm values as flag for displaying no icons in view and for "Adding item to" option header text based on checked/!checked
                if(task.getReminderAlarm() == -10){
                    // -10 becomes -20 here and -20 becomes -10 below. getItemViewType maps -20 to
                    // ADD_NORMAL_ROW and -10 to ADD_CHILD_ROW, so the placeholder's layout follows
                    // the switch.
                    task.setReminderAlarm(-20);

                    // The default title is swapped only while it is still a default, in any letter
                    // case, so text the user has typed survives the toggle.
                    if(task.getTitle().toString().equalsIgnoreCase("New subitem"))
                        task.setTitle("New item");

                }else{
                    task.setReminderAlarm(-10);

                    // Same rule in the other direction: only an untouched "New item" title becomes
                    // "New subitem".
                    if(task.getTitle().toString().equalsIgnoreCase("New item"))
                        task.setTitle("New subitem");
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Also runs right after onCreate. On first start entryRowIds is empty, so mData ends up
     * holding only a fresh placeholder.
     */
    @Override
    protected void onResume() {

        //Clear existing data and re-query db for on row at a time to add new items and their subitems
        mData.clear();
        Cursor getTasks = null;
        Cursor getChildren = null;

        // The list is rebuilt from rows entered on this screen only, so edits made in EditTask
        // show on return. Each top-level row is followed by all of its children, whatever its
        // stored showChildren flag, so a parent is shown expanded.
        for(int x = 0; x < entryRowIds.size(); x++){

            // Each cursor is closed before its variable is reassigned, and the last pair after the
            // loop, so at most one task cursor and one child cursor are open at a time.
            if(getTasks != null)
                getTasks.close();
            getTasks = db.getTask(entryRowIds.get(x));

            // A row id with no matching row is left out of the list.
            if(getTasks.getCount() > 0){

                // Column 0 is read as the row id. Top-level rows get parentId 0 and isChild false,
                // and take the stored isParent and showChildren flags.
                mData.add(new TaskObject(
                        getTasks.getString(getTasks.getColumnIndex("task_title")), getTasks.getString(getTasks.getColumnIndex("rrule")),
                        getTasks.getLong(getTasks.getColumnIndex("reminder_alarm")), getTasks.getString(getTasks.getColumnIndex("notes")),
                        getTasks.getInt(getTasks.getColumnIndex("starred")) == 1, getTasks.getLong(0), getTasks.getInt(getTasks.getColumnIndex("task_order")),
                        getTasks.getLong(getTasks.getColumnIndex("completed_date")), getTasks.getLong(getTasks.getColumnIndex("created_at")),
                        getTasks.getLong(getTasks.getColumnIndex("due_date")), getTasks.getInt(getTasks.getColumnIndex("has_due_date_time")) == 1,
                        0, getTasks.getInt(getTasks.getColumnIndex("isParent")) == 1, false, getTasks.getInt(getTasks.getColumnIndex("showChildren")) == 1, getTasks.getInt(getTasks.getColumnIndex("count"))
                ));

                if(getTasks.getInt(getTasks.getColumnIndex("isParent")) == 1){

                    // The expansion is set on the in-memory row only; nothing is written back to
                    // the db here.
                    mData.get(mData.size()-1).setShowChildren(true);
                    if(getChildren != null)
                        getChildren.close();
                    getChildren = db.getAllChildrenForParent(getTasks.getLong(0));
                    int childCount = getChildren.getCount();
                    // For child rows the showChildren argument carries whether the row is the last
                    // child of its group, and getView shows a divider under that row alone. With
                    // three children, y = 0 and y = 1 pass false and y = 2 passes true.
                    boolean isLastChild = false;
                    for(int y = 0; y < childCount; y++){
                        if(childCount == y+1)
                            isLastChild = true;

                        mData.add(new TaskObject(
                                getChildren.getString(getChildren.getColumnIndex("task_title")), getChildren.getString(getChildren.getColumnIndex("rrule")),
                                getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getString(getChildren.getColumnIndex("notes")),
                                getChildren.getInt(getChildren.getColumnIndex("starred")) == 1, getChildren.getLong(0), getChildren.getInt(getChildren.getColumnIndex("task_order")),
                                getChildren.getLong(getChildren.getColumnIndex("completed_date")), getChildren.getLong(getChildren.getColumnIndex("created_at")),
                                getChildren.getLong(getChildren.getColumnIndex("due_date")), getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1,
                                getChildren.getLong(getChildren.getColumnIndex("parentId")), false, true, isLastChild, getChildren.getInt(getChildren.getColumnIndex("count"))));

                        getChildren.moveToNext();
                    }
                }
            }

        }

        if(getTasks != null)
            getTasks.close();

        if(getChildren != null)
            getChildren.close();

        // The placeholder is added back last, and its kind follows the switch's current state.
        addEmpty();

        // A new adapter is set over the rebuilt mData; the old and the new adapter both read the
        // same list.
        adapter = new MyCustomAdapter();
        list.setAdapter(adapter);

        //Set the last item title to the entered text
        TaskObject editTitle = mData.get(mData.size()-1);
        // Text still in the box carries over into the placeholder title, as the TextWatcher does
        // while typing.
        if(itemEntry.getText().length() > 0 ){
            editTitle.setTitle(itemEntry.getText().toString());
        }

        super.onResume();
    }

    private boolean isCharAllowed(char c){
        return true;
    }

    private void setTextBoxHint(){

        if(addSubItem.isChecked()){

            switch(lastItemEntered){
                case CHILD:
                    itemEntry.setHint(R.string.hint_add_sub_item);
                    break;
                case PARENT:
                    itemEntry.setHint(R.string.hint_add_sub_item);
                    break;
                case NORMAL:
                    itemEntry.setHint(R.string.hint_list_title);
                    break;
                default:
                    break;
            }
        }else{
            itemEntry.setHint(R.string.hint_item_title);
        }
    }

    //Get the parent row Id of the last entered child (subitem)
    private long getParentId(){

        long parentId = 0;

        //If list of one due to the item 'Add new +', the parentId = 0
        if(mData.size() > 1){

            TaskObject lastItem = mData.get(mData.size()-2);
            //If the last item entered is a parent the list item Id is the parentId to be used for the current child entry
            if(lastItem.isParent()){
                parentId = lastItem.getRowId();
            }else if(lastItem.isChild()){
                parentId = lastItem.getParentId();
            }else{
                lastItemEntered = NORMAL;
            }
        }

        return parentId;
    }

    /**
     * Keeps the placeholder last: it is removed, the new row is appended and a fresh placeholder
     * is added. With mData = [A, placeholder], adding B gives [A], then [A, B], then [A, B,
     * placeholder]. The new row has no reminder, notes or completion time, gets order 0, and
     * carries taskOrder in TaskObject's final count slot.
     */
    public void addToAdapter(int taskOrder, long rowId, String title, long parentId, boolean isParent, boolean isChild, boolean showChildren) {

        //If the list is not empty show the subitem switch and remove the empty entry row
        if(!(mData.size() < 1)) {
            // The size check keeps the remove from running on an empty list; once any row exists,
            // the switch container is shown.
            switchContainer.setVisibility(View.VISIBLE);
            adapter.removeItem(mData.size()-1);
        }

        adapter.addItem(new TaskObject(
                title, null, 0,
                null, false, rowId, 0, 0l,
                System.currentTimeMillis(), 0l, false,
                parentId, isParent, isChild, showChildren, taskOrder));

        addEmpty();
    }

    //Custom adapter for list and holding list items
    private class MyCustomAdapter extends BaseAdapter {

        /**
         * One view type per row layout, numbered 0 to 4. ListView needs getItemViewType to stay
         * below this count, and it recycles rows only within a type, so a convertView passed back
         * already has its type's layout.
         */
        private static final int TYPE_MAX_COUNT = 5;
        private static final int CHILD = 0;
        private static final int PARENT = 1;
        private static final int NORMAL = 2;
        private static final int ADD_NORMAL_ROW = 3;
        private static final int ADD_CHILD_ROW = 4;

        /**
         * Formats reminder and completion times as weekday, month, day and 12-hour time, using the
         * default locale.
         */
        SimpleDateFormat format = new SimpleDateFormat("E MMM d, h:mm a");
        /**
         * Row being bound by the current getView call; it is only read inside that call.
         */
        private TaskObject mTask;
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
        private LayoutInflater mInflater;
        Cursor getLabel;

        public MyCustomAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public void addItem(final TaskObject item) {
            // Each add and remove notifies the ListView so the change shows at once.
            mData.add(item);
            notifyDataSetChanged();
        }

        public void removeItem(final int pos) {
            mData.remove(pos);
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final TaskObject item) {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        public void addNormal(final TaskObject item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Checks in this order: parent, child, -10 placeholder, -20 placeholder, else normal.
            // A row flagged as both parent and child therefore renders as a parent.
            return getItem(position).isParent() ? PARENT : getItem(position).isChild() ? CHILD : getItem(position).getReminderAlarm() == -10 ? ADD_CHILD_ROW : getItem(position).getReminderAlarm() == -20 ? ADD_NORMAL_ROW : NORMAL;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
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
            // Positions double as ids, so ids shift whenever rows are inserted or removed; the
            // click handlers look up rows by position.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The type picks both the layout inflated for a new view and which holder fields exist
            // for the binding below.
            final int type = getItemViewType(position);

            ViewHolder holder = null;

            // try to reuse a recycled view:
            if(convertView == null) {

                holder = new ViewHolder();
                // read a fresh view from the layout inflater:
                switch(type){
                    case CHILD:
                        convertView = mInflater.inflate(R.layout.child_list_row, parent, false);
                        holder.title = (TextView)convertView.findViewById(R.id.textView1);
                        // Tags are set only when a view is first built, so after recycling they
                        // may name another position. The click listeners below find their row
                        // through list.getPositionForView instead.
                        holder.title.setTag(Integer.valueOf(position));
                        holder.dueDate = (TextView)convertView.findViewById(R.id.textView2);
                        holder.dueDate.setTag(Integer.valueOf(position));
                        holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
                        holder.mCheckBox.setTag(Integer.valueOf(position));
                        holder.notesIcon = (ImageView)convertView.findViewById(R.id.notesIcon);
                        holder.notesIcon.setTag(Integer.valueOf(position));
                        holder.alarmIcon = (ImageView)convertView.findViewById(R.id.alarmIcon);
                        holder.alarmIcon.setTag(Integer.valueOf(position));
                        holder.starred = (ImageView)convertView.findViewById(R.id.imageView1);
                        holder.starred.setTag(Integer.valueOf(position));
                        holder.iconContainer = (LinearLayout)convertView.findViewById(R.id.iconContainer);
                        holder.iconContainer.setTag(position);
                        holder.listDivider = convertView.findViewById(R.id.listDivider);
                        holder.listDivider.setTag(position);

                        //Set the onClick listener for the star image view
                        holder.starred.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The position is looked up at click time, because this listener
                                // stays attached to a recycled view that may now show a different
                                // row.
                                int mPos = list.getPositionForView(v);
                                TaskObject mTask = getItem(mPos);
                                //Toggle the starred state and update the db
                                if(mTask.isStarred()){
                                    ((ImageView) v).setImageResource(R.drawable.star);
                                    mTask.setStarred(false);
                                    // Child rows persist through updateChildStarred. The star
                                    // drawable marks unstarred and info_blue marks starred, the
                                    // same pairing getView uses.
                                    db.updateChildStarred(mTask.getRowId(), false);
                                }else{
                                    ((ImageView) v).setImageResource(R.drawable.info_blue);
                                    mTask.setStarred(true);
                                    db.updateChildStarred(mTask.getRowId(), true);
                                }
                            }
                        });

                        //Set the onClick listener for the checkbox
                        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                //Get the task of the clicked checkbox and toggle its completed state
                                int mPos = list.getPositionForView(v);
                                TaskObject mTask = getItem(mPos);
                                // Completion stores the current time, and clearing it stores 0.
                                // The row's order is written along with it.
                                if (mTask.isCompleted()){
                                    mTask.setCompleted(0l);
                                    db.updateChildCompletedAndOrder(mTask.getRowId(), 0, mTask.getOrder());
                                }else{
                                    mTask.setCompleted(System.currentTimeMillis());
                                    db.updateChildCompletedAndOrder(mTask.getRowId(), System.currentTimeMillis(), mTask.getOrder());
                                }

                                //Refresh the list after a short delay
                                new Handler().postDelayed(new Runnable(){

                                    // Runs on the main thread 150 ms after the click and redraws
                                    // the list, so the row picks up its checked or unchecked
                                    // styling.
                                    public void run(){
                                        notifyDataSetChanged();
                                    }
                                }, 150);
                            }
                        });

                        break;
                    // Parent rows add the expand icon and a divider. Their star listener also
                    // stars or unstars every child of the group.
                    case PARENT:
                        convertView = mInflater.inflate(R.layout.parent_list_row, parent, false);
                        holder.title = (TextView)convertView.findViewById(R.id.textView1);
                        holder.title.setTag(Integer.valueOf(position));
                        holder.dueDate = (TextView)convertView.findViewById(R.id.textView2);
                        holder.dueDate.setTag(Integer.valueOf(position));
                        holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
                        holder.mCheckBox.setTag(Integer.valueOf(position));
                        holder.notesIcon = (ImageView)convertView.findViewById(R.id.notesIcon);
                        holder.notesIcon.setTag(Integer.valueOf(position));
                        holder.alarmIcon = (ImageView)convertView.findViewById(R.id.alarmIcon);
                        holder.alarmIcon.setTag(Integer.valueOf(position));
                        holder.starred = (ImageView)convertView.findViewById(R.id.imageView1);
                        holder.starred.setTag(Integer.valueOf(position));
                        holder.iconContainer = (LinearLayout)convertView.findViewById(R.id.iconContainer);
                        holder.iconContainer.setTag(position);
                        holder.expand = (ImageView)convertView.findViewById(R.id.expand);
                        holder.expand.setTag(position);
                        holder.listDivider = convertView.findViewById(R.id.listDivider);
                        holder.listDivider.setTag(position);

                        holder.starred.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int mPos = list.getPositionForView(v);
                                TaskObject mTask = getItem(mPos);
                                boolean isStarred;

                                // Children are fetched from the db, so the update below reaches
                                // all of them, including children not loaded into mData because
                                // the group is collapsed.
                                Cursor getChildren = db.getAllChildrenForParent(mTask.getRowId());

                                if(mTask.isStarred()){
                                    ((ImageView) v).setImageResource(R.drawable.star);
                                    isStarred = false;
                                }else{
                                    ((ImageView) v).setImageResource(R.drawable.info_blue);
                                    isStarred = true;
                                }

                                int dataSetSize = mData.size();
                                mTask.setStarred(isStarred);
                                // Updates the child rows loaded in mData by matching parentId
                                // against the parent's row id. Children missing from mData are
                                // covered by the db loop alone.
                                for(int x = 0; x < dataSetSize; x++){
                                    if(mData.get(x).getParentId() == mTask.getRowId()){

                                        mData.get(x).setStarred(isStarred);
                                    }
                                }
                                notifyDataSetChanged();

                                db.updateStarred(mTask.getRowId(), isStarred);
                                int x;
                                // Walks the child cursor, taking column 0 as each child's row id.
                                for(x = 0; x < getChildren.getCount(); x++){
                                    db.updateChildStarred(getChildren.getLong(0), isStarred);
                                    getChildren.moveToNext();
                                }
                                getChildren.close();
                            }
                        });

                        holder.expand.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int mPos = list.getPositionForView(v);
                                TaskObject mTask = getItem(mPos);

                                //If the group is expanded collapse it, otherwise add the child entries
                                if (mTask.showChildren()) {
                                    //Set the collapse flag to false to persist that state in db and set the expand icon
                                    mTask.setShowChildren(false);
                                    // The collapsed state is saved to the db as well as to the row
                                    // in memory.
                                    db.updateShowChildren(mTask.getRowId(), false);

                                    //remove the child rows from the array here
                                    int dataSize = mData.size() - 1;
                                    // Walks backwards so that removing a row does not shift the
                                    // rows still to be visited. Matching uses parentId only, so
                                    // the parent itself, whose parentId is 0, stays.
                                    for(int x = dataSize; x >= 0; x--){
                                        if(mData.get(x).getParentId() == mTask.getRowId()){
                                            mData.remove(x);
                                        }
                                    }
                                }//Add the child rows to the array and set showChildren
                                else {

                                    Cursor getChildren = db.getAllChildrenForParent(mTask.getRowId());
                                    mTask.setShowChildren(true);
                                    // Like collapsing, expanding saves the new state to the db.
                                    db.updateShowChildren(mTask.getRowId(), true);

                                    //Add the child rows to the adapter below the parent

                                    int y;
                                    //Append the child items below parent
                                    boolean isLastChild = false;
                                    // Children go right after the parent, and the index advances
                                    // with each one so they keep the cursor's order. A parent at
                                    // position 2 with three children fills positions 3, 4 and 5,
                                    // and only the third is flagged as the last child.
                                    int positionToAddChild = list.getPositionForView(v)+1;
                                    for (y = 0; y < getChildren.getCount(); y++) {
                                        if(y == getChildren.getCount()-1)
                                            isLastChild = true;
                                        mData.add(positionToAddChild,
                                                new TaskObject(getChildren.getString(getChildren.getColumnIndex("task_title")), getChildren.getString(getChildren.getColumnIndex("rrule")),
                                                        getChildren.getLong(getChildren.getColumnIndex("reminder_alarm")), getChildren.getString(getChildren.getColumnIndex("notes")),
                                                        getChildren.getInt(getChildren.getColumnIndex("starred")) == 1, getChildren.getLong(0), getChildren.getInt(getChildren.getColumnIndex("task_order")),
                                                        getChildren.getLong(getChildren.getColumnIndex("completed_date")), getChildren.getLong(getChildren.getColumnIndex("created_at")),
                                                        getChildren.getLong(getChildren.getColumnIndex("due_date")), getChildren.getInt(getChildren.getColumnIndex("has_due_date_time")) == 1,
                                                        getChildren.getLong(getChildren.getColumnIndex("parentId")), false, true, isLastChild, getChildren.getInt(getChildren.getColumnIndex("count")))
                                        );
                                        getChildren.moveToNext();

                                        positionToAddChild++;
                                    }
                                    getChildren.close();
                                }
                                notifyDataSetChanged();
                            }
                        });

                        break;
                    // Normal rows save through updateStarred and updateCompletedAndOrder, the
                    // non-child db methods, and their layout has no divider or expand icon.
                    case NORMAL:
                        convertView = mInflater.inflate(R.layout.normal_list_row, parent, false);
                        holder.title = (TextView)convertView.findViewById(R.id.textView1);
                        holder.title.setTag(Integer.valueOf(position));
                        holder.dueDate = (TextView)convertView.findViewById(R.id.textView2);
                        holder.dueDate.setTag(Integer.valueOf(position));
                        holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.checkBox1);
                        holder.mCheckBox.setTag(Integer.valueOf(position));
                        holder.notesIcon = (ImageView)convertView.findViewById(R.id.notesIcon);
                        holder.notesIcon.setTag(Integer.valueOf(position));
                        holder.alarmIcon = (ImageView)convertView.findViewById(R.id.alarmIcon);
                        holder.alarmIcon.setTag(Integer.valueOf(position));
                        holder.starred = (ImageView)convertView.findViewById(R.id.imageView1);
                        holder.starred.setTag(Integer.valueOf(position));
                        holder.iconContainer = (LinearLayout)convertView.findViewById(R.id.iconContainer);
                        holder.iconContainer.setTag(position);

                        //Set the onClick listener for the star image view
                        holder.starred.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                int mPos = list.getPositionForView(v);
                                TaskObject mTask = getItem(mPos);
                                //Toggle the starred state and update the db
                                if(mTask.isStarred()){
                                    ((ImageView) v).setImageResource(R.drawable.star);
                                    mTask.setStarred(false);
                                    db.updateStarred(mTask.getRowId(), false);
                                }else{
                                    ((ImageView) v).setImageResource(R.drawable.info_blue);
                                    mTask.setStarred(true);
                                    db.updateStarred(mTask.getRowId(), true);
                                }
                            }
                        });

                        //Set the onClick listener for the checkbox
                        holder.mCheckBox.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                //Get the task of the clicked checkbox and toggle its completed state
                                int mPos = list.getPositionForView(v);
                                TaskObject mTask = getItem(mPos);
                                if (mTask.isCompleted()){
                                    mTask.setCompleted(0);
                                    db.updateCompletedAndOrder(mTask.getRowId(), 0, mTask.getOrder());
                                }else{
                                    mTask.setCompleted(System.currentTimeMillis());
                                    db.updateCompletedAndOrder(mTask.getRowId(), System.currentTimeMillis(), mTask.getOrder());
                                }
                                new Handler().postDelayed(new Runnable(){

                                    public void run(){
                                    }
                                }, 150);
                            }
                        });

                        break;

                    // Placeholder rows have only a title; their other holder fields stay null, and
                    // the binding below skips them.
                    case ADD_NORMAL_ROW:
                        convertView = mInflater.inflate(R.layout.add_normal_row, parent, false);
                        holder.title = (TextView)convertView.findViewById(R.id.textView1);
                        holder.title.setTag(Integer.valueOf(position));
                        break;

                    case ADD_CHILD_ROW:
                        convertView = mInflater.inflate(R.layout.add_child_row, parent, false);
                        holder.title = (TextView)convertView.findViewById(R.id.textView1);
                        holder.title.setTag(Integer.valueOf(position));
                        break;
                }

                // The holder rides on the view's tag, so a recycled view skips the findViewById
                // calls.
                convertView.setTag(holder);
            } else {
                // We have a recycled view. Look up the view holder:
                holder = (ViewHolder) convertView.getTag();
            }

            mTask = getItem(position);
            holder.title.setText(mData.get(position).getTitle());

            //If the list title is not the add new item row title set relative param values based on parent/child
            if(!(mTask.getReminderAlarm() == -10 || mTask.getReminderAlarm() == -20)){

                if(mTask.isParent()){

                    //If the current parent item is expanded set the image to collapse
                    if(mTask.showChildren()){
                        // An expanded parent hides its own divider, and the last child's divider
                        // then closes the group. A collapsed parent shows its own divider.
                        holder.expand.setImageResource(R.drawable.collapse);
                        holder.listDivider.setVisibility(View.GONE);
                    }else{
                        holder.expand.setImageResource(R.drawable.expand);
                        holder.listDivider.setVisibility(View.VISIBLE);
                    }
                }else if(mTask.isChild()){
                    // For child rows showChildren marks the last child of the group, and only that
                    // row shows a divider.
                    if(mTask.showChildren())
                        holder.listDivider.setVisibility(View.VISIBLE);
                    else
                        holder.listDivider.setVisibility(View.GONE);
                }

                // A positive reminder_alarm is formatted as a time in milliseconds into dueDate,
                // and the alarm icon is shown.
                if(mTask.getReminderAlarm() > 0l){
                    holder.dueDate.setText(format.format(mTask.getReminderAlarm()));
                    holder.dueDate.setVisibility(View.VISIBLE);
                    holder.alarmIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.alarmIcon.setVisibility(View.GONE);
                }

                // The filled star shows only for rows that are starred and not completed.
                if(mTask.isStarred() && !mTask.isCompleted()){
                    holder.starred.setImageResource(R.drawable.info_blue);
                }else{
                    //If the item is checked or the star status isn't selected display open star icon
                    holder.starred.setImageResource(R.drawable.star);
                }

                if(mTask.hasNote()){
                    holder.notesIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.notesIcon.setVisibility(View.GONE);
                }

                // Completed rows show the completion time in dueDate in place of the reminder,
                // turn the title grey and hide the icons. The star is made INVISIBLE rather than
                // GONE, so it keeps its space in the row.
                if (mTask.isCompleted()) {
                    holder.mCheckBox.setChecked(true);
                    holder.dueDate.setVisibility(View.VISIBLE);
                    holder.dueDate.setText(format.format(mTask.getCompleted()));
                    holder.title.setTextColor(Color.GRAY);
                    holder.iconContainer.setVisibility(View.GONE);
                    holder.starred.setVisibility(View.INVISIBLE);
                }else{
                    // Each property set in the other branch is reset here, because a recycled view
                    // still carries the last row's state.
                    holder.title.setTextColor(Color.BLACK);
                    holder.mCheckBox.setChecked(false);
                    holder.dueDate.setVisibility(View.GONE);
                    holder.iconContainer.setVisibility(View.VISIBLE);
                    holder.starred.setVisibility(View.VISIBLE);
                    if(mTask.getReminderAlarm() > 0l){
                        holder.dueDate.setText(format.format(mTask.getReminderAlarm()));
                        holder.dueDate.setVisibility(View.VISIBLE);
                    }

                }
            }

            // addEmpty builds placeholders with completed -1. The first bind plays the slide-in
            // animation and sets the value to 0, so the animation runs once per placeholder.
            if(mTask.getCompleted() == -1){
                Animation animation = AnimationUtils.loadAnimation(ItemEntry.this, R.anim.right_to_left_in);
                convertView.startAnimation(animation);
                mTask.setCompleted(0);
            }

            return convertView;
        }
    }

    /**
     * Views of one row, looked up once per inflated view. The class is static, so it holds no
     * reference to the activity. Fields a layout lacks stay null: expand exists only on parent
     * rows, listDivider on parent and child rows, and placeholder rows fill in only title.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView dueDate;
        public CheckBox mCheckBox;
        public ImageView notesIcon;
        public ImageView alarmIcon;
        public ImageView image, expand, starred;
        public LinearLayout iconContainer;
        public View listDivider;
    }

    /**
     * Appends the placeholder, whose kind follows the switch: -10 with "New subitem" when it is
     * checked, otherwise -20 with "New item". rowId and parentId are 0, and completed -1 triggers
     * the one-time slide-in in getView.
     */
    private void addEmpty(){

        animate = true;
        if(addSubItem.isChecked()){

            adapter.addItem(new TaskObject(
                    "New subitem", null, -10,
                    null, false, 0, 0, -1,
                    System.currentTimeMillis(), 0l, false,
                    0, false, false, false, 0));
        }else{

            adapter.addItem(new TaskObject(
                    "New item", null, -20,
                    null, false, 0, 0, -1,
                    System.currentTimeMillis(), 0l, false,
                    0, false, false, false, 0));
        }
    }

    public void finishFancy(){
        finish();
        // Finishes with the previous screen held in place while this one slides down.
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.enter_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings action is consumed without doing anything; other items go to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Pressing Back saves text still in the box through the same inserts as the Done
                // action, then closes with finishFancy. The saved row is not added to mData or
                // entryRowIds, because the screen is closing.
                if(!(itemEntry.getText().length() == 0)){

                    //Remove the spaces around then entered text
                    String titleText = itemEntry.getText().toString().trim();

                    // Whitespace-only text is not saved.
                    if(!titleText.isEmpty()) {
                        //Get the count used to order the new item
                        int count = myApp.getCount();

                        //Add the new item or subitem based on the switch setting, update the liste and parent status in db
                        if(addSubItem.isChecked()){
                            // A subitem is inserted under parentId and that parent is then flagged
                            // in the db, as in the Done action.
                            db.inserChild(count, titleText, labelRowId, System.currentTimeMillis(),
                                    0, false, false, 0l, null, false, 0, count, null, parentId, -1, autoStar);

                            //True parent
                            db.updateParent(parentId, true);
                        }else{
                            // A top-level item is inserted with the same arguments as in the Done
                            // action.
                            db.inserTask(count, titleText, labelRowId, System.currentTimeMillis(),
                                    0, false, false, 0l, null, false, 0, count, null, false, false, -1, autoStar);
                        }
                    }
                }
                finishFancy();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
