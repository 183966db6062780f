/*
 * Compound view that inflates R.layout.effect_item into itself and shows the icon and title given
 * by the EffectItem XML attributes. setIcon and setTitle replace them later.
 */
package com.galvolix.audioeffects.effects.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.galvolix.audioeffects.R;

public class EffectItem extends FrameLayout {

    private AppCompatImageView mEffectIcon;
    private AppCompatTextView mEffectTitle;

    public EffectItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(attrs);
    }

    private void init(AttributeSet attr) {

        // Both attributes are read before recycle, because the TypedArray must not be used after
        // it is recycled.
        final TypedArray array = getContext().obtainStyledAttributes(attr, R.styleable.EffectItem);
        final Drawable icon = array.getDrawable(R.styleable.EffectItem_icon);
        final String title = array.getString(R.styleable.EffectItem_title);

        array.recycle();

        LayoutInflater.from(getContext()).inflate(R.layout.effect_item, this);

        // The layout must contain views with the ids icon and title. Without them these lookups
        // return null and the setText call below throws.
        mEffectIcon = findViewById(R.id.icon);
        mEffectTitle = findViewById(R.id.title);

        mEffectTitle.setText(title);
        mEffectIcon.setImageDrawable(icon);
    }


    public void setIcon(Drawable drawable) {
        mEffectIcon.setImageDrawable(drawable);
    }

    public void setTitle(String title) {
        mEffectTitle.setText(title);
    }
}
