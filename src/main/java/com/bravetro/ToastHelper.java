/*
 * Shares one static Toast: later messages reuse it, and a message that arrives while it is still
 * on screen is dropped.
 */
package com.bravetro;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper 
{
	static Toast mToast;
	
	public static void show(Context cont, String message, int length)
	{
		if(mToast == null)
		{
			mToast = Toast.makeText(cont, message, length);
			mToast.show();
		}
		else if(!mToast.getView().isShown())
		{
			mToast.setText(message);
			mToast.show();
		}
	}
}
