package com.mirevan.todo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirevan.poptodo.R;
import com.mirevan.sqlite.table.Category;
import com.mirevan.utils.Utils;

import java.util.ArrayList;

public class PagerCategory extends Dialog{
    private Context c;
    /**
     * Selected category; it must be non-null when onCreate runs, because initUI reads its id to
     * mark the initial cell.
     */
    private Category sCategory;

    private GridView category_grid;

    private boolean isCancel = false;

    public PagerCategory(Context context, Category category) {
        super(context, R.style.TranslucentDialog);
        c = context;
        sCategory = category;
    }

    private void initUI(){
        final ArrayList<Category> categories = Utils.db.getAllCategoryPos();
        PagerCategoryAdapter categoryAdapter = new PagerCategoryAdapter(c,
                R.layout.pager_category_item,
                categories,
                sCategory.getCategoryId());

        // Clearing the ring on every cell before ringing the tapped one keeps a single cell
        // highlighted; the loop covers only children currently attached to the grid.
        category_grid.setAdapter(categoryAdapter);
        category_grid.setOnItemClickListener((parent, view, position, id) -> {
            sCategory = Utils.db.getCategory(categories.get(position).getCategoryId());

            for (int i = 0; i < parent.getChildCount(); i++){
                View child_img = ( (ViewGroup)parent.getChildAt(i)).getChildAt(0);

                if( child_img instanceof  ImageView) child_img.setBackgroundResource(0);
            }

            View img = ((ViewGroup) view).getChildAt(0);

            if( img instanceof  ImageView){
                Utils.playAnimateButton(img);
                img.setBackgroundResource(R.drawable.ring_primary);
            }
        });
    }

    public void SetPagerCategoryData(){
        if(sCategory!=null && !isCancel)((TodoAddActivity)c).SetCategoryData(sCategory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pager_category);
        getWindow().setWindowAnimations(R.style.DialogAnimation);

        category_grid = findViewById(R.id.categroy_grid);

        ImageView toolbar_save = findViewById(R.id.toolbar_save);
        ImageView toolbar_close = findViewById(R.id.toolbar_close);
        TextView toolbar_title = findViewById(R.id.toolbar_title);


        toolbar_title.setText(c.getString(R.string.todo_032));

        toolbar_save.setOnClickListener(pagerCategoryListener);
        toolbar_close.setOnClickListener(pagerCategoryListener);

        // Runs after findViewById, since initUI sets the adapter on category_grid.
        initUI();
    }


    private View.OnClickListener pagerCategoryListener = view -> {
        Utils.playAnimateButton(view);

        switch (view.getId()){
            case R.id.toolbar_close:
                // Setting isCancel before dismiss makes a later SetPagerCategoryData call skip the
                // hand-back.
                isCancel = true;
                dismiss();
                break;

            case R.id.toolbar_save:
                dismiss();
                break;
        }
    };
}
