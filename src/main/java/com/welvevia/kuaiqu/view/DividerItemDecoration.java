/*
 * RecyclerView decoration that adds a 1-pixel top offset to every item except the one at adapter
 * position 0, leaving thin gaps between rows.
 */
package com.welvevia.kuaiqu.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (parent.getChildAdapterPosition(view) != 0)
            outRect.top = 1;  //如果是第一个view不设置
    }

}
