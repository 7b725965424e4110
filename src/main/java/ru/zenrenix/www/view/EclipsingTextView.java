/*
 * Only the two-argument constructor exists, so the view is inflated from layout XML. The end
 * ellipsis is set after super has applied the XML attributes, so it replaces any ellipsize given
 * there.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts a text longer than its max lines with an ellipsis at the end.
 */
public class EclipsingTextView extends TextView {

	public EclipsingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
