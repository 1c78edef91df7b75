/*
 * Intro screen that moves the app's data folder from the external storage root into the
 * app-specific external files directory, then opens PopToDoActivity. onCreate builds a pager whose
 * pages are added by code. On first run the pager shows an info page, whose OK button saves
 * "scopedInfo", appends the storage page and scrolls to it. The storage page gets write
 * permission, then runs ScopedStorageAsync, which copies the tree file by file and deletes the
 * sources. Success saves "scopedStorage" and leaves for the main activity. On failure, Android Q
 * and later hand over to RestoreStorage for a result, and older versions show the failure view.
 */
package com.mirevan.intro;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mirevan.lib.CircularLoadingView;
import com.mirevan.poptodo.PopToDoActivity;
import com.mirevan.poptodo.R;
import com.mirevan.sync.RestoreStorage;
import com.mirevan.sync.SyncActivity;
import com.mirevan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ScopedActivity extends SyncActivity {

	/**
	 * Request code for the RestoreStorage launch; onActivityResult matches on it.
	 */
	private static final int REQUEST_SAF_SCOPED_STORAGE = 1006;
	
	SwipeViewPager vPager;
	SplashPagerAdapter mAdapter;
	LinearLayout scoped_running;
	LinearLayout scoped_failure;
	CircularLoadingView scoped_loading;
	/**
	 * Time of the last back press; starts at 0, so the first press always counts as a first tap.
	 */
	private long pressTime;
	
	/**
	 * Adapter backed by a plain list of inflated views; it is also the page-change listener, so
	 * currentPosition follows the selected page for moveNextPage.
	 */
	class SplashPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		private ArrayList<View> views = new ArrayList<View>();
		private int currentPosition = 0;
		
		public int addView(View v) {
			return addView(v, views.size());
		}
		
		/**
		 * Inserting shifts later views; callers must call notifyDataSetChanged afterwards, as both
		 * addPager methods do.
		 */
		public int addView(View v, int position) {
			views.add(position, v);
			return position;
		}

		public int removeView(ViewPager pager, View v) {
			return removeView(pager, views.indexOf(v));
		}

		/**
		 * The adapter is detached before the removal and reattached after it, so the pager
		 * rebuilds every page from the shortened list.
		 */
		public int removeView(ViewPager pager, int position) {
			pager.setAdapter(null);
			views.remove(position);
			pager.setAdapter(this);
			return position;
		}

		public View getView(int position) {
			return views.get(position);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity check is
			// enough.
			return view == object;
		}

		public int getCurrentPosition() {
			return this.currentPosition;
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			this.currentPosition = position;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = views.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is looked up by position, not by the passed object, so the position must
			// still be valid in the list.
			container.removeView(views.get(position));
		}

		/**
		 * Returns POSITION_NONE for views no longer in the list, so the pager drops them on
		 * notifyDataSetChanged.
		 */
		@Override
		public int getItemPosition(Object object) {
			int index = views.indexOf(object);
			if (index == -1)
				return POSITION_NONE;
			else
				return index;
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scoped_activity);
		
		vPager = findViewById(R.id.splash_viewPager);
		// This must run after vPager is assigned, because it writes into that pager instance.
		viewPagerScrollSpeed();
		
		mAdapter = new SplashPagerAdapter();
		vPager.setAdapter(mAdapter);
		vPager.addOnPageChangeListener(mAdapter);
		
		setupViewPager();
	}
	
	/**
	 * Paging is switched on just for the setCurrentItem call and switched off again right after.
	 */
	private void viewPagerCurrentItem(int position, boolean smoothScroll) {
		vPager.setPagingEnabled(true);
		vPager.setCurrentItem(position, smoothScroll);
		vPager.setPagingEnabled(false);
    }
	
	// Replaces the pager's private scroller to change the page scroll speed
	private void viewPagerScrollSpeed() {
		// This replaces the private mScroller field by reflection; any failure, such as a missing
		// field, is swallowed and the default scroller stays.
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			ViewpagerSpeedScroller mScroller = new ViewpagerSpeedScroller(this);
			scroller.set(vPager, mScroller);
		} catch (Exception e) {}
	}
	
	private void setupViewPager() {
        // A missing or false "scopedInfo" shows the info page first; once the info OK has saved
        // true, later launches go straight to the storage page.
        if(!Utils.pref.getBoolean("scopedInfo", false)) 
        	addPagerScopedInfo();
        else 
        	addPagerScopedStorage();
    }

	private void addPagerScopedInfo() {
		LinearLayout scopedInfo = (LinearLayout)getLayoutInflater().inflate(R.layout.scoped_info, null);
    	mAdapter.addView(scopedInfo);
        mAdapter.notifyDataSetChanged();
        startScopedStorageInfo(scopedInfo);
    }
    
    private void addPagerScopedStorage() {
        LinearLayout scopedStorage = (LinearLayout)getLayoutInflater().inflate(R.layout.scoped_stroage, null);
        mAdapter.addView(scopedStorage);
        mAdapter.notifyDataSetChanged();
        startScopedStorage(scopedStorage);
    }
    
    private void moveNextPage() {
        // Example: on the info page (position 0), after the storage page has been appended at
        // index 1, this scrolls smoothly to 1.
        int currentPosition = mAdapter.getCurrentPosition();
        viewPagerCurrentItem(currentPosition + 1, true);
    }
    
    private void startScopedStorageInfo(View v) {
    	// The order matters: the storage page must already be in the adapter before moveNextPage
    	// targets position + 1.
    	v.findViewById(R.id.info_OK).setOnClickListener(view -> {
            Utils.savePrefs("scopedInfo", true);
            addPagerScopedStorage();
            moveNextPage();
        });
    }

	/**
	 * The three view fields assigned here are later read by ScopedStorageAsync and
	 * onActivityResult, so this must run first.
	 */
	private void startScopedStorage(View v) {
		
		scoped_loading = v.findViewById(R.id.scoped_loading);
		scoped_running = v.findViewById(R.id.scoped_running);
		scoped_failure = v.findViewById(R.id.scoped_failure);
		
		// The storage page's own info_OK goes straight to the main activity, which also saves
		// "scopedStorage" as true.
		v.findViewById(R.id.info_OK).setOnClickListener(view -> startMainActivity());
		
		// Without permission, checkWritePermission asks with code 1001 and returns false, and the
		// task is then started from onRequestPermissionsResult. With permission, the task starts
		// 1200 ms later.
		if(checkWritePermission(1001)) {
			Handler handler = new Handler();
			handler.postDelayed(() -> {
				new ScopedStorageAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}, 1200);
		}
	}

	@Override
    protected void onActivityResult(int request_code, int resultCode, Intent data) {
		super.onActivityResult(request_code, resultCode, data);
		// The result code is ignored; only the saved "scopedStorage" flag decides between the main
		// activity and the failure view.
		if(request_code == REQUEST_SAF_SCOPED_STORAGE) {
        	if(Utils.pref.getBoolean("scopedStorage", false))
        		startMainActivity();
        	else
        		scoped_failure.setVisibility(View.VISIBLE);  
        }
	}

	@Override
	public void onBackPressed() {            
        // Example: a press sets pressTime and shows the toast; a second press 1500 ms later is
        // under 2000 ms, so the activity finishes.
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - pressTime;
        if (intervalTime < 2000) {
        	finish();
        	overridePendingTransition(0, R.anim.fade_zoom_out);
        } else {
            pressTime = tempTime;
            Utils.ShowToast(ScopedActivity.this, getString(R.string.diary_30));
        }
    }
	
	private void startMainActivity() {
		// The flag is saved before leaving; finish removes this screen, so back from the main
		// activity does not return here.
		Utils.savePrefs("scopedStorage", true);
		Intent i = new Intent(this, PopToDoActivity.class);
		startActivity(i);
		finish();
		overridePendingTransition(R.anim.n_fade_in, R.anim.hold);
	}
	
	public class ScopedStorageAsync extends AsyncTask<Void, Integer, Boolean> {
		
		/**
		 * Built when each task instance is created: a folder directly under the external storage
		 * root.
		 */
		final String OLD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "PopToDo";
	
		@Override
		protected Boolean doInBackground(Void... v) {
			try {
				File dir = new File(OLD_PATH);
				File dest = getExternalFilesDir(null);
				if(dest ==null) return false;
				scopedMoveDirectory(dir, dest);
			} catch(Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			scoped_loading.stopAnim();
			scoped_loading.setVisibility(View.INVISIBLE);
			if(result) {
				startMainActivity();
			} else {
				scoped_running.setVisibility(View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					Intent request = new Intent(ScopedActivity.this, RestoreStorage.class);
					Utils.callActivityForResult(ScopedActivity.this, request, REQUEST_SAF_SCOPED_STORAGE, R.anim.n_fade_in);
				} else
					scoped_failure.setVisibility(View.VISIBLE);
			}				
		}

		@Override
		protected void onPreExecute() {
			scoped_loading.startAnim();
			scoped_loading.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A failed copy throws, so doInBackground returns false and the old folder stays, minus any
	 * files already moved. The source tree is removed only after a full copy.
	 */
	private void scopedMoveDirectory(File sourceLocation, File targetLocation) throws Exception {
		if (sourceLocation.exists()) {
			if(!scopedCopyDelete(sourceLocation, targetLocation))
				throw new Exception();
			scopedRemoveDirectory(sourceLocation);
		}
	}

	// Copies every file into the target tree, deleting each source file once its copy exists
	private boolean scopedCopyDelete(File sourceLocation, File targetLocation) {
    	for(File source : sourceLocation.listFiles()) {
    		// The target mirrors the source name inside the target directory; FileOutputStream
    		// overwrites any file already there.
    		File target = new File(targetLocation.getAbsolutePath() + File.separator + source.getName());               
            if(source.isDirectory()) {
            	// Subdirectories are created and filled depth-first; a false from any level stops
            	// the whole walk.
            	target.mkdir();
            	if(!scopedCopyDelete(source, target))
            		return false;
            } 
            else { 
            	FileInputStream inStream = null; 
                FileOutputStream outStream = null; 
                	
                FileChannel inChannel = null;
                FileChannel outChannel = null;
                	
                try {
                	inStream = new FileInputStream(source);                      
                    outStream = new FileOutputStream(target);                      
                    inChannel = inStream.getChannel();                      
                    outChannel =outStream.getChannel();
                    // transferTo may copy less than asked, so it is called until the whole file is copied.
                    long size = inChannel.size();
                    for (long done = 0; done < size; )
                    	done += inChannel.transferTo(done, size - done, outChannel);
                    	
                } catch (Exception e) {
                	// Returning here still runs the finally block, which closes whatever was
                	// opened; the source file is kept.
                	return false;
                } finally {
                	try {                      
                    	if(inChannel != null)inChannel.close();                      
                        if(outChannel != null)outChannel.close();                      
                        if(inStream != null)inStream.close();                      
                        if(outStream != null)outStream.close();                  
                    } catch(IOException e) {
                    
                    } 
                }
                // Failed copies have already returned, so a target that exists here holds a
                // complete copy before its source is deleted.
                if(target.exists()) source.delete();
            }
        }
    	return true;
    }
	
	/**
	 * Children are deleted before their directory because File.delete removes only empty
	 * directories.
	 */
	private void scopedRemoveDirectory(File dir) {
        if (dir.isDirectory()) {
          File[] files = dir.listFiles();
          for (File file : files)
        	  scopedRemoveDirectory(file);
        }
        dir.delete();
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 1001 is handled; if permission is denied, the storage page stays without
		// starting the task.
		if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            	new ScopedStorageAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}
	
	private boolean checkWritePermission(int request_code) {
		// Below Android M the permission is granted at install time, so the method returns true
		// without asking.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!hasWritePermission()) {
				ActivityCompat.requestPermissions(ScopedActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
				return false;
			}
		}
		return true;
	}
	
	private boolean hasWritePermission() {
		return ContextCompat.checkSelfPermission(ScopedActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
}
