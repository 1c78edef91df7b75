package com.mirevan.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.mirevan.poptodo.R;
import com.mirevan.sqlite.table.Category;
import com.mirevan.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PagerCategoryTest {

	private static GridView grid(PagerCategory pager) {
		ShadowLooper.idleMainLooper();
		return pager.findViewById(R.id.categroy_grid);
	}

	private static View image(GridView grid, int i) {
		// Child 0 of a cell is the image that carries the ring as its background, and child 1 is
		// the name.
		return ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
	}

	private static String shownName(TodoAddActivity activity) {
		return ((TextView) activity.findViewById(R.id.category_name)).getText().toString();
	}

	@Test
	public void gridListsCategoriesInPositionOrderWithTheGivenOneRinged() {
		// Position 10 moves Work past every other category, so sorting by position must put it
		// last.
		Utils.db.getWritableDatabase().execSQL("UPDATE category SET category_position = ? WHERE category_name = ?",
				new Object[]{"10", "Work"});
		TodoAddActivity activity = Robolectric.setupActivity(TodoAddActivity.class);
		ArrayList<Category> categories = Utils.db.getAllCategoryPos();
		assertEquals("Work", categories.get(categories.size() - 1).getCategoryName());

		PagerCategory pager = new PagerCategory(activity, categories.get(2));
		pager.show();
		GridView grid = grid(pager);
		assertEquals(categories.size(), grid.getChildCount());
		for (int i = 0; i < categories.size(); i++) {
			assertEquals(categories.get(i).getCategoryName(),
					((TextView) ((ViewGroup) grid.getChildAt(i)).getChildAt(1)).getText().toString());
			// Only the category given to the constructor, the third by position, has a ring.
			if (i == 2) assertNotNull(image(grid, i).getBackground());
			else assertNull(image(grid, i).getBackground());
		}
	}

	/** Opens the picker from TodoAddActivity, taps the second cell, then the given toolbar button. */
	private static TodoAddActivity tapSecondThen(int button) {
		TodoAddActivity activity = Robolectric.setupActivity(TodoAddActivity.class);
		activity.findViewById(R.id.todo_category).performClick();
		PagerCategory pager = (PagerCategory) ShadowDialog.getLatestDialog();
		GridView grid = grid(pager);
		// The activity starts on the first category, so this tap moves the ring from cell 0 to
		// cell 1.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		assertNull(image(grid, 0).getBackground());
		assertNotNull(image(grid, 1).getBackground());
		pager.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void saveHandsTheTappedCategoryAndCloseHandsNothing() {
		ArrayList<Category> categories = Utils.db.getAllCategoryPos();
		// Each call sets up a fresh activity: save shows the second category's name, and close
		// leaves the first one showing.
		assertEquals(categories.get(1).getCategoryName(), shownName(tapSecondThen(R.id.toolbar_save)));
		assertEquals(categories.get(0).getCategoryName(), shownName(tapSecondThen(R.id.toolbar_close)));
	}
}
