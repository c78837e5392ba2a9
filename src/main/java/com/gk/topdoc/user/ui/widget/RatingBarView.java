/*
 * Draws a row of five star ImageViews that the user taps to set a rating. Each star carries its
 * index under tag_first and its selected flag under tag_second. Clicks rewrite those flags, and
 * initViewStatus repaints every star from them. No star exists until generateRatingBarView runs,
 * and setUnable makes the row display-only.
 */
package com.gk.topdoc.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gk.topdoc.user.R;

import java.util.ArrayList;
import java.util.List;

public class RatingBarView extends LinearLayout {
    private int count = 5;

    /**
     * Index 0 is the unselected drawable and index 1 the selected one, as initViewStatus reads
     * them.
     */
    public  int[] image = new int[] { R.drawable.star_u,
            R.drawable.star_s };

    // 保存所有后产生的ImageView
    private List<ImageView> img_list = new ArrayList<ImageView>();
    private Context context;

    // 保存当前点击的状态
    private int rating = 1;

    public RatingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RatingBarView(Context context) {
        super(context);
        this.context = context;
    }
    
    /**
     * Rebuilds every star and selects the first curNum. For example, curNum 3 selects indexes 0 to
     * 2, zero or less selects none, and anything over five selects all.
     */
    public void generateRatingBarView(int curNum){
        this.removeAllViews();
        img_list.clear();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(context);
            
            imageView.setTag(R.id.tag_first, i);
            if (i < curNum) {
                imageView.setTag(R.id.tag_second, true);
            } else {
                imageView.setTag(R.id.tag_second, false);
            }
            imageView.setOnClickListener(mOnClickListener);
            
            LayoutParams lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The right margin is in pixels, not dp.
            lp.setMargins(0, 0, 15, 0);
            
            imageView.setLayoutParams(lp);
            this.addView(imageView);
            img_list.add(imageView);
            
            // This runs on each pass and repaints the stars added so far, so after the last pass
            // all five show their state.
            initViewStatus();
        }
    }
    
    View.OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(enable){
                int clickedIndex = (Integer) v.getTag(R.id.tag_first); // 点击的位置
                // Example: clicking index 2 gives rating 3, selects stars 0 to 2 and clears stars
                // 3 and 4.
                rating = clickedIndex+1;
                for (ImageView img : img_list) {
                    int index = (Integer) img.getTag(R.id.tag_first); // 遍历这些数据
                    if (index < clickedIndex) { // 如果当前的比保存的数据小，直接将状态位置为true
                        img.setTag(R.id.tag_second, true);
                    } else if (index == clickedIndex) { // 如果当前的等于保存的数据
                        if (!(Boolean) img.getTag(R.id.tag_second)) { // 判断当前的布尔数据，如果为true，不改为真
                            img.setTag(R.id.tag_second, true);
                        }
                    } else { // 如果当前大于保存的数据，将false赋予给当前值
                        img.setTag(R.id.tag_second, false);
                    }
                }
                initViewStatus();
            }
        }
    };
    
    private boolean enable = true;
    /**
     * After this call, clicks leave both the stars and the rating unchanged.
     */
    public void setUnable(){
        enable = false;
    }

    private void initViewStatus() {
        for (ImageView img : img_list) {
            if ((Boolean) img.getTag(R.id.tag_second)) {
                img.setImageResource(image[1]);
            } else {
                img.setImageResource(image[0]);
            }
        }
    }
    
    /**
     * Starts at 1 and changes only on a click; the curNum passed to generateRatingBarView does not
     * set it.
     */
    public int getRating() {
        return rating;
    }

    public void setRating(int num) {
    }
}
