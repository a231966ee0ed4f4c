/*
 * An ImageView that always scales its image with CENTER_CROP, filling the view and cropping the
 * overflow.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A contact's avatar.
 */
public class AvatarWithShadow extends ImageView {

	public AvatarWithShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}
}
