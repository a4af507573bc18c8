/*
 * Shows the pages held in the static MyApplication.pages list and writes every change through the
 * application's DBAdapter. A drag rewrites the order column of every page. In delete mode, removed
 * pages are staged in the static MyApplication.deletedPages list so that undo can insert them
 * again. Every exit from delete mode (edit icon, done bar, back key) and every exit from the
 * screen (item tap, back arrow, back key, onStop) calls deletePages, which removes the staged
 * pages' contents and renumbers the pages that remain. populatePages runs after each change and on
 * resume, because the row layout depends on deleteMode.
 */
package com.ixlavan.pages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlavan.pages.applock.BaseActivity;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

/**
 * Screen listing all pages, with drag reordering and a delete mode. Deleting a page removes its
 * row at once and keeps a snapshot for undo. Its tasks, their children and its cleared items are
 * only removed when delete mode or the screen is left.
 */
public class PagesList extends BaseActivity {
    
    private ImageView edit, previous;
    /**
     * Decides whether rows show the delete icon or the edit icon, and survives recreation through
     * onSaveInstanceState.
     */
    private boolean deleteMode = false;
    private DragSortListView list;
    private PagesAdapter mAdapter;
    DBAdapter db;
    MyApplication myApp;
    /**
     * Scroll position of the list, captured before the adapter is replaced and restored after, so
     * a rebuild does not jump back to the top.
     */
    private Parcelable state;
    private CircleButton addButton;
    private LinearLayout doneBar,doneBarContainer;
    private Animation bottomDown, bottomUp;
    private LinearLayout undoBar;
    private View undoBarDivider;
    
    /**
     * Moves the dragged page in the shared list, then writes each page's index as its order. For
     * example, A,B,C with drop(0,2) becomes B,C,A, and the orders written are B=0, C=1, A=2.
     */
    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        
        @Override
        public void drop(int from, int to) {
            PageObject mFrom = MyApplication.pages.get(from);
            MyApplication.pages.remove(mFrom);
            MyApplication.pages.add(to, mFrom);
            
            for (int x = 0; x < MyApplication.pages.size(); x++) {
                db.updatePageOrder(MyApplication.pages.get(x).getRowId(), x);
            }
            populatePages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pages_list);
        
        myApp = (MyApplication) getApplication();
        db = myApp.getAdapter();
        
        addButton = (CircleButton)findViewById(R.id.button1);
        doneBar = (LinearLayout)findViewById(R.id.doneBar);
        doneBarContainer = (LinearLayout)findViewById(R.id.doneBarContainer);
        undoBar = (LinearLayout)findViewById(R.id.undoBar);
        undoBarDivider = findViewById(R.id.undoBarDivider);
        list = (DragSortListView) findViewById(R.id.listView1);
        list.setDropListener(onDrop);
        edit = (ImageView)findViewById(R.id.imageView2);
        previous = (ImageView)findViewById(R.id.previous);
        
        bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        
        // Only the flag is restored here; staged deletions live in MyApplication, not in the
        // bundle.
        if (savedInstanceState != null) {
            deleteMode = savedInstanceState.getBoolean("deleteMode", false);
        }
        
        // The bars are switched without animation because this is restored state, not a user
        // toggle.
        if (deleteMode) {
            addButton.setVisibility(View.GONE);
            doneBarContainer.setVisibility(View.VISIBLE);
        }
        
