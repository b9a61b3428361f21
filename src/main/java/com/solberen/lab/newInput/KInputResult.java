package com.solberen.lab.newInput;

import com.solberen.lab.core.JSONHelper;

/**
 * A result for Unity's KInputMgr: the action (1 done, 8 closed), the input text and extra data.
 */
public class KInputResult {

	public int action;
	public String text;
	public KExtraData data;

	/**
	 * data may be null; toJSON writes it as null. The field names are the JSON keys.
	 */
	public KInputResult(int action, String text, KExtraData data){
		this.action = action;
		this.text = text;
		this.data = data;
	}

	/**
	 * Example: {"action":1,"text":"hi","data":null}.
	 */
	public String jsonString(){
		return JSONHelper.toJSON(this);
	}
}
