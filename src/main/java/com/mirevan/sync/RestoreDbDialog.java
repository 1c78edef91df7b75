/*
 * Lists the database backup files found under the backup directory and restores the one the user
 * picks. onCreate sets the toolbar and starts RestoreTask, which walks the backup folder off the
 * UI thread, turns each matching file into a Restore entry, sorts the entries newest-first and
 * trims them to fifteen, then binds them to the list behind a header row. Tapping a row stores its
 * position in pos and opens a confirmation dialog. Confirming copies that backup over the database
 * file and calls DbExportRestore.restoreDb. restoreArray is shared by the background task, the
 * adapter and the restore code.
 */
package com.mirevan.sync;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevan.dialog.CustomDialog;
import com.mirevan.lib.CircularLoadingView;
import com.mirevan.poptodo.PopToDoActivity;
import com.mirevan.poptodo.R;
import com.mirevan.utils.AsyncTaskExecutorService;
import com.mirevan.utils.DateTimeUtils;
import com.mirevan.utils.PathUtils;
import com.mirevan.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class RestoreDbDialog extends Dialog {
	private Context context;
	/**
	 * Filled on the background thread by populateFileList, then handed to the adapter; its index
	 * order matches list positions minus the header row.
	 */
	private ArrayList<Restore> restoreArray = new ArrayList<>();
	private LinearLayout restore_empty;
	private ListView restore_list;
	private RestoreDbAdapter restoreDbAdapter;

	private View headerView;
	/**
	 * ListView position of the tapped row; the header sits at position 0, so the chosen entry is
	 * always restoreArray.get(pos - 1).
	 */
	private int pos;
	private CustomDialog customDialog;
	/**
	 * Result of the last confirmed restore, exposed through isRestore() so callers can check it
	 * after the dialog closes.
	 */
	private boolean isRestore;
	
	public RestoreDbDialog(Context context) {
		super(context, R.style.TranslucentDialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restore_database);
		getWindow().setWindowAnimations(R.style.DialogAnimationSlideUp);
		initToolbar();

		// Created only after setContentView, because the task's constructor looks up views with
		// findViewById.
		RestoreTask restoreTask = new RestoreTask();
		restoreTask.execute();
	}
	
	/**
	 * Display data for one backup: the file name, which is also used to rebuild its path, the
	 * formatted timestamp and a readable size.
	 */
	class Restore {
		private String restore_name;
		private String restore_date;
		private String restore_size;

		private Restore() { }

		private Restore(String name, String date, String size) {
			this.restore_name = name;
			this.restore_date = date;
			this.restore_size = size;
		}

		private String getRestoreDate() {
			return restore_date;
		}

		private String getRestoreName() {
			return restore_name;
		}

		private String getRestoreSize() {
			return restore_size;
		}

		private void setRestoreDate(String date) {
			this.restore_date = date;
		}

		private void setRestoreName(String name) {
			this.restore_name = name;
		}
		
		private void setRestoreSize(String size) {
			this.restore_size = size;
		}
	}

	/**
	 * Parses a yyyyMMddHHmmss stamp and, for Japanese or Korean, reformats it with a localized
	 * 12-hour pattern with an AM/PM marker; other languages use DateTimeUtils.format3. Returns
	 * null for empty input, and null in the ja/ko branch if parsing fails.
	 */
	private String dateFormat(String str) {
		if (!TextUtils.isEmpty(str)) {
			SimpleDateFormat fm1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			SimpleDateFormat fm2;
			switch (context.getResources().getConfiguration().locale.getLanguage()) {
				case "ja":
					fm2 = new SimpleDateFormat("yyyy年MM月dd日aahh時mm分", Locale.JAPAN);
					break;
				case "ko":
					fm2 = new SimpleDateFormat("yyyy년 MM월 dd일 aa hh시 mm분", Locale.KOREA);
					break;
				default:
					return DateTimeUtils.format3(str);
			}

			Date date1;
			String date2 = null;
			try {
				date1 = fm1.parse(str);
				date2 = fm2.format(date1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date2;
		}
		return null;
	}

	class RestoreTask extends AsyncTaskExecutorService<Void, Void, ArrayList<Restore>> {
		private CircularLoadingView loading;
		private File mBackupFolder;

		private RestoreTask() {
			// Runs on the UI thread from onCreate, so the views exist before onPreExecute touches
			// them.
			loading = findViewById(R.id.restore_loading);

			restore_list = findViewById(R.id.restore_list);
			restore_empty = findViewById(R.id.restore_empty);

			mBackupFolder = new File(PathUtils.DIRECTORY_BACKUP);
		}

		@Override
		protected void onPreExecute() {
			restore_list.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);	
			loading.startAnim();
		}

		@Override
		protected ArrayList<Restore> doInBackground(Void result) {
			// Fills restoreArray and may delete old backup files, all off the UI thread.
			getFileList(mBackupFolder);
			return restoreArray;
		}

		@Override
		protected void onPostExecute(ArrayList<Restore> result) {
			restore_list.setVisibility(View.VISIBLE);	
			loading.setVisibility(View.GONE);
			loading.stopAnim();

			// The header is added only once, so running the task again does not stack headers; it
			// is not selectable, but it still shifts row positions by one.
			if(headerView == null){
				View header = getLayoutInflater().inflate(R.layout.restore_list_header, null, false);
				TextView listText = header.findViewById(R.id.info_list_text);
				// Non-breaking spaces keep the header text from wrapping mid-phrase
				listText.setText(context.getString(R.string.backup_39).replace(" ", "\u00a0"));
				restore_list.addHeaderView(header, null, false);
				headerView = header;
			}
			restoreDbAdapter = new RestoreDbAdapter(context, R.layout.restore_database_item, result);
			restore_list.setAdapter(restoreDbAdapter);
			restore_list.setEmptyView(restore_empty);
			restore_list.setOnItemClickListener((parent, view, position, id) -> {
				pos = position;
				showCustomDialog();
			});
		}
	}

	private void showCustomDialog() {
		// pos counts the list header, hence the -1
		customDialog = new CustomDialog(context, context.getString(R.string.backup_40),
				String.format( context.getString(R.string.backup_41), restoreArray.get(pos-1).getRestoreDate()),
				context.getString(R.string.dialog_01),
				context.getString(R.string.dialog_11), dismissClickListener, restoreClickListener);
		customDialog.show();
	}

	/**
	 * Recurses into subfolders and deletes only files; the directories themselves stay.
	 */
	private void removeDirectory(File file){
		if(file.isDirectory()){
			for(File subFile : file.listFiles()){
				removeDirectory(subFile);
			}
		} else {
			file.delete();
		}
	}

	private class RestoreDbAdapter extends ArrayAdapter<Restore> {
		private ArrayList<Restore> array;
		private LayoutInflater inflater;
		private int layoutResourceId;

		private RestoreDbAdapter(Context context, int layoutResourceId, ArrayList<Restore> array) {
			super(context, layoutResourceId, array);
			this.layoutResourceId = layoutResourceId;
			this.array = array;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Restore currentArray = array.get(position);
			RestoreHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(layoutResourceId, parent, false);
				holder = new RestoreHolder();
				holder.name = convertView.findViewById(R.id.restore_name);
				holder.date = convertView.findViewById(R.id.restore_date);
				holder.size = convertView.findViewById(R.id.restore_size);

				convertView.setTag(holder);
			} else {
				holder = (RestoreHolder) convertView.getTag();
			}

			holder.name.setText(currentArray.getRestoreName());
			holder.date.setText(currentArray.getRestoreDate());
			holder.size.setText(currentArray.getRestoreSize());

			return convertView;
		}

		private class RestoreHolder {
			TextView name, date, size;
		}
	}
	
	/**
	 * Sorting must happen before trimming so that the entries dropped are the ones with the lowest
	 * names.
	 */
	private ArrayList<Restore> getFileList(File file) {
		populateFileList(file);
		if (!restoreArray.isEmpty()) {
			sortArray();
			deleteOldestFile();
		}
		return restoreArray;
	}

	private void populateFileList(File file) {
		File[] dir = file.listFiles();
		if (dir != null && dir.length > 0) {
			for (File f : dir) {
				if (f.isDirectory()) {
					populateFileList(f);
				} else {
					fileList2Array(f);
				}
			}
		}
	}

	private void sortArray() {
		// Case-insensitive ascending order, then reversed; since names carry a yyyyMMddHHmmss
		// stamp after the prefix, later stamps come first.
		Collections.sort(restoreArray, (p1, p2) -> p1.getRestoreName().compareToIgnoreCase(p2.getRestoreName()));
		Collections.reverse(restoreArray);
	}

	/**
	 * Deletes the backup file and its entry for every index from the end down to 15, leaving the
	 * 15 newest. Going backwards keeps unvisited indices stable. With 18 entries, indices 17, 16
	 * and 15 are removed.
	 */
	private void deleteOldestFile() {
		// Keep only the 15 newest backups; older ones are deleted
		int numAllow = 15;
		if (restoreArray.size() > numAllow) {
			for (int i = restoreArray.size()-1; i >= numAllow; i--) {
				Restore restore = restoreArray.get(i);
				String name = PathUtils.DIRECTORY_BACKUP + restore.getRestoreName();
				File file = new File(name);
				file.delete();
				restoreArray.remove(i);
			}
		}
	}

	private void fileList2Array(File file) {
		if(file == null) return;
		String fileName = file.getName();
		// Only names with this prefix count; the second dot-separated segment is taken as the
		// timestamp.
		if (fileName.startsWith("poptodo.20")) {
			Restore restore = new Restore();
			String[] str = fileName.split("\\.");
			String date = str[1];
			long size = file.length();
			String s;
			// Sizes of at least 1 MiB get one decimal, truncated by integer division: 2,621,440
			// bytes gives 26,214,400 / 1,048,576 = 25, shown as 2.5MB. Smaller files show whole
			// kB, so 1,500 bytes gives 1kB and anything under 1,024 bytes gives 0kB.
			if (size >= 1024 * 1024) {
				s = String.valueOf(Math.round(size * 10 / (1024 * 1024)) / 10.0) + "MB";
			} else {
				s = String.valueOf(Math.round(size / 1024)) + "kB";
			}
			restore.setRestoreName(fileName);
			restore.setRestoreDate(dateFormat(date));
			restore.setRestoreSize(s);
			restoreArray.add(restore);
		}
	}

	/**
	 * pos includes the header row, hence pos - 1. The target file is created if missing, then the
	 * backup bytes are written over it. Any IOException returns false; otherwise the result comes
	 * from DbExportRestore.restoreDb.
	 */
	private boolean restoreDatabase(int pos) {
		File current = new File(PathUtils.DIRECTORY_DATABASE, "poptododb");
		File backup = new File(PathUtils.DIRECTORY_BACKUP + restoreArray.get(pos - 1).getRestoreName());

		try {
			current.createNewFile();
			copyFile(backup, current);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		if (current.exists()) {
			return DbExportRestore.restoreDb();
		} else {
			return false;
		}
	}

	/**
	 * Stores the current time as yyyyMMddHHmmss under SAVE_TIME and today's date as yyyy-MM-dd
	 * under autoSaveRepeat; commit writes synchronously.
	 */
	public void saveTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String saveTime = formatter.format(new Date());
		Utils.edit.putString("SAVE_TIME", saveTime).putString("autoSaveRepeat", todayFormat()).commit();
	}

	private static void copyFile(File src, File dst) throws IOException {
		try (FileInputStream instream = new FileInputStream(src);
			 FileOutputStream outstream = new FileOutputStream(dst)) {
			FileChannel inChannel = instream.getChannel();
			FileChannel outChannel = outstream.getChannel();

			// transferTo may copy less than asked, so it is called until the whole source is copied.
			long size = inChannel.size();
			for (long done = 0; done < size; )
				done += inChannel.transferTo(done, size - done, outChannel);
		}
	}

	private View.OnClickListener dismissClickListener = v -> customDialog.dismiss();

	/**
	 * On success it clears the database directory's files, records the save time, refreshes the
	 * main screen and closes both dialogs. On failure only the confirmation closes, so another
	 * backup can be picked.
	 */
	private View.OnClickListener restoreClickListener = v -> {
		isRestore = restoreDatabase(pos);
		if(isRestore){
			removeDirectory(new File(PathUtils.DIRECTORY_DATABASE));
			saveTime();
			// The static activity reference may be null or finishing; views are refreshed only
			// when it is live.
			PopToDoActivity activity = (PopToDoActivity) PopToDoActivity.PopActivity;
			if(activity != null && !activity.isFinishing()){
				activity.RestoreUpdateViews();
			}
			Utils.showToast(context, context.getString(R.string.backup_51));
			customDialog.dismiss();
			dismiss();
		} else {
			Utils.showToast(context, context.getString(R.string.backup_38));
			customDialog.dismiss();
		}
	};

	public boolean isRestore() {
		return isRestore;
	}

	/**
	 * Must run after setContentView, because it looks up the toolbar views in the dialog's layout.
	 */
	private void initToolbar() {
		ImageView toolbar = findViewById(R.id.toolbar_close);
		toolbar.setOnClickListener(v -> dismiss());
		TextView toolbarTV = findViewById(R.id.toolbar_title);
		toolbarTV.setText(context.getString(R.string.backup_42));
	}

	private String todayFormat() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return formatter.format(new Date());
	}

}