        //  set event listeners
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The chosen position is handed back through static fields. finishFancy also
                // finalises any staged deletions before the previous screen reads them.
                MyApplication.pageSelected = true;
                MyApplication.pageSelectedPosition = position;
                finishFancy();
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                            
                // Returning true consumes the long press, so it does not also count as a tap that
                // would select the page.
                return true;
            }
        });
        
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving delete mode hides both bars, rebuilds the rows without delete icons,
                // then deletes the staged pages' contents, after which undo has nothing left.
                if (deleteMode) {
                    deleteMode = false;
                    doneBarContainer.startAnimation(bottomDown);
                    doneBarContainer.setVisibility(View.GONE);
                    undoBar.setVisibility(View.GONE);
                    undoBarDivider.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                    populatePages();
                    deletePages();
                } else {
                    // Entering delete mode rebuilds the adapter so that getView shows the delete
                    // icon on each row.
                    deleteMode = true;
                    doneBarContainer.startAnimation(bottomUp);
                    doneBarContainer.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.GONE);
                    populatePages();
                }
            }
        });
        
        previous.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishFancy();
            }
        });
        
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A page created there appears when this screen resumes, because onResume calls
                // populatePages.
                Intent create = new Intent(PagesList.this, CreateNewPage.class);
                startActivity(create);
                overridePendingTransition(R.anim.right_to_left_in, R.anim.stay_put);
            }
        });
        
        doneBar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                deleteMode = false;
                doneBarContainer.startAnimation(bottomDown);
                doneBarContainer.setVisibility(View.GONE);
                undoBar.setVisibility(View.GONE);
                undoBarDivider.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                populatePages();
                deletePages();
            }
        });

        undoBar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Undo is last-in, first-out. If A and then B were deleted, the first tap restores
                // B and the second restores A.
                if (MyApplication.deletedPages.size() > 0) {
                    DeletedPageObject mObject = MyApplication.deletedPages.get(MyApplication.deletedPages.size()-1);
                    writeToDatabase(mObject);
                    populatePages();
                    MyApplication.deletedPages.remove(mObject);
                }
                // The bar is hidden only once no staged page remains, so several undos can follow
                // in a row.
                if (MyApplication.deletedPages.size() == 0) {
                    undoBar.setVisibility(View.GONE);
                    undoBarDivider.setVisibility(View.GONE);
                }
            }
        });
        
        // The casts require the header background to be a LayerDrawable with a GradientDrawable
        // layer whose id is shape_id; the same holds for the done bar below.
        LinearLayout pageHeader = (LinearLayout)findViewById(R.id.pageHeader);
        LayerDrawable bgDrawable = 
                (LayerDrawable) pageHeader.getBackground();
        GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.shape_id);
        shape.setColor(Colour.midnightBlueColor());
        
        LayerDrawable bgDrawable1 = 
                (LayerDrawable) doneBarContainer.getBackground();
        GradientDrawable shape1 = (GradientDrawable) bgDrawable1.findDrawableByLayerId(R.id.shape_id);
        shape1.setColor(Colour.midnightBlueColor());
        
    }

    /**
     * For each staged page, deletes its tasks, their children and its cleared items. It then
     * renumbers the pages and clears the staged list. With nothing staged it still renumbers and
     * refreshes.
     */
    private void deletePages() {
        for (int x = 0; x < MyApplication.deletedPages.size(); x++) {
            deleteItems(MyApplication.deletedPages.get(x).getRowId());
            // The flag is set only when at least one staged page was processed.
            MyApplication.pageDeleted = true;
        }

        // Renumbers the remaining pages 0..n-1 in the order getAllPages returns, closing the gaps
        // left by deleted pages. For example, orders 0,1,2 with order 1 deleted become 0,1.
        Cursor getPages = db.getAllPages();

        for (int y = 0; y < getPages.getCount(); y++) {      
            db.updatePageOrder(getPages.getLong(0), y); 
            getPages.moveToNext();
        }

        if (getPages != null)
            getPages.close();

        // After this, undo can no longer restore these pages, because their contents are gone.
        MyApplication.deletedPages.clear();

        myApp.refreshPages();
    }
    
    /**
     * Reloads the shared list and builds a fresh adapter around it. Rebuilding is how a change to
     * deleteMode reaches every row.
     */
    public void populatePages() {
        state = list.onSaveInstanceState();
        myApp.refreshPages();
        mAdapter = new PagesAdapter(this, MyApplication.pages);
        list.setAdapter(mAdapter);
        if (state != null)
          list.onRestoreInstanceState(state);
    }

    /**
     * Builds an undo snapshot. Title, colour and order come from the in-memory page, while the
     * reminders flag (stored as 1 for on) and page_sort come from the page's database row, so the
     * row must still exist.
     */
    private DeletedPageObject getDeletedObject(PageObject mObject) {

        Cursor getPage = db.getPage(mObject.getRowId());
        DeletedPageObject deleted = new DeletedPageObject(mObject.getRowId(),
                mObject.getPageTitle(), mObject.getPageColor(),
                mObject.getPageOrder(), (getPage.getInt(getPage
                        .getColumnIndex("reminders")) == 1),
                getPage.getInt(getPage.getColumnIndex("page_sort")));
        getPage.close();
        return deleted;
    }
    
    /**
     * The page is re-inserted as a new row, so it gets a new id. Tasks, their children and cleared
     * items still carrying the old id are moved to it. This works only because their deletion
     * waits for deletePages.
     */
    private void writeToDatabase(DeletedPageObject mObject) {

        long rowId = db.inserPage(mObject.getPageTitle(), 
                mObject.getPageColor(), mObject.getPageOrder(), mObject.getReminders(), 
                mObject.getPageSort());

        // Tasks are found by the old page id. Each task is relabelled to the new row, and its
        // children follow.
        Cursor getItems = db.getAllTasksForLabelManualSort(mObject.getRowId());
        Cursor getChildren = null;
        for (int x = 0; x < getItems.getCount(); x++) {            
            db.updateLabel(getItems.getLong(0), rowId);

            // The previous task's children cursor is closed before the next one opens, so at most
            // one is open; the last one is closed after the loop.
            if (getChildren != null)
                getChildren.close();
            getChildren = db.getAllChildrenForParent(getItems.getLong(0));
            for (int y = 0; y < getChildren.getCount(); y++) {
                db.updateChildLabel(getChildren.getLong(0), rowId);
                getChildren.moveToNext();
            }
            getItems.moveToNext();
        }

        if (getItems != null)
            getItems.close();

        if (getChildren != null)
            getChildren.close();

        // Cleared items are moved to the new page id the same way.
        getItems = db.getAllClearedForPage(mObject.getRowId());
        for (int i = 0; i < getItems.getCount(); i++) {
            db.updateClearedLabel(getItems.getLong(0), rowId);
            getItems.moveToNext();
        }
        getItems.close();
    }

    /**
     * Children are deleted before their parent task, while the parent's id can still be used to
     * find them.
     */
    private void deleteItems(long rowId) {
        
        Cursor getItems = db.getAllTasksForLabelManualSort(rowId);
        for (int y = 0; y < getItems.getCount(); y++) {
            deleteChildren(getItems.getLong(0));
            db.deleteTask(getItems.getLong(0));
            getItems.moveToNext();
        }
        getItems.close();
        
        getItems = db.getAllClearedForPage(rowId);
        for (int i = 0; i < getItems.getCount(); i++) {
            db.deleteCleared(getItems.getLong(0));
            getItems.moveToNext();
        }
        
        if (getItems != null)
            getItems.close();
    }

    private void deleteChildren(long rowId) {
        Cursor getChildren = db.getAllChildrenForParent(rowId);
        for (int x = 0; x < getChildren.getCount(); x++) {
            db.deleteChild(getChildren.getLong(0));
            getChildren.moveToNext();
        }
        
        if (getChildren != null)
            getChildren.close();
    }

    private void finishFancy() {
        // Staged deletions are finalised before the screen below resumes.
        deletePages();
        finish();
        overridePendingTransition(R.anim.stay_put, R.anim.slide_out_down);
    }
    
    public void slideToTop(View view) {
        // Animates the view upward by its own height over 500 ms. Fill-before applies the start
        // position before the animation begins, and the view is made visible at once.
        TranslateAnimation animate = new TranslateAnimation(0,0,0,-view.getHeight());
        animate.setDuration(500);
        animate.setFillBefore(true);
        view.startAnimation(animate);
        view.setVisibility(View.VISIBLE);
    }

    public void slideToBottom(View view) {
        // Moves the view down by its own height over 500 ms. Fill-after keeps the end position,
        // and the view is set GONE as soon as the animation starts.
        TranslateAnimation animate = new TranslateAnimation(0,0,0,view.getHeight());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the mode is saved; the staged pages stay in the static list.
        outState.putBoolean("deleteMode", deleteMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // Pages created or edited in other screens show up here, because the list is reloaded
        // every time the screen returns.
        populatePages();
        super.onResume();
    }
    
    @Override
    protected void onStop() {
        // Staged deletions are finalised when the screen stops, so undo does not survive leaving it.
        deletePages();
        super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pages_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; other items go to the superclass.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // In delete mode, Back only leaves that mode, finalising deletions and consuming the key.
        // Otherwise the screen closes through finishFancy.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (deleteMode) {
                deleteMode = false;
                doneBarContainer.setVisibility(View.GONE);
                undoBarDivider.setVisibility(View.GONE);
                undoBar.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                populatePages();
                deletePages();
                return true;
            } else
                finishFancy();
        } 
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Rows come from page_list_row, and their views are cached in a ViewHolder. The edit and
     * delete listeners are attached once per inflated view and reused when the view is recycled.
     */
    public class PagesAdapter extends ArrayAdapter<PageObject> {
        
        /**
         * Used only inside one getView call, and closed right after its count is read.
         */
        Cursor getTasks;
        
        public PagesAdapter(Context context, ArrayList<PageObject> pages) {
            super(context, R.layout.page_list_row, pages);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PageObject page = getItem(position);
            
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.page_list_row, parent, false);
                holder.pageName = (TextView)convertView.findViewById(R.id.textView1);
                holder.taskNumber = (TextView)convertView.findViewById(R.id.textView2);
                holder.colorButton = (CircleView)convertView.findViewById(R.id.roundImage);
                holder.editPage = (ImageView)convertView.findViewById(R.id.edit_page);
                holder.delete = (ImageView)convertView.findViewById(R.id.click_remove);
                holder.editPage.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at click time, because a recycled row keeps
                        // this listener while showing different pages.
                        int mPos = list.getPositionForView(v);
                        PageObject mPage = MyApplication.pages.get(mPos);
                        Intent editPage = new Intent(PagesList.this, EditPage.class);
                        editPage.putExtra("rowId", mPage.getRowId());
                        startActivity(editPage);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.stay_put);
                    }
                });
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // At least one page must remain; with a single page, the tap only shows a
                        // toast.
                        if (MyApplication.pages.size() > 1) {
                            undoBar.setVisibility(View.VISIBLE);
                            undoBarDivider.setVisibility(View.VISIBLE);
                            int mPos = list.getPositionForView(v);
                            PageObject mPage = MyApplication.pages.get(mPos);
                            // The snapshot must be taken before deletePage, since getDeletedObject
                            // reads the page row that is about to be removed.
                            MyApplication.deletedPages.add(getDeletedObject(mPage));
                            // Only the page row is deleted. Its tasks keep the old id until
                            // deletePages, which is what lets undo reattach them.
                            db.deletePage(MyApplication.pages.get(mPos).getRowId());
                            myApp.refreshPages();
                            mAdapter.remove(mPage);
                            PagesAdapter.this.notifyDataSetChanged();
                            MyApplication.pageDeleted = true;
                        } else
                            Toast.makeText(getApplicationContext(), "At least 1 page is required", Toast.LENGTH_LONG).show();
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.pageName.setText(page.getPageTitle());
            holder.colorButton.setCircleColor(page.getPageColor());
            // Each bound row runs a query to count its page's tasks.
            getTasks = db.getAllTasksForLabelManualSort(page.getRowId());
            holder.taskNumber.setText(""+getTasks.getCount());
            getTasks.close();
            // Reads the activity's current mode, so a mode change takes effect only when rows are
            // bound again.
            if (deleteMode) {
                holder.delete.setVisibility(View.VISIBLE);
                holder.editPage.setVisibility(View.GONE);
            } else {
                holder.delete.setVisibility(View.GONE);
                holder.editPage.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
        
        // view lookup cache stored in tag
        private class ViewHolder {
            TextView pageName;
            CircleView colorButton;
            ImageView delete;
            ImageView editPage;
            TextView taskNumber;
        }
    }
}
