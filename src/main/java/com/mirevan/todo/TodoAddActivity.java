/*
 * Starts with the first category by position and keeps the current pick in currentCategory.
 * PagerCategory opens from that pick, and SetPagerCategoryData runs when it is dismissed.
 */
package com.mirevan.todo;

import android.os.Bundle;
import android.view.View;

import com.mirevan.poptodo.BaseActivity;
import com.mirevan.poptodo.R;
import com.mirevan.sqlite.table.Category;
import com.mirevan.utils.Utils;

/**
 * Shows the todo's category; a tap on it opens PagerCategory to pick another.
 */
public class TodoAddActivity extends BaseActivity {

	private Category currentCategory;
	private View todo_category;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todo_add_activity);

		todo_category = findViewById(R.id.todo_category);
		// get(0) needs at least one category row.
		SetCategoryData(Utils.db.getAllCategoryPos().get(0));

		todo_category.setOnClickListener(v -> {
			PagerCategory pager = new PagerCategory(this, currentCategory);
			pager.setOnDismissListener(d -> pager.SetPagerCategoryData());
			pager.show();
		});
	}

	/**
	 * Updates the shown cell and currentCategory together, so the next PagerCategory opens with
	 * this pick.
	 */
	public void SetCategoryData(Category category) {
		currentCategory = category;
		PagerCategoryAdapter.showCategory(todo_category, category);
	}
}
