package com.mirevan.todo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mirevan.poptodo.R;
import com.mirevan.sqlite.table.Category;

import java.util.ArrayList;

/**
 * Grid cells of PagerCategory: the category's image (first child, ringed when selected) and name.
 */
public class PagerCategoryAdapter extends ArrayAdapter<Category> {

	private final int layout;
	private final int selectedId;

	public PagerCategoryAdapter(Context context, int layout, ArrayList<Category> categories, int selectedId) {
		super(context, layout, categories);
		this.layout = layout;
		this.selectedId = selectedId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(layout, parent, false);
		Category category = getItem(position);
		showCategory(cell, category);
		cell.findViewById(R.id.category_image).setBackgroundResource(
				category.getCategoryId() == selectedId ? R.drawable.ring_primary : 0);
		return cell;
	}

	/** Shows the category's image, in its colour, and its name in a pager_category_item view. */
	static void showCategory(View cell, Category category) {
		Context c = cell.getContext();
		String pkg = c.getPackageName();
		ImageView img = cell.findViewById(R.id.category_image);
		// getIdentifier returns 0 for an unknown name, so the stored names must match existing
		// drawable and color resources.
		img.setImageResource(c.getResources().getIdentifier(category.getCategoryImage(), "drawable", pkg));
		img.setColorFilter(ContextCompat.getColor(c,
				c.getResources().getIdentifier(category.getCategoryColor(), "color", pkg)));
		((TextView) cell.findViewById(R.id.category_name)).setText(category.getCategoryName());
	}
}
