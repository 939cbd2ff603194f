/*
 * A linear layout that scales itself once, the first time it gets a nonzero size. It derives one
 * factor from its dimensions and applies it to the text size of every descendant TextView, and to
 * the fixed heights or widths of views registered beforehand. Views registered after that first
 * sizing are not scaled. The alreadyScaled flag stops later size changes from compounding the
 * factor.
 */
package net.welnetra.arimaa.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TextScaleLinearLayout extends LinearLayout {
	private boolean alreadyScaled = false;
	private ArrayList<View> toScaleHeight;
	private ArrayList<View> toScaleWidth;
	
	public TextScaleLinearLayout(Context context) {
		super(context);
	}

	public TextScaleLinearLayout(Context context, AttributeSet attrset) {
		super(context, attrset);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(w != 0 && h != 0 && !alreadyScaled) {
			alreadyScaled = true;
			double scale = getScaleTextFactor(w, h);
			scaleText(this, scale);
			if(toScaleHeight != null) {
				for(int i=0; i<toScaleHeight.size(); i++) {
					ViewGroup.LayoutParams lp = toScaleHeight.get(i).getLayoutParams();
					// The compound assignment truncates back to int: for example, 100 px at scale
					// 1.25 becomes 125.
					lp.height *= scale;
					toScaleHeight.get(i).setLayoutParams(lp);
				}
			}
			if(toScaleWidth != null) {
				for(int i=0; i<toScaleWidth.size(); i++) {
					ViewGroup.LayoutParams lp = toScaleWidth.get(i).getLayoutParams();
					lp.width *= scale;
					toScaleWidth.get(i).setLayoutParams(lp);
				}
			}
		}
	}
	
	public void addViewToScaleHeight(View v) {
		if(toScaleHeight == null) toScaleHeight = new ArrayList<View>();
		toScaleHeight.add(v);
	}
	
	public void addViewToScaleWidth(View v) {
		if(toScaleWidth == null) toScaleWidth = new ArrayList<View>();
		toScaleWidth.add(v);
	}
	
	private double getScaleTextFactor(int width, int height) {
		// For example, 1080 by 1920 gives 1080 + 1920 + 1080 = 4080.
		double hwSum = width + height + Math.min(width, height);
		
		// Piecewise linear map from hwSum (in pixels) to a scale factor
		int knots[] = {800, 2000, 3000};
		double knotscales[] = {1.00, 1.00, 1.40};
		
		double scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
		// This normalizes to a density of 1.5: at density 3, 4080 becomes 2040.
		if(scaledDensity > 1.5) hwSum /= scaledDensity / 1.5;

		if(hwSum <= knots[0]) {
			return knotscales[0];
		}
		if(hwSum >= knots[knots.length - 1]) {
			return knotscales[knots.length - 1];
		}
		for(int i=0; i<knots.length - 1; i++) {
			if(hwSum > knots[i + 1]) continue;
			// Linear interpolation inside a segment: 2040 gives prop 0.04, and the scale is 1.00 +
			// 0.40 × 0.04 = 1.016.
			double prop = (hwSum - knots[i])/(knots[i + 1] - knots[i]);
			return knotscales[i] + (knotscales[i + 1] - knotscales[i])*prop;
		}
		// Any hwSum strictly between the first and last knots falls in some segment, so the loop
		// always returns first.
		return 1.0; // unreachable
	}

	public static void scaleText(View v, double scale) {
		if(v instanceof TextView) {
			TextView t = (TextView)v;
			double scaledDensity = v.getContext().getResources().getDisplayMetrics().scaledDensity;
			// getTextSize is in pixels; dividing by scaledDensity turns it into sp, so the size is
			// multiplied by scale: 14 sp at 1.2 becomes 16.8 sp.
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(t.getTextSize()/scaledDensity*scale));
		}
		if(v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for(int i=0; i<g.getChildCount(); i++) {
				View child = g.getChildAt(i);
				scaleText(child, scale);
			}
		}
	}
}
