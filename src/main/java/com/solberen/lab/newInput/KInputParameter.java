/*
 * Holds the settings for one input field as parsed from JSON. patchDefault turns null or negative
 * values into usable defaults before KInputView applies them.
 */
package com.solberen.lab.newInput;

import android.text.InputType;
import android.view.Gravity;

import com.solberen.lab.core.JSONHelper;

import org.json.JSONException;

public class KInputParameter {
	
	public int x,y;
	public int width,height;
	public String text;
	public String hintText;
	public int cursorIndex;
	public int maxChars;
	public int fontSize;	
	/**
	 * Colors are long so that unsigned ARGB values such as 4294901760 (0xFFFF0000) fit. KInputView
	 * casts them to int, which keeps the low 32 bits and gives -65536, opaque red.
	 */
	public long fontColor;
	public long cursorColor;
	public long backgroundColor;
	public boolean singleLine;
	public int inputType;
	public int textAlign; //default single left, multi top-left.
	public int inputAction; //1: no action, 2: go, 3: search, 4: send, 5: next, 6: done , 7: previous
	public boolean keepPosition;
	public boolean finishWhileTouchOut;
	public boolean finishWhileClickDone;
	public boolean clearAfterClickDone;
	public boolean isPassword;
	public boolean autoCorrect;
	
	public void setX(int val){
		x = val;
	}
	public void setY(int val){
		y = val;
	}
	public void setWidth(int val){
		width = val;
	}
	public void setHeight(int val){
		height = val;
	}
	public void setText(String val){
		text = val;
	}
	public void setHintText(String val){
		hintText = val;
	}
	public void setCursorIndex(int val){
		cursorIndex = val;
	}
	public void setMaxChars(int val){
		maxChars = val;
	}
	public void setFontSize(int val){
		fontSize = val;
	}
	public void setFontColor(long val){
		fontColor = val;
	}
	public void setCursorColor(long val){
		cursorColor = val;
	}
	public void setBackgroundColor(long val){
		backgroundColor = val;
	}
	public void setSingleLine(boolean val){
		singleLine = val;
	}
	public void setInputType(int val){
		inputType = val;
	}
	public void setInputAction(int val){
		inputAction = val;
	}
	public void setTextAlign(int val){
		textAlign = val;
	}
	public void setKeepPosition(boolean val){
		keepPosition = val;
	}
	
	public void setFinishWhileTouchOut(boolean val){
		finishWhileTouchOut = val;
	}
	
	public void setFinishWhileClickDone(boolean val){
		finishWhileClickDone = val;
	}
	
	public void setClearAfterClickDone(boolean val){
		clearAfterClickDone = val;
	}
	
	public void setPassword(boolean val){
		isPassword = val;
	}
	
	public void setAutoCorrect(boolean val){
		autoCorrect = val;
	}
	
	
	/**
	 * Negative means unset for cursorIndex, textAlign and maxChars. Zero is left as it is, so
	 * maxChars 0 means KInputView adds no length filter.
	 */
	public void patchDefault(){
		// The flags are ORed into inputType, keeping whatever bits the JSON already set.
		if(isPassword){
			inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}
		if(autoCorrect){
			inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		}
		if(text==null){
			text = "";
		}
		if(hintText==null){
			hintText = "";
		}
		if(cursorIndex<0){
			// A negative index puts the cursor after the text; for example, text "abc" with -1
			// gives 3.
			cursorIndex = text.length();
			if(cursorIndex<0)
				cursorIndex = 0;
		}
		if(textAlign<0){
			if(singleLine){
				textAlign = Gravity.LEFT;
			} else {
				textAlign = Gravity.NO_GRAVITY;
			}
		}
		if(maxChars<0){
			maxChars = Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Returns null when the JSON cannot be parsed; otherwise the object comes back with its
	 * defaults already patched.
	 */
	public static KInputParameter parameterFromJSON(String json){
		KInputParameter result = null;
		try {
			 result = JSONHelper.parseObject(json,KInputParameter.class);
			 result.patchDefault();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
