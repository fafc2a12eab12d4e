/*
 * A title bar built from the qr_title_view layout with back, title and more text views. When
 * inflated from XML, styled attributes read by index from the TitleView styleable set each view's
 * text, color, icon and padding and can show a divider line. The back view finishes the host
 * Activity on click, and the public setters let callers change the title, the more button and text
 * shadows afterwards.
 */
package com.ss.android.qrscan.barcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.UIUtils;
import com.ss.android.qrscan.R;

/**
 *  标题栏
 */
public class TitleView extends RelativeLayout {

    private TextView mTvBack,mTvTitle,mTvMore;


    private int mbackTextColor;
    private int mMoreTextColor;
    private int mTitleTextColor;

    public TitleView(Context context) {
        super(context);
        init(null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }


    private void init(AttributeSet attrs) {
        initView(attrs);
        initListener();
    }

    private void initView(AttributeSet attrs) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.qr_title_view,this);
        mTvBack = view.findViewById(R.id.tv_back);
        mTvTitle = view.findViewById(R.id.tv_title);
        mTvMore = view.findViewById(R.id.tv_more);

        // A view built in code has no attributes, so the inflated layout's defaults stay; init
        // still attaches the back click listener.
        if(attrs==null){
            return;
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.TitleView);
        // Index 3 defaults to true, so the back text and icon are set up unless the attribute is
        // false; index 4 defaults to false, so the line keeps the layout's visibility unless set.
        if(a.getBoolean(3,true)) {
            initTvBack(a);
        }
        initTvTitle(a);
        initTvMore(a);
        if(a.getBoolean(4,false)) {
            initLine();
        }
        // The TypedArray is recycled only after all three helpers have read from it.
        a.recycle();

    }

    private void initTvBack(TypedArray a) {
        String backText = a.getString(1);
        if(!StringUtils.isEmpty(backText)) {
            mTvBack.setText(backText);
            // The text color is read as a resource id and applied only when back text is present,
            // so a color given without text is ignored; the title and more views follow the same
            // pattern.
            mbackTextColor = a.getResourceId(2, 0);
            if(mbackTextColor != 0) {
                mTvBack.setTextColor(getResources().getColor(mbackTextColor));
            }
        }
        //返回图标
        int backDrawable = a.getResourceId(0, 0);
        if(backDrawable != 0) {
            Drawable drawable = getResources().getDrawable(backDrawable);
            mTvBack.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null,null);
        }
    }

    private void initTvTitle(TypedArray a) {
        String topText = a.getString(9);
        if(!StringUtils.isEmpty(topText)) {
            mTvTitle.setText(topText);
            mTitleTextColor = a.getResourceId(10, 0);
            if(mTitleTextColor != 0) {
                mTvTitle.setTextColor(getResources().getColor(mTitleTextColor));
            }
        }
    }

    private void initTvMore(TypedArray a) {
        String moreText = a.getString(6);
        if(!StringUtils.isEmpty(moreText)) {
            mTvMore.setText(moreText);
            mMoreTextColor = a.getResourceId(7, 0);
            if(mMoreTextColor != 0) {
                mTvMore.setTextColor(getResources().getColor(mMoreTextColor));
            }
        }

        // The padding attribute is an integer in dp: 8 becomes dip2Px(8) pixels on all four sides,
        // while 0 or a negative value leaves the layout padding unchanged.
        int moreTextPadding = a.getInt(8, 0);
        if(moreTextPadding > 0) {
            moreTextPadding =(int) UIUtils.dip2Px(getContext(),moreTextPadding);
            mTvMore.setPadding(moreTextPadding, moreTextPadding, moreTextPadding, moreTextPadding);
        }

        int drawRight = a.getResourceId(5,0);
        if(drawRight!=0) {
            Drawable drawable = getResources().getDrawable(drawRight);
            mTvMore.setCompoundDrawablesWithIntrinsicBounds(null,null,drawable,null);
        }
    }

    private void initLine() {
        View line = findViewById(R.id.line);
        line.setVisibility(View.VISIBLE);
    }

    private void initListener() {
        mTvBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                // Only an Activity context is finished; with any other context the click does
                // nothing.
                if (context instanceof Activity) {
                    ((Activity)context).finish();
                }
            }
        });
    }

    public void setShadowLayer(float radius,float dx,float dy,int shadowColor) {
        // shadowColor is a color resource id, resolved once and applied to all three text views.
        int color = getResources().getColor(shadowColor);
        mTvBack.setShadowLayer(radius,dx,dy,color);
        mTvMore.setShadowLayer(radius,dx,dy,color);
        mTvTitle.setShadowLayer(radius,dx,dy,color);
    }

    public void setMoreClickListener(OnClickListener listener) {
        mTvMore.setOnClickListener(listener);
    }

    /**
     * A null or empty title is ignored, keeping the current text.
     */
    public void setTitleText(String title) {
        if(!StringUtils.isEmpty(title)) {
            mTvTitle.setText(title);
        }
    }

    public void setMoreEnabled(boolean enabled) {
        mTvMore.setEnabled(enabled);
    }

    public void showMoreBtn(boolean isShow) {
        if(mTvMore ==null) {
            return;
        }
        if(isShow) {
            mTvMore.setVisibility(VISIBLE);
        } else {
            mTvMore.setVisibility(GONE);
        }
    }
}
