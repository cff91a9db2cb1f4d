/*
 * Loads three bundled typefaces once into a lazily created singleton that screens share.
 * setTypeface works apart from that cache and reads a named font file again on each call.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Arrays;

public class IWaiterFonts {
	private static IWaiterFonts sIWaiterFonts;
	private Typeface mDaxCompactBold;
	private Typeface mDaxCompactRegular;
	private Typeface mDaxCompactMedium;

	private IWaiterFonts(Context context){
		IWLogs.d(this.getClass().toString(), "Assets = " + Arrays.toString(context.getAssets().getLocales()));
		mDaxCompactBold = Typeface.createFromAsset(context.getAssets(), "fonts/DaxCompactBold.ttf");
		mDaxCompactRegular = Typeface.createFromAsset(context.getAssets(), "fonts/DaxCompactRegular.ttf");
		mDaxCompactMedium = Typeface.createFromAsset(context.getAssets(), "fonts/DaxCompactMedium.ttf");
	}

	public static IWaiterFonts get(Context c){
		if (sIWaiterFonts == null){
			// Built from the application context; later calls return this first instance whatever
			// context they pass.
			sIWaiterFonts = new IWaiterFonts(c.getApplicationContext());
		}
		return sIWaiterFonts;
	}

	public Typeface getDaxCompactBold(){
		return mDaxCompactBold;
	}
	public Typeface getDaxCompactRegular(){
		return mDaxCompactRegular;
	}

	public Typeface getDaxCompactMedium() {
		return mDaxCompactMedium;
	}

	/**
	 * tfname is a full file name under fonts/, as in DaxCompactBold.ttf; the file is read on every
	 * call.
	 */
	public static void setTypeface( TextView tv, String tfname ) {
		Typeface tf = Typeface.
				createFromAsset( tv.getContext().getAssets(), "fonts/"+tfname ) ;
		tv.setTypeface( tf ) ;
	}
}
